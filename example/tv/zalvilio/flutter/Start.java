package tv.zalvilio.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import dartapi.DartApiServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example (start.sh): Robolectric is the host that starts the activities as Android
 * would, and this class plays Dart's part on the talk channel. It prints each reply, what the app
 * sent to Dart, the toasts it showed, what reached the Dart-side API stand-in (port 7072) and the
 * activities it started with their extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        List<String> args = new Gson().fromJson(System.getenv().getOrDefault("START_ARGS", "[]"), List.class);
        Application app = RuntimeEnvironment.getApplication();
        DartExecutor dart;
        if (args.size() == 2 && args.get(0).equals("--video")) {
            ShadowChoreographer.setPaused(true); // frames follow the clock, as vsync does
            Intent intent = new Intent(app, VideoActivity.class).putExtra("context", args.get(1));
            dart = Robolectric.buildActivity(VideoActivity.class, intent).setup().get().flutterViewEngine.engine.getDartExecutor();
        } else {
            DartApiServer api = DartApiServer.start(7072);
            dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
            int toasts = 0;
            for (int i = 0; i + 1 < args.size(); i += 2) {
                Object arguments = dartValue(new Gson().fromJson(args.get(i + 1), Object.class));
                DartExecutor.Reply reply = dart.call("tv.zalvilio.flutter/talk", args.get(i), arguments);
                for (int wait = 0; !reply.done && wait < 50; wait++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                System.out.println(args.get(i) + " -> " + (!reply.done ? "(no reply)" : reply.errorCode != null
                        ? "error " + reply.errorCode : reply.notImplemented ? "not implemented" : reply.value));
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
            // Posts run on IO threads, and fileExist's checks run in batches every 10 seconds.
            for (int wait = 0; !args.isEmpty() && wait < 110; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            for (DartApiServer.Request request : api.requests()) {
                System.out.println("Dart API received " + request);
            }
            api.stop();
        }
        for (Object[] sent : dart.sent) {
            System.out.println("sent to Dart on " + sent[0] + ": " + sent[1] + " " + sent[2]);
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started.getComponent() + " " + started.getExtras());
        }
    }

    /** As Flutter's codec hands them on: whole numbers as ints, maps as HashMaps. */
    private static Object dartValue(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return ((Double) value).intValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<String, Object>) value).forEach((key, item) -> map.put(key, dartValue(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(item -> list.add(dartValue(item)));
            return list;
        }
        return value;
    }
}
