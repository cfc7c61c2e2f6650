// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

/** Records the activity attached to the engine and what it forwards. */
public class ActivityControlSurface {
    public Activity activity;
    public Lifecycle lifecycle;
    public int userLeaveHints;
    public final List<Object[]> activityResults = new ArrayList<>();

    public void attachToActivity(Activity activity, Lifecycle lifecycle) {
        this.activity = activity;
        this.lifecycle = lifecycle;
    }

    public void onUserLeaveHint() {
        userLeaveHints++;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResults.add(new Object[]{requestCode, resultCode, data});
        return false;
    }
}
