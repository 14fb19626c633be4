/*
 * Defines a browser view lifecycle for the recovery UI: attach to an activity with an event
 * callback, load pages, handle back, sync language, detach, close.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.view.View;

import java.util.function.Consumer;

public interface RecoveryBrowserSurface extends AutoCloseable {
    View attach(Activity activity, Consumer<String> events);

    void load(String url, String title, String language);

    boolean back();

    void syncLanguage(String language);

    void detach();

    @Override
    void close();
}
