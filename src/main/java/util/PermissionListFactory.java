package util;

import java.util.ArrayList;
import java.util.List;

import permission.Permission;

public final class PermissionListFactory {

    private PermissionListFactory() {
    }

    /** A new list of the given permissions, so the caller's changes leave the source alone. */
    public static List<Permission> create(List<Permission> permissions) {
        return new ArrayList<>(permissions);
    }
}
