package handler;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import permission.Permission;

/**
 * One callback of a permission request: kind 21 the result, 16 the rationale, 15 the deny callback.
 * With no UI behind it, it keeps and logs what it last heard.
 */
public final class ResultHandler {

    public final int kind;
    public List<Permission> permissions;
    public boolean allGranted;

    public ResultHandler(int kind) {
        this.kind = kind;
    }

    /** Tells the handler about the permissions and whether all the request asked for were granted. */
    public static void handle(List<Permission> permissions, boolean allGranted, ResultHandler handler) {
        handler.permissions = new ArrayList<>(permissions);
        handler.allGranted = allGranted;
        String name = handler.kind == 21 ? "result" : handler.kind == 16 ? "rationale" : "deny";
        Log.i("ResultHandler", name + ": " + permissions + ", all granted: " + allGranted);
    }
}
