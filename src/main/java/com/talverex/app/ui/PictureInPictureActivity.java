package com.talverex.app.ui;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.talverex.app.R;
import com.talverex.app.util.BrowserPresentationState;

/** A browser host that shrinks to picture-in-picture when the user leaves it. */
public abstract class PictureInPictureActivity extends AppCompatActivity {
    private static final String STATE_PRESENTATION = "dsha-browser-presentation";
    final BrowserPresentationState presentation = new BrowserPresentationState();
    /** 0 until the page reports a colour; the surface colour applies until then. */
    private int themeColor;

    static boolean showing(Activity activity) {
        return activity != null && activity.isInPictureInPictureMode();
    }

    /** Whether the page is attached and has finished loading, so a small window shows it. */
    abstract boolean pictureInPictureContentReady();

    boolean conversationHidden() {
        return presentation.mode() == BrowserPresentationState.Mode.HIDDEN;
    }

    int browserThemeColor() {
        return themeColor != 0 ? themeColor : getColor(R.color.surface);
    }

    void applyBrowserTheme(int color) {
        themeColor = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            presentation.restore(savedInstanceState.getString(STATE_PRESENTATION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!showing(this)) presentation.show();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!pictureInPictureContentReady() || conversationHidden() || showing(this)) return;
        boolean entered;
        try {
            entered = enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        } catch (IllegalStateException | UnsupportedOperationException refused) {
            // The system or the user has turned picture-in-picture off for this app.
            entered = false;
        }
        presentation.picture(entered);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPicture, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPicture, newConfig);
        // Leaving the small window while stopped means it was closed rather than expanded.
        if (!inPicture && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            presentation.show();
        } else if (!inPicture) {
            presentation.hide();
        }
        WebFullscreenUi.applySystemBars(this);
    }

    @Override
    protected void onStop() {
        // Stopped while still small means the window was closed: the conversation is put away.
        if (showing(this)) presentation.hide();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PRESENTATION, presentation.mode().name());
    }
}
