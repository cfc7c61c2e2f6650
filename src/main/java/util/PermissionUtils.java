package util;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import permission.Permission;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equalsText(CharSequence first, CharSequence second) {
        return TextUtils.equals(first, second);
    }

    /** True when there is no activity or it is finishing or destroyed. */
    public static boolean isActivityUnavailable(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** Whether the list holds a permission of the same name. */
    public static boolean containsPermission(List<Permission> permissions, Permission permission) {
        return permissions.contains(permission);
    }

    /** A modifiable list of the given permissions. */
    public static List<Permission> asList(Permission[] permissions) {
        return new ArrayList<>(Arrays.asList(permissions));
    }
}
