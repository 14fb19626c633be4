package com.talverex.app.extdev;

/** Validates external-device one-shot commands without allowing shell composition. */
final class ExternalDebugCommand {
    private static final java.util.regex.Pattern ARG = java.util.regex.Pattern.compile("[A-Za-z0-9_./:=+@%,-]{1,256}");

    private ExternalDebugCommand() {}

    static java.util.List<String> argv(String text) {
        if (text == null || text.length() > 512 || text.indexOf('\u0000') >= 0) throw new IllegalArgumentException("外接调试命令无效");
        java.util.List<String> arguments = new java.util.ArrayList<>();
        for (String item : text.trim().split("\\s+")) {
            if (item.isEmpty() || !ARG.matcher(item).matches()) {
                throw new IllegalArgumentException("外接调试命令只允许简单参数，不支持脚本、引号、管道或重定向");
            }
            arguments.add(item);
        }
        if (arguments.isEmpty() || arguments.size() > 12) throw new IllegalArgumentException("外接调试参数过多");
        String executable = arguments.get(0);
        java.util.Set<String> allowed = java.util.Set.of("id", "getprop", "wm", "dumpsys", "pm", "ls", "cat", "df", "uname", "logcat", "settings");
        if (!allowed.contains(executable)) throw new IllegalArgumentException("外接调试命令不在只读白名单");
        if (mutatesTarget(arguments) || arguments.stream().anyMatch(value -> value.contains("/dev/block") || value.equals("put") || value.equals("delete")
                || value.equals("clear"))) {
            throw new IllegalArgumentException("外接调试命令可能修改目标状态");
        }
        return java.util.List.copyOf(arguments);
    }

    private static boolean mutatesTarget(java.util.List<String> a) {
        String tool = a.get(0);
        String sub = a.size() > 1 ? a.get(1) : "";
        if (tool.equals("settings") && sub.equals("--user") && a.size() > 3) sub = a.get(3);
        switch (tool) {
            case "pm": return !java.util.Set.of("list", "path", "dump", "resolve-activity").contains(sub);
            case "settings": return !java.util.Set.of("get", "list").contains(sub);
            case "wm": return a.size() > 2 || !java.util.Set.of("size", "density").contains(sub);
            case "logcat": return a.stream().anyMatch(v -> v.startsWith("--")
                    ? java.util.Set.of("--clear", "--buffer-size", "--prune", "--file").contains(v.split("=", 2)[0])
                    : v.startsWith("-") && v.chars().anyMatch(c -> "cGPf".indexOf(c) >= 0));
            case "dumpsys": return a.stream().anyMatch(v -> v.equals("set") || v.equals("unplug") || v.equals("reset"));
            default: return false;
        }
    }
}
