package orientation;

import android.app.Activity;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/** Keeps the screen orientation locked while permissions are asked for. */
public final class OrientationLocker {

    /** Activity hash code -> the orientation it was locked to; PermissionRequest.complete() frees it. */
    public static final Map<Integer, Integer> lockedOrientations = new HashMap<>();

    private OrientationLocker() {
    }

    /** Whether the display is turned upside down from its natural orientation (rotation 180 or 270). */
    public static boolean isReversed(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
    }
}
