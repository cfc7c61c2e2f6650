// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

/** Draws nothing: it holds its children and the engine it is attached to. */
public class FlutterView extends FrameLayout {
    public final TransparencyMode transparencyMode;
    private FlutterEngine engine;

    public FlutterView(Context context, TransparencyMode transparencyMode) {
        super(context);
        this.transparencyMode = transparencyMode;
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        engine = flutterEngine;
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return engine;
    }
}
