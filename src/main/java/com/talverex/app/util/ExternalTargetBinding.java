package com.talverex.app.util;

import java.util.Locale;

/**
 * The device identity a launch is bound to: {serial, product, fingerprint} plus an epoch, each
 * validated on construction.
 */
public final class ExternalTargetBinding {

    /** ADB serial, USB or wireless. */
    public final String serial;
    /** Product name. */
    public final String product;
    /** Build fingerprint. */
    public final String fingerprint;
    /** Positive epoch of this binding. */
    public final long epoch;

    /**
     * Each failed check throws with a stable code as the message. The order is serial, product,
     * fingerprint, then epoch.
     */
    public ExternalTargetBinding(String serial, String product, String fingerprint, long epoch) {
        if (!ExternalDevicePolicy.isAdbTarget(serial))
            throw new IllegalArgumentException("TARGET_SERIAL");
        if (product == null || !product.matches("[A-Za-z0-9._-]{1,128}"))
            throw new IllegalArgumentException("TARGET_PRODUCT");
        // An empty fingerprint is accepted. Only the length (at most 512) and NUL characters are
        // checked.
        if (fingerprint == null || fingerprint.length() > 512 || fingerprint.indexOf(0) >= 0)
            throw new IllegalArgumentException("TARGET_FINGERPRINT");
        if (epoch <= 0) throw new IllegalArgumentException("TARGET_EPOCH");
        this.serial = serial;
        this.product = product;
        this.fingerprint = fingerprint;
        this.epoch = epoch;
    }

    public boolean wireless() {
        return ExternalDevicePolicy.isWirelessTarget(serial);
    }

    /** Exact equality against an identity triple. */
    public boolean matches(String serial, String product, String fingerprint) {
        // A null argument compares unequal and does not throw, since String.equals(null) is false.
        return this.serial.equals(serial) && this.product.equals(product)
                && this.fingerprint.equals(fingerprint);
    }

    /** The first 16 characters of the fingerprint. */
    public String shortFingerprint() {
        // A 40-character fingerprint gives its first 16 characters. One of 16 or fewer is returned
        // whole.
        return fingerprint.length() <= 16 ? fingerprint : fingerprint.substring(0, 16);
    }

    /** One-line identity: serial, product and short fingerprint. */
    public String describe() {
        return String.format(Locale.ROOT, "%s (%s, %s)", serial, product, shortFingerprint());
    }
}
