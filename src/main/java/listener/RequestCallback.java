package listener;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;

import fragment.FragmentRequester;
import handler.ResultHandler;
import permission.Permission;
import request.PermissionRequest;

/** Hears the answer for one group and goes on with the next group, or completes the request. */
public final class RequestCallback {

    public final PermissionRequest permissionRequest;
    private final Iterator<List<Permission>> iterator;
    private final Activity activity;
    private final FragmentRequester requester;
    private final ResultHandler rationaleHandler;

    public RequestCallback(PermissionRequest permissionRequest, Iterator<List<Permission>> iterator, Activity activity,
            FragmentRequester requester, ResultHandler rationaleHandler) {
        this.permissionRequest = permissionRequest;
        this.iterator = iterator;
        this.activity = activity;
        this.requester = requester;
        this.rationaleHandler = rationaleHandler;
    }

    /** The answer for the group asked last; what it granted is read again when the request completes. */
    public void onResult(String[] permissions, int[] grantResults) {
        while (iterator.hasNext()) {
            List<Permission> group = iterator.next();
            if (group != null && !group.isEmpty()) {
                PermissionRequest.requestPermissions(activity, group, requester, rationaleHandler, this);
                return;
            }
        }
        permissionRequest.complete();
    }
}
