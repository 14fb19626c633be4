/*
 * Builds and runs a floating assistant window that the app adds through WindowManager as an
 * application overlay. The window shrinks to a one-line status pill or grows into a card with the
 * message log, a composer and an action menu. All views are built once in show(). From then on
 * render() rebuilds their state from controller.snapshot(), and it runs on every controller change
 * and after local actions. The flags added, hiddenForScreen, userHidden and editorVisible decide
 * whether the window is attached and whether it may be re-added. After each layout or visibility
 * change, publish() reports the window's on-screen bounds under the "assistant" surface, or clears
 * them when the window is hidden. The window stays non-focusable except during inline typing.
 */
package com.talverex.app.assistant;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.control.OwnedScreenOverlay;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.ui.ThemeController;
import com.talverex.app.util.OverlayPlacement;
import com.talverex.app.util.OverlayTouchGuard;
import com.talverex.app.util.ScreenWindowRegion;
import com.talverex.app.util.UiText;

final class AssistantWindow implements AutoCloseable {
/**
 * Composition surface passed to begin/endComposing for inline typing in the overlay, as opposed to
 * the "voice" and "editor" surfaces used elsewhere in this class.
 */
private static final String SURFACE = "overlay";
/**
 * Static so a dragged position outlives this instance; -1 means never dragged, and show() then
 * uses the default offsets. The values are x/y offsets for the window's BOTTOM|END gravity.
 */
private static int savedX = -1, savedY = -1;

private final Context context;
private final AssistantSessionController controller;
private final WindowManager manager;
/**
 * Kept as one instance so close() removes the same listener that show() registered.
 */
private final Runnable changed = this::render;
/**
 * Every tap handler passes through guard.accept(), every move or resize calls
 * guard.layoutChanged(), and the stop button uses its two-tap stop state.
 */
private final OverlayTouchGuard guard =
        new OverlayTouchGuard(android.os.SystemClock::elapsedRealtime);
/**
 * A single instance so removeCallbacks can cancel a stop-button redraw that is already pending.
 */
private final Runnable stopExpired = this::renderStopButton;
private Context themed;
private LinearLayout root, header, panel, actions;
private TextView status;
private TextView messages;
private TextView composingChip;
private Button moreButton, minimizeButton, closeButton, resumeButton, chatButton,
        editorButton, stopButton,
        pauseButton, notificationSettingsButton;
private ImageButton voiceButton, sendButton;
private View divider;
private ScrollView scroll;
private EditText input;
private View dot;
private WindowManager.LayoutParams params;
/**
 * Window offsets and raw pointer position captured on ACTION_DOWN; each drag move is computed from
 * these.
 */
private int downX, downY;
private float downRawX, downRawY;
private boolean dragging, menuOpen, inlineInput, editorVisible,
        stopControlsRequired;
/**
 * Expansion state and width last applied to params, used by render() to tell when the layout
 * really changed.
 */
private boolean renderedExpanded;
private int renderedWidth = -1;
/**
 * True exactly while root is attached by this class; every view and window update checks it first.
 */
private volatile boolean added;
private boolean hiddenForScreen;
private boolean userHidden;
/**
 * -1 means no draft revision has been copied into the input field yet.
 */
private long draftRevision = -1L;
/**
 * Last text put into messages, so setText and the scroll to the bottom happen only when the text
 * changes.
 */
private String renderedText = "";

AssistantWindow(Context context, AssistantSessionController controller) {
    this.context = context;
    this.controller = controller;
    this.manager = context.getSystemService(WindowManager.class);
}

/**
 * True only when the window is attached, not hidden for either reason, not covered by the
 * full-screen editor, and expanded.
 */
boolean keptVisibleForUser() {
    return added && !hiddenForScreen && !userHidden && !editorVisible
            && controller.snapshot().expanded();
}

boolean visible() { return added; }

boolean userHidden() { return userHidden; }

/**
 * True when the window is attached, or removed in a way that restoreStopControls or showByUser can
 * undo.
 */
boolean taskUiAvailable() { return added || hiddenForScreen || userHidden; }

/**
 * Refuses with an exception while the card is expanded or the editor is open. Returns false if the
 * window is already hidden, and throws if it was never attached. Clearing stopControlsRequired
 * drops the forced stop menu until restoreStopControls sets it again.
 */
boolean hideForScreen() {
    if (controller.snapshot().expanded() || editorVisible) {
        throw new IllegalStateException("ASSISTANT_LOCAL_RESUME_REQUIRED");
    }
    if (hiddenForScreen || userHidden) return false;
    if (!added) throw new IllegalStateException("ASSISTANT_UI_UNAVAILABLE");
    manager.removeViewImmediate(root);
    added = false;
    hiddenForScreen = true;
    stopControlsRequired = false;
    OwnedScreenOverlay.clear("assistant");
    return true;
}

/**
 * The flag is set first so that render shows the actions and the notification-settings button even
 * when no re-attach is needed. A window covered by the editor is not re-added. If addView fails,
 * the method returns without rendering and the hidden flags stay as they were.
 */
void restoreStopControls() {
    stopControlsRequired = true;
    if (!added && (hiddenForScreen || userHidden) && !editorVisible
            && canAdd()) {
        try {
            manager.addView(root, params);
            added = true;
            hiddenForScreen = false;
            userHidden = false;
            guard.layoutChanged();
        } catch (RuntimeException ignored) {
            return;
        }
    }
    render();
}

/**
 * Ends inline typing and its composition and collapses the session before removing the window.
 * root is kept, so showByUser can attach the same views again.
 */
void hideByUser() {
    stopInlineInput(true);
    menuOpen = false;
    controller.collapse();
    if (added) {
        try { manager.removeViewImmediate(root); }
        catch (RuntimeException ignored) {}
    }
    added = false;
    hiddenForScreen = false;
    userHidden = true;
    OwnedScreenOverlay.clear("assistant");
}

/**
 * Needs root from an earlier show(). The session is expanded only if the window is attached by the
 * end of the method.
 */
void showByUser() {
    if (!added && root != null && canAdd()) {
        try {
            manager.addView(root, params);
            added = true;
            hiddenForScreen = false;
            userHidden = false;
            guard.layoutChanged();
        } catch (RuntimeException ignored) {
            return;
        }
    }
    if (added) controller.expand();
    render();
}

private boolean canAdd() { return Settings.canDrawOverlays(context); }
/**
 * Converts dp to pixels with rounding; at density 2.75, dp(9) = round(24.75) = 25.
 */
private int dp(int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
}

/**
 * Copies the configuration and replaces only its night-mode bits: "dark" forces night, "light"
 * forces day, and any other stored value keeps the system's bits. Only color lookups use this
 * context; views are built with the plain context.
 */
private Context themedContext() {
    Configuration configuration =
            new Configuration(context.getResources().getConfiguration());
    String theme = new ConfigStore(context).getUiTheme();
    int dark = "dark".equals(theme) ? Configuration.UI_MODE_NIGHT_YES
            : "light".equals(theme) ? Configuration.UI_MODE_NIGHT_NO
            : configuration.uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
    configuration.uiMode =
            dark | (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
    return ThemeController.themed(context.createConfigurationContext(configuration));
}
private int color(int id) { return themed.getColor(id); }

private GradientDrawable shape(int fill, int radiusDp, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radiusDp));
    // Stroke is about half a dp and at least 1px. At density 3, dp(1) = 3 and 3/2+1 = 2px; at
    // density 1, 1/2+1 = 1px.
    if (stroke != 0) drawable.setStroke(Math.max(1, dp(1) / 2 + 1), stroke);
    return drawable;
}

