// Stand-in for the TedPermission library 3.x entry (not served by Maven Central):
// TedPermission.create().setPermissions(..).setPermissionListener(..).check(), on the running
// application's context.
package com.gun0912.tedpermission.normal;

import com.gun0912.tedpermission.PermissionBuilder;

public class TedPermission {

    public static Builder create() {
        return new Builder();
    }

    public static class Builder extends PermissionBuilder<Builder> {
        public Builder() {
            super(null);
        }
    }
}
