/*
 * Shows the local GitHub CLI login state and lets the user log in, reauthorize, check status in a
 * terminal or log out. Each reload runs on a background thread. It loads a snapshot of the hosts
 * file and the managed gh install and posts it for render. When the environment is ready and gh is
 * available, it then runs an online probe and posts that result separately for renderOnline. A
 * generation counter discards load results from superseded loads or a destroyed view. Login,
 * reauthorization and status checks hand an argv to MainActivity's terminal, while logout runs on
 * its own worker and ends with a reload.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talverex.app.R;
import com.talverex.app.core.GitHubLogin;
import com.talverex.app.util.GhAuthCommands;
import com.talverex.app.util.GhAuthProbe;
import com.talverex.app.util.GhHostsFile;
import com.talverex.app.util.GhLoginState;
import com.talverex.app.util.GhManagedInstall;
import com.talverex.app.util.UiText;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GitHub 登录页：后台读取本机登录记录与受管 gh 状态，并做在线校验；
 * 登录、重新授权与状态核对都交给终端执行，退出只删除本机登录记录。
 */
public final class GitHubLoginFragment extends Fragment {

    /**
     * Main-thread handler shared by all instances; worker threads post their results through it so
     * views are touched only on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Process-wide counter used only to give each worker thread a distinct name.
     */
    private static final AtomicInteger TASKS = new AtomicInteger();

    /**
     * Page scaffold built in onCreateView; while it is null, reload and setLoading bail out early.
     */
    private CardPage ui;
    /**
     * Bumped by every reload and by onDestroyView; a posted load result is applied only if the
     * value it captured still matches, so a slower earlier load cannot overwrite a newer one.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();
    /**
     * Set from the start of a load or logout until its snapshot arrives; render and stateText read
     * it to dim buttons and show the reading text.
     */
    private boolean loading;

    private TextView statusValue;
    private TextView accountValue;
    private TextView scopesValue;
    private TextView credentialValue;
    private TextView protocolValue;
    private TextView sourceValue;
    private TextView managedValue;
    private TextView managedVersionValue;
    private TextView managedHint;
    private TextView onlineValue;
    private TextView onlineDetail;

    private Button loginButton;
    private Button logoutButton;
    private Button refreshButton;

    /**
     * Last applied local snapshot; null until the first load completes, and the login, status and
     * logout actions all check for that.
     */
    private GitHubLogin.Snapshot snapshot;
    /**
     * Online probe result for the current snapshot; reset to null whenever a new snapshot is
     * applied.
     */
    private GhAuthProbe.Result probe;
    /**
     * True while a probe is expected but not yet delivered, so renderOnline shows the in-progress
     * text.
     */
    private boolean probing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds three cards (current account, managed gh, terminal check) and a footer of three
        // buttons; the value views returned by kv are kept in fields and filled later by render.
        ui = new CardPage(requireContext(), UiText.text("GitHub 登录"),
                UiText.text("管理 GitHub CLI 登录"));

        ui.label(UiText.text("当前账号"));
        LinearLayout status = ui.card();
        statusValue = kv(status, UiText.text("状态"));
        accountValue = kv(status, UiText.text("账号"));
        scopesValue = kv(status, UiText.text("作用域"));
        credentialValue = kv(status, UiText.text("凭据"));
        protocolValue = kv(status, UiText.text("Git 协议"));
        sourceValue = kv(status, UiText.text("来源"));
        onlineValue = kv(status, UiText.text("在线校验"));
        onlineDetail = ui.text("", 11, R.color.shell_text_muted);
        onlineDetail.setPadding(0, ui.dp(4), 0, ui.dp(2));
        onlineDetail.setLineSpacing(ui.dp(2), 1f);
        onlineDetail.setVisibility(View.GONE);
        status.addView(onlineDetail);

        ui.label(UiText.text("受管 GitHub CLI"));
        LinearLayout managed = ui.card();
        managedValue = kv(managed, UiText.text("状态"));
        managedVersionValue = kv(managed, UiText.text("版本"));
        // The path row is fixed text that render never updates.
        kv(managed, UiText.text("路径")).setText(UiText.raw("opt/gh/bin/gh"));
        managedHint = ui.text("", 12, R.color.shell_text_muted);
        managedHint.setPadding(0, ui.dp(8), 0, ui.dp(2));
        managedHint.setLineSpacing(ui.dp(2), 1f);
        managedHint.setVisibility(View.GONE);
        managed.addView(managedHint);

