package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.plugins.PluginManagementEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PluginsFragmentTest {
    private Context app;
    private File home;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void openPluginsTab() throws Exception {
        app = GuestFixture.app();
        GuestFixture.deploy(app);
        File rootfs = HarnessController.get(app).proot().getRootfsDir();
        home = new File(rootfs, "root/.dsh");
        for (String version : new String[]{"1.0.0", "1.1.0"}) {
            GuestFixture.write(new File(rootfs, "usr/local/share/dsha/plugin-registry/hello/" + version + "/package.json"),
                    "{\"name\":\"hello\",\"version\":\"" + version + "\",\"description\":\"Says hello\"}");
        }
        GuestFixture.welcome(app);
        main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.navigationIntent(app).putExtra("open_plugins", true)).setup().get();
        list = main.findViewById(R.id.pluginList);
        assertTrue(GuestFixture.until(() -> text(footer(), R.id.pluginEmpty).equals("No plugins installed yet"), 20_000L));
    }

    private View find(Object tag) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.findViewWithTag(tag);
    }

    private View header() { find(null); return list.getChildAt(0); }
    private View footer() { find(null); return list.getChildAt(list.getChildCount() - 1); }

    private static String text(View root, int id) {
        return root == null ? "" : ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean rowShows(String version) throws InterruptedException {
        return GuestFixture.until(() -> text(find("plugin:hello"), R.id.pluginVersion).equals(version), 20_000L);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void installSwitchUpdateAndDelete() throws Exception {
        header().findViewById(R.id.btnPluginInstall).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText spec = findEdit(ask.getWindow().getDecorView());
        spec.setText("hello@1.0.0");
        confirm();
        assertTrue(rowShows("1.0.0"));
        assertTrue(GuestFixture.until(() -> text(header(), R.id.pluginStatus).equals("1 plugin installed"), 20_000L));

        find("plugin:hello").findViewById(R.id.pluginSwitch).performClick();
        assertTrue(GuestFixture.until(() -> read("plugin-activations.json").contains("\"hello\": false"), 20_000L));

        header().findViewById(R.id.btnPluginUpdates).performClick();
        assertTrue(GuestFixture.until(() -> GuestFixture.view(find("plugin:hello"), "Update to 1.1.0 available") != null, 20_000L));
        find("plugin:hello").findViewById(R.id.pluginNoteAction).performClick();
        assertTrue(GuestFixture.until(() -> find("plugin:hello").findViewById(R.id.pluginProgress).isShown(), 20_000L));
        assertTrue(rowShows("1.1.0"));

        find("plugin:hello").findViewById(R.id.pluginDelete).performClick();
        confirm();
        assertTrue(GuestFixture.until(() -> find("plugin:hello") == null, 20_000L));
        assertTrue(!new File(home, "node_modules/hello").exists());
    }

    @Test
    public void safeModeAndArchiveExportImport() throws Exception {
        PluginManagementEngine engine = PluginManagementEngine.get(app);
        engine.install(new com.talverex.app.util.PluginSource("hello"));
        assertTrue(rowShows("1.1.0"));

        header().findViewById(R.id.pluginSafeBanner).performClick();
        assertTrue(GuestFixture.until(() -> text(header(), R.id.pluginSafeText).startsWith("Safe mode is on"), 20_000L));
        assertTrue(read("plugin-safe-mode.json").contains("true"));

        File archive = new File(app.getCacheDir(), "plugins.dshp");
        header().findViewById(R.id.btnExport).performClick();
        answer(Uri.fromFile(archive));
        assertTrue(GuestFixture.until(() -> archive.length() > 0, 20_000L));
        assertTrue(GuestFixture.read(archive).contains("dsh-plugin-archive-v1"));

        engine.delete(engine.registry().snapshot().items.get(0));
        assertTrue(GuestFixture.until(() -> find("plugin:hello") == null, 20_000L));
        header().findViewById(R.id.btnImport).performClick();
        answer(Uri.fromFile(archive));
        assertTrue(rowShows("1.1.0"));
        assertEquals("hello", engine.pendingReviews().get(0).id);

        assertTrue(GuestFixture.until(() -> GuestFixture.view(header(), "Review") != null, 20_000L));
        GuestFixture.view(header(), "Review").performClick();
        assertTrue(GuestFixture.until(() -> ShadowDialog.getLatestDialog() != null, 20_000L));
        confirm();
        assertTrue(GuestFixture.until(() -> engine.pendingReviews().isEmpty() && ((MaterialSwitch)
                find("plugin:hello").findViewById(R.id.pluginSwitch)).isChecked(), 20_000L));
        assertTrue(read("plugin-activations.json").contains("\"hello\": true"));
    }

    @Test
    public void exportRefusesAnInvalidPackageNameBeforeThePickerOpens() throws Exception {
        GuestFixture.write(new File(HarnessController.get(app).proot().getRootfsDir(),
                "usr/local/share/dsha/plugin-registry/greeter/1.0.0/package.json"), "{\"name\":\"Greeter App\",\"version\":\"1.0.0\"}");
        PluginManagementEngine.get(app).install(new com.talverex.app.util.PluginSource("greeter"));
        assertTrue(GuestFixture.until(() -> text(header(), R.id.pluginStatus).equals("1 plugin installed"), 20_000L));
        header().findViewById(R.id.btnExport).performClick();
        assertTrue(GuestFixture.until(() -> text(header(), R.id.pluginStatus).equals("Plugin operation failed: PLUGIN_EXPORT_NAME"), 20_000L));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(app.getColor(R.color.shell_bad), ((TextView) header().findViewById(R.id.pluginStatus)).getCurrentTextColor());
    }

    @Test
    public void pastedLinkOpensTheInstallPageThatInstallsAfterConfirmation() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.org/hello"));
        header().findViewById(R.id.btnPluginPaste).performClick();
        assertEquals("The clipboard holds no valid plugin link", ShadowToast.getTextOfLatestToast());

        String link = "dsha://plugins/install?source=hello&title=Hello&version=1.1.0";
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
        header().findViewById(R.id.btnPluginPaste).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PluginInstallActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getDataString());

        PluginInstallActivity page = Robolectric.buildActivity(PluginInstallActivity.class, opened).setup().get();
        TextView status = page.findViewById(R.id.link_install_status);
        assertTrue(GuestFixture.until(() -> status.getText().toString().equals("Install Hello?"), 20_000L));
        assertTrue(!new File(home, "node_modules/hello").exists());
        page.findViewById(R.id.link_install_confirm).performClick();
        assertTrue(GuestFixture.until(() -> status.getText().toString().equals("Installed"), 20_000L));
        assertTrue(((TextView) page.findViewById(R.id.link_install_details)).getText().toString().startsWith("hello 1.1.0"));
        assertTrue(read("plugin-sources.json").contains("\"version\": \"1.1.0\""));
    }

    private void answer(Uri uri) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static EditText findEdit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private String read(String name) {
        try {
            return GuestFixture.read(new File(home, name));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
