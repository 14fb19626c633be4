package com.talverex.app.util;

/** This app's package as verified on the device: UID, package name and source APK. */
public final class SelfPackageIdentity {
    public final int uid;
    public final String name;
    public final String source;

    public SelfPackageIdentity(int uid, String name, String source) {
        this.uid = uid;
        this.name = name;
        this.source = source;
    }

    public static boolean validName(String name) {
        return ScreenConfirmationPolicy.validPackage(name);
    }
}
