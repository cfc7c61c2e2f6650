package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

import manager.PermissionManager;
import manifest.PermissionInfo;
import util.ManifestInfo;

/**
 * A runtime permission. Subclasses are Parcelable and must declare a public static final
 * Parcelable.Creator CREATOR of their own type, which MainActivity's debug checks read.
 * Two permissions are equal when their names are.
 */
public abstract class Permission implements Parcelable {

    public abstract String getPermissionName();

    /** The group whose permissions are asked for together, or null to be asked alone. */
    public String getPermissionGroup() {
        return null;
    }

    /** The first Android version (API level) that knows this permission. */
    public int getFromAndroidVersion() {
        return Build.VERSION_CODES.BASE;
    }

    /** The permissions that stand in for this one below its first Android version. */
    public List<Permission> getOldPermissions() {
        return Collections.emptyList();
    }

    /** The lowest targetSdkVersion with which asking for this permission works. */
    public int getMinTargetSdkVersion() {
        return getFromAndroidVersion();
    }

    /**
     * Whether the permission is granted; with useOld, below its first Android version this is
     * whether all its older counterparts are.
     */
    public boolean isGrantedPermission(Context context, boolean useOld) {
        if (useOld && Build.VERSION.SDK_INT < getFromAndroidVersion()) {
            return PermissionManager.checkGranted(context, getOldPermissions());
        }
        return ContextCompat.checkSelfPermission(context, getPermissionName()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Debug check: fails when the manifest does not declare this permission (matchedInfo is null). */
    public void checkManifestPermission(Activity activity, List<Permission> requestList, ManifestInfo manifestInfo,
            List<PermissionInfo> declaredPermissions, PermissionInfo matchedInfo) {
        if (matchedInfo == null) {
            throw new IllegalStateException("Please register permissions in the AndroidManifest.xml file "
                    + "<uses-permission android:name=\"" + getPermissionName() + "\" />");
        }
    }

    /** Debug check of the permission's own rule against the rest of the request; none by default. */
    public void checkCompatibility(Activity activity, List<Permission> requestList) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Permission && getPermissionName().equals(((Permission) other).getPermissionName());
    }

    @Override
    public int hashCode() {
        return getPermissionName().hashCode();
    }

    @Override
    public String toString() {
        return getPermissionName();
    }
}
