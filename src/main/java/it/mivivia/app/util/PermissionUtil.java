package it.mivivia.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {

    public static boolean shouldAskPermission() {
        // Android 6.0+ uses runtime permissions
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    private static boolean shouldAskPermission(final Context context, final String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void checkPermission(final Activity activity,
                                       final String permission,
                                       final PermissionAskListener listener) {
        if (shouldAskPermission(activity, permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // Previously Permission Request was denied,
                // show Information about why you need the permission
                listener.onPermissionPreviouslyDenied();

            } else if (PreferencesUtil.isFirstTimeAskingPermission(activity, permission)) {
                //simple request permission
                PreferencesUtil.firstTimeAskingPermission(activity, permission, false);
                listener.onPermissionAsk();

            } else {
                // permission denied with 'Dont Ask Again'
                listener.onPermissionDisabled();
            }
        } else {

            //permission previously granted
            listener.onPermissionGranted();
        }

    }

    public interface PermissionAskListener {
        /**
         * Callback to ask permission
         */
        void onPermissionAsk();

        /**
         * Callback on permission previously denied
         */
        void onPermissionPreviouslyDenied();

        /**
         * Callback on permission "Never show again" checked and denied
         */
        void onPermissionDisabled();

        /**
         * Callback on permission granted
         */
        void onPermissionGranted();
    }
}
