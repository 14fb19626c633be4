package com.talverex.app.util;

import java.util.regex.Pattern;

public final class Ids {
    private static final Pattern UUID = Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");

    private Ids() {
    }

    /** Whether value is a UUID in the lowercase 8-4-4-4-12 hex form. */
    public static boolean uuid(String value) {
        return value != null && UUID.matcher(value).matches();
    }
}
