// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
