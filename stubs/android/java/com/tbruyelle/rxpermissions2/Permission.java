// Stand-in for com.tbruyelle.rxpermissions2.Permission (RxPermissions for RxJava 2, not served by any
// Maven registry): the result RxPermissions emits, read by the app through its public fields.
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

}
