// Replacement for the permission library's result type (RxPermissions' Permission shape), written
// for this project from the app's calls; not the library's code.
package permission;

/** The outcome of one permission request. */
public class PermissionResult {
    /** The permission name, e.g. android.permission.CAMERA. */
    public final String name;
    public final boolean granted;
    /** True when the app should explain why it needs the permission (the user can still be asked). */
    public final boolean shouldShowRationale;
    /** Same value as shouldShowRationale; some callers use this longer name. */
    public final boolean shouldShowRequestPermissionRationale;

    public PermissionResult(String name, boolean granted, boolean shouldShowRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRationale = shouldShowRationale;
        this.shouldShowRequestPermissionRationale = shouldShowRationale;
    }

    @Override
    public String toString() {
        return "PermissionResult{name=" + name + ", granted=" + granted
                + ", shouldShowRationale=" + shouldShowRationale + "}";
    }
}
