package com.talverex.app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.talverex.app.R;
import com.talverex.app.core.PluginRepository;
import com.talverex.app.plugins.PluginManagementEngine;
import com.talverex.app.plugins.PluginOperationQueue;
import com.talverex.app.plugins.PluginRegistry;
import com.talverex.app.util.PluginCardState;
import com.talverex.app.util.PluginHeaderStrip;
import com.talverex.app.util.PluginSort;
import com.talverex.app.util.PluginSource;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Plugins tab: the web profile's plugins with install, switches, updates, safe mode and archives. */
public final class PluginsFragment extends Fragment {
    private static final int HEADER = 0, ITEM = 1, FOOTER = 2;
    private static final int[] TONES = {R.color.shell_accent, R.color.shell_good, R.color.shell_warn,
            R.color.shell_bad, R.color.shell_text_secondary};

    private final PluginListPresenter.Projection<PluginRepository.Item> projection =
            new PluginListPresenter.Projection<>(item -> item.stableKey, item -> item.contentKey,
                    PluginsFragment::entry);
    private final Adapter adapter = new Adapter();
    private List<PluginListPresenter.Row<PluginRepository.Item>> rows = Collections.emptyList();
    private PluginSort.Mode sort = PluginSort.Mode.AZ;
    private String query = "";
    private PluginManagementEngine engine;
    private Runnable release;
    private PluginRepository.PendingReview reviewing;
    private String reviewOperation = "";

