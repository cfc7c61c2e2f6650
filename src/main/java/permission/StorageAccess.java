package permission;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/** Access to the videos on storage: READ_MEDIA_VIDEO from Android 13, READ_EXTERNAL_STORAGE before. */
public final class StorageAccess extends Permission {

    public static final Parcelable.Creator<StorageAccess> CREATOR = new Parcelable.Creator<StorageAccess>() {
        @Override
        public StorageAccess createFromParcel(Parcel source) {
            return getInstance();
        }

        @Override
        public StorageAccess[] newArray(int size) {
            return new StorageAccess[size];
        }
    };

    private static final StorageAccess INSTANCE = new StorageAccess();

    private StorageAccess() {
    }

    public static StorageAccess getInstance() {
        return INSTANCE;
    }

    /** Whether videos on storage may be read; with useOld, below Android 13 whether READ_EXTERNAL_STORAGE is granted. */
    public boolean check(Context context, boolean useOld) {
        return isGrantedPermission(context, useOld);
    }

    @Override
    public String getPermissionName() {
        return "android.permission.READ_MEDIA_VIDEO";
    }

    @Override
    public String getPermissionGroup() {
        return "android.permission-group.READ_MEDIA_VISUAL";
    }

    @Override
    public int getFromAndroidVersion() {
        return Build.VERSION_CODES.TIRAMISU;
    }

    @Override
    public List<Permission> getOldPermissions() {
        return Collections.singletonList(new ReadExternalStorage());
    }
}
