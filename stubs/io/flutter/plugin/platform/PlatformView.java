// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
