// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.plugin.common;

/** The app's link to Dart: channels register their handlers here and send their calls through it. */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
