// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** Keeps the factory of each view type; Dart's part creates views through them. */
public class PlatformViewRegistry {
    public final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }
}
