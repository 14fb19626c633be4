package com.talverex.app.util;

import java.util.Collections;
import java.util.Map;

/** Not translated yet: every message falls back to English. */
final class UiMessages_ko {
    static final Map<String, String> VALUES = Collections.emptyMap();
    static final String[] FORMATS = UiMessages_en.formats(VALUES);

    private UiMessages_ko() {
    }
}
