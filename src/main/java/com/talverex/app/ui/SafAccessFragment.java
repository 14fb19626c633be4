/*
 * Shows the folders granted through the system document picker and lets the user add one, browse
 * it, switch assistant writes on or off, or remove it. Reading the grant list and adding a grant
 * both run on a single-thread executor that exists only while the view does. Their results are
 * posted back to the main thread and are applied only if the view is still present. A generation
 * counter, raised on every render and in onDestroyView, discards list reads that a newer render or
 * a destroyed view has made stale. Both picker launchers report to treeChosen, which passes the
 * tree Uri to addGrant; a successful add triggers a fresh render.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talverex.app.R;
import com.talverex.app.saf.SafGrants;
import com.talverex.app.util.UiText;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 跨应用授权页：列出、添加、浏览和移除通过系统文档选择器授予的目录。
 */
public final class SafAccessFragment extends Fragment {

    /**
     * Background reads and adds hand their results to the UI through this main-looper Handler,
     * because views may only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The Activity Result API requires launchers to be registered before the fragment is created,
     * so both are set up as field initializers. This one uses the custom tree contract;
     * defaultPicker uses the stock OpenDocumentTree contract.
     */
    private final androidx.activity.result.ActivityResultLauncher<Uri> picker =
            registerForActivityResult(new SystemDocumentPicker.TreeContract(),
                    this::treeChosen);
    private final androidx.activity.result.ActivityResultLauncher<Uri> defaultPicker =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(),
                    this::treeChosen);
    // 每次渲染递增，用于丢弃过期的后台读取结果。
    private long renderGeneration;
    /**
     * Set in onCreateView and cleared in onDestroyView; render and addGrant do nothing while it is
     * null.
     */
    private ExecutorService executor;

    /**
     * A null result is ignored; with OpenDocumentTree that is what a cancelled pick returns.
     */
    private void treeChosen(Uri uri) {
        if (uri != null) addGrant(uri);
    }

    private TextView empty;
    private TextView limit;
    private LinearLayout grants;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_saf_access, container, false);

        PressFeedback.attachButtons(v);

        final Context context = requireContext();
        // A new executor is made for every view, because onDestroyView shuts the previous one
        // down.
        executor = Executors.newSingleThreadExecutor();

        TextView intro = v.findViewById(R.id.saf_intro);
        intro.setText(UiText.choose(
                "授权后，助手可以读写你选中的那个文件夹。"
                        + "授权来自系统文档选择器：只有自己提供文档"
                        + "服务的应用（或被 MT 一类工具注入过的应用）"
                        + "会出现在里面，普通应用的私有目录不会出现"
                        + "——那是系统隔离，不是功能没生效。",
                "Once granted, the assistant can read and write the folder you "
                        + "picked. Grants come from the system document picker. Only "
                        + "apps that expose document services (or were patched by "
                        + "tools like MT) show up; other apps' private folders never "
                        + "do — that is system isolation, not a broken switch."));
        InfoHint.attach(intro, UiText.choose("跨应用文件访问", "Cross-app files"));
        ((TextView) v.findViewById(R.id.saf_grants_label))
                .setText(UiText.choose("已授权目录", "Granted folders"));
        empty = v.findViewById(R.id.saf_empty);
        empty.setText(UiText.choose("还没有授权任何目录。", "No folders granted yet."));
        limit = v.findViewById(R.id.saf_limit);
        ((Button) v.findViewById(R.id.saf_add))
                .setText(UiText.choose("选择文件夹", "Choose folder"));
        v.findViewById(R.id.saf_add).setOnClickListener(button -> chooseFolder());
        grants = v.findViewById(R.id.saf_grants);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so grants revoked elsewhere, for example in system settings,
        // appear without a manual refresh.
        if (getView() != null) render(requireContext());
    }

    private void render(Context context) {
        // The value captured here is compared after the read. For example, if render runs as
        // generation 3 and then as 4 before the first read finishes, the result tagged 3 is
        // dropped.
        final long generation = ++renderGeneration;
        grants.removeAllViews();
        empty.setVisibility(View.GONE);
        // The limit line doubles as the loading message until applyList replaces it.
        limit.setText(UiText.choose("正在读取授权列表…", "Loading grants…"));
        ExecutorService worker = executor;
        if (worker == null) return;
        worker.execute(() -> {
            final List<SafGrants.Grant> current = SafGrants.list(context);
            main.post(() -> {
                // Besides the generation check, a missing view means onDestroyView already ran and
                // the field views are null.
                if (generation != renderGeneration || getView() == null) return;
                applyList(context, current);
            });
        });
    }

    private void applyList(Context context, List<SafGrants.Grant> list) {
        grants.removeAllViews();
        empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        // The first placeholder is the fixed maximum of 8 and the second is the current count, so
        // three grants read "Up to 8 folders; 3 granted."
        limit.setText(UiText.format(UiText.choose(
                "最多 %d 个目录；当前 %d 个。授权只在 DSHA 内生效，"
                        + "系统设置里也能撤销。",
                "Up to %d folders; %d granted. Grants only apply inside DSHA "
                        + "and can be revoked in system settings."),
                8, list.size()));
        LayoutInflater inflater = LayoutInflater.from(context);
        for (SafGrants.Grant grant : list) grants.addView(row(context, inflater, grant));
    }

    private View row(Context context, LayoutInflater inflater, SafGrants.Grant grant) {
        // The grants container is passed only for layout parameters; applyList adds the row
        // itself.
        View row = inflater.inflate(R.layout.item_saf_grant, grants, false);
        row.setContentDescription(grant.summary() + " " + stateText(grant));
        ((TextView) row.findViewById(R.id.saf_grant_title)).setText(grant.summary());
        TextView sub = row.findViewById(R.id.saf_grant_sub);
        sub.setText(stateText(grant));

        MaterialSwitch write = row.findViewById(R.id.saf_grant_write);
        write.setContentDescription(UiText.choose("允许助手写入", "Allow assistant writes"));
        // Setting the switch state before the listener is attached keeps this initial value from
        // calling setWritable.
        write.setChecked(grant.writable && grant.valid);
        // 只有授权有效且对方给了写权限时才显示写入开关。
        write.setEnabled(grant.valid && grant.canWrite);
        write.setVisibility(grant.valid && grant.canWrite ? View.VISIBLE : View.GONE);
        // The subtitle is updated in place instead of re-rendering the whole list.
        write.setOnCheckedChangeListener((toggle, checked) -> {
            SafGrants.setWritable(context, grant.uri, checked);
            sub.setText(checked ? UiText.choose("可读写", "Read and write")
                    : UiText.choose("只读（已关闭助手写入）", "Read only (assistant writes off)"));
        });

        Button browse = row.findViewById(R.id.saf_grant_browse);
        browse.setText(UiText.choose("浏览", "Browse"));
        // Browsing needs both a valid grant and read access; a write-only grant stays listed but
        // cannot be opened.
        browse.setEnabled(grant.valid && grant.readable);
        browse.setOnClickListener(button -> SettingsPanes.open(this,
                SafBrowseFragment.forTree(grant.uri, grant.summary()), "saf-browse"));

        Button remove = row.findViewById(R.id.saf_grant_remove);
        remove.setText(UiText.choose("移除", "Remove"));
        remove.setOnClickListener(button -> confirmRemove(context, grant));
        return row;
    }

    /**
     * The checks run in a fixed order: validity, provider read, provider write, and finally the
     * user's switch. A valid, readable, write-capable grant with writable false yields "Read only
     * (assistant writes off)".
     */
    private String stateText(SafGrants.Grant grant) {
        if (!grant.valid) return UiText.choose(
                "已失效：目标应用可能已卸载，或授权被系统撤销",
                "Expired: app uninstalled or grant revoked");
        if (!grant.readable) return UiText.choose(
                "只写（对方没给读权限）", "Write only (provider grants no read)");
        if (!grant.canWrite) return UiText.choose(
                "只读（对方没给写权限）", "Read only (provider grants no write)");
        return grant.writable
                ? UiText.choose("可读写", "Read and write")
                : UiText.choose("只读（已关闭助手写入）", "Read only (assistant writes off)");
    }

    /**
     * 授权入口：没有系统选择器时用默认选择器；系统选择器未被覆盖时直接用它；
     * 被其它应用覆盖时先询问用户改用哪一个。
     */
    private void chooseFolder() {
        final Context context = requireContext();
        SystemDocumentPicker.Status status = SystemDocumentPicker.inspect(context);
        if (!status.hasSystem()) {
            launch(defaultPicker, context);
            return;
        }
        if (!status.overridden()) {
            launch(picker, context);
            return;
        }
        // Shown only when a system picker exists but another app has taken over as the default
        // handler. The user can choose the system picker, the app details of that default, or the
        // default picker.
        new DshaDialogBuilder(context)
                .setTitle(UiText.choose("选择文件夹", "Choose folder"))
                .setMessage(UiText.format(UiText.choose(
                        "系统当前默认用「%s」打开文件夹选择，它可能看不到 "
                                + "SD 卡、U 盘等存储挂载点。建议改用系统文件选择器；"
                                + "也可以在它的应用信息里清除默认设置。",
                        "Your system currently opens folder selection with "
                                + "\"%s\", which may not show storage mounts such "
                                + "as SD cards or USB drives. Use the system file "
                                + "picker instead, or clear that app's default in "
                                + "its app info."),
                        status.defaultName()))
                .setPositiveButton(UiText.choose("系统文件选择器", "System picker"),
                        (d, w) -> launch(picker, context))
                .setNeutralButton(UiText.choose("更改默认应用", "Change default app"),
                        (d, w) -> openDefaultApp(context, status.defaultPackage))
                .setNegativeButton(UiText.choose("继续用默认", "Keep default"),
                        (d, w) -> launch(defaultPicker, context))
                .show();
    }

    private void launch(androidx.activity.result.ActivityResultLauncher<Uri> launcher,
            Context context) {
        try {
            RecentsPrivacyGuard.launch(launcher, null);
        } catch (RuntimeException ignored) {
            toast(UiText.text("没有可用的文件选择器"));
        }
    }

    private void openDefaultApp(Context context, String packageName) {
        try {
            // Without a known package, the general settings screen is opened instead of one app's
            // details.
            if (packageName != null) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + packageName)));
            } else {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        } catch (RuntimeException failure) {
            // If that screen cannot be opened, the default-apps settings are tried; if both fail,
            // a toast is shown.
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
            } catch (RuntimeException alsoFailed) {
                toast(UiText.choose("无法打开系统设置", "Cannot open system settings"));
            }
        }
    }

    private void addGrant(Uri treeUri) {
        // The application context is captured because the background add can finish after this
        // fragment has detached.
        Context app = requireContext().getApplicationContext();
        ExecutorService worker = executor;
        if (worker == null) return;
        worker.execute(() -> {
            final SafGrants.AddResult result = SafGrants.add(app, treeUri, true);
            main.post(() -> {
                // The isAdded check matters because applyAddResult calls requireContext, which
                // throws once the fragment is detached.
                if (!isAdded() || getView() == null) return;
                applyAddResult(result);
            });
        });
    }

    private void applyAddResult(SafGrants.AddResult result) {
        Context context = requireContext();
        if (!result.added) {
            // When added is false, failure must be non-null, because a switch on a null String
            // throws NullPointerException.
            switch (result.failure) {
                case "LIMIT":
                    toast(UiText.choose("授权数量已到上限，请先移除一个",
                            "Grant limit reached; remove one first"));
                    break;
                case "OWN_PROVIDER":
                    toast(UiText.choose("不能选 DSHA 自己的目录", "DSHA's own folder is not allowed"));
                    break;
                case "WRITE_ONLY":
                    toast(UiText.choose("该文件夹只给了写权限，请重新授权并允许读写",
                            "That folder only grants write access; grant it again and allow reading"));
                    break;
                case "WRITE_ONLY_PENDING":
                    toast(UiText.choose("该文件夹只给了写权限，且系统未释放写授权；"
                                    + "已记录，稍后会自动重试清理",
                            "The folder only grants write access and the system did not "
                                    + "release it; cleanup will be retried later"));
                    break;
                // Any failure code not listed above gets the generic retry message.
                default:
                    toast(UiText.choose("没有拿到授权：请重新选择",
                            "No permission granted: try again"));
                    break;
            }
            return;
        }
        // The list is reloaded only on success; failures leave the current rows untouched.
        render(context);
        // The writable flag is checked first, so a read-write grant never reaches the read-only or
        // write-only messages.
        if (result.writable) {
            toast(UiText.choose("已授权：助手可以读写这个目录",
                    "Granted: assistant can read and write"));
        } else if (result.readable) {
            toast(UiText.choose("已授权（只读）：对方没给写权限",
                    "Granted read-only: provider has no write"));
        } else {
            toast(UiText.choose("已授权（只写）：对方没给读权限",
                    "Granted write-only: provider has no read"));
        }
    }

    private static String consequence() {
        return UiText.choose(
                "移除后助手不能再读写它；只撤销本页添加的权限，"
                        + "其它功能对同一目录的授权会保留。",
                "The assistant loses access. Only permissions added here are "
                        + "released; grants held by other features stay.");
    }

    private void confirmRemove(Context context, SafGrants.Grant grant) {
        new DshaDialogBuilder(context)
                .setTitle(UiText.choose("移除这个目录？", "Remove this folder?"))
                .setMessage(grant.summary() + "\n\n" + consequence())
                .setPositiveButton(UiText.choose("移除", "Remove"), (d, w) -> {
                    // forget runs on the main thread, and the list is then reloaded from scratch.
                    SafGrants.forget(context, grant.uri);
                    render(context);
                })
                .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                .show();
    }

    private void toast(String message) {
        // Some callers can run after the fragment is detached, so the toast is skipped instead of
        // letting requireContext throw.
        if (!isAdded()) return;
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // Raising the generation makes any result already posted by a pending read fail its check.
        // shutdownNow then stops queued work, and the view references are dropped.
        renderGeneration++;
        ExecutorService worker = executor;
        executor = null;
        if (worker != null) worker.shutdownNow();
        grants = null;
        empty = null;
        limit = null;
        super.onDestroyView();
    }
}
