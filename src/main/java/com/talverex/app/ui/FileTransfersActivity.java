/*
 * Renders the download engine's observed state as a filterable, sectioned list of transfer records
 * with a detail view, and turns taps, menus and dialogs into engine commands, system pickers and
 * open or share intents. onCreate restores or reads any requested share or save-as action, picks
 * one of three layouts from the screen width, builds the view tree once and then observes
 * engine.state(). Every emission runs through render, which refreshes the header, rebinds or
 * rebuilds the list, refreshes the detail pane, reports status changes for the tracked task and
 * tries to launch the pending action. On phones and portrait tablets the list and detail page
 * share one frame, and a back callback closes the page; the two-pane layout instead keeps a
 * selected record beside the list. Save-as goes through a create-document picker, and
 * pendingSaveId carries the task id across that round trip to the result callback.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;

import com.talverex.app.R;
import com.talverex.app.transfer.DownloadEngine;
import com.talverex.app.transfer.DownloadTask;
import com.talverex.app.transfer.PendingFileAction;
import com.talverex.app.util.TransferListModel;
import com.talverex.app.util.UiText;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Owns one native page for downloads and explicit document actions.  The engine
 * remains the source of truth; this class only renders it and issues commands.
 */
public final class FileTransfersActivity extends AppCompatActivity
        implements TransferDetailView.Host {
    /**
     * Bundle keys. PENDING_SAVE holds the task whose destination picker is still open. The AUTO_
     * keys name both the launch extras written by destinationIntent and the saved-state entries,
     * so onCreate reads the same key from either source.
     */
    private static final String PENDING_SAVE = "transfer_save_task";
    private static final String AUTO_TASK = "transfer_explicit_task";
    private static final String AUTO_ACTION = "transfer_explicit_action";
    private static final String AUTO_OWNER = "transfer_explicit_document";
    private static final String STATUS_TASK = "transfer_status_task";
    /**
     * Track which task and destination the status notices in render follow; they start as the
     * requested task and action and are moved by chooseDestination.
     */
    private static final String STATUS_DESTINATION =
            "transfer_status_destination";
    /**
     * UI restoration keys: the filter enum name, the open detail page, the two-pane selection, the
     * technical-section flag and both scroll offsets.
     */
    private static final String STATE_FILTER = "transfer_filter";
    private static final String STATE_PAGE = "transfer_page";
    private static final String STATE_SELECTED = "transfer_selected";
    private static final String STATE_TECH = "transfer_tech";
    private static final String STATE_LIST_Y = "transfer_list_y";
    private static final String STATE_DETAIL_Y = "transfer_detail_y";

    /**
     * Fixed ids for non-action menu entries. Action entries use the Action ordinal as their id,
     * and onActionItem only treats ids inside the ordinal range as actions, so these ids stay
     * clear of them while Action has fewer than 100 values.
     */
    private static final int MENU_DETAILS = 100;
    private static final int MENU_COPY_NAME = 101;
    private static final int MENU_SYSTEM = 102;

    /**
     * Chosen once in onCreate from screenWidthDp: 840 and up is TWO_PANE, 600 to 839 is
     * TABLET_PORTRAIT, anything narrower is PHONE; for example 700dp gives TABLET_PORTRAIT.
     */
    private enum Layout { PHONE, TABLET_PORTRAIT, TWO_PANE }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches the started state; the callback below handles the
     * create-document result started by chooseDestination.
     */
    private final ActivityResultLauncher<Intent> savePicker =
            registerForActivityResult(new ActivityResultContracts
                    .StartActivityForResult(), result -> {
                // The pending id is read and cleared before any check, so every outcome,
                // cancellation included, lets chooseDestination open a new picker afterwards.
                String taskId = this.pendingSaveId;
                pendingSaveId = null;
                Intent data = result.getData();
                // The URI is null unless the picker returned RESULT_OK with data, which covers
                // both cancellation and an empty result.
                Uri uri = result.getResultCode() == Activity.RESULT_OK
                        && data != null ? data.getData() : null;
                if (uri == null) {
                    showNotice(t(
                            "已取消另存为，已校验文件仍保留在下载记录中，可稍后继续保存。",
                            "Save as was cancelled. The verified file remains "
                                    + "in history to save later."));
                    return;
                }
                // The task is looked up again because it may have been removed or moved on from
                // WAITING_DESTINATION while the picker was showing; only a task still waiting for
                // a destination receives the URI.
                DownloadTask task = taskId == null ? null : find(taskId);
                if (task == null || task.status != DownloadTask.Status
                        .WAITING_DESTINATION) {
                    showNotice(t(
                            "原下载记录已不可用，请重新选择记录。",
                            "The original transfer is unavailable. Select "
                                    + "the record again."));
                    return;
                }
                // Only a content URI with a non-empty authority is handed to the engine; any other
                // scheme or a missing authority ends with a notice.
                if (!"content".equals(uri.getScheme())
                        || uri.getAuthority() == null
                        || uri.getAuthority().isEmpty()) {
                    showNotice(t(
                            "文件提供方没有返回可用的文档位置。",
                            "The provider did not return a usable document "
                                    + "location."));
                    return;
                }
                // Keeps only the read and write grant bits the provider returned; for example
                // flags carrying read, write and persistable give access equal to read plus write.
                int access = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // A persistable grant is requested only when the provider flagged the grant as
                // persistable and at least one access bit is present, since
                // takePersistableUriPermission needs a non-empty mode.
                if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0
                        && access != 0) {
                    try {
                        getContentResolver().takePersistableUriPermission(
                                uri, access);
                    } catch (SecurityException | IllegalArgumentException ignored) {
                        // A volatile one-time grant is still accepted below.
                    }
                }
                // perform turns any exception from provideSaveTarget into a red notice; the
                // "Saving file" notice only appears when the call returns normally.
                perform(() -> {
                    this.engine.provideSaveTarget(taskId, uri);
                    showNotice(t("正在保存文件…", "Saving file…"));
                });
            });

    /**
     * Fixed for the lifetime of this instance; buildLayout, the row bindings and the detail logic
     * all branch on it.
     */
    private Layout layout;
    private DownloadEngine engine;
    /**
     * Back-press callback that closes the single-pane detail page; it is enabled only while pageId
     * is non-null.
     */
    private OnBackPressedCallback closePage;
    /**
     * Title chosen in onCreate from the requested action; renderHeader swaps it for the detail
     * title while a page is open.
     */
    private String pageTitle;
    private TextView title;
    private TextView summary;
    private ImageButton headerMore;
    private View noticeBox;
    private ImageView noticeIcon;
    private TextView notice;
    private ScrollView listScroll;
    private ScrollView detailScroll;
    private LinearLayout listContent;
    private LinearLayout detailContent;
    /**
     * Detail view currently attached to detailContent, or null when the pane is empty or the page
     * is closed.
     */
    private TransferDetailView detail;
    /**
     * Signature of what the detail pane currently shows; "empty" marks the two-pane placeholder,
     * and null forces the next renderDetail to rebuild.
     */
    private String detailKey;
    /**
     * Row holders by task id for the current list structure; cleared and refilled on every rebuild
     * and used for in-place rebinding, selection updates and focus return.
     */
    private final Map<String, RowHolder> rows = new HashMap<>();
    /**
     * Current list filter; renderList passes it through TransferListModel.effective, which may
     * replace it.
     */
    private TransferListModel.Filter filter = TransferListModel.Filter.ALL;
    /**
     * Record highlighted and shown beside the list in TWO_PANE; ignored by the detail logic in the
     * other layouts.
     */
    private String selectedId;
    /**
     * Record shown as a full page in PHONE and TABLET_PORTRAIT; non-null means the detail page is
     * open.
     */
    private String pageId;
    /**
     * Task whose save-as picker is outstanding; non-null blocks another chooseDestination.
     */
    private String pendingSaveId;
    /**
     * Last status reported for the tracked task; null makes the next render report whatever status
     * it finds.
     */
    private DownloadTask.Status displayedTaskStatus;
    private String statusTaskId;
    private String statusDestination;
    /**
     * Requested explicit share or save-as; its id becomes empty once it is consumed or retired.
     */
    private PendingFileAction pendingAction;
    /**
     * Owner token passed to WebFileActions when checking or retiring the requested destination.
     */
    private String actionOwner;
    /**
     * Signature of the list's section and row structure; a mismatch in renderList triggers a full
     * rebuild.
     */
    private String structureKey;
    /**
     * Whether the detail view's technical section is expanded; exposed to TransferDetailView
     * through the Host methods and reset when a new page opens.
     */
    private boolean techExpanded;
    /**
     * True between onPostResume and onPause; passed to pendingAction.consume and checked in
     * onPause.
     */
    private boolean resumed;
    /**
     * Scroll offsets waiting to be applied after the first render; -1 means nothing pending.
     */
    private int restoreListY = -1;
    private int restoreDetailY = -1;

    public static Intent intent(Context context) {
        return new Intent(context, FileTransfersActivity.class);
    }

    /**
     * Builds the launch intent for an explicit action: the task id, the action name ("share" or
     * "saveas" are the values this class acts on) and the owner token that onCreate reads when
     * there is no saved state.
     */
    static Intent destinationIntent(Context context, String taskId,
            String action, String owner) {
        return intent(context).putExtra(AUTO_TASK, taskId)
                .putExtra(AUTO_ACTION, action)
                .putExtra(AUTO_OWNER, owner);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for non-activity contexts, because starting an activity
     * from such a context requires it.
     */
    public static void open(Context context) {
        Intent intent = intent(context);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Picks the Chinese or English variant through UiText.choose; every user-facing string in this
     * class goes through it or TransferText.
     */
    private static String t(String zh, String en) {
        return UiText.choose(zh, en);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so a picker result arriving after recreation still finds
        // its task id.
        if (savedInstanceState != null) {
            pendingSaveId = savedInstanceState.getString(PENDING_SAVE);
        }
        // On first creation the action comes from the launch intent; after recreation it comes
        // from saved state, so an action consumed or retired before the restart is not read again
        // from the original intent.
        pendingAction = new PendingFileAction(
                savedInstanceState == null
                        ? getIntent().getStringExtra(AUTO_TASK)
                        : savedInstanceState.getString(AUTO_TASK),
                savedInstanceState == null
                        ? getIntent().getStringExtra(AUTO_ACTION)
                        : savedInstanceState.getString(AUTO_ACTION));
        actionOwner = savedInstanceState == null
                ? getIntent().getStringExtra(AUTO_OWNER)
                : savedInstanceState.getString(AUTO_OWNER);
        // Status tracking starts on the requested task and uses the requested action as its
        // destination, so requestStatusNotice reports that task's progress from the first render.
        statusTaskId = savedInstanceState == null
                ? getIntent().getStringExtra(AUTO_TASK)
                : savedInstanceState.getString(STATUS_TASK);
        statusDestination = savedInstanceState == null
                ? pendingAction.action()
                : savedInstanceState.getString(STATUS_DESTINATION);
        int width = getResources().getConfiguration().screenWidthDp;
        layout = width >= 840 ? Layout.TWO_PANE
                : width >= 600 ? Layout.TABLET_PORTRAIT : Layout.PHONE;
        // An unknown or corrupted filter name falls back to ALL instead of failing the restore.
        if (savedInstanceState != null) {
            try {
                filter = TransferListModel.Filter.valueOf(
                        savedInstanceState.getString(STATE_FILTER,
                                TransferListModel.Filter.ALL.name()));
            } catch (IllegalArgumentException ignored) {
                filter = TransferListModel.Filter.ALL;
            }
            pageId = savedInstanceState.getString(STATE_PAGE);
            selectedId = savedInstanceState.getString(STATE_SELECTED);
            techExpanded = savedInstanceState.getBoolean(STATE_TECH);
            restoreListY = savedInstanceState.getInt(STATE_LIST_Y, -1);
            restoreDetailY = savedInstanceState.getInt(STATE_DETAIL_Y, -1);
            // A detail page saved in a narrower layout becomes the selection when the restored
            // screen is wide enough for two panes, since TWO_PANE never shows a full page.
            if (layout == Layout.TWO_PANE && pageId != null) {
                selectedId = pageId;
                pageId = null;
            }
        }
        engine = DownloadEngine.get(this);
        pageTitle = pendingAction.action().equals("share")
                ? t("分享文件", "Share file")
                : pendingAction.action().equals("saveas")
                ? t("另存为", "Save as")
                : t("下载记录", "Downloads");
        // The view tree must exist before the back callback and the notices below, because
        // showNotice writes into noticeBox and notice.
        buildLayout();
        // Starts enabled only when a detail page was restored, so back otherwise leaves the
        // activity.
        closePage = new OnBackPressedCallback(pageId != null) {
            @Override public void handleOnBackPressed() {
                closeDetailPage();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, closePage);
        // A non-empty pending id means the action has not been consumed yet, so the user is told
        // what will open once the file is verified.
        if (!pendingAction.id().isEmpty()
                && pendingAction.action().equals("share")) {
            showNotice(t(
                    "正在准备分享，校验完成后将打开系统分享选择器。",
                    "Preparing to share. The system share picker will open "
                            + "after verification."));
        } else if (!pendingAction.id().isEmpty()
                && pendingAction.action().equals("saveas")) {
            showNotice(t(
                    "正在准备另存为，完成后请选择保存位置。",
                    "Preparing Save as. Choose a destination when ready."));
        }
        // Observation starts last, after every view is built, because render writes into them on
        // each emission.
        engine.state().observe(this, this::render);
    }

    /**
     * Builds the whole view tree once: a header bar, the hidden notice, and a body holding the
     * list and detail scroll views arranged for the current layout.
     */
    private void buildLayout() {
        LinearLayout root = TransferUi.vertical(this);
        root.setBackgroundColor(getColor(R.color.shell_bg));
        setContentView(root);
        // Attaches press feedback to buttons under the content root right after setContentView,
        // before the header and body are filled in.
        PressFeedback.attachButtons(findViewById(android.R.id.content));

        LinearLayout top = TransferUi.horizontal(this);
        top.setMinimumHeight(dp(60));
        top.setPadding(dp(4), dp(2), dp(6), dp(2));
        ImageButton back = UiNavigation.back(this,
                () -> getOnBackPressedDispatcher().onBackPressed());
        back.setImageTintList(ColorStateList.valueOf(getColor(R.color.shell_text)));
        top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titles = TransferUi.vertical(this);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMarginStart(dp(2));
        top.addView(titles, titleParams);
        title = TransferUi.text(this, pageTitle, 19, R.color.shell_text, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);
        titles.addView(title);
        summary = TransferUi.text(this, "", 12.5f,
                R.color.shell_text_secondary, false);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(summary, TransferUi.match(this, 3));
        headerMore = iconButton(R.drawable.ic_transfer_more,
                t("更多选项", "More options"));
        // The overflow button opens the record menu while a detail page is open and the page-level
        // menu otherwise.
        headerMore.setOnClickListener(v ->
                (pageId != null ? pageMenu() : topMenu(v)).show());
        top.addView(headerMore);
        ViewCompat.setAccessibilityPaneTitle(root, pageTitle);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));
        // Only the two-pane layout gets a divider under the header.
        if (layout == Layout.TWO_PANE) root.addView(TransferUi.divider(this, 0));
        root.addView(buildNotice());

        LinearLayout body = TransferUi.horizontal(this);
        body.setGravity(Gravity.TOP);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        listScroll = new ScrollView(this);
        listScroll.setFillViewport(true);
        listScroll.setClipToPadding(false);
        // Scroll positions are restored manually from the saved state, so the
        // view-hierarchy save is disabled to avoid two competing restores.
        listScroll.setSaveEnabled(false);
        listContent = TransferUi.vertical(this);
        listScroll.addView(listContent,
                new FrameLayout.LayoutParams(-1, -2));
        detailScroll = new ScrollView(this);
        detailScroll.setFillViewport(true);
        detailScroll.setClipToPadding(false);
        detailScroll.setSaveEnabled(false);
        detailContent = TransferUi.vertical(this);
        detailScroll.addView(detailContent,
                new FrameLayout.LayoutParams(-1, -2));
        // Two-pane puts a fixed 420dp list, a hairline at least one pixel wide, and a detail pane
        // taking the remaining width side by side.
        if (layout == Layout.TWO_PANE) {
            body.addView(listScroll,
                    new LinearLayout.LayoutParams(dp(420), -1));
            View hairline = new View(this);
            hairline.setBackgroundColor(getColor(R.color.shell_line));
            body.addView(hairline,
                    new LinearLayout.LayoutParams(Math.max(1, dp(1)), -1));
            body.addView(detailScroll,
                    new LinearLayout.LayoutParams(0, -1, 1));
            listContent.setPadding(dp(16), dp(8), dp(16), dp(28));
            detailContent.setPadding(dp(32), dp(20), dp(32), dp(40));
        } else {
            // Single-pane stacks both scroll views in one frame and shows exactly one of them,
            // depending on whether a detail page is open.
            FrameLayout stack = new FrameLayout(this);
            body.addView(stack, new LinearLayout.LayoutParams(0, -1, 1));
            stack.addView(listScroll, new FrameLayout.LayoutParams(-1, -1));
            stack.addView(detailScroll, new FrameLayout.LayoutParams(-1, -1));
            // Side padding centres content at most 760dp wide for the list and 720dp for the
            // detail, but never less than the layout's minimum.
            int availablePad = centeredPad(760, layout == Layout.PHONE ? 12 : 32);
            listContent.setPadding(availablePad, dp(4), availablePad, dp(32));
            int detailPad = centeredPad(720, layout == Layout.PHONE ? 16 : 40);
            detailContent.setPadding(detailPad, dp(4), detailPad, dp(40));
            detailScroll.setVisibility(pageId != null ? View.VISIBLE : View.GONE);
            listScroll.setVisibility(pageId != null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns the side padding in pixels that centres a column of maxContentDp. Example: a 1000dp
     * screen with max 760 and min 32 gives (1000 - 760) / 2 = 120dp; a 400dp phone gives -180, so
     * the 12dp minimum wins.
     */
    private int centeredPad(int maxContentDp, int minPadDp) {
        float available = getResources().getConfiguration().screenWidthDp;
        return dp(Math.max(minPadDp, (available - maxContentDp) / 2f));
    }

    /**
     * Decides whether the detail view gets its wide arrangement. The usable width is the screen
     * minus 484dp in two-pane or minus 80dp otherwise, capped at 720, and must reach 600; PHONE is
     * never wide. Example: a 1280dp two-pane screen gives 796, capped to 720, so wide; a 640dp
     * portrait tablet gives 560, so not wide.
     */
    private boolean detailWide() {
        float available = getResources().getConfiguration().screenWidthDp;
        available = layout == Layout.TWO_PANE ? available - 484 : available - 80;
        available = Math.min(available, 720);
        return layout != Layout.PHONE && available >= 600;
    }

    /**
     * Builds the dismissible notice row; it starts hidden and is shown by showNotice, while the
     * close button only hides it and leaves the text for the next reveal.
     */
    private View buildNotice() {
        LinearLayout row = TransferUi.horizontal(this);
        row.setGravity(Gravity.TOP);
        row.setBackgroundResource(R.drawable.bg_transfer_tile);
        row.setPadding(dp(14), dp(12), dp(4), dp(12));
        noticeIcon = TransferUi.icon(this, R.drawable.ic_onb_info,
                R.color.shell_accent, 20);
        row.addView(noticeIcon);
        notice = TransferUi.text(this, "", 13.5f, R.color.shell_text, false);
        notice.setTextIsSelectable(true);
        notice.setLineSpacing(dp(4), 1);
        LinearLayout.LayoutParams noticeLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        noticeLp.setMarginStart(dp(10));
        noticeLp.topMargin = dp(1);
        row.addView(notice, noticeLp);
        ImageButton close = iconButton(R.drawable.ic_onb_x,
                t("关闭提示", "Dismiss"));
        LinearLayout.LayoutParams closeLp =
                new LinearLayout.LayoutParams(dp(40), dp(40));
        closeLp.topMargin = -dp(9);
        closeLp.bottomMargin = -dp(9);
        close.setOnClickListener(v -> row.setVisibility(View.GONE));
        row.addView(close, closeLp);
        LinearLayout.LayoutParams rootLp =
                new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins line up with the list: 16dp in two-pane, the centred list padding on
        // portrait tablets, 12dp on phones.
        int side = layout == Layout.TWO_PANE ? dp(16)
                : layout != Layout.PHONE
                ? centeredPad(760, 32) : dp(12);
        rootLp.setMargins(side, dp(4), side, dp(8));
        row.setLayoutParams(rootLp);
        row.setVisibility(View.GONE);
        noticeBox = row;
        return row;
    }

    /**
     * Switches background, icon and icon tint between the error style and the normal informational
     * style; called on every showNotice so a later normal notice clears an earlier error look.
     */
    private void tintNotice(boolean bad) {
        noticeBox.setBackgroundTintList(ColorStateList.valueOf(getColor(
                bad ? R.color.shell_bad_soft : R.color.shell_accent_tonal)));
        noticeIcon.setImageResource(bad ? R.drawable.ic_onb_alert
                : R.drawable.ic_onb_info);
        noticeIcon.setImageTintList(ColorStateList.valueOf(getColor(
                bad ? R.color.shell_bad : R.color.shell_accent)));
    }

    /**
     * Shared 48dp icon button; the label serves as both content description and tooltip.
     */
    private ImageButton iconButton(int icon, String label) {
        ImageButton button = new AppCompatImageButton(this);
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(
                getColor(R.color.shell_text_secondary)));
        button.setBackgroundResource(R.drawable.bg_plugin_icon_button);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    /**
     * The pending action is retried here, after the activity is fully resumed, because consume
     * receives the resumed flag and render may already have run while the activity was not yet in
     * front.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        launchExplicitDestination(engine.state().getValue());
    }

    @Override
    protected void onPause() {
        // A pending destination is launched only after this activity is fully
        // resumed.  If the user leaves first, that intent belongs to whatever
        // becomes visible and must be consumed rather than opened later.
        if (resumed && !isChangingConfigurations()) retireExplicitDestination();
        resumed = false;
        super.onPause();
    }

    /**
     * Configuration changes keep the pending action in saved state; any other destruction retires
     * it so it cannot fire later.
     */
    @Override
    protected void onDestroy() {
        if (!isChangingConfigurations()) retireExplicitDestination();
        super.onDestroy();
    }

    /**
     * Retires the pending action and the owner's destination together. hadPending is read before
     * retire so the cancellation notice appears only when something was actually pending, and the
     * notice is skipped before the views exist or while finishing.
     */
    private void retireExplicitDestination() {
        boolean hadPending = pendingAction != null && !pendingAction.id().isEmpty();
        if (pendingAction != null) pendingAction.retire();
        WebFileActions.retireDestination(actionOwner);
        if (hadPending && notice != null && !isFinishing()) {
            showNotice(t(
                    "自动打开已取消，文件仍保留在记录中，可手动继续分享或保存。",
                    "Automatic opening was cancelled. The file remains in "
                            + "history to share or save manually."));
        }
    }

    /**
     * Scroll positions are written by hand because both scroll views have view-state saving
     * disabled in buildLayout.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingSaveId != null) outState.putString(PENDING_SAVE, pendingSaveId);
        outState.putString(AUTO_TASK, pendingAction.id());
        outState.putString(AUTO_ACTION, pendingAction.action());
        outState.putString(AUTO_OWNER, actionOwner);
        outState.putString(STATUS_TASK, statusTaskId);
        outState.putString(STATUS_DESTINATION, statusDestination);
        outState.putString(STATE_FILTER, filter.name());
        outState.putString(STATE_PAGE, pageId);
        outState.putString(STATE_SELECTED, selectedId);
        outState.putBoolean(STATE_TECH, techExpanded);
        if (listScroll != null) outState.putInt(STATE_LIST_Y, listScroll.getScrollY());
        if (detailScroll != null) outState.putInt(STATE_DETAIL_Y, detailScroll.getScrollY());
    }

    /**
     * Single render pass for one engine state. The focused view's tag is captured before
     * rebuilding so focus can move to its replacement; pending scroll restores run once; the
     * tracked task's status change is reported; finally the pending explicit action gets another
     * chance to launch.
     */
    private void render(DownloadEngine.State state) {
        if (state == null) return;
        View focused = getCurrentFocus();
        Object tag = focused == null ? null
                : focused.getTag(R.id.transfer_focus_key);
        renderHeader(state);
        renderList(state);
        renderDetail(state);
        // A rebuild detaches the old focused view; the view now carrying the same focus tag, for
        // example "row:" plus the task id, takes focus instead.
        if (tag != null && (focused == null || !focused.isAttachedToWindow())) {
            View replacement = findTagged(getWindow().getDecorView(), tag);
            if (replacement != null) replacement.requestFocus();
        }
        // Scrolling is posted so it runs after the rebuilt content has been laid out; the field is
        // reset first so later renders leave the scroll alone.
        if (restoreListY >= 0) {
            int y = restoreListY;
            restoreListY = -1;
            listScroll.post(() -> listScroll.scrollTo(0, y));
        }
        if (restoreDetailY >= 0) {
            int y = restoreDetailY;
            restoreDetailY = -1;
            detailScroll.post(() -> detailScroll.scrollTo(0, y));
        }
        // Only the task matching both the tracked id and the tracked destination counts, and only
        // a status different from the last one reported produces a notice, so repeated emissions
        // with the same status stay quiet.
        for (DownloadTask task : state.tasks) {
            if (statusTaskId == null || !statusTaskId.equals(task.id)
                    || !task.destination.equals(statusDestination)) continue;
            if (task.status != displayedTaskStatus) {
                displayedTaskStatus = task.status;
                String statusNotice = requestStatusNotice(statusTaskId,
                        statusDestination, task.id, task.destination,
                        task.status, TransferText.name(task));
                if (!statusNotice.isEmpty()) showNotice(statusNotice);
            }
            break;
        }
        launchExplicitDestination(state);
    }

    /**
     * Depth-first search through the view tree for the first view whose focus-key tag equals the
     * given tag.
     */
    private static View findTagged(View view, Object tag) {
        if (tag.equals(view.getTag(R.id.transfer_focus_key))) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View match = findTagged(group.getChildAt(i), tag);
                if (match != null) return match;
            }
        }
        return null;
    }

    /**
     * Writes the title and the summary. Example: five tasks with two active and one failed give "5
     * records · 2 transferring · 1 failed"; with nothing active or failed only the record count is
     * shown.
     */
    private void renderHeader(DownloadEngine.State state) {
        boolean detailPage = pageId != null;
        title.setText(detailPage ? t("记录详情", "Record details") : pageTitle);
        int total = state == null ? 0 : state.tasks.size();
        int active = 0;
        int failed = 0;
        if (state != null) for (DownloadTask task : state.tasks) {
            if (TransferListModel.active(task.status.name())) active++;
            if (task.status == DownloadTask.Status.FAILED) failed++;
        }
        String text = active > 0 && failed > 0
                ? TransferText.f(
                "%d 条记录 · %d 个正在传输 · %d 个失败",
                "%d records · %d transferring · %d failed",
                total, active, failed)
                : active > 0
                ? TransferText.f("%d 条记录 · %d 个正在传输",
                "%d records · %d transferring", total, active)
                : failed > 0
                ? TransferText.f("%d 条记录 · %d 个失败",
                "%d records · %d failed", total, failed)
                : TransferText.f("%d 条记录", "%d records", total);
        summary.setText(text);
        // The count is hidden on the detail page and when there are no records.
        summary.setVisibility(detailPage || total == 0
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Projects tasks into the id, status name and creation time that TransferListModel groups and
     * filters on.
     */
    private static List<TransferListModel.Entry> entries(
            List<DownloadTask> tasks) {
        List<TransferListModel.Entry> result = new ArrayList<>();
        for (DownloadTask task : tasks) {
            result.add(new TransferListModel.Entry(
                    task.id, task.status.name(), task.createdAt));
        }
        return result;
    }

    /**
     * Rebuilds the list only when its structure changes and otherwise rebinds existing rows in
     * place. The structure key joins the layout, the effective filter, whether tabs show, the
     * per-filter counts, and each section's kind, day and ordered ids, so a status change that
     * moves a row or changes a count forces a rebuild while progress ticks only rebind.
     */
    private void renderList(DownloadEngine.State state) {
        List<TransferListModel.Entry> models = entries(state.tasks);
        Map<TransferListModel.Filter, Integer> counts =
                TransferListModel.counts(models);
        // The effective filter replaces the stored one, so the saved and displayed filter follows
        // whatever TransferListModel decides for the current counts.
        filter = TransferListModel.effective(filter, counts);
        boolean showTabs = TransferListModel.showFilter(counts);
        List<TransferListModel.Section> sections =
                TransferListModel.sections(models, filter, ZoneId.systemDefault());
        StringBuilder localKey = new StringBuilder(layout.name())
                .append('|').append(filter).append('|').append(showTabs)
                .append('|').append(counts);
        for (TransferListModel.Section section : sections) {
            localKey.append('|').append(section.kind)
                    .append(section.epochDay);
            for (TransferListModel.Entry entry : section.entries) {
                localKey.append(',').append(entry.id);
            }
        }
        Map<String, DownloadTask> byId = new HashMap<>();
        for (DownloadTask task : state.tasks) byId.put(task.id, task);
        if (!localKey.toString().equals(structureKey)) {
            structureKey = localKey.toString();
            rebuildList(sections, counts, showTabs, byId,
                    state.tasks.isEmpty());
            return;
        }
        // Tasks without a holder, such as those hidden by the filter, are skipped.
        for (DownloadTask task : state.tasks) {
            RowHolder holder = rows.get(task.id);
            if (holder != null) holder.bind(task);
        }
    }

    /**
     * Clears and recreates every row. An empty engine state shows only the empty view; otherwise
     * the filter tabs come first when shown, then one labelled card per section, then the footer
     * note and the "About" button.
     */
    private void rebuildList(List<TransferListModel.Section> sections,
            Map<TransferListModel.Filter, Integer> counts, boolean showTabs,
            Map<String, DownloadTask> byId, boolean isEmpty) {
        listContent.removeAllViews();
        rows.clear();
        if (isEmpty) {
            listContent.addView(emptyState(),
                    new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        if (showTabs) listContent.addView(
                segments(counts), TransferUi.match(this, 2));
        ZoneId zone = ZoneId.systemDefault();
        for (TransferListModel.Section section : sections) {
            String sectionTitle = switch (section.kind) {
                case ATTENTION -> t("需要处理", "Needs attention");
                case TRANSFERRING -> t("正在传输", "Transferring");
                case DAY -> TransferText.day(this, section.epochDay, zone);
            };
            TextView label = TransferUi.sectionLabel(this, sectionTitle);
            label.setPadding(dp(8), 0, dp(8), 0);
            listContent.addView(label, TransferUi.match(this, 18));
            LinearLayout group = TransferUi.card(this, 0);
            for (TransferListModel.Entry entry : section.entries) {
                DownloadTask task = byId.get(entry.id);
                // Entries whose task is missing from the lookup are skipped, and dividers go only
                // between rows, so a card never starts with a divider.
                if (task == null) continue;
                if (group.getChildCount() > 0) {
                    group.addView(TransferUi.divider(this, 64));
                }
                RowHolder holder = new RowHolder();
                holder.bind(task);
                rows.put(task.id, holder);
                group.addView(holder.root);
            }
            listContent.addView(group, TransferUi.match(this, 8));
        }
        LinearLayout end = TransferUi.vertical(this);
        end.setPadding(dp(10), dp(18), dp(10), 0);
        end.addView(TransferUi.text(
                this,
                t("移除记录不会删除已完成的文件。",
                        "Removing a record keeps completed files."),
                12.5f, R.color.shell_text_muted, false));
        MaterialButton learn = TransferUi.button(
                this, TransferUi.ButtonStyle.PLAIN,
                t("了解下载记录", "About download history"), 0, null, 40);
        learn.setTextSize(13);
        learn.setPadding(0, 0, 0, 0);
        learn.setOnClickListener(v -> info());
        end.addView(learn, new LinearLayout.LayoutParams(-2, -2));
        listContent.addView(end);
    }

    private View emptyState() {
        LinearLayout view = TransferUi.vertical(this);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(dp(24), dp(72), dp(24), dp(24));
        ImageView hero = TransferUi.icon(this, R.drawable.ic_transfer_inbox,
                R.color.shell_text_muted, 72);
        hero.setBackgroundResource(R.drawable.bg_transfer_ring);
        hero.setBackgroundTintList(ColorStateList.valueOf(
                getColor(R.color.shell_raised)));
        int heroPad = dp(20);
        hero.setPadding(heroPad, heroPad, heroPad, heroPad);
        view.addView(hero);
        TextView empty = TransferUi.text(
                this,
                t("暂无下载记录", "No downloads yet"),
                16,
                R.color.shell_text,
                true);
        empty.setGravity(Gravity.CENTER);
        view.addView(empty, TransferUi.match(this, 16));
        TextView copy = TransferUi.text(this,
                t("网页文件菜单中的下载会显示在这里。",
                        "Downloads from the web file menu appear here."),
                13.5f, R.color.shell_text_secondary, false);
        copy.setGravity(Gravity.CENTER);
        view.addView(copy, TransferUi.match(this, 8));
        return view;
    }

    /**
     * Builds one tab per Filter value, labelled with its name, a thin space and a bold count. A
     * FAILED count above zero is always red; otherwise the count uses the accent when selected.
     * Tabs with a zero count are disabled and dimmed, and accessibility reports each tab as a
     * button.
     */
    private View segments(Map<TransferListModel.Filter, Integer> counts) {
        LinearLayout row = TransferUi.horizontal(this);
        row.setBackgroundResource(R.drawable.bg_plugin_segment_track);
        row.setPadding(dp(3), dp(3), dp(3), dp(3));
        for (TransferListModel.Filter current :
                TransferListModel.Filter.values()) {
            int count = counts.getOrDefault(current, 0);
            String text = switch (current) {
                case ALL -> t("全部", "All");
                case ACTIVE -> t("进行中", "Active");
                case FAILED -> t("失败", "Failed");
                case DONE -> t("已结束", "Finished");
            };
            boolean selected = filter == current;
            SpannableStringBuilder label = new SpannableStringBuilder(text);
            label.append("\u2009");
            int start = label.length();
            label.append(String.valueOf(count));
            int accent = current == TransferListModel.Filter.FAILED && count > 0
                    ? getColor(R.color.shell_bad)
                    : getColor(selected ? R.color.shell_accent
                    : R.color.shell_text_muted);
            label.setSpan(new ForegroundColorSpan(accent), start,
                    label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(new StyleSpan(Typeface.BOLD), start,
                    label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView tab = TransferUi.text(this, label, 13,
                    selected ? R.color.shell_text : R.color.shell_text_secondary,
                    selected);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setMinHeight(dp(40));
            tab.setPadding(dp(4), 0, dp(4), 0);
            tab.setBackgroundResource(R.drawable.bg_plugin_segment_tab);
            tab.setSelected(selected);
            tab.setEnabled(count > 0);
            tab.setAlpha(count > 0 ? 1 : 0.42f);
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setContentDescription(TransferText.f(
                    "%s，%d 条", "%s, %d", text, count));
            // The focus tag lets render move focus back onto the same tab after the list is
            // rebuilt.
            tab.setTag(R.id.transfer_focus_key, "filter:" + current);
            tab.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View host, android.view.accessibility.AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
            // Clearing structureKey forces a full rebuild even if the structure signature would
            // match, then the list returns to the top.
            tab.setOnClickListener(v -> {
                if (filter == current) return;
                filter = current;
                structureKey = null;
                render(engine.state().getValue());
                listScroll.scrollTo(0, 0);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (current != TransferListModel.Filter.ALL) {
                lp.setMarginStart(dp(2));
            }
            row.addView(tab, lp);
        }
        return row;
    }

    /**
     * Picks the task for the detail pane: the selection in two-pane, the open page otherwise. A
     * detail key of id, status, URI, location, name, message and wide flag decides between an
     * in-place refresh and a rebuild.
     */
    private void renderDetail(DownloadEngine.State state) {
        boolean split = layout == Layout.TWO_PANE;
        String targetId = split ? selectedId : pageId;
        // In two-pane a missing or vanished selection moves to the first record visible under the
        // current filter, and every row re-checks its highlight when that changes.
        if (split && (targetId == null || find(state, targetId) == null)) {
            String first = firstVisible(state);
            if (!Objects.equals(first, selectedId)) {
                selectedId = first;
                for (RowHolder holder : rows.values()) holder.select();
            }
            targetId = selectedId;
        }
        DownloadTask task = targetId == null ? null
                : find(state, targetId);
        // With nothing to show, an open page closes; two-pane shows a centred placeholder, built
        // only once thanks to the "empty" key.
        if (task == null) {
            detail = null;
            if (pageId != null) {
                closeDetailPage();
                return;
            }
            if (!split || "empty".equals(detailKey)) return;
            detailKey = "empty";
            detailContent.removeAllViews();
            TextView empty = TransferUi.text(
                    this,
                    state.tasks.isEmpty()
                            ? t("没有可查看的记录", "No records to show")
                            : t("选择一条记录查看详情",
                            "Select a record to see details"),
                    14, R.color.shell_text_muted, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(160), 0, 0);
            detailContent.addView(empty,
                    new LinearLayout.LayoutParams(-1, -2));
            UiMotion.reveal(detailContent);
            return;
        }
        String key = String.join("|", task.id, task.status.name(),
                String.valueOf(task.uri), String.valueOf(task.location),
                TransferText.name(task), String.valueOf(task.message),
                String.valueOf(detailWide()));
        // Unchanged key with a live view means only volatile fields changed, so the existing view
        // is refreshed and keeps its state.
        if (key.equals(detailKey) && detail != null) {
            detail.refresh(task);
            return;
        }
        // A rebuild for the same task keeps the scroll position and skips the reveal animation, so
        // a status change does not jump the page.
        boolean sameTask = detailKey != null
                && detailKey.startsWith(task.id + "|");
        detailKey = key;
        detailContent.removeAllViews();
        detail = new TransferDetailView(this, this, task, detailWide());
        detailContent.addView(detail.root,
                new LinearLayout.LayoutParams(-1, -2));
        if (!sameTask) {
            detailScroll.scrollTo(0, 0);
            UiMotion.reveal(detailContent);
        }
    }

    /**
     * Returns the first entry of the first non-empty section, using the same sections the list
     * shows, or null when nothing is visible.
     */
    private String firstVisible(DownloadEngine.State state) {
        for (TransferListModel.Section section : TransferListModel.sections(
                entries(state.tasks), filter, ZoneId.systemDefault())) {
            if (!section.entries.isEmpty()) return section.entries.get(0).id;
        }
        return null;
    }

    /**
     * Linear lookup by id; returns null for a null state or id.
     */
    private static DownloadTask find(DownloadEngine.State state, String id) {
        if (state == null || id == null) return null;
        for (DownloadTask task : state.tasks) {
            if (task.id.equals(id)) return task;
        }
        return null;
    }

    private DownloadTask find(String id) {
        return find(engine.state().getValue(), id);
    }

    /**
     * In two-pane, opening a record only changes the selection and re-renders. Otherwise it opens
     * the page: the technical section collapses, detailKey is cleared so renderDetail builds
     * afresh, back is enabled, and the page slides in from the end side, 28dp, negated for
     * right-to-left.
     */
    private void openDetail(String id) {
        if (layout == Layout.TWO_PANE) {
            if (id.equals(selectedId)) return;
            selectedId = id;
            for (RowHolder holder : rows.values()) holder.select();
            render(engine.state().getValue());
            return;
        }
        pageId = id;
        techExpanded = false;
        detailKey = null;
        closePage.setEnabled(true);
        // render runs before the visibility swap so the detail content already exists when the
        // page becomes visible.
        render(engine.state().getValue());
        listScroll.setVisibility(View.GONE);
        detailScroll.setVisibility(View.VISIBLE);
        detailScroll.scrollTo(0, 0);
        if (UiMotion.animationsEnabled(this)) {
            boolean rtl = detailScroll.getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
            detailScroll.setAlpha(0);
            detailScroll.setTranslationX(dp(rtl ? -28 : 28));
            detailScroll.animate().alpha(1).translationX(0).setDuration(240)
                    .setInterpolator(UiMotion.standard()).start();
        }
        // Focus moves to the header button and the new title is announced so accessibility users
        // know the page changed.
        headerMore.requestFocus();
        title.announceForAccessibility(title.getText());
    }

    /**
     * Closes the detail page: state is cleared first, then any running slide is cancelled and
     * replaced by a 160dp fade-out, or an immediate hide when animations are off. The list returns
     * at once, the header restores the list title and count, and focus goes back to the closed
     * record's row when it still exists.
     */
    private void closeDetailPage() {
        String exitingId = pageId;
        pageId = null;
        detail = null;
        detailKey = null;
        closePage.setEnabled(false);
        detailScroll.animate().cancel();
        if (UiMotion.animationsEnabled(this)) {
            boolean rtl = detailScroll.getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
            detailScroll.animate().alpha(0)
                    .translationX(dp(rtl ? -24 : 24)).setDuration(160)
                    .setInterpolator(UiMotion.standard())
                    .withEndAction(() -> {
                        detailScroll.setVisibility(View.GONE);
                        detailScroll.setAlpha(1);
                        detailScroll.setTranslationX(0);
                        detailContent.removeAllViews();
                    }).start();
        } else {
            detailScroll.setAlpha(1);
            detailScroll.setTranslationX(0);
            detailScroll.setVisibility(View.GONE);
            detailContent.removeAllViews();
        }
        listScroll.setVisibility(View.VISIBLE);
        renderHeader(engine.state().getValue());
        RowHolder returnFocus = exitingId == null
                ? null : rows.get(exitingId);
        if (returnFocus != null) returnFocus.hit.requestFocus();
    }

    /**
     * Builds the grey second line of a row, joined with " · " by part. Compact layouts (PHONE and
     * TWO_PANE) show a percentage or, when percent is negative, the downloaded size; portrait
     * tablets show a downloaded/total pair.
     */
    private CharSequence meta(DownloadTask task) {
        boolean compact = layout != Layout.TABLET_PORTRAIT;
        SpannableStringBuilder out = new SpannableStringBuilder();
        TransferText.Tone tone = TransferText.tone(task.status);
        int progress = TransferListModel.percent(task.downloaded, task.total);
        String progressText = compact
                ? (progress < 0
                ? TransferText.size(this, Math.max(0, task.downloaded))
                : progress + "%")
                : TransferText.pair(
                TransferText.size(this, Math.max(0, task.downloaded)),
                TransferText.size(this, task.total));
        switch (task.status) {
            case COMPLETE -> {
                part(out, TransferText.size(this, task.total));
                part(out, TransferText.clock(this, task.createdAt));
                if (!compact) {
                    part(out, TransferText.location(task));
                }
                // start points past the " · " separator that part adds when out is not empty.
                // Example: with "1.2 MB · 10:30" (length 14) already present, start is 17, so only
                // the word "Renamed" gets the accent colour.
                if (TransferListModel.renamed(
                        task.displayName, task.artifact.name)) {
                    int start = out.length() + (out.length() > 0 ? 3 : 0);
                    part(out, t("已自动改名", "Renamed"));
                    out.setSpan(new ForegroundColorSpan(
                            getColor(R.color.shell_accent)), start, out.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            case FAILED -> {
                status(out, TransferText.status(task.status), tone);
                part(out, TransferText.failureTitle(TransferListModel.failure(
                        task.message)));
            }
            case DOWNLOADING -> {
                status(out, TransferText.status(task.status), tone);
                part(out, progressText);
                if (task.speedBytesPerSecond > 0) {
                    part(out, TransferText.f(
                            "%s/秒", "%s/s",
                            TransferText.size(this, task.speedBytesPerSecond)));
                }
            }
            case PAUSED -> {
                status(out, TransferText.status(task.status), tone);
                part(out, progressText);
            }
            case QUEUED, VERIFYING -> {
                status(out, TransferText.status(task.status), tone);
                part(out, TransferText.size(this, task.total));
            }
            case PUBLISHING -> {
                status(out, TransferText.status(task.status), tone);
                part(out, TransferText.location(task));
            }
            // A task waiting for a destination shows only this prompt, with no size or time.
            case WAITING_DESTINATION ->
                    status(out, t("已校验，请选择保存位置",
                            "Verified · choose where to save"), tone);
            case CANCELLED -> {
                status(out, TransferText.status(task.status), tone);
                part(out, TransferText.clock(this, task.createdAt));
            }
        }
        return out;
    }

    /**
     * Appends text and colours and bolds it in the tone's colour, using the same separator offset
     * as the rename span in meta.
     */
    private void status(SpannableStringBuilder out, String text,
            TransferText.Tone tone) {
        int start = out.length() + (out.length() > 0 ? 3 : 0);
        part(out, text);
        out.setSpan(new ForegroundColorSpan(TransferUi.toneColor(this, tone)),
                start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Skips null or empty values and inserts " · " only between parts, so missing fields leave no
     * stray separators.
     */
    private static void part(SpannableStringBuilder out, String value) {
        if (value == null || value.isEmpty()) return;
        if (out.length() > 0) out.append(" · ");
        out.append(value);
    }

    /**
     * Popups align to the anchor's end edge and always show item icons.
     */
    private PopupMenu popup(View anchor) {
        PopupMenu menu = new PopupMenu(
                this, anchor, Gravity.END);
        menu.setForceShowIcon(true);
        return menu;
    }

    /**
     * The drawable is mutated before tinting so the tint stays on this menu item instead of
     * spreading to other users of the same drawable resource.
     */
    private void item(Menu menu, int id, String text, int icon,
            int tintColor) {
        MenuItem item = menu.add(Menu.NONE, id, menu.size(), text);
        Drawable drawable = getDrawable(icon);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setTint(getColor(tintColor));
            item.setIcon(drawable);
        }
    }

    /**
     * The item id is the Action ordinal, which onActionItem maps back; REMOVE and CANCEL are
     * tinted red.
     */
    private void actionItem(Menu menu, TransferListModel.Action action,
            DownloadTask task) {
        boolean destructive = action == TransferListModel.Action.REMOVE
                || action == TransferListModel.Action.CANCEL;
        item(menu, action.ordinal(), TransferText.action(action, task.status),
                TransferUi.iconFor(action), destructive
                        ? R.color.shell_bad : R.color.shell_text_secondary);
    }

    /**
     * Handles row and page menu clicks. The task is re-fetched, and a click for a record that has
     * vanished is consumed silently; ids in the ordinal range are dispatched to act.
     */
    private boolean onActionItem(MenuItem menuItem, String id, View anchor) {
        DownloadTask task = find(id);
        if (task == null) return true;
        int itemId = menuItem.getItemId();
        if (itemId == MENU_DETAILS) openDetail(id);
        else if (itemId == MENU_COPY_NAME) {
            copy(t("文件名", "File name"), TransferText.name(task));
        } else if (itemId == MENU_SYSTEM) systemDownloads();
        else if (itemId >= 0
                && itemId < TransferListModel.Action.values().length) {
            act(TransferListModel.Action.values()[itemId], task, anchor);
        }
        return true;
    }

    /**
     * Row overflow menu: "Details" appears only outside two-pane, share only for complete tasks,
     * and every menu ends with the status-specific manage action.
     */
    private PopupMenu rowMenu(View anchor, String id) {
        PopupMenu menu = popup(anchor);
        DownloadTask task = find(id);
        if (task == null) return menu;
        Menu out = menu.getMenu();
        if (layout != Layout.TWO_PANE) {
            item(out, MENU_DETAILS, t("详细信息与位置", "Details and location"),
                    R.drawable.ic_onb_info, R.color.shell_text_secondary);
        }
        if (task.status == DownloadTask.Status.COMPLETE) {
            actionItem(out, TransferListModel.Action.SHARE, task);
        }
        actionItem(out, TransferListModel.manage(task.status.name()), task);
        menu.setOnMenuItemClickListener(item -> onActionItem(item, id, anchor));
        return menu;
    }

    /**
     * Page overflow menu for the open record; the system Downloads entry appears only for a
     * complete task whose destination is "downloads".
     */
    private PopupMenu pageMenu() {
        PopupMenu menu = popup(headerMore);
        DownloadTask task = find(pageId);
        if (task == null) return menu;
        Menu out = menu.getMenu();
        item(out, MENU_COPY_NAME, t("复制文件名", "Copy file name"),
                R.drawable.ic_ui_copy, R.color.shell_text_secondary);
        if (task.status == DownloadTask.Status.COMPLETE
                && "downloads".equals(task.destination)) {
            item(out, MENU_SYSTEM, t("系统下载列表", "System Downloads"),
                    R.drawable.ic_transfer_download,
                    R.color.shell_text_secondary);
        }
        actionItem(out, TransferListModel.manage(task.status.name()), task);
        String id = task.id;
        menu.setOnMenuItemClickListener(item -> onActionItem(item, id, headerMore));
        return menu;
    }

    /**
     * Page-level menu. The finished count is taken when the menu is built, disables the remove
     * entry at zero and becomes the number shown in the confirmation title; any id other than 1 or
     * 2 opens the info dialog.
     */
    private PopupMenu topMenu(View anchor) {
        PopupMenu menu = popup(anchor);
        Menu out = menu.getMenu();
        int done = 0;
        DownloadEngine.State state = engine.state().getValue();
        if (state != null) for (DownloadTask task : state.tasks) {
            if (TransferListModel.finished(task.status.name())) done++;
        }
        item(out, 1, t("移除已结束记录", "Remove finished records"),
                R.drawable.ic_transfer_remove, R.color.shell_text_secondary);
        out.findItem(1).setEnabled(done > 0);
        item(out, 2, t("系统下载列表", "System Downloads"),
                R.drawable.ic_transfer_download, R.color.shell_text_secondary);
        item(out, 3, t("了解下载记录", "About download history"),
                R.drawable.ic_onb_info, R.color.shell_text_secondary);
        int finished = done;
        menu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == 1) clearFinished(finished);
            else if (id == 2) systemDownloads();
            else info();
            return true;
        });
        return menu;
    }

    /**
     * Host entry point shared by the rows, the menus and the detail view. The task is looked up
     * again by id so the command uses the latest record and does nothing if it has been removed.
     */
    @Override
    public void act(TransferListModel.Action action, DownloadTask task,
            View anchor) {
        DownloadTask current = find(task.id);
        if (current == null) return;
        switch (action) {
            case OPEN -> openFile(current);
            case SHARE -> share(current);
            case PAUSE -> perform(() -> engine.pause(current.id));
            case RESUME, RETRY -> perform(() -> engine.resume(current.id));
            case CHOOSE -> chooseDestination(current);
            case CANCEL -> cancel(current);
            case REMOVE -> remove(current);
        }
    }

    @Override public boolean techExpanded() { return techExpanded; }
    @Override public void setTechExpanded(boolean expanded) {
        techExpanded = expanded;
    }

    /**
     * Lets engine calls that throw checked exceptions run inside perform.
     */
    private interface ThrowingAction { void run() throws Exception; }

    /**
     * Runs the action and shows any exception's message, via TransferText.error, as a red notice
     * instead of letting it escape.
     */
    private void perform(ThrowingAction action) {
        try { action.run(); } catch (Exception error) {
            showNotice(TransferText.error(error.getMessage()), true);
        }
    }

    private void showNotice(String value) { showNotice(value, false); }

    /**
     * Shows the notice box, cross-fading the text only when it changed and running the reveal only
     * when the box was hidden. The tint and the accessibility announcement happen on every call,
     * so the same text repeated is still announced.
     */
    private void showNotice(String value, boolean bad) {
        boolean newlyVisible = noticeBox.getVisibility() != View.VISIBLE;
        boolean changed = !value.contentEquals(notice.getText());
        noticeBox.setVisibility(View.VISIBLE);
        if (changed) UiMotion.crossFadeText(notice, value);
        tintNotice(bad);
        if (newlyVisible) UiMotion.reveal(noticeBox);
        notice.announceForAccessibility(value);
    }

    private void snack(String value) {
        Snackbar.make(findViewById(android.R.id.content), value,
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Must be called after show(), since the dialog's buttons are created then; a null button is
     * left alone.
     */
    private void danger(AlertDialog dialog) {
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) positive.setTextColor(getColor(R.color.shell_bad));
    }

    /**
     * Cancels at once unless TransferListModel.cancelDiscards says downloaded data would be lost;
     * in that case a red-confirm dialog names the size that would be discarded.
     */
    private void cancel(DownloadTask task) {
        Runnable cancel = () -> {
            engine.cancel(task.id);
            snack(TransferText.cancelled());
        };
        if (!TransferListModel.cancelDiscards(
                task.status.name(), task.downloaded)) {
            cancel.run();
            return;
        }
        AlertDialog dialog = new DshaDialogBuilder(this)
                .setTitle(t("取消这次下载？", "Cancel this download?"))
                .setMessage(TransferText.f(
                        "已下载的 %s 会被丢弃，之后需要从网页重新发起。",
                        "The %s already downloaded will be discarded. Start "
                                + "again from the web app.",
                        TransferText.size(this, task.downloaded)))
                .setPositiveButton(t("取消下载", "Cancel download"),
                        (d, w) -> cancel.run())
                .setNegativeButton(t("继续保留", "Keep"), null).show();
        danger(dialog);
    }

    /**
     * Confirms removal. For a complete task both the message and the snackbar name the file and
     * where it stays; engine.remove runs inside perform so a refusal shows as a notice.
     */
    private void remove(DownloadTask task) {
        boolean complete = task.status == DownloadTask.Status.COMPLETE;
        String path = TransferText.location(task);
        AlertDialog dialog = new DshaDialogBuilder(this)
                .setTitle(t("移除下载记录？", "Remove this record?"))
                .setMessage(complete
                        ? TransferText.f(
                        "只移除这条记录，%s 仍保留在 %s。",
                        "Only the record is removed. %s stays in %s.",
                        TransferText.name(task), path)
                        : t("只移除此条下载记录，不影响其他文件。",
                        "Only this download record is removed. Other "
                                + "files are not affected."))
                .setPositiveButton(t("移除记录", "Remove record"), (d, w) ->
                        perform(() -> {
                            engine.remove(task.id);
                            snack(complete
                                    ? TransferText.f(
                                    "已移除记录，文件仍在 %s", "Record removed. "
                                            + "The file is still in %s", path)
                                    : t("已移除记录", "Record removed"));
                        }))
                .setNegativeButton(t("取消", "Cancel"), null).show();
        danger(dialog);
    }

    /**
     * Confirms removal of finished records. At confirm time it re-reads the state, walks a copy of
     * the task list while removing, and counts removals that throw as busy. Example: five finished
     * records with one refusal report "Removed 4. 1 are still finishing".
     */
    private void clearFinished(int count) {
        if (count <= 0) return;
        AlertDialog dialog = new DshaDialogBuilder(this)
                .setTitle(TransferText.f(
                        "移除 %d 条已结束记录？",
                        "Remove %d finished records?", count))
                .setMessage(t("包括已完成和已取消的记录。已完成文件仍保留在原保存位置；失败、暂停和进行中的记录不受影响。",
                        "Includes completed and cancelled records. Completed "
                                + "files stay where they were saved. Failed, "
                                + "paused and active records are not affected."))
                .setPositiveButton(t("移除记录", "Remove record"), (d, w) -> {
                    DownloadEngine.State state =
                            engine.state().getValue();
                    if (state == null) return;
                    int removed = 0;
                    int busy = 0;
                    for (DownloadTask task
                            : new ArrayList<>(state.tasks)) {
                        if (!TransferListModel.finished(
                                task.status.name())) continue;
                        try {
                            engine.remove(task.id);
                            removed++;
                        } catch (Exception ignored) {
                            busy++;
                        }
                    }
                    snack(busy == 0
                            ? TransferText.f(
                            "已移除 %d 条记录，文件均已保留",
                            "Removed %d records. Files were kept.", removed)
                            : TransferText.f(
                            "已移除 %d 条，%d 条正在收尾，请稍后再试",
                            "Removed %d. %d are still finishing; try again "
                                    + "shortly.", removed, busy));
                })
                .setNegativeButton(t("取消", "Cancel"), null).show();
        danger(dialog);
    }

    private void info() {
        String message = String.join("\n\n",
                t("移除记录只删除这里的条目，已完成的文件仍在原保存位置。",
                        "Removing a record only deletes the entry here. "
                                + "Completed files stay where they were saved."),
                t("保存位置已有同名文件时，会自动使用新名称，原文件不会被覆盖。",
                        "If a file with the same name exists, a new name is "
                                + "used and the original is not overwritten."),
                t("打开分享选择器不代表对方已收到，请在接收应用中确认。",
                        "Opening the share picker does not confirm delivery. "
                                + "Check in the receiving app."),
                t("失败或暂停的下载会保留已下载进度，可以重试或继续。",
                        "Failed or paused downloads keep their progress, "
                                + "so you can retry or resume."));
        new DshaDialogBuilder(this)
                .setTitle(t("关于下载记录", "About download history"))
                .setMessage(message)
                .setPositiveButton(t("知道了", "Got it"), null).show();
    }

    /**
     * Opens the system Downloads screen; devices without a handler get a notice pointing to the
     * saved location in the details.
     */
    @Override public void systemDownloads() {
        try {
            startActivity(new Intent(
                    DownloadManager.ACTION_VIEW_DOWNLOADS));
        } catch (ActivityNotFoundException error) {
            showNotice(t(
                    "此设备没有提供系统下载列表，请按详情中的保存位置在文件管理器中查找。",
                    "This device has no system Downloads list. Use the "
                            + "saved location in the details to find the file."));
        }
    }

    /**
     * Copies plain text; the snackbar is shown only below Android 13, since newer versions show
     * their own clipboard confirmation.
     */
    @Override
    public void copy(String label, String value) {
        ClipboardManager clipboard =
                getSystemService(ClipboardManager.class);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            snack(t("已复制", "Copied"));
        }
    }

    /**
     * Returns the notice for a status change of the tracked explicit
     * save-as or share action, or an empty string for any other task.
     */
    static String requestStatusNotice(String actionTaskId, String action,
            String taskId, String taskDestination,
            DownloadTask.Status status, String savedName) {
        // Returns empty unless the tracked task id is present and matches, the action is share or
        // saveas, the task's destination equals that action, and a status is given. Statuses
        // outside the four listed, such as DOWNLOADING, also return empty, so render shows nothing
        // for them.
        if (actionTaskId == null || actionTaskId.isEmpty()
                || !actionTaskId.equals(taskId)
                || (!"saveas".equals(action) && !"share".equals(action))
                || !action.equals(taskDestination) || status == null) {
            return "";
        }
        return switch (status) {
            // For save-as the complete notice names the saved file; for share it notes that
            // opening the picker does not confirm delivery.
            case COMPLETE -> action.equals("saveas")
                    ? UiText.format("已保存文件：%s", savedName)
                    : t("分享文件已就绪；打开分享选择器不代表对方已收到。",
                    "The file is ready to share. Opening the share picker "
                            + "does not confirm delivery.");
            case PAUSED -> t("文件操作已暂停，可在当前记录中继续。",
                    "File operation paused. Resume it from this record.");
            case CANCELLED -> t("文件操作已取消。", "File operation cancelled.");
            case FAILED -> t("文件操作失败，请在当前记录中查看原因并重试。",
                    "File operation failed. Check this record for the reason "
                            + "and retry.");
            default -> "";
        };
    }

    /**
     * Tries to run the pending explicit action against the current tasks. When the owner's
     * destination is no longer current, the whole action is retired instead.
     */
    private void launchExplicitDestination(DownloadEngine.State state) {
        if (state == null || pendingAction == null || isFinishing()) return;
        if (!WebFileActions.destinationCurrent(actionOwner)) {
            retireExplicitDestination();
            return;
        }
        for (DownloadTask task : state.tasks) {
            boolean hadPending = !pendingAction.id().isEmpty();
            // pendingAction.consume decides from the task's id, destination, status and the
            // resumed flag which action, if any, to run now; it returns "share", "saveas" or
            // another value.
            String action = pendingAction.consume(task.id, task.destination,
                    task.status, resumed);
            // Once the pending id is empty, the owner's destination is retired as well, so the two
            // stay in step.
            if (pendingAction.id().isEmpty()) {
                WebFileActions.retireDestination(actionOwner);
            }
            if (action.equals("share")) share(task);
            else if (action.equals("saveas")) chooseDestination(task);
            else if (hadPending && pendingAction.id().isEmpty()) {
                showNotice(t(
                        "文件准备已停止，请在记录中查看原因并手动继续。",
                        "File preparation stopped. Check the record and "
                                + "continue manually."));
            }
        }
    }

    /**
     * Opens the create-document picker for one task at a time. Status tracking moves to this task
     * and displayedTaskStatus is cleared so the next render reports its status. A launch failure
     * clears pendingSaveId so a later attempt is not blocked.
     */
    private void chooseDestination(DownloadTask task) {
        if (pendingSaveId != null) {
            showNotice(t("请先完成当前保存位置选择。",
                    "Complete the current destination picker first."));
            return;
        }
        pendingSaveId = task.id;
        statusTaskId = task.id;
        statusDestination = task.destination;
        displayedTaskStatus = null;
        // Suggests the task's file name and MIME type and asks for read, write and persistable
        // grants, which the result callback checks before calling takePersistableUriPermission.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime(task, null))
                .putExtra(Intent.EXTRA_TITLE, TransferText.name(task))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            RecentsPrivacyGuard.launch(savePicker, intent);
            showNotice(t("请选择保存位置。", "Choose a save destination."));
        } catch (RuntimeException error) {
            pendingSaveId = null;
            showNotice(t("系统文件保存界面不可用，请稍后重试。",
                    "The system save picker is unavailable. Try again later."),
                    true);
        }
    }

    /**
     * Returns the stored content URI of a complete task; other states or schemes throw codes that
     * perform shows through TransferText.error.
     */
    private Uri completedUri(DownloadTask task) {
        if (task.status != DownloadTask.Status.COMPLETE
                || task.uri == null || task.uri.isEmpty()) {
            throw new IllegalStateException("FILE_NOT_COMPLETE");
        }
        Uri uri = Uri.parse(task.uri);
        if (!"content".equals(uri.getScheme())) {
            throw new IllegalStateException("FILE_URI_UNAVAILABLE");
        }
        return uri;
    }

    /**
     * MIME fallback chain: the content resolver's type for the URI, then task.mime, then the
     * artifact's mime, and finally application/octet-stream when the value is missing or has no
     * "/". Example: a bare "pdf" becomes application/octet-stream.
     */
    private String mime(DownloadTask task, Uri uri) {
        String value = null;
        try {
            value = uri == null ? null : getContentResolver().getType(uri);
        } catch (RuntimeException ignored) {
            // Complete records still have a defensive MIME fallback.
        }
        if (value == null || value.isEmpty()) value = task.mime;
        if (value == null || value.isEmpty()) value = task.artifact.mime;
        return value == null || !value.contains("/")
                ? "application/octet-stream" : value;
    }

    /**
     * Opens a complete file with a read grant, with the URI also set as ClipData; the absence of a
     * viewer becomes a notice suggesting share, while other errors go through perform.
     */
    private void openFile(DownloadTask task) {
        perform(() -> {
            Uri uri = completedUri(task);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime(task, uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri(TransferText.name(task), uri));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException none) {
                showNotice(t("没有可打开此类文件的应用，可使用分享选择其他应用。",
                        "No app can open this file type. Try sharing it to "
                                + "another app."));
            }
        });
    }

    /**
     * Builds the chooser through NativeFileShare; the notice appears only after startActivity
     * returns without throwing.
     */
    private void share(DownloadTask task) {
        perform(() -> {
            Uri uri = completedUri(task);
            String mime = mime(task, uri);
            startActivity(NativeFileShare.chooser(uri,
                    TransferText.name(task), mime,
                    t("分享文件", "Share file")));
            showNotice(t(
                    "已打开分享选择器，请在接收应用中完成分享。",
                    "The share picker is open. Complete sharing in the "
                            + "receiving app."));
        });
    }

    /**
     * Converts dp to pixels through TransferUi; used for every size and padding in this class.
     */
    private int dp(float value) { return TransferUi.dp(this, value); }

    /**
     * One list row: a clickable hit area with the file tile and the two text lines, followed by an
     * action strip. boundName and actionKey cache what was last built, so bind replaces the tile
     * and buttons only when the name, status or layout change.
     */
    private final class RowHolder {
        final LinearLayout root = TransferUi.horizontal(
                FileTransfersActivity.this);
        final LinearLayout hit = TransferUi.horizontal(
                FileTransfersActivity.this);
        final FrameLayout tileBox = new FrameLayout(FileTransfersActivity.this);
        final TextView name = TransferUi.text(
                FileTransfersActivity.this, "", 15, R.color.shell_text, true);
        final TextView meta = TransferUi.text(FileTransfersActivity.this, "",
                12.5f, R.color.shell_text_secondary, false);
        final LinearLayout texts = TransferUi.vertical(
                FileTransfersActivity.this);
        final LinearLayout actions = TransferUi.horizontal(
                FileTransfersActivity.this);
        /**
         * Created once in the constructor and re-added at the end of the strip on each actions
         * rebuild.
         */
        final ImageButton more;
        LinearProgressIndicator bar;
        String boundName;
        String boundId;
        String actionKey;

        RowHolder() {
            root.setMinimumHeight(dp(68));
            root.setPadding(0, 0, dp(6), 0);
            root.setBackgroundResource(R.drawable.bg_transfer_row);
            hit.setPadding(dp(12), dp(12), dp(4), dp(12));
            hit.setBackgroundResource(R.drawable.bg_plugin_icon_button);
            hit.setClickable(true);
            hit.setFocusable(true);
            root.addView(hit, new LinearLayout.LayoutParams(0, -2, 1));
            hit.addView(tileBox,
                    new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textsLp.setMarginStart(dp(12));
            hit.addView(texts, textsLp);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            texts.addView(name);
            meta.setLineSpacing(dp(2), 1);
            meta.setMaxLines(2);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(meta, TransferUi.match(
                    FileTransfersActivity.this, 4));
            root.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            more = iconButton(R.drawable.ic_transfer_more, "");
            more.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(48)));
            // Labels the hit area's click action "View details" for accessibility services.
            hit.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View host, android.view.accessibility.AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.addAction(new android.view.accessibility.AccessibilityNodeInfo
                            .AccessibilityAction(
                            android.view.accessibility.AccessibilityNodeInfo
                                    .ACTION_CLICK,
                            t("查看详情", "View details")));
                }
            });
        }

        /**
         * Updates the row for the latest task. Listeners and focus tags are reset on every bind,
         * and the action strip is rebuilt only when status or layout change. Portrait tablets show
         * a labelled secondary button before a labelled primary one; other layouts show the
         * primary action as an icon only.
         */
        void bind(DownloadTask task) {
            boundId = task.id;
            String fileName = TransferText.name(task);
            if (!fileName.equals(boundName)) {
                boundName = fileName;
                tileBox.removeAllViews();
                tileBox.addView(TransferUi.tile(
                        FileTransfersActivity.this, fileName, 40));
                name.setText(fileName);
            }
            meta.setText(meta(task));
            hit.setTag(R.id.transfer_focus_key, "row:" + task.id);
            hit.setOnClickListener(v -> openDetail(task.id));
            more.setTag(R.id.transfer_focus_key, "more:" + task.id);
            more.setContentDescription(TransferText.f(
                    "更多操作：%s", "More actions: %s", fileName));
            more.setTooltipText(t("更多操作", "More actions"));
            more.setOnClickListener(v ->
                    rowMenu(v, task.id).show());
            bindProgress(task);
            String localKey = task.status + "|" + layout;
            if (!localKey.equals(actionKey)) {
                actionKey = localKey;
                actions.removeAllViews();
                List<TransferListModel.Action> choices =
                        TransferListModel.primary(task.status.name());
                if (layout == Layout.TABLET_PORTRAIT && choices.size() > 1) {
                    actions.addView(rowButton(choices.get(1), task,
                            TransferUi.ButtonStyle.PLAIN, false));
                }
                if (!choices.isEmpty()) {
                    MaterialButton primary = rowButton(choices.get(0), task,
                            TransferUi.ButtonStyle.TONAL, layout
                                    != Layout.TABLET_PORTRAIT);
                    LinearLayout.LayoutParams lp =
                            (LinearLayout.LayoutParams)
                                    primary.getLayoutParams();
                    lp.setMarginStart(dp(4));
                    actions.addView(primary, lp);
                }
                actions.addView(more);
            }
            // Selection is re-checked on every bind because rebuilt rows are created after
            // selectedId may have changed.
            select();
        }

        /**
         * Highlights the row only in two-pane when it holds the selected id, and sets the matching
         * accessibility state description.
         */
        void select() {
            boolean selected = layout == Layout.TWO_PANE && boundId != null
                    && boundId.equals(selectedId);
            root.setSelected(selected);
            hit.setStateDescription(
                    selected ? t("已选中", "Selected") : null);
        }

        /**
         * Builds a 44dp action button whose content description names the action and the file; the
         * click looks the task up again so a stale row cannot act on a removed record.
         */
        private MaterialButton rowButton(TransferListModel.Action action,
                DownloadTask task, TransferUi.ButtonStyle style,
                boolean iconOnly) {
            String label = TransferText.action(action, task.status);
            String content = TransferText.f(
                    "%s：%s", "%s: %s",
                    label, TransferText.name(task));
            MaterialButton button = TransferUi.button(
                    FileTransfersActivity.this, style,
                    iconOnly ? null : label, TransferUi.iconFor(action),
                    content, 44);
            if (!iconOnly) {
                button.setTextSize(13.5f);
                button.setPadding(dp(14), 0, dp(14), 0);
                button.setLayoutParams(new LinearLayout.LayoutParams(
                        -2, dp(44)));
            }
            String id = task.id;
            button.setTag(R.id.transfer_focus_key,
                    "act:" + action + ":" + id);
            button.setOnClickListener(v -> {
                DownloadTask current = find(id);
                if (current != null) act(action, current, v);
            });
            return button;
        }

        /**
         * Shows a bar only for active or paused tasks. Because && binds tighter than ||, QUEUED is
         * indeterminate only with nothing downloaded, while an unknown total, VERIFYING and
         * PUBLISHING always are. The bar is replaced rather than switched when the mode changes,
         * and negative percentages are clamped to zero.
         */
        private void bindProgress(DownloadTask task) {
            boolean needed = TransferListModel.active(task.status.name())
                    || task.status == DownloadTask.Status.PAUSED;
            boolean indeterminate = task.total <= 0
                    || task.status == DownloadTask.Status.VERIFYING
                    || task.status == DownloadTask.Status.PUBLISHING
                    || task.status == DownloadTask.Status.QUEUED
                    && task.downloaded <= 0;
            if (!needed) {
                if (bar != null) texts.removeView(bar);
                bar = null;
                return;
            }
            if (bar == null || bar.isIndeterminate() != indeterminate) {
                if (bar != null) texts.removeView(bar);
                bar = new LinearProgressIndicator(FileTransfersActivity.this);
                bar.setTrackThickness(dp(4));
                bar.setTrackCornerRadius(dp(2));
                bar.setTrackColor(getColor(R.color.shell_raised));
                bar.setMax(100);
                bar.setIndeterminate(indeterminate);
                bar.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                texts.addView(bar, TransferUi.match(
                        FileTransfersActivity.this, 8));
            }
            bar.setIndicatorColor(getColor(
                    task.status == DownloadTask.Status.PAUSED
                            ? R.color.shell_warn : R.color.shell_accent));
            if (!indeterminate) {
                bar.setProgressCompat(Math.max(0, TransferListModel.percent(
                        task.downloaded, task.total)), true);
            }
        }
    }
}