        ui.label(UiText.text("在终端核对"));
        LinearLayout guide = ui.card();
        ui.entry(guide, UiText.text("在终端核对作用域"), UiText.text("查看登录状态与权限范围"),
                R.drawable.ic_ui_link, this::openStatusTerminal);
        TextView options = ui.text(
                UiText.text("登录凭据存于容器，网页与插件可能读取"),
                11, R.color.shell_text_muted);
        options.setLineSpacing(ui.dp(2), 1f);
        options.setPadding(0, ui.dp(4), 0, ui.dp(8));
        InfoHint.attach(options, UiText.text("凭据"));
        ui.content.addView(options);

        loginButton = ui.button(ui.footer, UiText.text("登录"), true, this::startLogin);
        logoutButton = ui.button(ui.footer, UiText.text("退出登录"), false, this::confirmLogout);
        // Hidden until render finds a login state that canLogout accepts.
        logoutButton.setVisibility(View.GONE);
        refreshButton = ui.button(ui.footer, UiText.text("刷新"), false, this::reload);

        // Starts with placeholders and disabled buttons; the actual read is triggered from
        // onResume.
        setLoading(true);
        return ui.root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the terminal after logging in picks up the
        // new state.
        reload();
    }

    @Override
    public void onDestroyView() {
        // Invalidates any in-flight load so its posted callbacks return early instead of touching
        // views that are being released.
        loadGeneration.incrementAndGet();
        super.onDestroyView();
    }

    /**
     * Adds a label/value row: the label takes all remaining width through weight 1, and the value
     * is right-aligned and capped at 196dp so long text wraps. Returns the value view for later
     * updates.
     */
    private TextView kv(LinearLayout container, String label) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(ui.dp(44));
        TextView key = ui.text(label, 12, R.color.shell_text_secondary);
        row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView value = ui.text("", 13, R.color.shell_text);
        value.setMaxWidth(ui.dp(196));
        value.setGravity(Gravity.END);
        row.addView(value);
        container.addView(row);
        return value;
    }

    private void reload() {
        // Nothing can be drawn without an attached view and scaffold, so the load is skipped.
        if (!isAdded() || getView() == null || ui == null) {
            return;
        }
        // Each reload claims a new generation, which makes any earlier load still running stale.
        final int generation = loadGeneration.incrementAndGet();
        // The application context is captured for the worker so the thread does not hold the
        // fragment's own context.
        final Context appContext = requireContext().getApplicationContext();
        setLoading(true);
        Thread worker = new Thread(() -> {
            GitHubLogin.Snapshot loaded = GitHubLogin.load(appContext);
            // Probing needs both a ready environment and an available managed gh binary; otherwise
            // renderOnline shows why it was skipped.
            boolean canProbe = loaded.environmentReady
                    && loaded.managed == GhManagedInstall.State.AVAILABLE;
            // The snapshot is posted before the probe starts, so local state appears at once while
            // the network check runs. Both posts go through the same handler from the same thread
            // and arrive in order.
            MAIN.post(() -> {
                if (!isAdded() || getView() == null || ui == null
                        || generation != loadGeneration.get()) {
                    return;
                }
                // probing is set to canProbe so the online row reads checking until the second
                // post arrives.
                this.snapshot = loaded;
                this.probe = null;
                this.probing = canProbe;
                // setLoading(false) must come before render, because stateText and the button
                // enabled states read the loading flag.
                setLoading(false);
                render();
            });
            // Without a probe the thread ends here and the online row keeps its skipped text.
            if (!canProbe) {
                return;
            }
            // Runs on the same worker after the snapshot post, so a slow network check delays only
            // the online row.
            GhAuthProbe.Result result = GitHubLogin.probe(appContext);
            MAIN.post(() -> {
                if (!isAdded() || getView() == null || ui == null
                        || generation != loadGeneration.get()) {
                    return;
                }
                this.probe = result;
                this.probing = false;
                // Only the online row is refreshed; the rest of the card keeps what render drew.
                renderOnline();
            });
        }, "dsha-github-login-" + TASKS.incrementAndGet());
        // Daemon, so a pending load or probe does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Draws every field from the current snapshot. The account row prefers the hosts-file login,
     * then falls back to all listed accounts joined by commas, and shows not logged in when that
     * list is empty.
     */
    private void render() {
        GitHubLogin.Snapshot data = this.snapshot;
        if (data == null) {
            return;
        }
        GhHostsFile.Result hosts = data.hosts;
        String account = hosts.login;
        statusValue.setText(stateText(data));
        accountValue.setText(account != null
                ? UiText.raw(account)
                : (hosts.accounts.isEmpty()
                        ? UiText.text("未登录")
                        : UiText.raw(String.join(", ", hosts.accounts))));
        scopesValue.setText(scopesText(data, hosts));
        credentialValue.setText(UiText.text(hosts.credentialStored
                ? "已保存（内容不显示）" : "未保存"));
        protocolValue.setText(hosts.gitProtocol.isEmpty()
                ? UiText.text("未记录") : UiText.raw(hosts.gitProtocol));
        // Only the file name of the fixed path is shown, with a not-written suffix when the hosts
        // file is absent.
        sourceValue.setText(UiText.raw(new File("root/.config/gh/hosts.yml").getName()
                + (data.hostsPresent ? "" : " · " + UiText.text("未写入"))));
        managedValue.setText(managedText(data.managed));
        managedVersionValue.setText(data.managed == GhManagedInstall.State.AVAILABLE
                ? UiText.raw("v2.103.3") : UiText.text("—"));
        managedHint.setText(UiText.text("缺失时会在首次运行自动补齐"));
        // The hint appears only for MISSING and SIZE_MISMATCH; other failure states show just
        // their status text.
        managedHint.setVisibility(data.managed == GhManagedInstall.State.MISSING
                || data.managed == GhManagedInstall.State.SIZE_MISMATCH
                ? View.VISIBLE : View.GONE);
        boolean envReady = data.environmentReady;
        // Only LOGGED_IN switches the button to reauthorize, and startLogin applies the same test.
        loginButton.setText(UiText.text(data.login == GhLoginState.Login.LOGGED_IN ? "重新授权" : "登录"));
        loginButton.setEnabled(envReady && !loading);
        loginButton.setAlpha(envReady && !loading ? 1f : 0.55f);
        // Visibility follows canLogout alone, while enabling also needs a ready environment and no
        // load in progress, so the button can be visible but dimmed.
        boolean logoutEnabled = envReady && GhLoginState.canLogout(data.login) && !loading;
        logoutButton.setVisibility(GhLoginState.canLogout(data.login) ? View.VISIBLE : View.GONE);
        logoutButton.setEnabled(logoutEnabled);
        logoutButton.setAlpha(logoutEnabled ? 1f : 0.55f);
        refreshButton.setEnabled(!loading);
        renderOnline();
    }

    /**
     * Checks run in priority order: environment, managed gh, probe in progress, then probe result,
     * and a dash otherwise. Detail text is shown only for a probe result whose detail is
     * non-empty.
     */
    private void renderOnline() {
        GitHubLogin.Snapshot data = this.snapshot;
        // A null onlineValue means the views have not been built yet.
        if (data == null || onlineValue == null) {
            return;
        }
        String state;
        String detail = "";
        if (!data.environmentReady) {
            state = UiText.text("跳过：运行环境未就绪");
        } else if (data.managed != GhManagedInstall.State.AVAILABLE) {
            state = UiText.text("跳过：受管 gh 不可用");
        } else if (probing) {
            state = UiText.text("校验中…");
        } else if (probe != null) {
            // Detail comes from the probe whatever its state, so error states can explain
            // themselves.
            detail = probe.detail;
            switch (probe.state) {
                case VALID: state = UiText.text("已登录"); break;
                case NOT_LOGGED_IN: state = UiText.text("未登录"); break;
                case TOKEN_INVALID: state = UiText.text("Token 失效"); break;
                case TLS_CA_FAILURE: state = UiText.text("证书校验失败"); break;
                case NETWORK_ERROR: state = UiText.text("网络不可用"); break;
                case TIMEOUT: state = UiText.text("校验超时"); break;
                case BINARY_UNAVAILABLE: state = UiText.text("跳过"); break;
                case SKIPPED_ENV: state = UiText.text("跳过"); break;
                // Any probe state not listed above falls back to a generic cannot-verify label.
                default: state = UiText.text("无法校验"); break;
            }
        } else {
            state = UiText.text("—");
        }
        onlineValue.setText(state);
        // The empty string clears stale detail when the new state has none.
        onlineDetail.setText(detail != null && !detail.isEmpty() ? UiText.raw(detail) : "");
        onlineDetail.setVisibility(detail != null && !detail.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks scopes in order: probe scopes when the probe is VALID and the list is non-empty, then
     * scopes from the hosts file, then not obtained when a probe exists but is not VALID, else not
     * recorded. Example: a TIMEOUT probe with no hosts-file scopes gives not obtained, and no
     * probe with no hosts-file scopes gives not recorded.
     */
    private String scopesText(GitHubLogin.Snapshot data, GhHostsFile.Result hosts) {
        if (probe != null && probe.state == GhAuthProbe.State.VALID && !probe.scopes.isEmpty()) {
            return UiText.raw(String.join(", ", probe.scopes));
        }
        if (!hosts.scopes.isEmpty()) {
            return UiText.raw(String.join(", ", hosts.scopes));
        }
        if (probe != null && probe.state != GhAuthProbe.State.VALID) {
            return UiText.text("未取得");
        }
        return UiText.text("未记录");
    }

    /** 不含 token / key / 账号 ID 的安全文本。 */
    private String stateText(GitHubLogin.Snapshot data) {
        // A missing environment outranks everything, then an active load, then hosts-file
        // problems, and only then the parsed login state.
        if (!data.environmentReady) {
            return UiText.text("运行环境未就绪");
        }
        if (loading) {
            return UiText.text("正在读取…");
        }
        switch (data.problem) {
            case HOSTS_READ_FAILED: return UiText.text("无法读取登录记录");
            case HOSTS_TOO_LARGE: return UiText.text("登录记录超过大小上限");
            case HOSTS_NOT_REGULAR: return UiText.text("登录记录不是普通文件");
            case HOSTS_MALFORMED: return UiText.text("登录记录结构无法识别");
            default: break;
        }
        // CREDENTIAL_MISSING shows the same text as LOGGED_IN; the credential row separately
        // reports whether a credential is stored.
        switch (data.login) {
            case LOGGED_IN: return UiText.text("已登录");
            case CREDENTIAL_MISSING: return UiText.text("已登录");
            case ACCOUNT_UNKNOWN: return UiText.text("已保存（账号未知）");
            case OTHER_HOSTS_ONLY: return UiText.text("其他主机");
            case MALFORMED: return UiText.text("登录记录结构无法识别");
            // Any other login value, including not logged in, ends up here.
            default: return UiText.text("未登录");
        }
    }

    /**
     * Maps install states to labels; any state not listed falls through to the
     * environment-not-ready text.
     */
    private String managedText(GhManagedInstall.State state) {
        switch (state) {
            case AVAILABLE: return UiText.text("可用");
            case MISSING: return UiText.text("缺失");
            case SIZE_MISMATCH: return UiText.text("大小与固定输入不符");
            case NOT_REGULAR: return UiText.text("不是普通文件");
            case UNREADABLE: return UiText.text("无法读取");
            default: return UiText.text("运行环境未就绪");
        }
    }

    /**
     * Turning loading on blanks every value to a dash and disables all three buttons. Turning it
     * off only re-enables refresh, because render recomputes login and logout from the snapshot.
     */
    private void setLoading(boolean value) {
        loading = value;
        // The per-view null checks tolerate calls made before a given view has been assigned.
        if (ui == null) {
            return;
        }
        if (!value) {
            if (refreshButton != null) refreshButton.setEnabled(true);
            return;
        }
        if (statusValue != null) statusValue.setText(UiText.text("正在读取…"));
        if (accountValue != null) accountValue.setText("—");
        if (scopesValue != null) scopesValue.setText("—");
        if (credentialValue != null) credentialValue.setText("—");
        if (protocolValue != null) protocolValue.setText("—");
        if (sourceValue != null) sourceValue.setText("—");
        if (managedValue != null) managedValue.setText("—");
        if (managedVersionValue != null) managedVersionValue.setText("—");
        if (onlineValue != null) onlineValue.setText("—");
        if (onlineDetail != null) onlineDetail.setVisibility(View.GONE);
        if (loginButton != null) loginButton.setEnabled(false);
        if (logoutButton != null) logoutButton.setEnabled(false);
        if (refreshButton != null) refreshButton.setEnabled(false);
    }

    /** 已登录时走重新授权，否则走首次登录。 */
    private void startLogin() {
        GitHubLogin.Snapshot data = this.snapshot;
        // CREDENTIAL_MISSING and every other non-LOGGED_IN state take the first-login path.
        boolean loggedIn = data != null && data.login == GhLoginState.Login.LOGGED_IN;
        loginGuide(loggedIn);
    }

    /** 登录/授权向导：展示命令与授权链接，可复制命令或直接在终端执行。 */
    private void loginGuide(boolean refresh) {
        // Snapshot and probe are read once, so the dialog reflects the state at the moment it was
        // opened.
        final GitHubLogin.Snapshot snap = this.snapshot;
        if (snap == null) {
            return;
        }
        if (!snap.environmentReady) {
            toast(UiText.text("环境未就绪，请先安装"));
            return;
        }
        // The shell command string is what the dialog shows and copies; the terminal button runs
        // the separate argv form chosen in openTerminalForLogin.
        final String command = refresh ? GhAuthCommands.refresh() : GhAuthCommands.login();
        final GhAuthProbe.Result tlsProbe = this.probe;
        // A TLS_CA_FAILURE probe adds a warning to the dialog but does not block login.
        final boolean tlsIssue = tlsProbe != null
                && tlsProbe.state == GhAuthProbe.State.TLS_CA_FAILURE;
        final String scopeNote = refresh
                ? UiText.choose("重新授权会重新打开网页授权流程。",
                "Reauthorizing opens the web flow again.")
                : UiText.choose("gh 默认申请作用域：repo、read:org、gist。",
                "gh requests these scopes by default: repo, read:org, gist.");
        DshaDialogBuilder builder = new DshaDialogBuilder(requireContext());
        builder.setTitle(UiText.text(refresh ? "重新授权 GitHub" : "登录 GitHub"));
        builder.setView(loginGuideView(command, scopeNote, tlsIssue));
        builder.setPositiveButton(UiText.text("打开终端"),
                (dialog, which) -> openTerminalForLogin(refresh));
        builder.setNeutralButton(UiText.choose("复制命令", "Copy command"),
                (dialog, which) -> copyLoginValue(
                        UiText.choose("已复制命令", "Command copied"), command));
        // A null listener just dismisses the dialog.
        builder.setNegativeButton(UiText.text("取消"), null);
        builder.show();
    }

    /** 向导正文：命令、复制按钮、步骤说明、授权链接、作用域说明，TLS 异常时附加警告。 */
    private android.view.View loginGuideView(String command, String scopeNote, boolean tlsIssue) {
        Context context = requireContext();
        // Sizes are converted from dp by hand: pad = round(10 * density), so density 2.75 gives
        // 27.5, rounded to 28px. Line spacing adds pad/5, about 2dp.
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(10 * density);
        // Vertical stack of intro, command box, copy actions, steps, link, scope note and an
        // optional TLS warning.
        android.widget.LinearLayout root = new android.widget.LinearLayout(context);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(pad, Math.round(3 * density), pad, 0);

        android.widget.TextView intro = new android.widget.TextView(context);
        intro.setText(UiText.choose(
                "两种方式任选：复制命令到任意终端执行，或直接点「打开终端」自动执行。",
                "Two ways: copy the command into any terminal, or open the built-in terminal to run it."));
        intro.setTextSize(13f);
        intro.setTextColor(context.getColor(R.color.shell_text_secondary));
        intro.setLineSpacing(pad / 5f, 1f);
        root.addView(intro, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        android.widget.TextView desc = new android.widget.TextView(context);
        desc.setText(command);
        desc.setTextSize(13f);
        desc.setTypeface(android.graphics.Typeface.MONOSPACE);
        desc.setTextColor(context.getColor(R.color.shell_text));
        desc.setTextIsSelectable(true);
        desc.setPadding(pad, pad, pad, pad);
        desc.setBackgroundResource(R.drawable.bg_data_stat);
        android.widget.LinearLayout.LayoutParams descParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = Math.round(5 * density);
        root.addView(desc, descParams);
        android.widget.LinearLayout actions = new android.widget.LinearLayout(context);
        actions.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        // Copy actions are right-aligned, and the second one gets a start margin of pad to
        // separate it from the first.
        actions.setGravity(Gravity.END);
        actions.addView(textAction(UiText.choose("复制命令", "Copy command"),
                UiText.choose("已复制命令", "Command copied"), command),
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        android.widget.LinearLayout.LayoutParams copyLinkParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        copyLinkParams.setMarginStart(pad);
        actions.addView(textAction(UiText.choose("复制授权链接", "Copy link"),
                UiText.choose("已复制链接", "Link copied"),
                "https://github.com/login/device"), copyLinkParams);
        root.addView(actions, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        android.widget.TextView guide = new android.widget.TextView(context);
        guide.setText(UiText.choose(
                "1. 终端显示一次性验证码。\n2. 用手机浏览器打开下方授权链接，输入验证码并授权 GitHub CLI。\n3. 回到本页，状态会自动刷新。",
                "1. The terminal shows a one-time code.\n2. Open the authorization link below in your phone browser, enter the code and approve GitHub CLI.\n3. Come back here; the status refreshes automatically."));
        guide.setTextSize(13f);
        guide.setTextColor(context.getColor(R.color.shell_text_secondary));
        guide.setLineSpacing(pad / 5f, 1f);
        guide.setTextIsSelectable(true);
        root.addView(guide, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        android.widget.TextView url = new android.widget.TextView(context);
        url.setText("https://github.com/login/device");
        url.setTextSize(13f);
        url.setTypeface(android.graphics.Typeface.MONOSPACE);
        url.setTextColor(context.getColor(R.color.shell_accent));
        url.setTextIsSelectable(true);
        url.setPadding(0, Math.round(3 * density), 0, 0);
        root.addView(url, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        android.widget.TextView scopes = new android.widget.TextView(context);
        scopes.setText(scopeNote);
        scopes.setTextSize(12f);
        scopes.setTextColor(context.getColor(R.color.shell_text_muted));
        scopes.setLineSpacing(pad / 5f, 1f);
        scopes.setTextIsSelectable(true);
        scopes.setPadding(0, Math.round(5 * density), 0, 0);
        root.addView(scopes, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // Appended only when the last probe failed on certificate verification.
        if (tlsIssue) {
            android.widget.TextView tls = new android.widget.TextView(context);
            tls.setText(UiText.choose("当前 gh 无法完成 TLS 校验（CA 路径失效），终端会显示真实错误；修复运行环境后再试。",
                    "gh cannot verify TLS right now (CA path is broken); the terminal will show the real error. Repair the runtime and retry."));
            tls.setTextSize(12f);
            tls.setTextColor(context.getColor(R.color.shell_warn));
            tls.setLineSpacing(pad / 5f, 1f);
            tls.setTextIsSelectable(true);
            tls.setPadding(0, Math.round(3 * density), 0, 0);
            root.addView(tls, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    /**
     * Builds a flat accent-colored text button that copies value to the clipboard and then toasts
     * copied.
     */
    private android.widget.TextView textAction(CharSequence label, String copied, String value) {
        Context context = requireContext();
        float density = getResources().getDisplayMetrics().density;
        android.widget.TextView action = new android.widget.TextView(context);
        action.setText(label);
        action.setTextSize(13f);
        action.setTextColor(context.getColor(R.color.shell_accent));
        action.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        action.setPadding(0, Math.round(6 * density), 0, Math.round(6 * density));
        action.setBackgroundResource(R.drawable.bg_action_plain);
        action.setOnClickListener(v -> copyLoginValue(copied, value));
        return action;
    }

    private void copyLoginValue(String copied, String text) {
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) requireContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
        // When there is no clipboard service, nothing is copied and a toast says so.
        if (clipboard == null) {
            toast(UiText.choose("剪贴板不可用", "Clipboard unavailable"));
            return;
        }
        // Plain-text clip; the first argument is only the clip's label, and the copied content is
        // text.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("DSHA", text));
        toast(copied);
    }

    private void openTerminalForLogin(boolean refresh) {
        // Reauthorize and login use different argv lists from GhAuthCommands.
        String[] argv = refresh
                ? GhAuthCommands.refreshGuestArgv() : GhAuthCommands.loginGuestArgv();
        openTerminal(argv, UiText.text(refresh ? "GitHub 授权" : "GitHub 登录"));
    }

    private void openStatusTerminal() {
        GitHubLogin.Snapshot data = this.snapshot;
        // Needs a loaded snapshot with a ready environment before running the status command.
        if (data == null || !data.environmentReady) {
            toast(UiText.text("环境未就绪，请先安装"));
            return;
        }
        openTerminal(GhAuthCommands.statusGuestArgv(), UiText.text("GitHub 状态"));
    }

    /** 把 guest argv 交给 MainActivity 在终端页执行。 */
    private void openTerminal(String[] argv, String label) {
        FragmentActivity activity = getActivity();
        // Only MainActivity can host the terminal; any other host gets a toast and nothing runs.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openTerminalWithCommand(argv, label);
            return;
        }
        toast(UiText.text("无法打开终端页面"));
    }

    /** 退出前确认：只删除本机登录记录，不撤销 GitHub 上的授权。 */
    private void confirmLogout() {
        GitHubLogin.Snapshot data = this.snapshot;
        // Silently ignored when no snapshot is loaded or the login state cannot be logged out.
        if (data == null || !GhLoginState.canLogout(data.login)) {
            return;
        }
        if (!data.environmentReady) {
            toast(UiText.text("环境未就绪，请先安装"));
            return;
        }
        // Names the account when the hosts file records one, otherwise uses a generic message.
        String message = data.hosts.login != null
                ? UiText.format("将从本机 hosts.yml 删除账号 %s 的登录。只影响本机，不会撤销 GitHub 上的授权；如需撤销，请到 GitHub 设置中操作。", data.hosts.login)
                : UiText.text("删除本机登录记录；不影响 GitHub 授权");
        // The confirm callback passes the login captured with this snapshot, which may be null, to
        // logout.
        new DshaDialogBuilder(requireContext())
                .setTitle(UiText.text("退出 GitHub 登录？"))
                .setMessage(message)
                .setPositiveButton(UiText.text("退出"),
                        (dialog, which) -> logout(data.hosts.login))
                .setNegativeButton(UiText.text("取消"), null)
                .show();
    }

    private void logout(String login) {
        // Ignored while loading is set, so a second confirm cannot start another logout while one
        // is running.
        if (loading) return;
        // Blanks the page and disables the buttons until the worker reports back.
        setLoading(true);
        final Context appContext = requireContext().getApplicationContext();
        Thread worker = new Thread(() -> {
            GitHubLogin.LogoutResult result = GitHubLogin.logout(appContext, login);
            MAIN.post(() -> {
                // The result is dropped only if the view is gone.
                if (!isAdded() || getView() == null) {
                    return;
                }
                // Loading is cleared here, and the reload below sets it again for the fresh read.
                setLoading(false);
                if (result.ok) {
                    toast(UiText.text("已退出 GitHub 登录（仅本机）"));
                } else {
                    showLogoutFailure(result);
                }
                // Reloads after both success and failure so the page shows what the hosts file now
                // contains.
                reload();
            });
        }, "dsha-github-logout-" + TASKS.incrementAndGet());
        worker.setDaemon(true);
        worker.start();
    }

    private void showLogoutFailure(GitHubLogin.LogoutResult result) {
        // Environment-not-ready comes first; otherwise the detail is included when present, else a
        // generic failure message is shown.
        String message = result.problem == GitHubLogin.Problem.ENV_NOT_READY
                ? UiText.text("环境未就绪，请先安装")
                : (result.detail != null && !result.detail.isEmpty()
                ? UiText.format("退出失败：%s", result.detail)
                : UiText.text("退出失败"));
        new DshaDialogBuilder(requireContext())
                .setTitle(UiText.text("退出失败"))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void toast(String text) {
        // requireContext throws if the fragment is no longer attached.
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
    }
}