/**
 * Returns with nothing built when overlay permission is missing. If addView fails, the session is
 * paused with OVERLAY_UNAVAILABLE and no listener is registered, so render never runs for this
 * window.
 */
void show() {
    if (!canAdd()) return;
    hiddenForScreen = false;
    userHidden = false;
    themed = themedContext();
    root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(4), dp(2), dp(4), dp(4));
    root.setBackground(shape(color(R.color.card), 22, color(R.color.line)));
    root.setElevation(dp(8));

    header = new LinearLayout(context);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(10), 0, 0, 0);
    root.addView(header, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));

    // Status dot; render colors it per phase through phaseColor.
    dot = new View(context);
    LinearLayout.LayoutParams dotParams =
            new LinearLayout.LayoutParams(dp(9), dp(9));
    dotParams.setMarginEnd(dp(8));
    header.addView(dot, dotParams);

    status = new TextView(context);
    status.setTextColor(color(R.color.text));
    status.setTextSize(13.5f);
    status.setMaxLines(1);
    status.setSingleLine(true);
    status.setEllipsize(TextUtils.TruncateAt.END);
    status.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(status, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    // A tap expands the window only while it is collapsed; when expanded, tapping the status does
    // nothing.
    status.setOnClickListener(v -> {
        if (!controller.snapshot().expanded() && guard.accept()) {
            controller.expand();
        }
    });
    // dragTouch returns false until a drag is detected, so an ordinary tap still reaches the click
    // listener.
    status.setOnTouchListener(this::dragTouch);

    moreButton = headerButton("⋯",
            UiText.choose("更多操作", "More actions"));
    moreButton.setOnClickListener(v -> {
        if (guard.accept()) { menuOpen = !menuOpen; render(); }
    });
    minimizeButton = headerButton("—",
            UiText.choose("收起为胶囊", "Collapse to capsule"));
    minimizeButton.setOnClickListener(v -> {
        if (guard.accept()) collapse();
    });
    closeButton = headerButton("✕",
            UiText.choose("隐藏悬浮窗", "Hide floating window"));
    closeButton.setOnClickListener(v -> {
        if (guard.accept()) hideByUser();
    });

    // The panel holds the divider, message log, composing chip and composer, and render hides it
    // whenever the window is collapsed.
    panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.VERTICAL);
    root.addView(panel);

    divider = new View(context);
    divider.setBackgroundColor(color(R.color.line));
    panel.addView(divider, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2 + 1)));

    scroll = new ScrollView(context);
    messages = new TextView(context);
    messages.setTextColor(color(R.color.text));
    messages.setTextSize(14f);
    messages.setLineSpacing(dp(2), 1f);
    messages.setPadding(dp(12), dp(8), dp(12), dp(8));
    messages.setTextIsSelectable(false);
    scroll.addView(messages);
    // Log height is a third of the screen height, clamped to 140–260dp. At 2400px tall and density
    // 3: min(780, 800) = 780, max(420, 780) = 780px.
    int height = Math.max(dp(140), Math.min(dp(260),
            context.getResources().getDisplayMetrics().heightPixels / 3));
    panel.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height));

    composingChip = new TextView(context);
    composingChip.setTextColor(color(R.color.text_secondary));
    composingChip.setTextSize(12f);
    composingChip.setPadding(dp(12), 0, dp(12), dp(4));
    composingChip.setText(UiText.choose(
            "你正在输入：AI 的手机操作会停在原地，发送后接着做",
            "You are typing: the AI's phone actions wait here and continue after you send"));
    panel.addView(composingChip);

    LinearLayout composer = new LinearLayout(context);
    composer.setOrientation(LinearLayout.HORIZONTAL);
    composer.setGravity(Gravity.CENTER_VERTICAL);
    composer.setPadding(dp(6), dp(4), dp(4), dp(4));
    panel.addView(composer, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

    input = new EditText(context);
    input.setTextColor(color(R.color.text));
    input.setHintTextColor(color(R.color.text_muted));
    input.setHint(UiText.choose("回复或补充要求…", "Reply or add instructions…"));
    input.setTextSize(14f);
    input.setMaxLines(4);
    input.setMinHeight(dp(42));
    input.setPadding(dp(12), dp(8), dp(12), dp(8));
    input.setBackground(shape(color(R.color.raised), 14, 0));
    // Keeps the keyboard from covering the overlay with a full-screen extract editor, for example
    // in landscape.
    input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    composer.addView(input, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    // The window is non-focusable until inline input starts, so a finger lift on the field
    // switches modes. Returning false lets EditText handle the touch normally.
    input.setOnTouchListener((view, event) -> {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !inlineInput
                && guard.accept()) startInlineInput();
        return false;
    });
    input.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
        // Mirrors typing into the controller draft only during inline input, so render's own
        // setText of the draft is not echoed back.
        public void onTextChanged(CharSequence s, int i, int b, int c) {
            if (inlineInput) controller.setDraft(s.toString());
        }
        public void afterTextChanged(Editable s) {}
    });
    // Back on key-up ends inline input and its composition, and the event is consumed.
    input.setOnKeyListener((view, code, event) -> {
        if (code == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            stopInlineInput(true);
            return true;
        }
        return false;
    });

    voiceButton = iconButton(R.drawable.ic_assistant_mic,
            UiText.choose("语音输入", "Voice input"));
    // Leaves inline input without ending its composition and starts the "voice" one. NEW_TASK is
    // needed because the launch may come from a non-Activity context.
    voiceButton.setOnClickListener(v -> {
        if (!guard.accept()) return;
        stopInlineInput(false);
        controller.beginComposing("voice");
        context.startActivity(new Intent(context, AssistantVoiceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    });
    composer.addView(voiceButton, new LinearLayout.LayoutParams(dp(42), dp(42)));

    sendButton = iconButton(R.drawable.ic_assistant_send,
            UiText.choose("发送", "Send"));
    sendButton.setOnClickListener(v -> {
        if (guard.accept()) sendTyped();
    });
    LinearLayout.LayoutParams sendParams =
            new LinearLayout.LayoutParams(dp(42), dp(42));
    sendParams.setMarginStart(dp(2));
    composer.addView(sendButton, sendParams);

    actions = new LinearLayout(context);
    actions.setOrientation(LinearLayout.VERTICAL);
    actions.setPadding(dp(6), dp(4), dp(6), dp(4));
    actions.setBackground(shape(color(R.color.raised), 16, 0));
    LinearLayout.LayoutParams actionsParams =
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    actionsParams.setMargins(dp(4), dp(2), dp(4), dp(2));
    root.addView(actions, actionsParams);
    // menuItem wraps each action with the guard check, then closes the menu and re-renders
    // afterwards.
    pauseButton = menuItem(
            UiText.choose("暂停", "Pause"),
            () -> controller.pause("USER_PAUSED"));
    resumeButton = menuItem(
            UiText.choose("继续", "Continue"),
            controller::resume);
    chatButton = menuItem(
            UiText.choose("打开完整会话", "Open full conversation"),
            controller::returnConversation);
    editorButton = menuItem(
            UiText.choose("全屏输入", "Full-screen input"),
            this::openEditor);
    // Separates the session actions from the stop control below.
    View contextDivider = new View(context);
    contextDivider.setBackgroundColor(color(R.color.line));
    LinearLayout.LayoutParams contextDividerParams =
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2 + 1));
    contextDividerParams.setMargins(dp(6), dp(4), dp(6), dp(4));
    actions.addView(contextDivider, contextDividerParams);
    // Built with no action, so its click skips menuItem's guard.accept() wrapper and goes to
    // stopTapped's two-tap logic.
    stopButton = menuItem("", null);
    stopButton.setTextColor(color(R.color.err));
    stopButton.setOnClickListener(v -> stopTapped());
    renderStopButton();
    notificationSettingsButton = menuItem(
            UiText.choose("打开系统通知设置", "Open Android notification settings"),
            () -> context.startActivity(
                    AssistantService.notificationSettingsIntent(context)));
    // Made through menuItem for its styling and click wrapper, then moved from the actions list to
    // root. render shows it only while stop controls are required.
    actions.removeView(notificationSettingsButton);
    root.addView(notificationSettingsButton,
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

    // NOT_TOUCH_MODAL lets touches outside the window reach the apps beneath it. x and y are
    // offsets from the bottom-end corner, so larger values move the window up and toward the start
    // side.
    params = new WindowManager.LayoutParams();
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    params.format = PixelFormat.TRANSLUCENT;
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    params.gravity = Gravity.BOTTOM | Gravity.END;
    params.y = savedY < 0 ? dp(24) : savedY;
    params.x = savedX < 0 ? dp(12) : savedX;
    params.width = pillWidth();
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    params.setFitInsetsTypes(android.view.WindowInsets.Type.systemBars());
    // ACTION_OUTSIDE arrives only while FLAG_WATCH_OUTSIDE_TOUCH is set during inline input; a tap
    // elsewhere ends typing.
    root.setOnTouchListener((view, event) -> {
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE && inlineInput) {
            stopInlineInput(true);
        }
        return false;
    });
    // After every layout pass, such as a resize from pill to card, the window is pulled back on
    // screen and its bounds are published again.
    root.addOnLayoutChangeListener((view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
        keepOnScreen();
        publish();
    });

    try {
        manager.addView(root, params);
        added = true;
        guard.layoutChanged();
        controller.addListener(changed);
        render();
    } catch (RuntimeException error) {
        controller.pause("OVERLAY_UNAVAILABLE");
        OwnedScreenOverlay.clear("assistant");
    }
}

