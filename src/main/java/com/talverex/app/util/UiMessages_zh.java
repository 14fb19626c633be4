package com.talverex.app.util;

import java.util.Map;

/** Chinese catalogue: the keys are the Simplified-Chinese text, so each maps to itself. */
final class UiMessages_zh {
    static final Map<String, String> VALUES = UiMessages_en.identity();
    static final String[] FORMATS = UiMessages_en.FORMAT_KEYS.toArray(new String[0]);

    private UiMessages_zh() {
    }
}
