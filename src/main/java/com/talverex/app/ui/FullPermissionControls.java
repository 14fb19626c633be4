/*
 * Builds a settings card that shows and edits the device-wide choice to skip DSHA confirmations,
 * stored through DeviceGrants. The constructor adds a switch, a status line, two recovery buttons,
 * a rebuild button and a diagnostics button, then calls refresh. refresh reads a fresh consent
 * snapshot and decides which controls are visible and what the status line says. Turning the
 * switch on never saves directly: a warning dialog must be accepted first, and save then persists
 * the value, runs policyChanged and refreshes. The rendering flag hides programmatic switch
 * changes from the listener, and after close the handlers and refresh return without acting.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.talverex.app.R;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.util.NativeConsentPolicy;
import com.talverex.app.util.UiText;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.function.IntUnaryOperator;

/** Native settings entity for DSHA confirmation consent only. */
final class FullPermissionControls implements AutoCloseable {
    /**
     * app is the application context, used for every DeviceGrants call. policyChanged runs after
     * each persisted change, and disclosureToggled may be null.
     */
    private final Context app; private final DisclosureCard.State disclosure; private final Runnable policyChanged, disclosureToggled;
    private final MaterialSwitch global; private final TextView status;
    /**
     * closed is set only by close. rendering is true while refresh or the switch listener sets the
     * switch from code.
     */
    private final LinearLayout recoveryChoices; private final AppCompatButton rebuild; private final AppCompatButton diagnostics; private boolean closed, rendering;
    /**
     * A single model is refilled and rebound on every refresh instead of being rebuilt.
     */
    private final DisclosureCard.Model disclosureModel = new DisclosureCard.Model();

    /**
     * Passes a null disclosure-toggle callback, so save and the disclosure binding skip that
     * notification.
     */
    FullPermissionControls(Fragment fragment, LinearLayout body, DisclosureCard.State disclosure, Runnable changed) {
        this(fragment, body, disclosure, changed, null);
    }

