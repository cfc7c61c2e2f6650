package permission;

/** READ_EXTERNAL_STORAGE, the older counterpart of StorageAccess below Android 13. */
public final class ReadExternalStorage extends Permission {

    @Override
    public String getPermissionName() {
        return "android.permission.READ_EXTERNAL_STORAGE";
    }
}
