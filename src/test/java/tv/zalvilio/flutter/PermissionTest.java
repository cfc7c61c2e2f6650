package tv.zalvilio.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import debug.DebugState;
import fragment.FragmentRequester;
import orientation.OrientationLocker;
import permission.Permission;
import permission.StorageAccess;
import registry.PermissionRegistry;
import request.PermissionRequest;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PermissionTest {

    private static final String VIDEO = "android.permission.READ_MEDIA_VIDEO";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** A permission for the rules, with the CREATOR that the debug checks read. */
    public static final class TestPermission extends Permission {
        public static final Parcelable.Creator<TestPermission> CREATOR = new Parcelable.Creator<TestPermission>() {
            @Override
            public TestPermission createFromParcel(Parcel source) {
                return null;
            }

            @Override
            public TestPermission[] newArray(int size) {
                return new TestPermission[size];
            }
        };
        final String name;
        final String group;
        final int from;
        final List<Permission> old;

        TestPermission(String name, String group, int from, Permission... old) {
            this.name = name;
            this.group = group;
            this.from = from;
            this.old = Arrays.asList(old);
        }

        @Override
        public String getPermissionName() {
            return name;
        }

        @Override
        public String getPermissionGroup() {
            return group;
        }

        @Override
        public int getFromAndroidVersion() {
            return from;
        }

        @Override
        public List<Permission> getOldPermissions() {
            return old;
        }
    }

    @Before
    public void debugBuild() {
        DebugState.debuggable = true;
    }

    @After
    public void reset() {
        PermissionRegistry.all().retainAll(Collections.singletonList(StorageAccess.getInstance()));
        OrientationLocker.lockedOrientations.clear();
        DebugState.debuggable = null;
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void grant(String... names) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
    }

    private static String[] asked(Activity activity) {
        return shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(NAMES);
    }

    private static PermissionRequest request(Activity activity) {
        return ((FragmentRequester.PlatformFragment) activity.getFragmentManager()
                .findFragmentByTag(FragmentRequester.TAG)).callback.permissionRequest;
    }

    /** Plays the system's permission screen: answers the last request with the given result for all. */
    private static void answer(Activity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
    }

    @Test
    public void asksForVideoWithOrientationLockedAndCompletesWhenGranted() {
        MainActivity activity = start();
        assertArrayEquals(new String[]{VIDEO}, asked(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        PermissionRequest request = request(activity);
        grant(VIDEO);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Collections.singletonList(StorageAccess.getInstance()), request.resultHandler.permissions);
        assertTrue(request.resultHandler.allGranted);
        assertNull(request.denyHandler.permissions);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void denialReachesDenyCallback() {
        MainActivity activity = start();
        PermissionRequest request = request(activity);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.singletonList(StorageAccess.getInstance()), request.denyHandler.permissions);
        assertNull(request.resultHandler.permissions);
    }

    @Test
    public void grantedAtStartAsksNothing() {
        grant(VIDEO);
        MainActivity activity = start();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void undeclaredPermissionFailsDebugCheck() {
        PermissionRegistry.all().add(new TestPermission("android.permission.CAMERA", null, 1));
        Throwable error = assertThrows(IllegalStateException.class, PermissionTest::start);
        assertTrue(error.getMessage().contains("android.permission.CAMERA"));
    }

    @Test
    public void permissionsOfOneGroupAreAskedTogether() {
        DebugState.debuggable = false;
        grant(VIDEO);
        PermissionRegistry.all().addAll(Arrays.asList(new TestPermission("android.permission.READ_CONTACTS", "g", 1),
                new TestPermission("android.permission.CAMERA", null, 1),
                new TestPermission("android.permission.WRITE_CONTACTS", "g", 1)));
        MainActivity activity = start();
        assertArrayEquals(new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}, asked(activity));
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, asked(activity));
    }

    @Test
    public void oldCounterpartsAskedBelowFirstVersion() {
        DebugState.debuggable = false;
        grant(VIDEO);
        PermissionRegistry.all().add(new TestPermission("test.permission.NEW", null, 36,
                new TestPermission("android.permission.CAMERA", null, 1)));
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, asked(start()));
    }

    @Test
    public void duplicatesKeptOnceAtLastPosition() {
        DebugState.debuggable = false;
        grant(VIDEO);
        Permission camera = new TestPermission("android.permission.CAMERA", null, 1);
        PermissionRegistry.all().addAll(Arrays.asList(camera,
                new TestPermission("android.permission.READ_CONTACTS", null, 1), camera));
        assertArrayEquals(new String[]{"android.permission.READ_CONTACTS"}, asked(start()));
    }
}
