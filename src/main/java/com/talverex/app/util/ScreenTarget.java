/*
 * Names the display, window and package a screen action aims at, with a null package stored as the
 * empty string. matches compares all three fields, but it fails whenever this target's window id
 * is negative, even against an identical target.
 */
package com.talverex.app.util;

/** Display, window and package that a screen action is aimed at. */
public final class ScreenTarget
{
    public final int displayId;
    public final int windowId;
    public final String packageName;

    public ScreenTarget(int displayId, int windowId, String packageName)
    {
        this.displayId = displayId;
        this.windowId = windowId;
        this.packageName = packageName == null ? "" : packageName;
    }

    public boolean matches(ScreenTarget other)
    {
        return other != null && displayId == other.displayId && windowId >= 0 &&
            windowId == other.windowId && packageName.equals(other.packageName);
    }
}
