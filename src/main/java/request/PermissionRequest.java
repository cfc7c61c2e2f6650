package request;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import fragment.FragmentRequester;
import handler.ResultHandler;
import listener.RequestCallback;
import orientation.OrientationLocker;
import permission.Permission;

/** One permission request at start: what is asked for, who asks, and who hears the outcome. */
public final class PermissionRequest {

    public final Activity activity;
    public final List<Permission> requestList;
    public final FragmentRequester requester;
    /** The rationale callback, told which permissions of a group the user already refused once. */
    public final ResultHandler rationaleHandler;
    public final ResultHandler denyHandler;
    public final ResultHandler resultHandler;

    public PermissionRequest(Activity activity, List<Permission> requestList, FragmentRequester requester,
            ResultHandler rationaleHandler, ResultHandler denyHandler, ResultHandler resultHandler) {
        this.activity = activity;
        this.requestList = requestList;
        this.requester = requester;
        this.rationaleHandler = rationaleHandler;
        this.denyHandler = denyHandler;
        this.resultHandler = resultHandler;
    }

    /** Asks for one group; the rationale handler hears its permissions that call for a rationale first. */
    public static void requestPermissions(Activity activity, List<Permission> group, FragmentRequester requester,
            ResultHandler rationaleHandler, RequestCallback callback) {
        List<Permission> rationale = new ArrayList<>();
        for (Permission permission : group) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionName())) {
                rationale.add(permission);
            }
        }
        if (!rationale.isEmpty()) {
            ResultHandler.handle(rationale, false, rationaleHandler);
        }
        requester.request(group, callback);
    }

    /**
     * Ends the request: the result handler hears what was granted and the deny handler what was
     * denied, and an orientation that OrientationLocker locked is freed again.
     */
    public void complete() {
        List<Permission> granted = new ArrayList<>();
        List<Permission> denied = new ArrayList<>();
        for (Permission permission : requestList) {
            (permission.isGrantedPermission(activity, true) ? granted : denied).add(permission);
        }
        if (!granted.isEmpty()) {
            ResultHandler.handle(granted, denied.isEmpty(), resultHandler);
        }
        if (!denied.isEmpty()) {
            ResultHandler.handle(denied, false, denyHandler);
        }
        synchronized (OrientationLocker.class) {
            Integer locked = OrientationLocker.lockedOrientations.remove(activity.hashCode());
            if (locked != null && activity.getRequestedOrientation() == locked) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }
}
