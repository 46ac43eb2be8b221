// Stand-in for the TedPermission library (not served by Maven Central): a transparent activity that
// asks the platform for the given permissions and reports the answer to the waiting listener.
// Manifest: <activity android:name="com.gun0912.tedpermission.PermissionRequestActivity"
//   android:exported="false" android:theme="@android:style/Theme.Translucent.NoTitleBar" />
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequestActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_REQUEST_ID = "request_id";
    static final String EXTRA_DENIED_MESSAGE = "denied_message";

    private static final SparseArray<PermissionListener> WAITING = new SparseArray<>();
    private static int nextId = 1;

    private int requestId;

    static synchronized int register(PermissionListener listener) {
        int id = nextId++;
        WAITING.put(id, listener);
        return id;
    }

    private static synchronized PermissionListener take(int id) {
        PermissionListener listener = WAITING.get(id);
        WAITING.remove(id);
        return listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
        if (savedInstanceState == null) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            requestPermissions(permissions != null ? permissions : new String[0], requestId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        CharSequence deniedMessage = getIntent().getCharSequenceExtra(EXTRA_DENIED_MESSAGE);
        if (!denied.isEmpty() && deniedMessage != null) {
            new AlertDialog.Builder(this)
                    .setMessage(deniedMessage)
                    .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
                    .setOnDismissListener(d -> report(denied))
                    .show();
        } else {
            report(denied);
        }
    }

    private void report(List<String> denied) {
        PermissionListener listener = take(requestId);
        finish();
        overridePendingTransition(0, 0);
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }
}