/**
 * Width of the collapsed pill: at most 236dp and always leaving 12dp on each side. At 1080px wide
 * and density 3: min(1008, 708) = 708px.
 */
private int pillWidth() {
    return Math.min(context.getResources().getDisplayMetrics().widthPixels - dp(24),
            dp(236));
}

/**
 * Width of the expanded card, capped at 420dp; on the same 1080px screen that is min(1008, 1260) =
 * 1008px.
 */
private int cardWidth() {
    return Math.min(context.getResources().getDisplayMetrics().widthPixels - dp(24),
            dp(420));
}

private Button headerButton(String label, String description) {
    Button button = new Button(context);
    button.setText(label);
    button.setTextSize(16f);
    button.setTextColor(color(R.color.text_secondary));
    button.setAllCaps(false);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setPadding(0, 0, 0, 0);
    button.setBackground(shape(0, 12, 0));
    button.setContentDescription(description);
    // This local params is a LinearLayout one and shadows the window params field.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(42), dp(42));
    params.setMarginStart(dp(2));
    header.addView(button, params);
    return button;
}

private ImageButton iconButton(int drawable, String description) {
    ImageButton button = new ImageButton(context);
    button.setImageResource(drawable);
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setContentDescription(description);
    button.setBackground(shape(0, 21, 0));
    button.setImageTintList(ColorStateList.valueOf(color(R.color.text_secondary)));
    return button;
}

