package platform;

import android.app.Activity;

public final class TransitionHelper {
    /** From Android 14 (API 34) on: the activity closes with no transition. */
    public static void disableTransition(Activity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
    }
}
