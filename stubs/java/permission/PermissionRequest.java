// Replacement for the permission requester library (RxPermissions' shape), written for this
// project from the app's calls; not the library's code.
package permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import functions.ResultConsumer;

/**
 * Asks for runtime permissions and reports one PermissionResult per permission name:
 * at once for permissions already granted, after the system dialog for the others.
 */
public class PermissionRequest {
    private static final String FRAGMENT_TAG = "permission.PermissionRequest";
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    /** One result per permission; nothing happens until subscribe is called. */
    public Results requestEach(String... permissions) {
        return new Results(activity, permissions);
    }

    /** Same as requestEach: callers read one result per permission. */
    public Results request(String... permissions) {
        return requestEach(permissions);
    }

    /** A request waiting for its consumer. */
    public static class Results {
        private final Activity activity;
        private final String[] permissions;

        Results(Activity activity, String[] permissions) {
            this.activity = activity;
            this.permissions = permissions == null ? new String[0] : permissions.clone();
        }

        public void subscribe(ResultConsumer<PermissionResult> consumer) {
            List<String> toAsk = new ArrayList<>();
            for (String name : permissions) {
                if (isGranted(activity, name)) {
                    deliver(consumer, new PermissionResult(name, true, false));
                } else {
                    toAsk.add(name);
                }
            }
            if (toAsk.isEmpty()) {
                return;
            }
            String[] asked = toAsk.toArray(new String[0]);
            // Before API 23 nothing can be asked at run time; a gone activity cannot show a dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.isFinishing()) {
                deliverCurrent(activity, asked, consumer);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = asked;
            fragment.consumer = consumer;
            // A framework fragment gets its result straight from the Activity, even when the
            // activity overrides onRequestPermissionsResult without calling super.
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }

    static boolean isGranted(Activity activity, String name) {
        return ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
    }

    /** Reports each name from its present state, without asking. */
    static void deliverCurrent(Activity activity, String[] names, ResultConsumer<PermissionResult> consumer) {
        for (String name : names) {
            boolean granted = isGranted(activity, name);
            boolean rationale = !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
            deliver(consumer, new PermissionResult(name, granted, rationale));
        }
    }

    static void deliver(ResultConsumer<PermissionResult> consumer, PermissionResult result) {
        if (consumer == null) {
            return;
        }
        try {
            consumer.accept(result);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Headless fragment that asks once, hands the answers to the consumer, then removes itself. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        ResultConsumer<PermissionResult> consumer;
        private boolean asked;

        public RequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated by the system (e.g. rotation): the old consumer is gone.
                removeSelf();
                return;
            }
            if (!asked) {
                asked = true;
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            if (requestCode != REQUEST_CODE || permissions == null) {
                return;
            }
            Activity activity = getActivity();
            String[] asked = permissions;
            ResultConsumer<PermissionResult> target = consumer;
            permissions = null;
            consumer = null;
            removeSelf();
            if (activity == null) {
                return;
            }
            for (String name : asked) {
                boolean granted = false;
                boolean answered = false;
                for (int i = 0; names != null && grantResults != null && i < names.length && i < grantResults.length; i++) {
                    if (name.equals(names[i])) {
                        granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        answered = true;
                        break;
                    }
                }
                // A cancelled or overlapping request returns empty arrays: use the present state.
                if (!answered) {
                    granted = isGranted(activity, name);
                }
                boolean rationale = !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
                deliver(target, new PermissionResult(name, granted, rationale));
            }
        }

        private void removeSelf() {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