private Button menuItem(String label, Runnable action) {
    Button button = new Button(context);
    button.setText(label);
    button.setTextSize(14f);
    button.setAllCaps(false);
    button.setTextColor(color(R.color.text));
    button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    button.setPadding(dp(12), 0, dp(12), 0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setBackground(shape(0, 10, 0));
    actions.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    if (action != null) button.setOnClickListener(v -> {
        if (!guard.accept()) return;
        menuOpen = false;
        action.run();
        render();
    });
    return button;
}

private void collapse() {
    stopInlineInput(true);
    menuOpen = false;
    controller.collapse();
}

/**
 * Makes the window focusable, watches outside touches and fits the IME insets so the keyboard can
 * type into the overlay. If updateViewLayout fails, the flag and composition are rolled back. If
 * the field has not gained focus after 700 ms, typing moves to the full-screen editor.
 */
private void startInlineInput() {
    if (!added || inlineInput) return;
    inlineInput = true;
    menuOpen = false;
    controller.beginComposing(SURFACE);
    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    params.setFitInsetsTypes(android.view.WindowInsets.Type.systemBars()
            | android.view.WindowInsets.Type.ime());
    try {
        manager.updateViewLayout(root, params);
    } catch (RuntimeException error) {
        inlineInput = false;
        controller.endComposing(SURFACE);
        return;
    }
    guard.layoutChanged();
    input.setFocusable(true);
    input.setFocusableInTouchMode(true);
    input.requestFocus();
    InputMethodManager methods = context.getSystemService(InputMethodManager.class);
    if (methods != null) {
        methods.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
    // If the overlay could not take focus, fall back to the full-screen editor.
    input.postDelayed(() -> {
        if (!inlineInput || input.hasFocus()) return;
        // The editor composition starts before inline input stops without ending its own
        // composition; openEditor then ends the overlay composition.
        controller.beginComposing("editor");
        stopInlineInput(false);
        openEditor();
    }, 700);
}

/**
 * Restores the non-focusable window flags. With endComposition false, the caller stays responsible
 * for the composition. guard.layoutChanged runs even when the window is not attached.
 */
private void stopInlineInput(boolean endComposition) {
    if (!inlineInput) return;
    inlineInput = false;
    InputMethodManager methods = context.getSystemService(InputMethodManager.class);
    if (methods != null && input != null) {
        methods.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
    if (input != null) input.clearFocus();
    params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    params.flags &= ~WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    params.setFitInsetsTypes(android.view.WindowInsets.Type.systemBars());
    if (added) {
        try { manager.updateViewLayout(root, params); } catch (RuntimeException ignored) {}
    }
    guard.layoutChanged();
    if (endComposition) controller.endComposing(SURFACE);
}

/**
 * Uses the controller draft when the field is blank, and returns when both are blank. Inline mode
 * ends only when send accepts the text, so rejected text stays in the field, and composition is
 * not ended here.
 */
private void sendTyped() {
    String text = input.getText().toString();
    if (text.isBlank()) text = controller.snapshot().draft();
    if (text.isBlank()) return;
    controller.setDraft(text);
    if (controller.send(text)) stopInlineInput(false);
}

/**
 * On ACTION_DOWN it records the start. On ACTION_MOVE past the scaled touch slop it sends the view
 * a copied ACTION_CANCEL, so any pending press or click on the status is dropped, and then it
 * moves the window. On up or cancel after a drag it stores the position statically and tells the
 * controller.
 */
private boolean dragTouch(View view, MotionEvent event) {
    switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downRawX = event.getRawX(); downRawY = event.getRawY();
            downX = params.x; downY = params.y; dragging = false;
            return false;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getRawX() - downRawX;
            float dy = event.getRawY() - downRawY;
            if (!dragging && OverlayPlacement.isDrag(dx, dy,
                    android.view.ViewConfiguration.get(context)
                            .getScaledTouchSlop())) {
                dragging = true;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                view.onTouchEvent(cancel);
                cancel.recycle();
            }
            if (!dragging) return false;
            moveTo(OverlayPlacement.offset(downX, downRawX, event.getRawX()),
                    OverlayPlacement.offset(downY, downRawY, event.getRawY()));
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A tap without drag returns false so the status click still fires.
            if (!dragging) return false;
            dragging = false;
            savedX = params.x; savedY = params.y;
            guard.layoutChanged();
            controller.panelMoved();
            publish();
            return true;
        // Other actions, such as extra pointers, are consumed only while a drag is in progress.
        default: return dragging;
    }
}

/**
 * Uses the measured size once root is laid out, otherwise params.width and 52dp. Both axes are
 * clamped with an 8dp margin. An unchanged position skips updateViewLayout, so layout passes do
 * not cause redundant window updates.
 */
private void moveTo(int x, int y) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int width = root.getWidth() > 0 ? root.getWidth() : params.width;
    int height = root.getHeight() > 0 ? root.getHeight() : dp(52);
    x = OverlayPlacement.clamp(x, width, metrics.widthPixels, dp(8));
    y = OverlayPlacement.clamp(y, height, metrics.heightPixels, dp(8));
    if (x == params.x && y == params.y) return;
    params.x = x; params.y = y;
    try { manager.updateViewLayout(root, params); } catch (RuntimeException ignored) {}
}

/**
 * Skipped during a drag, which moveTo handles itself. If the user had dragged the window (savedX
 * >= 0) and clamping moved it, the corrected spot becomes the saved one.
 */
private void keepOnScreen() {
    if (!added || dragging) return;
    int previousX = params.x, previousY = params.y;
    moveTo(params.x, params.y);
    if ((params.x != previousX || params.y != previousY) && savedX >= 0) {
        savedX = params.x;
        savedY = params.y;
    }
}
/**
 * The first tap arms the stop and shows "Tap again"; the second confirmed tap closes the menu and
 * stops the task. Any other guard result leaves everything unchanged.
 */
private void stopTapped() {
    switch (guard.stop()) {
        case ARMED:
            renderStopButton();
            stopButton.removeCallbacks(stopExpired);
            // Redraw the button once the two-tap confirmation has lapsed.
            stopButton.postDelayed(stopExpired, 3050L);
            break;
        case CONFIRMED:
            stopButton.removeCallbacks(stopExpired);
            menuOpen = false;
            renderStopButton();
            controller.stop();
            break;
        default:
            break;
    }
}

private void renderStopButton() {
    if (stopButton == null) return;
    boolean armed = guard.stopArmed();
    stopButton.setText(armed
            ? UiText.choose("再点停止", "Tap again")
            : UiText.choose("停止", "Stop"));
    stopButton.setBackground(shape(armed ? color(R.color.err_bg) : 0, 10, 0));
    stopButton.setContentDescription(armed
            ? UiText.choose("再点一次停止当前任务", "Tap again to stop the current task")
            : UiText.choose("停止当前任务，需要点两次",
                    "Stop the current task; requires two taps"));
}

/**
 * Running and sending show the running color, pausing/paused/unknown the warning color,
 * disconnected the error color, and every other phase the muted color.
 */
private int phaseColor(AssistantSessionState.Phase phase) {
    switch (phase) {
        case RUNNING: case SENDING: return color(R.color.terminal_state_running);
        case PAUSING: case PAUSED: case UNKNOWN: return color(R.color.warn);
        case DISCONNECTED: return color(R.color.err);
        default: return color(R.color.text_muted);
    }
}

/**
 * Does nothing until the window is attached. It refreshes the header, dot, log, draft, menu and
 * window size from one snapshot, then republishes the bounds.
 */
private void render() {
    if (!added) return;
    AssistantSessionController.Snapshot snapshot = controller.snapshot();
    boolean expanded = snapshot.expanded();
    String name = UiText.choose("本机 DSH", "Local DSH");
    String summary = snapshot.text().replaceAll("\\s+", " ").strip();
    // Collapsed summary keeps the newest text: whitespace runs become single spaces, and a
    // 100-character result keeps characters 40–99.
    if (summary.length() > 60) summary = summary.substring(summary.length() - 60);
    status.setText(!expanded && !summary.isEmpty()
            ? label(snapshot.phase()) + "  " + summary
            : name + " · " + label(snapshot.phase()));
    status.setContentDescription(String.format(UiText.choose(
            "%s，会话 %s，%s。点按展开聊天，按住拖动可移动",
            "%s, conversation %s, %s. Tap to expand chat; drag to move"),
            name, snapshot.binding().sessionId(), label(snapshot.phase())));
    GradientDrawable dotBackground = new GradientDrawable();
    dotBackground.setShape(GradientDrawable.OVAL);
    dotBackground.setColor(phaseColor(snapshot.phase()));
    dot.setBackground(dotBackground);

    // Any detail message is appended to the session text after a blank line.
    String rendered = snapshot.text() + (detail(snapshot).isEmpty()
            ? "" : "\n\n" + detail(snapshot));
    if (!rendered.equals(renderedText)) {
        renderedText = rendered;
        messages.setText(rendered);
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    boolean pendingCapture = controller.composing();
    composingChip.setVisibility(pendingCapture ? View.VISIBLE : View.GONE);
    String draft = inlineInput ? input.getText().toString() : snapshot.draft();
    sendButton.setEnabled(!draft.isBlank());
    sendButton.setAlpha(draft.isBlank() ? 0.4f : 1f);
    sendButton.setImageTintList(ColorStateList.valueOf(
            color(draft.isBlank() ? R.color.text_muted : R.color.primary)));
    // The controller draft is copied into the field only when not typing and the revision changed,
    // so the user's typing is never overwritten.
    if (!inlineInput && draftRevision != snapshot.draftRevision()) {
        draftRevision = snapshot.draftRevision();
        if (!input.getText().toString().equals(snapshot.draft())) {
            input.setText(snapshot.draft());
        }
    }

    // Continue is enabled only for a paused task whose terminal state is known and that is not
    // stopped.
    resumeButton.setEnabled(snapshot.terminalKnown() && snapshot.paused()
            && snapshot.phase() != AssistantSessionState.Phase.STOPPED);
    resumeButton.setAlpha(resumeButton.isEnabled() ? 1f : .45f);
    panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
    int chromeVisibility = expanded ? View.VISIBLE : View.GONE;
    moreButton.setVisibility(chromeVisibility);
    minimizeButton.setVisibility(chromeVisibility);
    closeButton.setVisibility(chromeVisibility);
    moreButton.setTextColor(color(menuOpen ? R.color.primary : R.color.text_secondary));
    if (!expanded) menuOpen = false;
    // Actions show when the menu is open on the expanded card, or whenever stop controls are
    // required, even while collapsed.
    actions.setVisibility((expanded && menuOpen) || stopControlsRequired
            ? View.VISIBLE : View.GONE);
    renderStopButton();
    notificationSettingsButton.setVisibility(
            stopControlsRequired ? View.VISIBLE : View.GONE);
    root.setBackground(shape(color(R.color.card),
            expanded || stopControlsRequired ? 20 : 23, color(R.color.line)));

    boolean expandedChanged = renderedExpanded != expanded;
    // While stop controls are required, the card width is applied on every render.
    // guard.layoutChanged fires only on a real expansion or width change. Focusability is
    // reasserted unless typing, and a failed window update pauses the session.
    if (expandedChanged || stopControlsRequired) {
        renderedExpanded = expanded;
        params.width = expanded || stopControlsRequired ? cardWidth() : pillWidth();
        if (expandedChanged || params.width != renderedWidth) {
            guard.layoutChanged();
        }
        renderedWidth = params.width;
        if (!inlineInput) params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        try { manager.updateViewLayout(root, params); }
        catch (RuntimeException error) { controller.pause("OVERLAY_REMOVED"); }
    }
    publish();
}

/**
 * Opens the bound assistant activity with its input focused; SINGLE_TOP reuses an instance already
 * on top.
 */
static Intent editorIntent(Context context) {
    return new Intent(context, AssistantActivity.class)
            .putExtra("bound", true)
            .putExtra("focus_input", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
}

/**
 * Starts the editor composition before ending the overlay one, so there is no moment with neither
 * composition registered, then collapses and hides the overlay before launching the editor.
 */
private void openEditor() {
    stopInlineInput(false);
    controller.beginComposing("editor");
    controller.endComposing(SURFACE);
    controller.collapse();
    setEditorVisible(true);
    context.startActivity(editorIntent(context));
}

/**
 * The flag is recorded even when the window is not attached, which stops restoreStopControls from
 * re-adding it while the editor is up. root becomes GONE rather than removed, and publish then
 * clears the overlay region.
 */
void setEditorVisible(boolean visible) {
    editorVisible = visible;
    if (!added) return;
    root.clearFocus();
    params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    manager.updateViewLayout(root, params);
    root.setVisibility(visible ? View.GONE : View.VISIBLE);
    if (!visible) guard.layoutChanged();
    publish();
}

static String label(AssistantSessionState.Phase phase) {
    switch (phase) {
        case CONNECTING: return UiText.choose("连接中", "Connecting");
        case IDLE: return UiText.choose("就绪", "Ready");
        case SENDING: return UiText.choose("发送中", "Sending");
        case RUNNING: return UiText.choose("执行中", "Running");
        case PAUSING: return UiText.choose("正在暂停", "Pausing");
        case PAUSED: return UiText.choose("已暂停", "Paused");
        case UNKNOWN: return UiText.choose("状态待核对", "Status unknown");
        case STOPPING: return UiText.choose("正在停止", "Stopping");
        case STOPPED: return UiText.choose("已停止", "Stopped");
        case DISCONNECTED: return UiText.choose("连接已断开", "Disconnected");
        // A phase with no case here fails with this error, the same error Java raises for an
        // unmatched enum constant in a switch expression.
        default: throw new IncompatibleClassChangeError();
    }
}

/**
 * Maps known detail codes to guidance text; an empty detail gives text only when the task has
 * stopped.
 */
static String detail(AssistantSessionController.Snapshot snapshot) {
    switch (snapshot.detail()) {
        case "ASSISTANT_STOP_NOTIFICATION_REQUIRED":
            return AssistantService.taskGuidance(snapshot.detail());
        case "OBSERVE_REQUIRED":
            return UiText.choose(
                    "下一次手机操作前会重新观察屏幕。",
                    "The screen must be observed again before the next phone action.");
        case "USER_PAUSED":
            return UiText.choose("任务已暂停。确认停止后，点继续会先重新观察屏幕。",
                    "Task paused. Continue after cancellation is confirmed to observe the screen again.");
        case "CONNECTION_CHANGED":
            return UiText.choose("连接已改变。返回悬浮助手重新选择会话。",
                    "The connection changed. Choose a conversation again in the assistant.");
        case "":
            return snapshot.phase() == AssistantSessionState.Phase.STOPPED
                    ? UiText.choose("当前任务已停止。输入新消息可在此会话开始新任务。",
                    "Task stopped. Send a new message to begin another task in this conversation.")
                    : "";
        default:
            // Any other code-like value, meaning an uppercase letter followed by one or more
            // uppercase letters, digits or underscores, gets the generic paused message. Free
            // text, including a single letter, is shown as it is.
            return snapshot.detail().matches("[A-Z][A-Z0-9_]+")
                    ? UiText.choose("手机操作已暂停；确认会话状态后继续。",
                    "Phone actions paused; check the conversation before continuing.")
                    : snapshot.detail();
    }
}

/**
 * While the editor covers the overlay, its region is cleared instead of published.
 */
private void publish() {
    if (editorVisible) {
        OwnedScreenOverlay.clear("assistant");
    } else {
        publish(root, "assistant", false);
    }
}

/**
 * Clears the surface when the view is missing, detached or not VISIBLE. Otherwise it publishes the
 * view's screen rectangle with its accessibility window id, and recycles the node in finally even
 * if publishing throws.
 */
static void publish(View view, String surface, boolean volumeKeys) {
    if (view == null || !view.isAttachedToWindow()
            || view.getVisibility() != View.VISIBLE) {
        OwnedScreenOverlay.clear(surface);
        return;
    }
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    AccessibilityNodeInfo node = view.createAccessibilityNodeInfo();
    try {
        OwnedScreenOverlay.publish(surface, node.getWindowId(),
                new ScreenWindowRegion.Bounds(location[0], location[1],
                        location[0] + view.getWidth(), location[1] + view.getHeight()),
                volumeKeys);
    } finally {
        node.recycle();
    }
}

/**
 * Ends typing and unregisters the listener before removing the window, then resets every
 * visibility flag so nothing reports the window as restorable.
 */
@Override public void close() {
    stopInlineInput(true);
    controller.removeListener(changed);
    OwnedScreenOverlay.clear("assistant");
    if (added) {
        try { manager.removeViewImmediate(root); }
        catch (RuntimeException ignored) {}
    }
    added = false;
    hiddenForScreen = false;
    userHidden = false;
}
}
