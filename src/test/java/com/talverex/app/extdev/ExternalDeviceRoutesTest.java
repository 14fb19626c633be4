package com.talverex.app.extdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.talverex.app.BridgeFixture;
import com.talverex.app.RootShell;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.GuestFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** External devices through the bridge routes, as the guest agent reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ExternalDeviceRoutesTest {
    private final String[] suPaths = ReflectionHelpers.getStaticField(RootShell.class, "suPaths");

    @After
    public void restoreRoot() {
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths", suPaths);
        ReflectionHelpers.setStaticField(RootShell.class, "lastExit", -1);
        ReflectionHelpers.setStaticField(RootShell.class, "lastResult", "");
    }

    private static JSONObject body(String reply) throws Exception {
        return new JSONObject(reply.substring(reply.indexOf(' ') + 1));
    }

    /** A phone in fastboot on the USB port: one interface ff/42/03. */
    private static UsbDevice fastbootPhone() throws Exception {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "fastboot", 0xff, 0x42, 0x03)});
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x18d1), ClassParameter.from(int.class, 0x4ee0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class,
                        new UsbConfiguration[]{configuration}),
                ClassParameter.from(reader, java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(),
                        new Class<?>[]{reader}, (proxy, method, args) -> null)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    @Test
    public void toggleStatusDiscoverAndImport() throws Exception {
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[0]);
        try (BridgeFixture fixture = new BridgeFixture().open()) {
            assertEquals("DISABLED", body(fixture.call("/app/extdev/discover", "{}")).getString("error"));
            assertTrue(body(fixture.call("/app/extdev/enable", "{\"enabled\":true}")).getBoolean("enabled"));
            JSONObject status = body(fixture.call("/app/extdev/status", "{}"));
            assertTrue(status.getBoolean("enabled"));
            assertFalse(status.getBoolean("rootPresent"));
            assertFalse(status.getBoolean("bound"));
            assertEquals("usb-root", status.getString("transport"));

            shadowOf((UsbManager) fixture.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(fastbootPhone(), true);
            JSONObject found = body(fixture.call("/app/extdev/discover", "{}"));
            assertEquals("fastboot", found.getJSONArray("usb").getJSONObject(0).getString("mode"));
            assertEquals(0, found.getJSONArray("devices").length());
            assertTrue(found.getString("adbUnavailable").startsWith("[NO_PERMISSION]"));

            File download = new File(Environment.getExternalStorageDirectory(), "Download");
            download.mkdirs();
            File image = new File(download, "boot image.img");
            Files.write(image.toPath(), "ANDROID!kernel-and-ramdisk".getBytes());
            JSONObject imported = body(fixture.call("/app/extdev/import",
                    new JSONObject().put("path", image.getPath()).toString()));
            assertEquals("android-boot", imported.getString("imageType"));
            assertEquals(image.length(), imported.getLong("size"));
            File copy = new File(fixture.app.getFilesDir(), "external-device-import/" + imported.getString("file"));
            assertTrue(imported.getString("file").endsWith("-boot_image.img"));
            assertEquals("ANDROID!kernel-and-ramdisk", new String(Files.readAllBytes(copy.toPath())));

            assertFalse(body(fixture.call("/app/extdev/enable", "{\"enabled\":false}")).getBoolean("enabled"));
            assertFalse(copy.exists());
        }
    }

    @Test
    public void twoPhonesAreBoundInTurnAndEachAnswersItsOwnModel() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture()) {
            GuestFixture.deploy(fixture.app);
            fixture.open();
            ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
            new ConfigStore(fixture.app).setRootShellAllowed(true);
            fixture.call("/app/extdev/enable", "{\"enabled\":true}");
            assertEquals("0A1B2C3D4E", body(fixture.call("/app/extdev/discover", "{}"))
                    .getJSONArray("devices").getJSONObject(0).getString("serial"));
            assertTrue(body(fixture.call("/app/extdev/connect", "{\"target\":\"192.0.2.20:5555\"}")).getBoolean("connected"));
            for (String[] phone : new String[][]{{"0A1B2C3D4E", "Orchid 5"}, {"192.0.2.20:5555", "Juniper 3"}}) {
                JSONObject inspected = body(fixture.call("/app/extdev/inspect",
                        new JSONObject().put("serial", phone[0]).toString()));
                assertTrue(body(fixture.call("/app/extdev/bind", inspected.toString())).getBoolean("bound"));
                JSONObject model = body(fixture.call("/app/extdev/operate",
                        "{\"operation\":\"shell\",\"value\":\"getprop ro.product.model\"}"));
                assertEquals(model.toString(), phone[1], model.optString("output"));
            }
            assertEquals("POLICY_BLOCKED", body(fixture.call("/app/extdev/connect", "{\"target\":\"127.0.0.1:5555\"}"))
                    .getString("error"));
        }
    }

    @Test
    public void rootRunsOnlyToolArgvsThePolicyAdmits() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
        new ConfigStore(app).setRootShellAllowed(true);
        File root = Files.createTempDirectory("vscreen-rootfs").toFile();
        String loader = root + "/usr/lib/ld-linux-aarch64.so.1", library = root + "/usr/lib/aarch64-linux-gnu";
        String adb = root + "/usr/bin/adb";
        String[] rejected = new String[1];
        try {
            RootShell.execExternal(app, List.of(loader, "--library-path", library, adb, "shell", "rm", "-rf", "/"),
                    Map.of(), 5_000, root.getPath(), () -> true);
        } catch (IOException refused) {
            rejected[0] = refused.getMessage();
        }
        assertEquals("EXTERNAL_ADB_TARGET_REQUIRED", rejected[0]);
        try {
            RootShell.execExternal(app, List.of(loader, "--library-path", library, adb, "devices", ";id"),
                    Map.of(), 5_000, root.getPath(), () -> true);
        } catch (IOException refused) {
            rejected[0] = refused.getMessage();
        }
        assertEquals("EXTERNAL_ARGV_METACHARACTER", rejected[0]);
        try {
            RootShell.execExternal(app, List.of(loader, "--library-path", library, adb, "devices"),
                    Map.of(), 5_000, root.getPath(), () -> false);
        } catch (IOException refused) {
            rejected[0] = refused.getMessage();
        }
        assertEquals("EXTERNAL_AUTHORITY_CHANGED_BEFORE_DISPATCH", rejected[0]);
        root.delete();
    }
}
