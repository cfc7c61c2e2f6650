package tv.zalvilio.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import dartapi.DartApiServer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.xbmc.kodi.XBMCMainView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Kept so that tests can drive later lifecycle steps such as pause, stop and destroy.
     */
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;
    private FlutterEngine engine;
    private DartExecutor dart;

    @Before
    public void start() {
        ShadowChoreographer.setPaused(true); // frames follow the clock, as vsync does
        // The context extra is required: without it, setup throws, as withoutContextItFails shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("context", "{\"fileId\":7}");
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        activity = controller.get();
        engine = activity.flutterViewEngine.engine;
        dart = engine.getDartExecutor();
    }

    @Test
    public void startShowsFlutterOverTheVideoViewAndSendsReady() {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The Flutter view is the content root, and the video frame is nested inside it.
        assertSame(activity.flutterView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity.flutterView, activity.mVideoSurfaceFrame.getParent());
        assertTrue(activity.mVideoSurfaceFrame.getChildAt(0) instanceof XBMCMainView);
        assertSame(engine, activity.flutterView.getAttachedFlutterEngine());
        assertSame(activity, engine.getActivityControlSurface().activity);
        assertEquals("videoPlayer", dart.entrypoint.dartEntrypointFunctionName);
        // The first message to Dart is ready on the videoPlayer channel, carrying the context
        // extra verbatim.
        assertArrayEquals(new Object[]{"tv.zalvilio.flutter/videoPlayer", "ready", "{\"fileId\":7}"}, dart.sent.get(0));
        long frames = videoengine.ShadowVideoActivity.frames;
        nextFrame();
        nextFrame();
        // With the choreographer paused, frames run only as the clock moves, so two 17 ms steps
        // must add at least two frames.
        assertTrue(videoengine.ShadowVideoActivity.frames >= frames + 2);
    }

    @Test
    public void finishFromDartClosesAndBackPopsTheRoute() {
        activity.onBackPressed();
        // Back is handed to Dart as popRoute and does not finish the activity itself.
        assertArrayEquals(new Object[]{"flutter/navigation", "popRoute", null}, dart.sent.get(dart.sent.size() - 1));
        assertFalse(activity.isFinishing());
        dart.call("tv.zalvilio.flutter/videoPlayer", "finish", null);
        assertTrue(activity.isFinishing());
        // the close animations that finish names by number below Android 14
        assertEquals("tv.zalvilio.flutter:anim/close_enter", activity.getResources().getResourceName(2130771980));
        // Checking these ids by name makes any shift in resource numbering fail here.
        assertEquals("tv.zalvilio.flutter:anim/close_exit", activity.getResources().getResourceName(2130771981));
    }

    @Test
    public void lifecycleAndEngineForwarding() {
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        controller.userLeaving();
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        // userLeaving triggers onUserLeaveHint, which reaches the control surface once; the result
        // is recorded with request code 5 first.
        assertEquals(1, engine.getActivityControlSurface().userLeaveHints);
        assertEquals(5, engine.getActivityControlSurface().activityResults.get(0)[0]);
        controller.pause();
        assertEquals(Lifecycle.State.STARTED, activity.getLifecycle().getCurrentState());
        controller.stop();
        assertEquals(Lifecycle.State.CREATED, activity.getLifecycle().getCurrentState());
        controller.destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
        // The frame loop ends with the activity.
        long frames = videoengine.ShadowVideoActivity.frames;
        nextFrame();
        nextFrame();
        // After destroy, the count must stay exactly equal, not merely grow slowly.
        assertEquals(frames, videoengine.ShadowVideoActivity.frames);
    }

    @Test
    public void displayRectAndSurfaceViews() {
        // One frame first, so layout has run and the root has a size.
        nextFrame();
        View root = activity.getWindow().getDecorView().getRootView();
        assertTrue(root.getWidth() > 0);
        assertEquals(new Rect(0, 0, root.getWidth(), root.getHeight()), activity.getDisplayRect());
        View surface = new View(activity);
        activity.addSurfaceView(surface);
        assertSame(activity.mVideoSurfaceFrame, surface.getParent());
    }

    @Test
    public void showPlaySelectionPostsTheDiscPlaylists() throws Exception {
        File playlists = new File(activity.getFilesDir(), "Disc/BDMV/PLAYLIST");
        assertTrue(playlists.mkdirs());
        // index.bdmv lands in Disc/BDMV; the expected body lists only the .mpls names, in
        // ascending order although 00002 was created first.
        for (String name : new String[]{"00002.mpls", "00001.mpls", "00001.clpi", "../index.bdmv"}) {
            assertTrue(new File(playlists, name).createNewFile());
        }
        DartApiServer api = DartApiServer.start(7072);
        try {
            dart.call("tv.zalvilio.flutter/talk", "showPlaySelection",
                    Map.of("path", new File(playlists, "../index.bdmv").getCanonicalPath(), "fileId", 9));
            // await gives null after 10,000 ms with no request, and get(0) then throws.
            List<DartApiServer.Request> posted = api.await(requests -> !requests.isEmpty(), 10000);
            assertEquals("POST /blurayFile {\"fileId\":9,\"files\":[\"00001.mpls\",\"00002.mpls\"]}", posted.get(0).toString());
        } finally {
            // Stopping in finally frees port 7072 even when an assertion fails.
            api.stop();
        }
    }

    /**
     * 17 ms is about one frame at 60 Hz.
     */
    private static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    @Test(expected = NullPointerException.class)
    public void withoutContextItFails() {
        Robolectric.buildActivity(VideoActivity.class).setup();
    }
}
