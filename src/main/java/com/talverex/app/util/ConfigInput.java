/*
 * Turns a typed port string into an int, rejecting non-integers, values outside 1–65535 and ports
 * WebPortPolicy marks reserved, each with a localized IllegalArgumentException.
 */
package com.talverex.app.util;

/** Validates human-entered settings. */
public final class ConfigInput {
    private ConfigInput() {}

    public static int port(String value) {
        int port = number(value, UiText.text("端口请输入 1–65535 的整数"));
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(UiText.text("端口请输入 1–65535 的整数"));
        }
        if (WebPortPolicy.reserved(port)) {
            throw new IllegalArgumentException(
                    UiText.choose(
                            "3081、3082 和 3090–3099 已用于 App 桥接，请换一个端口",
                            "3081, 3082 and 3090–3099 are reserved for app bridges. Choose another port."
                    )
            );
        }
        return port;
    }

    private static int number(String value, String message) {
        try {
            // Null becomes an empty string so parseInt fails and the caller's message is thrown;
            // trimming lets " 8080 " parse as 8080.
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(message);
        }
    }
}
