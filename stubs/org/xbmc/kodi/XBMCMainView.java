// Stand-in for Kodi's video surface view, which belongs to the native video engine (a renderer,
// not rebuilt here): a plain SurfaceView that the engine would draw into.
package org.xbmc.kodi;

import android.content.Context;
import android.view.SurfaceView;

public class XBMCMainView extends SurfaceView {
    public XBMCMainView(Context context) {
        super(context);
    }
}