    FullPermissionControls(Fragment fragment, LinearLayout body, DisclosureCard.State disclosure,
            Runnable changed, Runnable disclosureToggled) {
        // Views are created with the fragment's themed context, while storage calls use the
        // longer-lived application context.
        Context ctx = fragment.requireContext(); app = ctx.getApplicationContext();
        this.disclosure = disclosure; policyChanged = changed; this.disclosureToggled = disclosureToggled;
        // density converts dp values to pixels, so at density 2.0 the 14 dp start padding becomes
        // 28 px.
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Math.round(14*d),Math.round(4*d),Math.round(6*d),Math.round(4*d));
        card.setBackgroundResource(R.drawable.bg_settings_group);
        body.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        global = new MaterialSwitch(ctx); global.setText(UiText.choose("不再询问 DSHA 安全确认", "Skip DSHA safety confirmations")); global.setTextSize(14);
        global.setTextColor(ctx.getColor(R.color.shell_text)); global.setMinHeight(Math.round(48*d)); global.setPaddingRelative(0,0,Math.round(8*d),0);
        card.addView(global,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        status=new TextView(ctx); status.setTextSize(12); status.setTextColor(ctx.getColor(R.color.shell_text_secondary));
        card.addView(status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout actions=new LinearLayout(ctx); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(actions,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Two equal choices recover an invalid record by saving an explicit decision.
        recoveryChoices = new LinearLayout(ctx);
        // The off choice is built first and the on choice second. Each has weight 1 with zero
        // width, so the two split the row evenly.
        boolean[] targets = {false, true};
        for (boolean target : targets) {
            AppCompatButton choice = new AppCompatButton(ctx);
            choice.setText(target
                    ? UiText.choose("重新选择开启并保存", "Choose on and save")
                    : UiText.choose("重新选择关闭并保存", "Choose off and save"));
            // Choosing on goes through the same warning dialog as the switch, so recovery cannot
            // enable the bypass without it. Choosing off saves at once.
            choice.setOnClickListener(v -> { if (closed) return; if (target) confirmEnable(ctx); else save(false); });
            recoveryChoices.addView(choice, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        card.addView(recoveryChoices);
        rebuild = new AppCompatButton(ctx);
        rebuild.setText(UiText.choose("重新设置本机确认", "Set up local confirmation again"));
        rebuild.setOnClickListener(v->{
            if(closed) return;
            // A null recovery means nothing can be rebuilt, so the card is just redrawn from the
            // current snapshot.
            DeviceGrants.ConsentRecovery recovery=new DeviceGrants(app).prepareConsentRecovery();
            if(recovery==null){refresh();return;}
            new DshaDialogBuilder(ctx,false).setTitle(UiText.choose("重新设置本机确认", "Set up local confirmation again"))
                    .setMessage(UiText.choose(
                            "保留当前异常记录，并将本机全局确认设置重建为关闭。旧的排队确认会失效；不会恢复旧授权。完成后如需免除 DSHA 确认，请自行开启开关。其他能力、数据和文件不受影响。",
                            "Keep the current invalid record and rebuild local global confirmation as off. Old queued confirmations become invalid; no old grant is restored. You can then enable the switch yourself. Other capability settings, data and files are unaffected."))
                    .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                    .setPositiveButton(UiText.choose("保留原件并重建为关闭", "Keep original and rebuild as off"), (dialog,which)->{
                        // The recovery prepared when the button was pressed is used only after the
                        // user confirms. The closed check stops a dialog that outlives the card
                        // from writing.
                        if(closed) return;
                        new DeviceGrants(app).rebuildConsentDisabled(recovery);
                        policyChanged.run(); refresh();
                    }).show();
        });
        card.addView(rebuild);
        diagnostics = new AppCompatButton(ctx);
        diagnostics.setText(UiText.choose("诊断详情", "Diagnostic details")); diagnostics.setAllCaps(false);
        diagnostics.setTextSize(13); diagnostics.setTextColor(ctx.getColor(R.color.shell_accent));
        diagnostics.setBackgroundResource(R.drawable.bg_action_plain); diagnostics.setMinHeight(Math.round(36*d));
        diagnostics.setMinWidth(0); diagnostics.setMinimumWidth(0); diagnostics.setPaddingRelative(Math.round(8*d),0,Math.round(8*d),0);
        diagnostics.setMinimumHeight(diagnostics.getMinHeight());
        diagnostics.setOnClickListener(v->{
            if(closed) return;
            // A new snapshot is read at click time, so the details can differ from what the card
            // last showed.
            CardSheet.show(ctx, UiText.choose("全局权限诊断", "Global permission diagnostics"), diagnosticText(new DeviceGrants(app).consentSnapshot()));
        });
        actions.addView(diagnostics,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Unchecking saves off immediately. Checking resets the switch to off under the rendering
        // guard, so the nested callback is ignored, and then opens the warning. The switch shows
        // on only after save(true) and refresh read the stored ON state.
        global.setOnCheckedChangeListener((button,checked)->{
            if(rendering||closed) return;
            if(!checked){save(false); return;}
            rendering=true; try { global.setChecked(false); } finally { rendering=false; } confirmEnable(ctx);
        }); refresh();
    }

    /**
     * Shows a non-dismissable-by-touch warning whose title, body and risky button use shell_bad.
     * Only the "Turn on anyway" button, placed in the negative slot, calls save(true). Cancel and
     * the back/cancel path both call refresh, which restores the switch from storage.
     */
    private void confirmEnable(Context ctx){
        if(closed) return;
        int badColor=ctx.getColor(R.color.shell_bad); float d=ctx.getResources().getDisplayMetrics().density;
        IntUnaryOperator dp=v->Math.round(v*d);
        SpannableString title=new SpannableString(UiText.choose("开启全局权限？", "Turn on global permission?"));
        title.setSpan(new ForegroundColorSpan(badColor),0,title.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView body=new TextView(ctx); body.setBackgroundResource(R.drawable.bg_root_policy_warning); body.setTextColor(badColor);
        body.setTextSize(14); body.setTypeface(body.getTypeface(),Typeface.BOLD); body.setLineSpacing(dp.applyAsInt(3),1f);
        body.setPadding(dp.applyAsInt(14),dp.applyAsInt(12),dp.applyAsInt(14),dp.applyAsInt(12));
        body.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_section_warning,0,0,0);
        body.setCompoundDrawablePadding(dp.applyAsInt(10)); body.setCompoundDrawableTintList(ColorStateList.valueOf(badColor));
        body.setText(UiText.choose(
                "开启后，助手和插件使用已获准的能力时不再逐次询问你，你无法在执行前拦下单次操作。",
                "When on, the assistant and plugins use authorized capabilities without asking each time, so you cannot stop a single action before it runs."));
        TextView changeNote=new TextView(ctx); changeNote.setTextSize(12); changeNote.setTextColor(ctx.getColor(R.color.shell_text_secondary));
        changeNote.setText(UiText.choose("各能力授权与暂停仍然有效", "Capability grants, denials and pauses still apply. You can turn it off anytime."));
        LinearLayout content=new LinearLayout(ctx); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp.applyAsInt(24),dp.applyAsInt(8),dp.applyAsInt(24),0);
        content.addView(body,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams noteParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); noteParams.topMargin=dp.applyAsInt(10);
        content.addView(changeNote,noteParams); ScrollView contentScroll=new ScrollView(ctx); contentScroll.addView(content);
        AlertDialog dialog=new DshaDialogBuilder(ctx,false).setTitle(title).setView(contentScroll)
                .setPositiveButton(UiText.text("取消"),(x,y)->refresh())
                .setNegativeButton(UiText.choose("仍要开启", "Turn on anyway"),(x,y)->{ if(!closed) save(true); }).setOnCancelListener(x->refresh()).create();
        dialog.setCanceledOnTouchOutside(false); dialog.show();
        // getButton returns the button only after show, so the risk color is applied here.
        Button risk=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(risk!=null) risk.setTextColor(badColor);
    }

    /**
     * Persists the choice. When enabling, it also expands the "global-confirm" disclosure so the
     * warning text is visible. policyChanged runs before refresh, so listeners and the redraw both
     * see the new stored value.
     */
    private void save(boolean allowed) {
        DeviceGrants g=new DeviceGrants(app); g.setGlobalAllowed(allowed);
        if(allowed){disclosure.setExpanded("global-confirm",true); if(disclosureToggled!=null) disclosureToggled.run();}
        policyChanged.run(); refresh();
    }

    void refresh() {
        // Each call reads a fresh snapshot. Nothing from an earlier snapshot is cached.
        if(closed) return; NativeConsentPolicy.Snapshot p=new DeviceGrants(app).consentSnapshot();
        // rendering stays set until after setChecked, so the change listener ignores this update.
        // The finally block clears it even if setChecked throws.
        rendering=true; global.setVisibility(p.hasSwitchValue()?View.VISIBLE:View.GONE);
        try { if(p.hasSwitchValue()) global.setChecked(p.readState()==NativeConsentPolicy.ReadState.ON); } finally { rendering=false; }
        // Only SAVE_FAILED and RECONFIRM_REQUIRED offer the explicit off/on choices. The switch
        // itself is hidden whenever the snapshot has no switch value.
        recoveryChoices.setVisibility(p.readState()==NativeConsentPolicy.ReadState.SAVE_FAILED
                || p.readState()==NativeConsentPolicy.ReadState.RECONFIRM_REQUIRED
                ? View.VISIBLE : View.GONE);
        rebuild.setVisibility(p.canRebuild()?View.VISIBLE:View.GONE);
        String stateText;
        switch (p.readState()) {
            case ON -> stateText = UiText.choose("已开启", "On: skip DSHA confirmation; capability grants remain separate");
            case OFF -> stateText = UiText.choose("已关闭", "Off");
            case UNCONFIGURED -> stateText = UiText.choose("已关闭（默认）", "Off (default): follow individual DSHA confirmation rules");
            case MALFORMED -> stateText = UiText.choose("本机确认设置记录损坏：未重置记录或恢复旧授权", "Local confirmation record is malformed; no reset or grant restored");
            case READ_UNAVAILABLE -> stateText = UiText.choose("暂时无法读取本机确认设置；这不代表你已关闭", "Cannot read local confirmation settings; this does not mean you turned them off");
            case CHANGING -> stateText = UiText.choose("正在更新本机确认设置；旧请求已失效", "Updating local confirmation settings; old requests are invalid");
            case SAVE_FAILED -> stateText = UiText.choose("本次选择保存或核对失败：确认豁免未生效；不会自动恢复旧授权", "Saving or checking this selection failed; confirmation bypass is unavailable; no old grant restored");
            case RECONFIRM_REQUIRED -> stateText = UiText.choose("本机设置现已可读；旧确认授权仍已失效，请重新选择并保存", "Local settings are readable again; old consent remains invalid. Choose and save again");
            // Reached only for a ReadState constant that no case above handles.
            default -> throw new IncompatibleClassChangeError();
        }
        status.setText(stateText);
        disclosureModel.key = "global-confirm";
        disclosureModel.detail = UiText.choose(
                "开启后，已获准能力的操作不再弹出 DSHA 安全确认；关闭后恢复。此开关仅保存在本机，不随备份迁移；各系统权限仍按各自授权独立生效。",
                "When on, authorized capabilities skip DSHA safety confirmations; turning it off restores them. This choice stays on this device, is excluded from backups, and leaves each system permission on its own grant.");
        // Only the ON state gets the warning consequence and shell_warn tone. Every other state,
        // including the error states, gets the muted neutral text.
        disclosureModel.consequence = p.readState() == NativeConsentPolicy.ReadState.ON
                ? UiText.choose("开启后无法在执行前拦下单次操作",
                "When on, a single action cannot be stopped before it runs")
                : UiText.choose("只影响 DSHA 确认，不改系统权限",
                "Affects DSHA confirmations only, not system permissions");
        disclosureModel.consequenceTone = p.readState() == NativeConsentPolicy.ReadState.ON
                ? R.color.shell_warn : R.color.shell_text_muted;
        disclosureModel.defaultExpanded = false;
        // The disclosure hangs off the status line under the same "global-confirm" key that save
        // expands.
        DisclosureCard.bind(status, disclosureModel, disclosure, disclosureToggled);
    }

    /**
     * Produces "readState / saveState / revision=value", a newline, a fixed explanation, and an
     * extra line only when saveState is CACHE_VERIFIED. For example, revision 3 appears as
     * "revision=3" on the first line.
     */
    static String diagnosticText(NativeConsentPolicy.Snapshot p) {
        return UiText.format(
                "%s / %s / revision=%s\n%s%s",
                p.readState(), p.saveState(), p.revision(),
                UiText.choose(
                        "revision 用于使旧请求失效，不代表开关状态。普通启动、停止和界面刷新不会修改本机确认设置。",
                        "The revision invalidates old requests; it is not the switch state. Normal startup, stopping and UI refresh do not change this local setting."
                ),
                p.saveState() == NativeConsentPolicy.SaveState.CACHE_VERIFIED
                        ? UiText.choose("\n仅同进程缓存核对，未验证重开后的落盘值", "\nSame-process cache checked; persistence after reopening is unverified")
                        : "");
    }

    /** Lifecycle hooks only refresh the displayed state; a setting is never changed here. */
    void resume(){refresh();}
    /**
     * Nothing is held that needs pausing; resume re-reads the stored state.
     */
    void pause(){}
    /**
     * Only redraws from a fresh snapshot and does not cancel or change any stored setting.
     */
    void cancelForLocationChange(){refresh();}

    /**
     * Only sets the flag. Views and listeners stay attached, so later callbacks return early.
     */
    @Override public void close(){closed=true;}
}
