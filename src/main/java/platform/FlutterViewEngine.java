package platform;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Joins a FlutterView and an activity to an engine that the activity itself does not own. The
 * activity must also be a LifecycleOwner, since the engine follows its lifecycle.
 */
public final class FlutterViewEngine {
    public final FlutterEngine engine;
    public Activity activity;
    public FlutterView flutterView;

    public FlutterViewEngine(FlutterEngine engine) {
        this.engine = engine;
    }

    /** Called once both activity and flutterView are set. */
    public void attach() {
        flutterView.attachToFlutterEngine(engine);
        engine.getActivityControlSurface().attachToActivity(activity, ((LifecycleOwner) activity).getLifecycle());
    }
}
