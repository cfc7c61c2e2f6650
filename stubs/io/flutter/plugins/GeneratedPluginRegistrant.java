// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Flutter generates this from the pub plugins; none are known, so it registers nothing. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
