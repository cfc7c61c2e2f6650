/*
 * Robolectric tests that start MainActivity on the stub engine and play Dart's part by calling its
 * talk and video channels through DartExecutor.call. Each test calls start first, then checks the
 * reply value and what the call left behind, read through Robolectric shadows. The shadows checked
 * are started intents and their animation options, toasts, soft input state, storage volumes, NSD
 * discovery and the renderer's texture map.
 */
package tv.zalvilio.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Plays Dart's part on the talk and video channels that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class TalkChannelTest {
    /**
     * The same Application the activity runs in, so volumes and NSD listeners reached through its
     * system service shadows are the ones the tests drive.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and null until then; tests read it later for the engine and the window.
     */
    private MainActivity activity;

    /**
     * The permission is granted before the activity is built, so it is already in place whenever
     * MainActivity checks it.
     */
    private DartExecutor start(boolean storageAccess) {
        if (storageAccess) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * The stub Reply sets done on success, error and notImplemented alike, so this fails only when
     * the handler never answers synchronously; after error or notImplemented the value returned is
     * null.
     */
    private Object talk(DartExecutor dart, String method, Object arguments) {
        DartExecutor.Reply reply = dart.call("tv.zalvilio.flutter/talk", method, arguments);
        assertTrue(method + " answers", reply.done);
        return reply.value;
    }

    /**
     * Each call takes one entry off the app's started-activities queue, so a second call sees the
     * next start.
     */
    private IntentForResult nextStarted() {
        return shadowOf(app).getNextStartedActivityForResult();
    }

    @Test
    public void detectDiskListsMountedVolumesWithAccessAndFoundSmbServers() {
        // The directory is never created; the mounted volume only points at it, and its path must
        // come back unchanged.
        File movies = new File(app.getFilesDir(), "usb");
        StorageManager storage = app.getSystemService(StorageManager.class);
        // A removed card, which has no directory, comes first: the volumes after it are still listed.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", new File("/sd"), "SD card", android.os.Process.myUserHandle(), "removed").build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", movies, "USB disk", android.os.Process.myUserHandle(), "mounted").build());
        DartExecutor dart = start(true);
        // The listener MainActivity registered for SMB services during setup; get(0) takes the
        // first one.
        NsdManager.DiscoveryListener nsd = shadowOf(app.getSystemService(NsdManager.class)).getDiscoveryListeners("_smb._tcp.").get(0);
        nsd.onServiceFound(service("NAS", "_smb._tcp."));
        // The printer's type is not SMB and "Old" is lost right after being found, so neither may
        // appear in the answer.
        nsd.onServiceFound(service("Printer", "_ipp._tcp."));
        nsd.onServiceFound(service("Old", "_smb._tcp."));
        nsd.onServiceLost(service("Old", "_smb._tcp."));
        assertEquals(List.of(Map.of("desc", "USB disk", "path", movies.getPath()), Map.of("desc", "NAS", "path", "smb://NAS")),
                talk(dart, "detectDisk", null));
    }

    @Test
    public void detectDiskWithoutAccessListsOnlySmb() {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("usb", new File("/usb"), "USB disk", android.os.Process.myUserHandle(), "mounted").build());
        DartExecutor dart = start(false);
        shadowOf(app.getSystemService(NsdManager.class)).getDiscoveryListeners("_smb._tcp.").get(0)
                .onServiceFound(service("NAS", "_smb._tcp."));
        // Map equality ignores key order, so the swapped keys still match; without
        // READ_MEDIA_VIDEO the mounted USB volume is left out.
        assertEquals(List.of(Map.of("path", "smb://NAS", "desc", "NAS")), talk(dart, "detectDisk", null));
    }

    /**
     * Only name and type are set, with no host or port, because the expected path is built from
     * the name alone.
     */
    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    @Test
    public void playStartsVideoActivityWithStringExtrasAndSlide() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("context", "{\"fileId\":3}");
        args.put("position", 12);
        talk(start(false), "play", args);
        IntentForResult started = nextStarted();
        assertEquals(VideoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("12", started.intent.getStringExtra("position"));
        assertEquals("{\"fileId\":3}", started.intent.getStringExtra("context"));
        // These keys are those of the bundle that ActivityOptions builds for a custom animation,
        // so this checks the enter and exit animations passed with the start.
        assertEquals(R.anim.slide_in_from_right_fullscreen, started.options.getInt("android:activity.animEnterRes"));
        assertEquals(R.anim.slide_out_to_left_fullscreen, started.options.getInt("android:activity.animExitRes"));
    }

    @Test
    public void versionsDeviceInfoAndHideIme() {
        DartExecutor dart = start(false);
        assertEquals("87", talk(dart, "version", null));
        assertEquals("0.7.10", talk(dart, "versionName", null));
        Map<?, ?> info = (Map<?, ?>) talk(dart, "deviceInfo", null);
        assertEquals(android.os.Build.MODEL, info.get("model"));
        assertEquals(false, info.get("playstore"));
        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        View view = activity.getWindow().getDecorView();
        // Showing the keyboard first means hideIME has something to hide; otherwise the check
        // below would pass with no effect.
        imm.showSoftInput(view, 0);
        talk(dart, "hideIME", null);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void installOffersTheApkUnderTheLongestRoot() throws Exception {
        DartExecutor dart = start(false);
        File apk = new File(app.getExternalFilesDir(null), "new app/v 2.apk");
        talk(dart, "install", Map.of("path", apk.getPath()));
        IntentForResult started = nextStarted();
        // The space in the path is percent-encoded and the external files directory maps to the
        // root named external_files.
        assertEquals("content://tv.zalvilio.flutter.provider/external_files/new%20app/v%202.apk", started.intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.intent.getType());
        // FileProvider throws for a path under no configured root, and the stub call does not
        // catch it, so the exception reaches this test.
        try {
            talk(dart, "install", Map.of("path", "/nowhere/app.apk"));
            // Reached only if no exception was thrown; an AssertionError is not caught by the
            // IllegalArgumentException handler below.
            throw new AssertionError("no root holds /nowhere");
        } catch (IllegalArgumentException e) {
            assertEquals("Failed to find configured root that contains /nowhere/app.apk", e.getMessage());
        }
    }

    @Test
    public void callsAppPluginDoesNotKnowReachTalkPlugin() {
        DartExecutor dart = start(false);
        assertEquals("7072", talk(dart, "port", null));
        talk(dart, "toast", Map.of("text", "Saved"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoChannelPlaysAndHandsOutSurfaces() {
        DartExecutor dart = start(false);
        assertTrue(dart.call("tv.zalvilio.flutter/video", "play", new HashMap<>(Map.of("context", "x"))).done);
        Bundle options = nextStarted().options;
        // The video channel's play uses the bottom-to-top animations, unlike the talk channel's
        // slide.
        assertEquals(R.anim.activity_bottom_to_top_enter, options.getInt("android:activity.animEnterRes"));
        assertEquals(R.anim.activity_bottom_to_top_exit, options.getInt("android:activity.animExitRes"));
        // The stub renderer gives each created texture the next id, so two calls must differ.
        Object first = dart.call("tv.zalvilio.flutter/video", "getSurfaceId", null).value;
        Object second = dart.call("tv.zalvilio.flutter/video", "getSurfaceId", null).value;
        assertNotEquals(first, second);
        FlutterEngine engine = activity.getFlutterEngine();
        // The id goes back as an int, the form Dart's small integers take on the Java side, while
        // it arrived as a Long.
        assertTrue(dart.call("tv.zalvilio.flutter/video", "releaseSurface", Map.of("id", ((Long) first).intValue())).done);
        // Only the released texture leaves the renderer's map; the other stays registered.
        assertFalse(engine.getRenderer().textures.containsKey(first));
        assertTrue(engine.getRenderer().textures.containsKey(second));
    }
}
