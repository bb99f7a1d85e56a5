package ir.evdadex.prosmartfan;

/**
 * Static wrappers that pass permission requests and checks to the given activity. Overloads exist
 * only for SplashScreenActivity and StationConfigActivity.
 */
public final class PermissionHelper {
    public static void requestPermissions(SplashScreenActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(StationConfigActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int checkPermission(StationConfigActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
}
