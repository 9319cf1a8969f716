/*
 * Asks at startup for each permission the manifest requests that is not yet granted, and warns
 * once if any is refused. onCreate collects the missing ones through getMissingPermissions and
 * sends them in one request. The answer comes back in onRequestPermissionsResult, matched by
 * REQUEST_PERMISSIONS.
 */
package hk.com.selsaza.disney_english_mobie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 请求清单中尚未授予的运行时权限
 */
public class PermissionsActivity extends Activity {
    private static final String TAG = PermissionsActivity.class.getSimpleName();
    private static final int REQUEST_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Android 6.0 requested permissions are granted at install, and requestPermissions
        // and checkSelfPermission only exist from that level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] missing = getMissingPermissions();
            if (missing.length > 0) {
                requestPermissions(missing, REQUEST_PERMISSIONS);
            }
        }
    }

    private String[] getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest asks for none; the result is then
            // empty and no request is made.
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the error is only logged and the list collected so
            // far, empty here, is returned.
            Log.e(TAG, e.toString());
        }
        return missing.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // A single refusal is enough to show the dialog, and the return after it keeps several
        // refusals from stacking dialogs. An empty grantResults, as when the request is cancelled,
        // shows nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_title)
                        .setMessage(R.string.error_permissions)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return;
            }
        }
    }
}
