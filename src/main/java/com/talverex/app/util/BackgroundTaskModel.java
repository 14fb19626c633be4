/*
 * Maps task labels, given in Chinese or English, to a category, maps each category to a screen the
 * UI can open, and formats task run time. classify trims the label and matches it exactly, so a
 * label that differs in case or wording falls into OTHER. destination is then applied to that
 * category.
 */
package com.talverex.app.util;

import java.util.Locale;

/** Pure mapping rules for the user-facing background task surface. */
public final class BackgroundTaskModel {
    private BackgroundTaskModel() {
    }

    public enum Category {
        MAINTENANCE,
        BACKUP,
        TERMINAL,
        PLUGIN,
        CONTAINER,
        SKILL,
        WORKS,
        TOOLS,
        OTHER
    }

    public enum Destination {
        MAINTENANCE_DETAIL,
        DATA,
        TERMINAL,
        PLUGINS,
        INSTALL,
        NONE
    }

    public static Category classify(String task) {
        // Null is folded to empty, which no case matches, giving OTHER.
        String value = task == null ? "" : task.trim();
        switch (value) {
            case "基础工具安装":
            case "Installing base tools":
                return Category.TOOLS;
            case "安装与环境":
            case "Installation and environment":
            case "数据维护":
            case "Data maintenance":
                return Category.MAINTENANCE;
            case "作品文件导出":
            case "Exporting work files":
            case "作品文件浏览":
            case "Browsing work files":
                return Category.WORKS;
            case "技能导入":
            case "Importing skills":
            case "技能读取":
            case "Reading skills":
            case "技能管理":
            case "技能清理":
                return Category.SKILL;
            case "插件管理":
            case "Plugin management":
                return Category.PLUGIN;
            case "容器命令":
            case "Container command":
            case "后台容器进程":
            case "Background container process":
                return Category.CONTAINER;
            case "终端":
            case "Terminal":
            case "Terminals":
                return Category.TERMINAL;
            default:
                return Category.OTHER;
        }
    }

    public static Destination destination(Category category) {
        // Null yields NONE rather than the exception a switch on null would throw.
        if (category == null) return Destination.NONE;
        switch (category) {
            case TOOLS:
                return Destination.INSTALL;
            case TERMINAL:
                return Destination.TERMINAL;
            case PLUGIN:
                return Destination.PLUGINS;
            case BACKUP:
                return Destination.DATA;
            case MAINTENANCE:
                return Destination.MAINTENANCE_DETAIL;
            // Categories with no screen of their own, and any unlisted one, land on NONE. No label
            // in classify yields BACKUP, so DATA is reached only when BACKUP is passed directly.
            case SKILL:
            case CONTAINER:
            case WORKS:
            default:
                return Destination.NONE;
        }
    }

    public static String elapsed(long milliseconds, String language) {
        // Negative input counts as zero, and fractions of a second are dropped.
        long seconds = Math.max(0L, milliseconds) / 1000L;
        if (seconds < 60L) {
            return String.format(Locale.ROOT, UiText.choose(language, "%s 秒", "%s seconds"), seconds);
        }
        // Example: 3,725,000 ms is 3725 s, or 62 min, shown as 1 h 2 min; leftover seconds are
        // dropped once an hour is reached.
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return String.format(Locale.ROOT, UiText.choose(language, "%s 分 %s 秒", "%s min %s s"),
                    minutes, seconds % 60L);
        }
        return String.format(Locale.ROOT, UiText.choose(language, "%s 时 %s 分", "%s h %s min"),
                minutes / 60L, minutes % 60L);
    }
}
