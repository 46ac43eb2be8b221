// Stand-in for the TedPermission library 2.x entry (not served by Maven Central):
// TedPermission.with(context).setPermissionListener(..).setDeniedMessage(..).setPermissions(..).check().
package com.gun0912.tedpermission;

import android.content.Context;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder extends PermissionBuilder<Builder> {
        public Builder(Context context) {
            super(context);
        }
    }
}
