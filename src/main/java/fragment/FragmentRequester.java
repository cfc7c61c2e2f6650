package fragment;

import android.app.Activity;

import java.util.List;

import listener.RequestCallback;
import permission.Permission;

/**
 * Asks for permissions through a headless fragment added to the fragment manager it is given:
 * androidx's when the mode is 1, the platform's when it is 0.
 */
public final class FragmentRequester {

    public static final String TAG = "permission-request";
    static final int REQUEST_CODE = 1024;

    public final Activity activity;
    private final Object fragmentManager;
    private final int mode;

    public FragmentRequester(Activity activity, Object fragmentManager, int mode) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.mode = mode;
    }

    /** Asks for the group; the callback hears the answer. */
    public void request(List<Permission> group, RequestCallback callback) {
        String[] names = new String[group.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = group.get(i).getPermissionName();
        }
        if (mode == 1) {
            SupportFragment fragment = new SupportFragment();
            fragment.callback = callback;
            ((androidx.fragment.app.FragmentManager) fragmentManager).beginTransaction().add(fragment, TAG).commitNow();
            fragment.requestPermissions(names, REQUEST_CODE);
        } else {
            PlatformFragment fragment = new PlatformFragment();
            fragment.callback = callback;
            android.app.FragmentManager manager = (android.app.FragmentManager) fragmentManager;
            manager.beginTransaction().add(fragment, TAG).commit();
            manager.executePendingTransactions();
            fragment.requestPermissions(names, REQUEST_CODE);
        }
    }

    /** The platform's headless fragment: removes itself and hands the answer on. */
    public static final class PlatformFragment extends android.app.Fragment {

        public RequestCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onResult(permissions, grantResults);
        }
    }

    /** androidx's headless fragment: removes itself and hands the answer on. */
    public static final class SupportFragment extends androidx.fragment.app.Fragment {

        public RequestCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onResult(permissions, grantResults);
        }
    }
}
