// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    /** Where Flutter's build puts the Dart app bundle inside the APK's assets. */
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
