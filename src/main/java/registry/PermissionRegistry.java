package registry;

import java.util.ArrayList;
import java.util.List;

import permission.Permission;
import permission.StorageAccess;

/** The permissions the app asks for when MainActivity starts. */
public final class PermissionRegistry {

    private static final List<Permission> PERMISSIONS = new ArrayList<>();

    static {
        PERMISSIONS.add(StorageAccess.getInstance());
    }

    private PermissionRegistry() {
    }

    /** The registered permissions; the list itself is the registry, so adding to it registers one. */
    public static List<Permission> all() {
        return PERMISSIONS;
    }
}
