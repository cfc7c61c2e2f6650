package manifest;

/** One uses-permission entry of the manifest. */
public final class PermissionInfo {

    public final String name;

    public PermissionInfo(String name) {
        this.name = name;
    }
}
