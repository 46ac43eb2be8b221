// Stand-in for the TedPermission library (not served by Maven Central): the request builder shared by
// the 2.x entry (TedPermission.with(Context)) and the 3.x entry (normal.TedPermission.create()).
// check() asks the platform: permissions that are already granted are reported at once; the others are
// requested through PermissionRequestActivity, a transparent activity that calls requestPermissions and
// reports what the user answered.
package com.gun0912.tedpermission;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionBuilder<T extends PermissionBuilder<T>> {

    private final Context context;
    private PermissionListener listener;
    private CharSequence deniedMessage;
    private String[] permissions = new String[0];

    protected PermissionBuilder(Context context) {
        this.context = context != null ? context : currentApplication();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return self();
    }

    public T setDeniedMessage(CharSequence deniedMessage) {
        this.deniedMessage = deniedMessage;
        return self();
    }

    public T setPermissions(String... permissions) {
        this.permissions = permissions != null ? permissions : new String[0];
        return self();
    }

    public void check() {
        if (context == null) {
            throw new IllegalStateException("No context to check permissions with");
        }
        final List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Nothing to ask (below API 23 the grants are fixed at install time).
            final PermissionListener target = listener;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (target == null) {
                    return;
                }
                if (denied.isEmpty()) {
                    target.onPermissionGranted();
                } else {
                    target.onPermissionDenied(denied);
                }
            });
            return;
        }
        int requestId = PermissionRequestActivity.register(listener);
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra(PermissionRequestActivity.EXTRA_PERMISSIONS, denied.toArray(new String[0]));
        intent.putExtra(PermissionRequestActivity.EXTRA_REQUEST_ID, requestId);
        if (deniedMessage != null) {
            intent.putExtra(PermissionRequestActivity.EXTRA_DENIED_MESSAGE, deniedMessage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /** The 3.x entry has no context argument: the running application is used. */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Application) app;
        } catch (Exception e) {
            return null;
        }
    }
}