    private final ActivityResultLauncher<android.content.Intent> importer = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Uri uri = result.getData() == null ? null : result.getData().getData();
                if (result.getResultCode() == Activity.RESULT_OK && uri != null) engine.importArchive(uri);
            });
    private final ActivityResultLauncher<String> exporter = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/octet-stream"), uri -> {
                if (uri != null) engine.exportArchives(exportTokens(), uri);
            });

    private static String t(String zh, String en, Object... args) {
        return String.format(Locale.ROOT, UiText.choose(zh, en), args);
    }

    static PluginListPresenter.Entry<PluginRepository.Item> entry(PluginRepository.Item item) {
        return new PluginListPresenter.Entry<>(item, item.stableKey, item.contentKey, item.name,
                item.description, item.system, item.enabled, item.available, item.dynamic, item.updateAvailable);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_plugins, container, false);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        engine = PluginManagementEngine.get(requireContext());
        engine.state().observe(getViewLifecycleOwner(), s -> render());
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        engine.onForeground();
        release = engine.watch();
        engine.ensureLoaded();
        render();
    }

    @Override
    public void onStop() {
        if (release != null) release.run();
        release = null;
        engine.onBackground();
        super.onStop();
    }

    private void render() {
        PluginRegistry.Snapshot s = engine.registry().snapshot();
        List<PluginListPresenter.Operation> operations = new ArrayList<>();
        for (PluginOperationQueue.Operation o : engine.repository().operations()) {
            operations.add(new PluginListPresenter.Operation(o.operationId, o.targetKey, o.desired,
                    o.phase.name(), o.message, o.percent, o.pending()));
        }
        rows = projection.project(s.items, operations, query, false, sort, Collections.emptySet());
        adapter.notifyDataSetChanged();
        PluginRepository.Preview preview = engine.operationPreview(reviewOperation);
        if (preview != null) {
            reviewOperation = "";
            showReview(reviewing, preview);
        }
    }

    private void showReview(PluginRepository.PendingReview review, PluginRepository.Preview p) {
        new DshaDialogBuilder(requireContext()).setTitle(t("审核 %s", "Review %s", p.title))
                .setMessage(t("%s %s\n%s\n来源：%s\n\n确认后即启用此插件。", "%s %s\n%s\nSource: %s\n\nConfirming switches the plugin on.",
                        p.name, p.version, p.description, p.source))
                .setPositiveButton(t("确认", "Confirm"), (d, w) -> {
                    engine.discardPreview();
                    if ("legacy".equals(review.kind)) engine.reviewLegacyPreset(review.id);
                    else engine.reviewRestored(review.id, review.description);
                }).setNegativeButton(t("取消", "Cancel"), null)
                .setOnDismissListener(d -> engine.discardPreview()).show();
    }

    private List<String> exportTokens() {
        List<String> tokens = new ArrayList<>();
        for (PluginListPresenter.Row<PluginRepository.Item> row : rows) {
            if (!row.entry.system && !row.entry.dynamic) tokens.add(row.entry.stableKey);
        }
        return tokens;
    }

    private void toast(String text) { Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show(); }

    private void pasteLink() {
        ClipboardManager clipboard = requireContext().getSystemService(ClipboardManager.class);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (text == null || !PluginNavigation.open(requireActivity(), text.toString().trim())) {
            toast(t("剪贴板中没有有效的插件链接", "The clipboard holds no valid plugin link"));
        }
    }

    private void askInstall() {
        EditText input = new EditText(requireContext());
        input.setHint(t("npm 包名，如 name@1.0.0", "npm package, e.g. name@1.0.0"));
        new DshaDialogBuilder(requireContext()).setTitle(t("安装插件", "Install plugin")).setView(input)
                .setPositiveButton(t("安装", "Install"), (d, w) -> {
                    try {
                        engine.install(new PluginSource(input.getText().toString()));
                    } catch (IllegalArgumentException invalid) {
                        toast(t("插件来源无效", "Invalid plugin source"));
                    }
                }).setNegativeButton(t("取消", "Cancel"), null).show();
    }

    private void chooseSort(View anchor) {
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        String[] labels = {t("名称 A–Z", "Name A–Z"), t("名称 Z–A", "Name Z–A"),
                t("已启用优先", "Enabled first"), t("可更新优先", "Updates first")};
        for (PluginSort.Mode mode : PluginSort.Mode.values()) menu.getMenu().add(0, mode.ordinal(), 0, labels[mode.ordinal()]);
        menu.setOnMenuItemClickListener(item -> {
            sort = PluginSort.Mode.values()[item.getItemId()];
            render();
            return true;
        });
        menu.show();
    }

    private void confirmDelete(PluginRepository.Item item) {
        new DshaDialogBuilder(requireContext()).setTitle(t("删除 %s？", "Delete %s?", item.name))
                .setMessage(t("将从 web 配置中卸载此插件。", "The plugin is uninstalled from the web profile."))
                .setPositiveButton(t("删除", "Delete"), (d, w) -> engine.delete(item))
                .setNegativeButton(t("取消", "Cancel"), null).show();
    }

    private void bindHeader(View v) {
        PluginRegistry.Snapshot s = engine.registry().snapshot();
        PluginRepository.State state = engine.state().getValue();
        PluginOperationQueue.Operation running = null, last = null;
        for (PluginOperationQueue.Operation o : engine.repository().operations()) {
            if (o.pending() && running == null) running = o;
            if (!o.pending() && last == null) last = o;
        }
        PluginHeaderStrip.Input in = new PluginHeaderStrip.Input();
        in.catalogLoading = s.loading;
        in.catalogError = !s.error.isEmpty();
        in.result = state != null && state.refused ? PluginHeaderStrip.RESULT_FAILURE
                : last == null ? 0 : last.phase == PluginOperationQueue.Phase.SUCCEEDED
                ? PluginHeaderStrip.RESULT_SUCCESS : PluginHeaderStrip.RESULT_FAILURE;
        in.hasMessage = state != null && !state.message.isEmpty();
        in.busy = engine.isBusy();
        in.cancellable = running != null && running.phase == PluginOperationQueue.Phase.RUNNING;
        PluginHeaderStrip.View strip = PluginHeaderStrip.project(in);
        v.findViewById(R.id.pluginStatusStrip).setVisibility(strip.visible ? View.VISIBLE : View.GONE);
        TextView status = v.findViewById(R.id.pluginStatus);
        status.setText(in.hasMessage ? state.message : s.error);
        status.setTextColor(requireContext().getColor(TONES[strip.tone.ordinal()]));
        PluginWaveProgress wave = v.findViewById(R.id.pluginStatusSpinner);
        if (running != null) {
            wave.setTag(running.operationId);
            wave.setTask(running.percent, running.message);
        } else if (last != null && last.operationId.equals(wave.getTag())
                && (wave.indeterminate() || !wave.finishing() && wave.percent() >= 0)) {
            wave.finish(last.phase == PluginOperationQueue.Phase.SUCCEEDED, last.percent);
        } else if (strip.icon == PluginHeaderStrip.Icon.SPINNER) {
            wave.setTag(null);
            wave.setTask(-1, status.getText());
        } else if (!wave.finishing()) {
            wave.hide();
        }
        TextView count = v.findViewById(R.id.pluginCount);
        count.setVisibility(strip.showCount ? View.VISIBLE : View.GONE);
        count.setText(PluginCountBadge.append(requireContext(), t("已安装", "Installed"), s.loading
                ? PluginCountBadge.Kind.LOADING : !s.known ? PluginCountBadge.Kind.UNKNOWN : in.catalogError
                ? PluginCountBadge.Kind.WARN : PluginCountBadge.Kind.COUNT, s.items.size(), count.getTextSize()));
        v.findViewById(R.id.btnCancelPluginTask).setVisibility(strip.action == PluginHeaderStrip.Action.CANCEL
                ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.btnCancelPluginTask).setEnabled(strip.actionEnabled);
        v.findViewById(R.id.btnPluginUpdates).setVisibility(strip.action == PluginHeaderStrip.Action.CHECK_UPDATES
                ? View.VISIBLE : View.GONE);
        LinearLayout reviews = v.findViewById(R.id.pluginReviews);
        reviews.removeAllViews();
        for (PluginRepository.PendingReview review : engine.pendingReviews()) {
            View line = LayoutInflater.from(v.getContext()).inflate(R.layout.item_plugin_note, reviews, false);
            ((TextView) line.findViewById(R.id.pluginNoteText)).setText(t("%s 已导入并关闭，审核后可启用",
                    "%s was imported switched off; review it to switch it on", review.id));
            button(line, R.id.pluginNoteAction, t("审核", "Review"), () -> {
                reviewing = review;
                reviewOperation = engine.openPendingReview(review.id);
            });
            reviews.addView(line);
        }
        ((TextView) v.findViewById(R.id.pluginSafeText)).setText(s.safeMode
                ? t("安全模式已开启：第三方插件不会加载。点按关闭。", "Safe mode is on: third-party plugins are not loaded. Tap to turn off.")
                : t("安全模式已关闭。点按开启，暂停加载第三方插件。", "Safe mode is off. Tap to stop loading third-party plugins."));
        v.findViewById(R.id.pluginSafeBanner).setOnClickListener(x -> engine.safeMode(!s.safeMode, null));
    }

    private View createHeader(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plugin_list_header, parent, false);
        button(v, R.id.btnCancelPluginTask, t("停止", "Stop"), () -> engine.cancelTask());
        button(v, R.id.btnPluginUpdates, t("检查更新", "Check updates"), () -> engine.checkUpdates(null));
        button(v, R.id.btnSort, t("排序", "Sort"), () -> chooseSort(v.findViewById(R.id.btnSort)));
        button(v, R.id.btnPluginPaste, t("粘贴链接", "Paste link"), this::pasteLink);
        button(v, R.id.btnPluginInstall, t("安装", "Install"), this::askInstall);
        button(v, R.id.btnImport, t("导入", "Import"),
                () -> importer.launch(PluginFilePicker.intent(requireContext(), true)));
        button(v, R.id.btnExport, t("导出", "Export"), () -> {
            if (exportTokens().isEmpty()) toast(t("没有可导出的插件", "No plugins to export"));
            else if (!engine.repository().exportCommand(exportTokens()).isEmpty()) exporter.launch("plugins.dshp");
        });
        ((TextView) v.findViewById(R.id.pluginLinkHint)).setText(
                t("插件链接会先打开确认页，确认后才安装。", "A plugin link opens a confirmation page before anything is installed."));
        EditText search = v.findViewById(R.id.pluginSearch);
        search.setHint(t("搜索插件", "Search plugins"));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                query = s.toString();
                render();
            }
        });
        return v;
    }

    private static void button(View root, int id, String label, Runnable action) {
        Button button = root.findViewById(id);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
    }

    private void bindItem(View v, PluginListPresenter.Row<PluginRepository.Item> row) {
        PluginRepository.Item item = row.entry.value;
        v.setTag("plugin:" + item.name);
        ((TextView) v.findViewById(R.id.pluginName)).setText(item.name);
        ((TextView) v.findViewById(R.id.pluginVersion)).setText(item.version);
        ((TextView) v.findViewById(R.id.pluginDesc)).setText(item.description);
        ((TextView) v.findViewById(R.id.pluginRuntime)).setText(item.dynamic ? item.location
                : t("运行状态：%s", "Runtime: %s", item.runtimeState)
                + (item.loadState.isEmpty() ? "" : " · " + item.loadState));
        MaterialSwitch toggle = v.findViewById(R.id.pluginSwitch);
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(row.checked());
        toggle.setEnabled(row.toggleEnabled() && !row.pending());
        toggle.setOnCheckedChangeListener((b, on) -> engine.setEnabled(item, on));
        PluginTaskProgress progress = v.findViewById(R.id.pluginProgress);
        PluginListPresenter.Operation op = row.operation;
        if (row.pending()) {
            progress.setTag(op.operationId);
            progress.setTask(op.percent, op.message);
        } else if (op == null || !op.operationId.equals(progress.getTag())) {
            progress.hide();
        } else if (progress.indeterminate() || !progress.finishing() && progress.percent() >= 0) {
            progress.finish(PluginOperationQueue.Phase.SUCCEEDED.name().equals(op.phase), op.percent);
        }
        LinearLayout notes = v.findViewById(R.id.pluginNotes);
        notes.removeAllViews();
        boolean failed = row.operation != null && !row.pending()
                && !PluginOperationQueue.Phase.SUCCEEDED.name().equals(row.operation.phase);
        for (PluginCardState.Note note : PluginCardState.notes(item.restartRequired, item.updateAvailable,
                false, failed)) {
            View line = LayoutInflater.from(v.getContext()).inflate(R.layout.item_plugin_note, notes, false);
            TextView text = line.findViewById(R.id.pluginNoteText);
            Button action = line.findViewById(R.id.pluginNoteAction);
            action.setVisibility(note == PluginCardState.Note.UPDATE ? View.VISIBLE : View.GONE);
            if (note == PluginCardState.Note.RESTART) {
                text.setText(t("重启 Web 后生效", "Takes effect after Web restarts"));
            } else if (note == PluginCardState.Note.UPDATE) {
                text.setText(t("可更新到 %s", "Update to %s available", item.latestVersion));
                action.setText(t("更新", "Update"));
                action.setOnClickListener(x -> engine.prepareUpdate(item));
            } else {
                text.setText(row.operation.message);
            }
            notes.addView(line);
        }
        Button delete = v.findViewById(R.id.pluginDelete);
        delete.setText(t("删除", "Delete"));
        delete.setVisibility(item.system || item.dynamic ? View.GONE : View.VISIBLE);
        delete.setEnabled(!row.pending());
        delete.setOnClickListener(x -> confirmDelete(item));
    }

    private void bindFooter(View v) {
        PluginRegistry.Snapshot s = engine.registry().snapshot();
        PluginListPresenter.EmptyState empty = PluginListPresenter.emptyState(s.known, s.loading, s.error,
                s.items.size(), rows.size());
        String text;
        switch (empty) {
            case LOADING: case INITIAL: text = t("正在读取插件…", "Reading plugins…"); break;
            case FAILED: text = s.error; break;
            case EMPTY: text = t("还没有安装插件", "No plugins installed yet"); break;
            case FILTERED: text = t("没有匹配的插件", "No matching plugins"); break;
            default: text = "";
        }
        ((TextView) v.findViewById(R.id.pluginEmpty)).setText(text);
        ((TextView) v.findViewById(R.id.pluginFoot)).setText(t("配置：web", "Profile: web"));
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemCount() { return rows.size() + 2; }

        @Override public int getItemViewType(int position) {
            return position == 0 ? HEADER : position > rows.size() ? FOOTER : ITEM;
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View v = type == HEADER ? createHeader(parent) : LayoutInflater.from(parent.getContext())
                    .inflate(type == ITEM ? R.layout.item_plugin : R.layout.plugin_list_footer, parent, false);
            return new RecyclerView.ViewHolder(v) { };
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == HEADER) bindHeader(holder.itemView);
            else if (type == FOOTER) bindFooter(holder.itemView);
            else bindItem(holder.itemView, rows.get(position - PluginListPresenter.HEADER_COUNT));
        }
    }
}
