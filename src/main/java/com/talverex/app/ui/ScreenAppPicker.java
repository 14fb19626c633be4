package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

/** Picks an installed launcher app for the screen rules, or hands over to manual entry. */
final class ScreenAppPicker {
    private ScreenAppPicker() {}

    /** An app as shown in the lists: package, label and icon (null when not installed). */
    static final class App {
        final String packageName;
        final String label;
        final Drawable icon;

        App(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }

    static App describe(Context context, String packageName) {
        PackageManager packages = context.getPackageManager();
        try {
            ApplicationInfo info = packages.getApplicationInfo(packageName, 0);
            return new App(packageName, String.valueOf(packages.getApplicationLabel(info)),
                    packages.getApplicationIcon(info));
        } catch (PackageManager.NameNotFoundException | RuntimeException missing) {
            return new App(packageName, packageName, null);
        }
    }

    /** Icon, label over package name, and an optional trailing mark. */
    static View row(Context context, App app, CharSequence trailing, IntUnaryOperator dp) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp.applyAsInt(52));
        row.setBackgroundResource(R.drawable.bg_action_plain);
        row.setClickable(true);
        row.setFocusable(true);
        ImageView icon = new ImageView(context);
        if (app.icon != null) icon.setImageDrawable(app.icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp.applyAsInt(32), dp.applyAsInt(32));
        iconParams.setMarginEnd(dp.applyAsInt(12));
        row.addView(icon, iconParams);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(context);
        label.setText(app.label);
        label.setTextSize(15);
        label.setTextColor(context.getColor(R.color.shell_text));
        texts.addView(label);
        if (!app.label.equals(app.packageName)) {
            TextView name = new TextView(context);
            name.setText(app.packageName);
            name.setTextSize(12);
            name.setTextColor(context.getColor(R.color.shell_text_muted));
            texts.addView(name);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (trailing != null) {
            TextView mark = new TextView(context);
            mark.setText(trailing);
            mark.setTextSize(13);
            mark.setTextColor(context.getColor(R.color.shell_accent));
            row.addView(mark);
        }
        row.setContentDescription(trailing == null ? app.label : app.label + ", " + trailing);
        return row;
    }

    /** Launcher apps other than this one, sorted by label; marks name apps already listed. */
    static void show(Context context, Map<String, String> marks, Consumer<String> picked, Runnable manual) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> names = new LinkedHashSet<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.packageName;
            if (!name.equals(context.getPackageName())) names.add(name);
        }
        List<App> apps = new ArrayList<>();
        for (String name : names) apps.add(describe(context, name));
        Collections.sort(apps, (a, b) -> a.label.compareToIgnoreCase(b.label));
        float density = context.getResources().getDisplayMetrics().density;
        IntUnaryOperator dp = value -> Math.round(value * density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp.applyAsInt(20), dp.applyAsInt(4), dp.applyAsInt(20), dp.applyAsInt(4));
        AlertDialog[] holder = new AlertDialog[1];
        for (App app : apps) {
            View row = row(context, app, marks.get(app.packageName), dp);
            row.setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                picked.accept(app.packageName);
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        holder[0] = new DshaDialogBuilder(context)
                .setTitle(UiText.choose("选择应用", "Choose an app"))
                .setView(scroll)
                .setNeutralButton(UiText.choose("输入包名", "Enter package name"), (dialog, which) -> manual.run())
                .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                .show();
    }
}
