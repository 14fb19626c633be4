/*
 * Runs a root-gated bridge from this app to external Android devices over adb and fastboot, using
 * binaries from the harness rootfs and a private adb server on a per-instance port. An enable flag
 * and a single bound target (serial, product, fingerprint, epoch) persist in SharedPreferences and
 * are read and written under TARGET_LOCK. Each instance snapshots that state when it is built, and
 * every confirmation-scoped call (bind, operate, watch, install) fails once the snapshot no longer
 * matches. The usual order is enable, import or discover, inspectTarget, bind, then operate,
 * watch, preflight or describeInstall followed by install. Imported files from Download go into an
 * app-private import root that also holds the unpack directories and the adb HOME.
 */
package com.talverex.app.extdev;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.talverex.app.RootShell;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.ExternalDevicePolicy;
import com.talverex.app.util.ExternalFastbootFacts;
import com.talverex.app.util.ExternalFastbootPlan;
import com.talverex.app.util.ExternalFocusEvents;
import com.talverex.app.util.ExternalImageProof;
import com.talverex.app.util.ExternalImportQuota;
import com.talverex.app.util.ExternalImportRoot;
import com.talverex.app.util.ExternalInstallPlan;
import com.talverex.app.util.ExternalPreflight;
import com.talverex.app.util.ExternalRateLimit;
import com.talverex.app.util.ExternalStepOutput;
import com.talverex.app.util.ExternalTargetBinding;
import com.talverex.app.util.ExternalToolPolicy;
import com.talverex.app.util.ExternalUsbModes;
import com.talverex.app.util.ExternalWatchPolicy;
import com.talverex.app.util.FileIntegrity;
import com.talverex.app.util.SensitiveData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root-backed host for external Android devices reached through adb and
 * fastboot.
 */
public final class ExternalDeviceHost {
    /**
     * 4 GiB cap applied three ways: to an imported source file's size, to the copy of that file,
     * and to the combined bytes extracted from one bundle.
     */
    private static final long MAX_UNPACK_BYTES = 4L * 1024 * 1024 * 1024;
    /**
     * Private SharedPreferences file that holds the enable flag and the bound target; every key
     * below lives in it.
     */
    private static final String PREFS = "dsha_external_device_grants";
    private static final String ENABLED = "external_device_enabled_v1";
    /**
     * The presence of this key is what marks a target as bound; binding() returns null without it,
     * even if the other keys remain.
     */
    private static final String SERIAL = "target_serial_v1";
    private static final String PRODUCT = "target_product_v1";
    private static final String FINGERPRINT = "target_fingerprint_v1";

    /**
     * Counter that forgetBinding advances and a new bind sets to the next value, so any forget or
     * rebind between construction and dispatch changes it.
     */
    private static final String EPOCH = "target_epoch_v1";
    private static final long OBSERVE_TIMEOUT_MS = 30_000;
    private static final long ADB_TIMEOUT_MS = 30_000;
    private static final long INSTALL_TIMEOUT_MS = 600_000;
    /**
     * One limiter shared by every instance in the process; only watch() acquires it, so
     * observations attached after actions are not throttled.
     */
    private static final ExternalRateLimit WATCH_RATE_LIMIT = new ExternalRateLimit(250);
    /**
     * Gives each observation JSON a process-wide increasing "sequence" value.
     */
    private static final AtomicLong OBSERVE_SEQUENCE = new AtomicLong();
    /** Names of unpack directories still in use by an install in this process. */
    private static final Set<String> ACTIVE_UNPACKS = Collections.synchronizedSet(new HashSet<>());
    /**
     * Serializes imports with directory reclamation so the quota plan and the copy see the same
     * directory contents.
     */
    private static final Object IMPORT_LOCK = new Object();
    /**
     * Guards targetRevision, targetWriteUnconfirmed and the reads and writes of the binding keys,
     * so a reader never sees half of a commit.
     */
    private static final Object TARGET_LOCK = new Object();
    /**
     * Replaced by a new object on every commit attempt; instances compare it by identity, so even
     * a write of identical values, or a failed one, counts as a change.
     */
    private static Object targetRevision = new Object();
    /**
     * Set before each commit and cleared only when commit returns true; while set, enabled()
     * reports false and binding() reports null, so a failed write leaves the feature off until a
     * later commit succeeds.
     */
    private static boolean targetWriteUnconfirmed;

    /** Target state observed at construction. Dispatch fails once the
     * settings revision, the epoch or the stored binding no longer match it. */
    private final BooleanSupplier requestCurrent;
    /**
     * Revision identity and epoch captured at construction; targetCurrentLocked compares both
     * against the live values.
     */
    private final Object observedRevision; private final long observedEpoch;
    /**
     * Binding read at construction, null for the one-argument constructor; requireBinding returns
     * this, not the live binding, when a supplier is present.
     */
    private final ExternalTargetBinding observedTarget;

    private final Context context;
    private final SharedPreferences prefs;
    private final File importRoot;
    /**
     * Picked once per instance and used both as the -P client flag and as ANDROID_ADB_SERVER_PORT,
     * so this instance's clients and server agree on one port.
     */
    private final int adbPort = ephemeralPort();

    /**
     * Stores the application context, then takes the revision, epoch and binding snapshot under
     * TARGET_LOCK so all three come from one consistent moment; without a supplier the epoch is 0
     * and the target null.
     */
    public ExternalDeviceHost(Context context, BooleanSupplier requestCurrent) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        importRoot = new File(this.context.getFilesDir(), "external-device-import");
        this.requestCurrent = requestCurrent;
        synchronized (TARGET_LOCK) {
            observedRevision = targetRevision;
            observedEpoch = requestCurrent == null ? 0
                    : prefs.getLong(EPOCH, 0);
            observedTarget = requestCurrent == null ? null : binding();
        }
    }

    /**
     * Without a request supplier, requireConfirmationScope always throws, so bind, operate, watch
     * and install cannot run; status, discover, imports, preflight and describeInstall still work
     * against the live binding.
     */
    public ExternalDeviceHost(Context context) {
        this(context, null);
    }

    public ExternalTargetBinding confirmationTarget() {
        return observedTarget;
    }

    /**
     * Handed to RootShell with each command; it returns false when the caller's supplier reports
     * the request stale, when the target state no longer matches the snapshot, or when either
     * check throws a RuntimeException.
     */
    private boolean dispatchCurrent() {
        try {
            if (requestCurrent != null && !requestCurrent.getAsBoolean()) {
                return false;
            }
            synchronized (TARGET_LOCK) {
                return targetCurrentLocked();
            }
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Caller must hold TARGET_LOCK. Without a supplier only the enable flag matters. With one, the
     * revision must be the same object and the epoch unchanged; if no target was bound at
     * construction there must still be no serial key, otherwise the live binding must have the
     * same epoch, serial, product and fingerprint.
     */
    private boolean targetCurrentLocked() {
        if (!enabled()) {
            return false;
        }
        if (requestCurrent == null) {
            return true;
        }
        ExternalTargetBinding current = binding();
        return observedRevision == targetRevision
                && observedEpoch == prefs.getLong(EPOCH, 0)
                && (observedTarget == null
                ? current == null && !prefs.contains(SERIAL)
                : current != null
                && current.epoch == observedTarget.epoch
                && current.matches(observedTarget.serial,
                observedTarget.product, observedTarget.fingerprint));
    }

    /**
     * Reports false after an unconfirmed write even when the stored flag is true, so a commit that
     * failed or threw keeps the feature disabled.
     */
    public boolean enabled() {
        synchronized (TARGET_LOCK) {
            return !targetWriteUnconfirmed
                    && prefs.getBoolean(ENABLED, false);
        }
    }

    /**
     * Commits the flag and, when the previous write was unconfirmed, also drops the binding and
     * bumps the epoch. Returns only the commit result; a failed cleanup does not change it.
     */
    public boolean setEnabled(boolean value) {
        boolean committed;
        synchronized (TARGET_LOCK) {
            SharedPreferences.Editor edit = prefs.edit()
                    .putBoolean(ENABLED, value);
            // After an unconfirmed earlier write the stored binding cannot be
            // trusted; drop it and advance the epoch.
            if (targetWriteUnconfirmed) {
                forgetBinding(edit);
            }
            committed = commitTargetChange(edit);
        }
        // Disabling deletes every regular import file; this runs outside TARGET_LOCK because
        // reclaimImports takes IMPORT_LOCK, and its IOException is swallowed.
        if (committed && !value) {
            try {
                reclaimImports(true);
            } catch (IOException ignored) {
            }
        }
        return committed;
    }

    /**
     * Returns null while a write is unconfirmed or no serial key exists. Absent strings default to
     * "" and the epoch to 0, and any RuntimeException from ExternalTargetBinding is turned into
     * null.
     */
    public ExternalTargetBinding binding() {
        synchronized (TARGET_LOCK) {
            if (targetWriteUnconfirmed || !prefs.contains(SERIAL)) {
                return null;
            }
            try {
                return new ExternalTargetBinding(
                        prefs.getString(SERIAL, ""), prefs.getString(PRODUCT, ""),
                        prefs.getString(FINGERPRINT, ""), prefs.getLong(EPOCH, 0));
            } catch (RuntimeException malformed) {
                return null;
            }
        }
    }

    /**
     * Also writes the enable flag as false when the last write was unconfirmed, so the outcome
     * after a failure is a known disabled state; returns whether the commit succeeded.
     */
    public boolean forgetTarget() {
        synchronized (TARGET_LOCK) {
            SharedPreferences.Editor edit = prefs.edit();
            if (targetWriteUnconfirmed) edit.putBoolean(ENABLED, false);
            forgetBinding(edit);
            return commitTargetChange(edit);
        }
    }

    /**
     * Removes the three identity keys and advances the epoch, saturating at Long.MAX_VALUE: 5
     * becomes 6, while a negative or maximal epoch becomes Long.MAX_VALUE, which nextTargetEpoch
     * then refuses, so no new bind is possible from that state.
     */
    private void forgetBinding(SharedPreferences.Editor edit) {
        long epoch = prefs.getLong(EPOCH, 0);
        edit.remove(SERIAL).remove(PRODUCT).remove(FINGERPRINT)
                .putLong(EPOCH, epoch >= 0 && epoch < Long.MAX_VALUE
                        ? epoch + 1 : Long.MAX_VALUE);
    }

    /**
     * Caller must hold TARGET_LOCK. The revision is swapped first, so every existing instance sees
     * a change even if the write fails. The unconfirmed flag is raised before commit and stays
     * raised when commit returns false or throws a RuntimeException.
     */
    private boolean commitTargetChange(SharedPreferences.Editor edit) {
        targetRevision = new Object();
        targetWriteUnconfirmed = true;
        try {
            boolean committed = edit.commit();
            targetWriteUnconfirmed = !committed;
            return committed;
        } catch (RuntimeException write) {
            return false;
        }
    }

    /** Resolves the app-private import directory. */
    public File importRoot() throws IOException {
        // Delegates to ExternalImportRoot.resolve on the fixed files-dir child; the other import
        // paths build on its result.
        return ExternalImportRoot.resolve(importRoot);
    }

    /**
     * Walks the import root without following links and considers only names accepted by
     * isImportName. Regular files are deleted when expireAll is set or ExternalImportQuota says
     * they expired; all other entries, including non-regular ones, are returned with size, mtime
     * and a regular flag for quota planning. A null listing is an IOException.
     */
    private List<ExternalImportQuota.Entry> reclaimImports(boolean expireAll)
            throws IOException {
        synchronized (IMPORT_LOCK) {
            File root = importRoot();
            String[] names = root.list();
            List<ExternalImportQuota.Entry> retained = new ArrayList<>();
            if (names == null) throw new IOException("IMPORT_DIRECTORY");
            long now = System.currentTimeMillis();
            for (String name : names) {
                if (!ExternalImportQuota.isImportName(name)) continue;
                Path path = new File(root, name).toPath();
                BasicFileAttributes attributes = Files.readAttributes(path,
                        BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                long modified = attributes.lastModifiedTime().toMillis();
                boolean regular = attributes.isRegularFile();
                if (regular && (expireAll || ExternalImportQuota.expired(modified, now))) {
                    Files.deleteIfExists(path);
                } else {
                    retained.add(new ExternalImportQuota.Entry(name,
                            attributes.size(), modified, regular));
                }
            }
            return retained;
        }
    }
    /**
     * Holds IMPORT_LOCK for the whole import, so two concurrent imports cannot both pass the same
     * quota plan.
     */
    public JSONObject importImage(String path) throws Exception {
        synchronized (IMPORT_LOCK) {
            return importImageLocked(path);
        }
    }

    /**
     * Checks the enable flag, path, location and size, plans the quota, hashes the source, copies
     * it under a fresh UUID name, hashes the source again and then hashes the copy, returning the
     * copy's name, size, hash and type.
     */
    private JSONObject importImageLocked(String path) throws Exception {
        if (!enabled()) throw new IOException("[DISABLED] 外接设备能力已关闭");
        if (path == null || path.isEmpty()) throw new IOException("IMPORT_SOURCE_MISSING");
        // Canonicalizing resolves symlinks and ".." before the prefix test; the appended separator
        // stops a sibling such as "Download2" from passing as a child of "Download".
        File source = new File(path).getCanonicalFile();
        File download = new File(Environment.getExternalStorageDirectory(),
                "Download").getCanonicalFile();
        if (!source.isFile() || !source.getPath().startsWith(download.getPath()
                + File.separator)) throw new IOException("IMPORT_SOURCE_MUST_BE_DOWNLOAD");
        // Zero-length sources and sources above 4 GiB are both rejected before any quota work or
        // copying.
        if (source.length() <= 0 || source.length() > MAX_UNPACK_BYTES) {
            throw new IOException("IMPORT_SIZE");
        }

        // Expired imports are deleted first, and the remaining entries plus the new size decide
        // whether the import fits; a refusal throws the plan's rejection text.
        ExternalImportQuota.Plan quota = ExternalImportQuota.plan(reclaimImports(false),
                source.length(), System.currentTimeMillis());
        if (!quota.allowed()) throw new IOException(quota.rejection);
        // Each character outside letters, digits, dot, underscore and dash becomes "_", e.g. "my
        // img(1).bin" becomes "my_img_1_.bin"; an empty or over-128-character result becomes
        // "image.bin", which keeps the stored name within importedFile's pattern.
        String safe = source.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isEmpty() || safe.length() > 128) safe = "image.bin";
        // Hash the source before and after the copy so a file swapped
        // during the copy is rejected.
        ExternalImageProof proof = ExternalImageProof.verify(source, download);
        File root = importRoot();
        // The stored name is a 36-character UUID, a dash and the safe name, the layout that
        // importedFile matches and displayName strips.
        File target = new File(root, UUID.randomUUID() + "-" + safe);
        // Source length captured once here; the copy callback compares against it.
        long size = source.length();
        try (InputStream in = new BufferedInputStream(new FileInputStream(source));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            // The callback passed to FileIntegrity.copy throws IMPORT_SOURCE_CHANGED when the
            // source's canonical path or length differs from the values seen before the copy.
            FileIntegrity.copy(in, out, MAX_UNPACK_BYTES, () -> {
                File current = source.getCanonicalFile();
                if (!current.equals(source) || current.length() != size) {
                    throw new IOException("IMPORT_SOURCE_CHANGED");
                }
            });
        } catch (Throwable copy) {
            // Any failure during the copy, including Errors, deletes the partial target before
            // rethrowing.
            target.delete();
            throw copy;
        }
        // Compares a second proof of the source with the one taken before the copy; a different
        // size or hash discards the copy.
        ExternalImageProof copied = ExternalImageProof.verify(source, download);
        if (proof.size != copied.size || !proof.sha256.equals(copied.sha256)) {
            target.delete();
            throw new IOException("IMPORT_SOURCE_CHANGED");
        }
        // The reported metadata comes from a proof of the copy inside the import root, not from
        // the source.
        ExternalImageProof imported = ExternalImageProof.verify(target, root);
        return new JSONObject().put("file", target.getName())
                .put("name", imported.name).put("size", imported.size)
                .put("sha256", imported.sha256).put("imageType", imported.type);
    }

    /** Resolves only a UUID-prefixed child of the import root. */
    public File importedFile(String name) throws IOException {
        // Accepts only a 36-character run of lowercase hex and dashes, a dash, and 1 to 128
        // characters from the sanitized set, so names with slashes or ".." never get this far.
        if (name == null || !name.matches("[0-9a-f-]{36}-[A-Za-z0-9._-]{1,128}")) {
            throw new IOException("IMPORT_FILE_NAME");
        }
        File root = importRoot();
        // Canonicalizing and re-checking the prefix also rejects a name that resolves through a
        // link to a path outside the root; the canonical file is what callers receive.
        File file = new File(root, name).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator)
                || !file.isFile()) throw new IOException("IMPORT_FILE_MISSING");
        return file;
    }

    /**
     * Builds a snapshot for display; rootPresent and rootVerified are only probed while enabled,
     * and rootVerified runs an "id" command through RootShell.
     */
    public JSONObject status() throws Exception {
        JSONObject object = new JSONObject();
        boolean value = enabled();
        object.put("enabled", value);
        object.put("rootEnabled", RootShell.enabled(context));
        object.put("rootPresent", value && RootShell.present());
        object.put("rootVerified", value && rootVerified());
        object.put("transport", binding() != null && binding().wireless()
                ? "wireless-root" : "usb-root");
        // Fixed value: no code path in this class flashes a partition.
        object.put("flashExecution", "disabled-tool-proof-required");
        ExternalTargetBinding target = binding();
        object.put("bound", target != null);
        if (target != null) {
            object.put("serial", target.serial);
            object.put("product", target.product);
            object.put("fingerprint", target.fingerprint);
            object.put("epoch", target.epoch);
        }
        return object;
    }

    /**
     * USB enumeration runs first, so it is reported even when adb is not ready; a readiness
     * failure then yields an empty device list plus the redacted reason rather than an exception.
     */
    public JSONObject discover() throws Exception {
        if (!enabled()) throw new IOException("[DISABLED] 外接设备能力已关闭");
        JSONObject result = new JSONObject();
        // USB classification is advisory; enumeration never grants a target.
        result.put("usb", usbDevices());
        try {
            requireReady();
        } catch (IOException notReady) {
            result.put("devices", new JSONArray());
            result.put("adbUnavailable", SensitiveData.redact(
                    String.valueOf(notReady.getMessage())));
            return result;
        }
        // Parses "adb devices -l" output line by line: the header and blank lines are skipped, the
        // first token is the serial and the second the state, and serials that isAdbTarget rejects
        // are dropped.
        String raw = runAdb("devices", "-l");
        JSONArray devices = new JSONArray();
        for (String line : raw.split("\\R")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("List of devices")) continue;
            String[] parts = line.split("\\s+");
            if (parts.length < 2 || !ExternalDevicePolicy.isAdbTarget(parts[0])) {
                continue;
            }
            JSONObject device = new JSONObject();
            device.put("serial", parts[0]);
            device.put("state", parts[1]);
            device.put("usb", ExternalDevicePolicy.isUsbSerial(parts[0]));
            device.put("details", line);
            devices.put(device);
        }
        result.put("devices", devices);
        result.put("output", SensitiveData.redact(raw));
        result.put("note", "无线目标先 operation=connect（必要时先 pair），"
                + "本次会话内才会出现在 adb 列表");
        return result;
    }

    /**
     * Lists attached USB devices with vendor and product ids as four lowercase hex digits (4660
     * becomes "1234") and the mode ExternalUsbModes derives from ids and interface triples; any
     * Throwable returns whatever was gathered so far.
     */
    private JSONArray usbDevices() {
        JSONArray out = new JSONArray();
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager == null) return out;
            for (UsbDevice device : manager.getDeviceList().values()) {
                List<ExternalUsbModes.Iface> interfaces = new ArrayList<>();
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface face = device.getInterface(i);
                    interfaces.add(new ExternalUsbModes.Iface(face.getInterfaceClass(),
                            face.getInterfaceSubclass(), face.getInterfaceProtocol()));
                }
                ExternalUsbModes.Result mode = ExternalUsbModes.classify(
                        device.getVendorId(), device.getProductId(), interfaces);
                out.put(new JSONObject()
                        .put("vid", String.format(java.util.Locale.ROOT,
                                "%04x", device.getVendorId()))
                        .put("pid", String.format(java.util.Locale.ROOT,
                                "%04x", device.getProductId()))
                        .put("vendor", mode.vendor())
                        .put("mode", mode.mode().id)
                        .put("toolchain", mode.mode().toolchain)
                        .put("hint", mode.hint()));
            }
        } catch (Throwable ignored) {
            // USB enumeration is best effort.
        }
        return out;
    }

    /**
     * Refuses anything that is not a wireless target or that names one of this device's own
     * addresses, then runs a single "adb connect" with no serial so no wait-for-device precedes
     * it. Connected requires a clean exit and output that ExternalStepOutput.connected accepts.
     */
    public JSONObject connect(String target) throws Exception {
        requireReady();
        if (!ExternalDevicePolicy.isWirelessTarget(target) || hostAddress(target)) {
            throw new IOException("[POLICY_BLOCKED] WIRELESS_TARGET_IS_HOST_OR_INVALID");
        }
        List<ExternalStepOutput.Step> outputs = runAdbSteps(null,
                List.of(List.of("connect", target)), ADB_TIMEOUT_MS, false);
        boolean connected = !outputs.isEmpty() && outputs.get(0).ok()
                && ExternalStepOutput.connected(outputs.get(0).body());
        return new JSONObject().put("target", target).put("connected", connected)
                .put("output", outputs.isEmpty()
                        ? "" : SensitiveData.redact(outputs.get(0).body()));
    }

    /**
     * pairTarget yields the host:port first and the second pair argument second; a null result or
     * a host address is refused. Only the target and a paired flag are returned, with a 60-second
     * limit on the session.
     */
    public JSONObject pair(String argument) throws Exception {
        requireReady();
        String[] pairing = ExternalDevicePolicy.pairTarget(argument);
        if (pairing == null || hostAddress(pairing[0])) {
            throw new IOException("[POLICY_BLOCKED] WIRELESS_PAIR_ARGS");
        }
        List<ExternalStepOutput.Step> outputs = runAdbSteps(null,
                List.of(List.of("pair", pairing[0], pairing[1])), 60_000L, false);
        boolean paired = !outputs.isEmpty() && outputs.get(0).ok()
                && ExternalStepOutput.paired(outputs.get(0).body());
        return new JSONObject().put("target", pairing[0]).put("paired", paired);
    }

    /** True when the host part of "host:port" is one of this device's own
     * addresses, or when that cannot be determined. */
    private static boolean hostAddress(String target) {
        String host = target.substring(0, target.lastIndexOf(':'));
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return true;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address
                        : Collections.list(networkInterface.getInetAddresses())) {
                    if (host.equals(address.getHostAddress())) return true;
                }
            }
            return false;
        } catch (Throwable unavailable) {
            return true;
        }
    }

    /**
     * Reads five properties in one adb session and proposes a binding without writing anything.
     * Device name and fingerprint must both be non-empty, and a wireless target reporting exactly
     * this device's name and fingerprint is refused. The returned epoch is the next stored epoch
     * plus one, which bind must echo back.
     */
    public JSONObject inspectTarget(String serial) throws Exception {
        requireReady();
        if (!ExternalDevicePolicy.isAdbTarget(serial)) {
            throw new IOException("ADB_TARGET_REQUIRED");
        }
        boolean wireless = ExternalDevicePolicy.isWirelessTarget(serial);
        if (wireless && hostAddress(serial)) {
            throw new IOException("[POLICY_BLOCKED] WIRELESS_TARGET_IS_HOST");
        }
        Map<String, String> props = readProps(serial, "ro.serialno", "ro.product.device",
                "ro.product.model", "ro.build.fingerprint", "ro.build.version.release");
        if (props.get("ro.product.device").isEmpty()
                || props.get("ro.build.fingerprint").isEmpty()) {
            throw new IOException("TARGET_IDENTITY_INCOMPLETE");
        }
        if (wireless && props.get("ro.product.device").equals(Build.DEVICE)
                && props.get("ro.build.fingerprint").equals(Build.FINGERPRINT)) {
            throw new IOException("[POLICY_BLOCKED] WIRELESS_TARGET_MAY_BE_HOST");
        }
        long epoch = nextTargetEpoch();
        ExternalTargetBinding target = new ExternalTargetBinding(serial,
                props.get("ro.product.device"), props.get("ro.build.fingerprint"), epoch);
        JSONObject output = new JSONObject();
        output.put("serial", serial);
        output.put("wireless", wireless);
        output.put("product", target.product);
        output.put("model", props.get("ro.product.model"));
        output.put("fingerprint", target.fingerprint);
        output.put("android", props.get("ro.build.version.release"));
        output.put("epoch", target.epoch);
        output.put("warning", "Android 属性可被目标 root 模块伪装；"
                + "刷写前必须另外通过 bootloader getvar 预检");
        return output;
    }

    /**
     * Issues one getprop step per name in a single session. Any missing output or failed step
     * aborts, with a distinct message when the outcome is unknown; values are trimmed and kept in
     * request order.
     */
    private Map<String, String> readProps(String serial, String... names) throws Exception {
        List<List<String>> steps = new ArrayList<>();
        for (String name : names) {
            steps.add(List.of("shell", "getprop", name));
        }
        List<ExternalStepOutput.Step> outputs = runAdbSteps(serial, steps,
                ADB_TIMEOUT_MS, false);
        if (outputs.size() != names.length) {
            throw new IOException("TARGET_READ_INCOMPLETE");
        }
        Map<String, String> props = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            ExternalStepOutput.Step output = outputs.get(i);
            if (!output.ok()) {
                throw new IOException(output.unknown()
                        ? "[EXECUTION_UNKNOWN] TARGET_READ" : "TARGET_READ_FAILED");
            }
            props.put(names[i], output.body().trim());
        }
        return props;
    }

    /**
     * Needs a current confirmation scope, then inspects the requested serial again. The request's
     * product, fingerprint and epoch must all equal the fresh inspection, so a confirmation shown
     * for one device cannot bind another. Missing JSON fields throw JSONException.
     */
    public boolean bind(JSONObject request) throws Exception {
        requireConfirmationScope();
        requireReady();
        String serial = request.getString("serial");
        String product = request.getString("product");
        String fingerprint = request.getString("fingerprint");
        long epoch = request.getLong("epoch");
        JSONObject inspected = inspectTarget(serial);
        if (!product.equals(inspected.getString("product"))
                || !fingerprint.equals(inspected.getString("fingerprint"))
                || epoch != inspected.getLong("epoch")) {
            throw new IOException("TARGET_CHANGED_BEFORE_BIND");
        }
        return commitInspectedBinding(new ExternalTargetBinding(serial, product,
                fingerprint, epoch));
    }

    /**
     * Re-checks under TARGET_LOCK that nothing changed since construction and that the epoch is
     * still exactly next. For example, with stored epoch 4, inspection proposes 5 and this commits
     * 5; a second bind of 5 then fails because the next epoch is 6.
     */
    private boolean commitInspectedBinding(ExternalTargetBinding target) throws IOException {
        requireConfirmationScope();
        synchronized (TARGET_LOCK) {
            if (!targetCurrentLocked() || target.epoch != nextTargetEpoch()) {
                throw new IOException("TARGET_CHANGED_BEFORE_BIND");
            }
            return commitTargetChange(prefs.edit().putString(SERIAL, target.serial)
                    .putString(PRODUCT, target.product)
                    .putString(FINGERPRINT, target.fingerprint)
                    .putLong(EPOCH, target.epoch));
        }
    }

    /**
     * Refuses to produce an epoch when the stored one is negative or saturated, so overflow can
     * never wrap around to an earlier epoch.
     */
    private long nextTargetEpoch() throws IOException {
        long epoch = prefs.getLong(EPOCH, 0);
        if (epoch < 0 || epoch == Long.MAX_VALUE) {
            throw new IOException("EXTERNAL_TARGET_EPOCH_UNAVAILABLE");
        }
        return epoch + 1;
    }

    private void requireConfirmationScope() throws IOException {
        // A host built without a request supplier never passes, so confirmation-scoped work needs
        // the two-argument constructor.
        if (requestCurrent == null || !dispatchCurrent()) {
            throw new IOException("EXTERNAL_AUTHORITY_CHANGED_BEFORE_DISPATCH");
        }
    }

    /**
     * Checks scope, readiness and policy in that order: an L3 risk is always refused, and any risk
     * other than L0 needs confirmed set. Target-free operations run first, then the bound target
     * is fetched; GETVAR and REBOOT skip the adb identity check, which would fail for a device in
     * fastboot, while the remaining operations run only after verifyBinding.
     */
    public JSONObject operate(String operation, String target, String value,
                              boolean confirmed) throws Exception {
        requireConfirmationScope();
        requireReady();
        ExternalDevicePolicy.Plan plan = ExternalDevicePolicy.plan(operation, target, value);
        if (!plan.allowed()) {
            throw new IOException("[POLICY_BLOCKED] " + plan.reason);
        }
        if (plan.risk == ExternalDevicePolicy.Risk.L3) {
            throw new IOException("[POLICY_BLOCKED] L3 操作没有开放");
        }
        if (plan.risk != ExternalDevicePolicy.Risk.L0 && !confirmed) {
            throw new IOException("[CONFIRMATION_REQUIRED]");
        }
        // Operations that need no bound target.
        switch (plan.operation) {
            case DEVICES -> {
                return discover();
            }
            case CONNECT -> {
                return connect(plan.value);
            }
            case PAIR -> {
                return pair(plan.value);
            }
            // Installs never go through this path; they use describeInstall and install so the
            // file hash and epoch are confirmed.
            case INSTALL -> throw new IOException(
                    "[CONFIRMATION_REQUIRED] 安装请使用 operation=install 的专用确认流程");
            default -> {
            }
        }
        // Returns the construction-time target, so a rebind by another caller after this host was
        // built is caught later by the scope and binding checks.
        ExternalTargetBinding binding = requireBinding();
        // Operations that may reach the target outside adb.
        switch (plan.operation) {
            case GETVAR -> {
                // fastboot getvar is only offered for USB targets.
                requireUsb(binding);
                return fastbootFacts(binding);
            }
            case REBOOT -> {
                return reboot(binding, plan.value);
            }
            default -> {
            }
        }
        // Confirms the stored binding and the device's live properties before any adb command
        // reaches it.
        verifyBinding(binding);
        switch (plan.operation) {
            case STATUS -> {
                return statusTarget(binding);
            }
            case SHELL -> {
                return shell(binding, plan.value);
            }
            case SCREENSHOT -> throw new IOException(
                    "[NOT_SUPPORTED] 截图导出将在文件传输组件开放");
            case FLASH, SIDELOAD, SET_ACTIVE -> throw new IOException(
                    "[POLICY_BLOCKED] 刷写执行未开放；只提供只读预检与刷写计划（dry-run）");
            default -> throw new IOException("[POLICY_BLOCKED] 操作未实现");
        }
    }

    /**
     * A target counts as wireless by ExternalTargetBinding.wireless(); fastboot and flashing paths
     * call this before any fastboot command.
     */
    private static void requireUsb(ExternalTargetBinding target) throws IOException {
        if (target.wireless()) {
            throw new IOException("[POLICY_BLOCKED] fastboot 与刷写只支持 USB 目标");
        }
    }

    /**
     * Install plans describe full "adb -s <serial> ..." commands; this checks that shape for the
     * given serial and returns only the subcommand, because runAdbSteps adds its own loader, port
     * and serial prefix. Plans with no subcommand are refused. The result is a view into the
     * plan's list.
     */
    private static List<String> clientTail(String serial, List<String> commandArgv)
            throws IOException {
        if (commandArgv.size() < 4 || !commandArgv.get(0).equals("adb")
                || !commandArgv.get(1).equals("-s")
                || !commandArgv.get(2).equals(serial)) {
            throw new IOException("INSTALL_PLAN_SHAPE");
        }
        return commandArgv.subList(3, commandArgv.size());
    }

    /**
     * Entries are listed only for names ending in ".zip", matched case-insensitively; other files
     * are classified by name alone.
     */
    private static ExternalInstallPlan.Kind kindOf(File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        List<String> entries = name.endsWith(".zip") ? zipEntries(file) : null;
        return ExternalInstallPlan.kindOf(name, entries);
    }

    private static List<String> zipEntries(File file) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> it = zip.entries();
                 it.hasMoreElements(); ) {
                // Enumeration stops with an error at 10 000 entries rather than building an
                // unbounded list.
                if (names.size() >= 10_000) throw new IOException("ZIP_TOO_MANY_ENTRIES");
                ZipEntry entry = it.nextElement();
                names.add(entry.getName());
            }
        }
        return names;
    }

    /**
     * Drops the 36-character UUID and its dash, so "<uuid>-app.apk" shows as "app.apk"; names not
     * in that form are returned unchanged.
     */
    private static String displayName(String storedName) {
        // importImage stores files as "<uuid>-<name>".
        return storedName.matches("[0-9a-f-]{36}-.+")
                ? storedName.substring(37) : storedName;
    }

    /**
     * One extracted expansion file plus the package and file names xapkObb reported for it.
     */
    private static final class Obb {
        final File file; final String packageName; final String name;
        Obb(File file, String packageName, String name) {
            this.file = file; this.packageName = packageName; this.name = name;
        }
    }

    /**
     * Extracted split APKs in plan order and any expansion files, all inside one unpack directory.
     */
    private static final class Bundle {
        final List<File> apks = new ArrayList<>();
        final List<Obb> obbs = new ArrayList<>();
    }

    /**
     * Lists entry names (at most 10 000), asks ExternalInstallPlan which are installable APKs, and
     * extracts them as s000.apk, s001.apk and so on. Entry names never become output paths, so an
     * entry cannot write outside dir. Expansion files follow as o000.obb, o001.obb, up to
     * MAX_OBBS.
     */
    private static Bundle unpackBundle(File source, File dir, boolean withObb)
            throws IOException {
        Bundle bundle = new Bundle();
        try (ZipFile zip = new ZipFile(source)) {
            List<String> names = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
                if (names.size() >= 10_000) throw new IOException("ZIP_TOO_MANY_ENTRIES");
                names.add(it.nextElement().getName());
            }
            List<String> apks = ExternalInstallPlan.bundleApkEntries(names);
            if (apks.isEmpty()) throw new IOException("[NOT_SUPPORTED] 压缩包中没有可安装的 APK，"
                    + "或分包超过上限");
            // One budget for the whole bundle: extracting 1 GiB first leaves 3 GiB for the
            // remaining entries.
            long budget = MAX_UNPACK_BYTES;
            for (int i = 0; i < apks.size(); i++) {
                File out = new File(dir, String.format(java.util.Locale.ROOT, "s%03d.apk", i));
                budget -= extract(zip, zip.getEntry(apks.get(i)), out, budget);
                bundle.apks.add(out);
            }
            if (withObb) {
                for (String name : names) {
                    String[] xapk = ExternalInstallPlan.xapkObb(name);
                    if (xapk == null) continue;
                    if (bundle.obbs.size() >= ExternalInstallPlan.MAX_OBBS) throw new IOException("XAPK_TOO_MANY_OBB");
                    File out = new File(dir, String.format(java.util.Locale.ROOT,
                            "o%03d.obb", bundle.obbs.size()));
                    budget -= extract(zip, zip.getEntry(name), out, budget);
                    bundle.obbs.add(new Obb(out, xapk[0], xapk[1]));
                }
            }
        }
        return bundle;
    }

    /**
     * Counts each chunk before writing it, so a chunk that would exceed the budget is never
     * written. A missing or directory entry and an entry yielding zero bytes both fail. Returns
     * the bytes written.
     */
    private static long extract(ZipFile zip, ZipEntry entry, File out, long budget)
            throws IOException {
        if (entry == null || entry.isDirectory()) throw new IOException("ZIP_ENTRY_MISSING");
        long written = 0;
        try (InputStream in = zip.getInputStream(entry);
             OutputStream sink = new FileOutputStream(out)) {
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                written += read;
                if (written > budget) throw new IOException("UNPACK_TOO_LARGE");
                sink.write(buffer, 0, read);
            }
        }
        if (written <= 0) throw new IOException("ZIP_ENTRY_EMPTY");
        return written;
    }

    /** Creates a fresh unpack directory under the import root. */
    private File newUnpackDir() throws IOException {
        // Every earlier "unpack-" directory not in use by another install is removed before the
        // new one is created.
        File base = importRoot();
        // Holding the set's monitor makes listing, deleting and registering atomic against other
        // newUnpackDir calls. The caller must remove the name from ACTIVE_UNPACKS when done, as
        // install does in its finally block.
        synchronized (ACTIVE_UNPACKS) {
            // Remove unpack directories left by earlier installs.
            String[] previous = base.list((dir, name) -> name.startsWith("unpack-"));
            if (previous != null) {
                for (String name : previous) {
                    if (!ACTIVE_UNPACKS.contains(name)) deleteUnpack(new File(base, name));
                }
            }
            File dir = new File(base, "unpack-" + UUID.randomUUID());
            // mkdir fails if the name already exists, so an existing directory is never reused.
            if (!dir.mkdir()) throw new IOException("UNPACK_DIRECTORY");
            ACTIVE_UNPACKS.add(dir.getName());
            return dir;
        }
    }

    /**
     * Removes only regular files, without following links, and then the directory. Anything else
     * left inside makes the final delete throw, which is swallowed.
     */
    private static void deleteUnpack(File dir) {
        try {
            Path path = dir.toPath();
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return;
            try (DirectoryStream<Path> children =
                    Files.newDirectoryStream(path)) {
                for (Path child : children) {
                    if (Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                        Files.deleteIfExists(child);
                    }
                }
            }
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Left for the next newUnpackDir to collect.
        }
    }

    /**
     * Converts files to path strings for the install planners.
     */
    private static List<String> paths(List<File> files) {
        List<String> out = new ArrayList<>();
        for (File file : files) out.add(file.getPath());
        return out;
    }

    /**
     * Read-only flash check for the bound USB target: the partition must be one the policy
     * supports, the image must verify inside the import root, and fastboot facts are read for that
     * partition. The result always carries allowed=false and executed=false; preflightPassed
     * reports the check.
     */
    public JSONObject preflight(String partition, File image) throws Exception {
        requireReady();
        ExternalTargetBinding target = requireBinding();
        requireUsb(target);
        if (!ExternalDevicePolicy.supportedFlashPartition(partition)) {
            throw new IOException("FLASH_PARTITION_BLOCKED");
        }
        ExternalImageProof proof = ExternalImageProof.verify(image, importRoot());
        ExternalFastbootFacts facts = readFastbootFacts(target, partition);

        // Falls back from serialno to serial-number to the bound serial, so a device that reports
        // neither is checked against the stored serial.
        String serial = facts.get("serialno");
        if (serial == null) serial = facts.get("serial-number");
        if (serial == null) serial = target.serial;
        String product = facts.get("product");
        if (product == null) product = target.product;
        // The bootloader counts as unlocked when "unlocked" reads yes or "secure" reads no;
        // knownUnlocked only says that either variable was reported.
        boolean bootloaderUnlocked = facts.yes("unlocked");
        boolean knownUnlocked = facts.get("unlocked") != null
                || facts.get("secure") != null;
        if (!bootloaderUnlocked && "no".equalsIgnoreCase(facts.get("secure"))) {
            bootloaderUnlocked = true;
        }
        int battery = -1;
        try {
            String raw = facts.get("battery-level");
            // Characters other than digits and minus are stripped before parsing, e.g. "87%" gives
            // 87; absence or a parse failure leaves -1.
            if (raw != null) battery = Integer.parseInt(raw.replaceAll("[^0-9-]", ""));
        } catch (NumberFormatException ignored) {
        }
        long beforeSize = facts.size(partition);
        long beforeRollback = facts.rollback(partition);

        ExternalPreflight.Facts live = new ExternalPreflight.Facts(serial, product,
                true, facts.yes("is-userspace"), bootloaderUnlocked, knownUnlocked,
                battery, beforeRollback, -1, beforeSize);
        ExternalPreflight.Result result = ExternalPreflight.check(target.serial,
                partition, proof.size, live);
        JSONObject output = new JSONObject();
        output.put("state", result.allowed
                ? "PREFLIGHT_PASS_READ_ONLY" : "BLOCKED");
        output.put("allowed", false);
        output.put("preflightPassed", result.allowed);
        output.put("serial", target.serial);
        output.put("product", product);
        output.put("partition", partition);
        output.put("image", proof.name);
        output.put("size", proof.size);
        output.put("sha256", proof.sha256);
        output.put("imageType", proof.type);
        output.put("reasons", new JSONArray(result.reasons));
        Toolchain toolchain = toolchain();
        List<String> plan = ExternalFastbootPlan.flash(toolchain.loader,
                toolchain.libraryPath, toolchain.fastboot, target.serial,
                partition, proof.file.getPath());
        // Drops the loader, --library-path flag and library path, so the shown argv starts at the
        // fastboot binary.
        output.put("dryRunArgv", new JSONArray(plan.subList(3, plan.size())));
        // Report whether the executor policy would accept this argv; nothing runs.
        output.put("executorVerdict", String.valueOf(ExternalToolPolicy.rejection(
                plan, expectedRoot())));
        output.put("executed", false);
        output.put("limitations", "目标电量与镜像 rollback index 未由可验证的官方清单提供；"
                + "getprop 不作解锁状态证据；预检通过也不会刷写");
        return output;
    }

    /**
     * verified is set because operate ran verifyBinding just before this call; the "id" command
     * through runAdb verifies once more.
     */
    private JSONObject statusTarget(ExternalTargetBinding target) throws Exception {
        JSONObject output = new JSONObject();
        output.put("serial", target.serial);
        output.put("product", target.product);
        output.put("fingerprint", target.fingerprint);
        output.put("epoch", target.epoch);
        output.put("verified", true);
        output.put("usb", !target.wireless());
        output.put("shellId", runAdb(target, "shell", "id").trim());
        return output;
    }

    /** Runs the parsed command argv through `adb shell` on the bound target. */
    private JSONObject shell(ExternalTargetBinding target, String tail) throws Exception {
        List<String> argv = ExternalDebugCommand.argv(tail);
        String[] command = new String[argv.size() + 1];
        command[0] = "shell";
        for (int i = 0; i < argv.size(); i++) command[i + 1] = argv.get(i);
        return runAdbResult(target, command);
    }
    // ---- read-only observation --------------------------------------

    /** Rate-limited read-only observation of the bound target. */
    public JSONObject watch(String mode, String since, int samples,
                            int stableSamples) throws Exception {
        // Only this entry point uses the rate limiter and may answer NOT_SENT.
        return observe(mode, since, samples, stableSamples, true);
    }

    /** Attaches a post-action observation to an action result. A failed
     * observation is recorded in the result rather than thrown. */
    public void attachObservation(JSONObject result, int seconds) {
        try {
            int actionSamples = Math.min(2, Math.max(1, seconds - 1));
            JSONObject observation = observe("events", "", seconds,
                    actionSamples, false);
            String state = observation.optString("state");
            // Anything other than CHANGED or UNCHANGED, such as UNCERTAIN or NOT_SENT, is reported
            // as unavailable instead of attaching the observation.
            if (!"CHANGED".equals(state) && !"UNCHANGED".equals(state)) {
                observationUnavailable(result, observation.optString(
                        "error", "OBSERVE_UNCERTAIN"));
                return;
            }
            result.put("observation", observation);
            // Also expose the settle summary at the top level.
            if (observation.has("settle")) {
                result.put("settle", observation.optJSONObject("settle"));
            }
        } catch (Throwable observationError) {
            observationUnavailable(result, SensitiveData.redact(
                    String.valueOf(observationError)));
        }
    }

    /**
     * Marks the action result so the caller knows to run watch itself; JSON failures leave the
     * result as it was.
     */
    private static void observationUnavailable(JSONObject result, String code) {
        try {
            result.put("observationUnavailable", code);
            result.put("nextAction", "OBSERVE_WITH_WATCH");
            result.put("automaticRetry", false);
        } catch (JSONException ignored) {
            // The action's result is kept as it is.
        }
    }

    /**
     * Validates mode, sample count and the since digest before anything touches the target. The
     * quiet-sample count falls back to the policy default when out of range and is then capped at
     * samples minus one, minimum 1: 5 samples with a requested 9 gives min(default, 4), and 1
     * sample gives 1.
     */
    private JSONObject observe(String mode, String since, int requestedSamples,
            int requestedStable, boolean allowSleep) throws Exception {
        String normalized = mode == null ? "events"
                : mode.trim().toLowerCase(java.util.Locale.ROOT);
        if (!"events".equals(normalized) && !"window".equals(normalized)) {
            throw new IOException("OBSERVE_MODE");
        }
        if (requestedSamples < ExternalWatchPolicy.MIN_SAMPLES
                || requestedSamples > ExternalWatchPolicy.MAX_SAMPLES) {
            throw new IOException("OBSERVE_SAMPLES_RANGE");
        }
        String digest = since == null ? "" : since.trim();
        if (!ExternalWatchPolicy.validSince(digest)) {
            throw new IOException("OBSERVE_SINCE");
        }
        int stable = requestedStable < 1 || requestedStable > requestedSamples
                ? ExternalWatchPolicy.DEFAULT_QUIET_SAMPLES : requestedStable;
        stable = Math.min(stable, Math.max(1, requestedSamples - 1));

        // The reservation comes before scope, readiness and binding checks, so a rate-limited call
        // sends nothing to the target.
        if (allowSleep) {
            // Reserve before authority resolution or any target adb use, so a
            // noisy caller cannot make those privileged paths the cost sink.
            long retry = WATCH_RATE_LIMIT.acquire(SystemClock.elapsedRealtime());
            if (retry > 0) {
                return new JSONObject().put("state", "NOT_SENT")
                        .put("error", "RATE_LIMITED").put("retryAfterMs", retry)
                        .put("automaticRetry", false)
                        .put("note", "上一次观察刚结束；本次未发送任何目标命令，稍后再调用。");
            }
        }

        // Observations need a current confirmation scope, so a host built without a supplier
        // cannot observe.
        requireConfirmationScope();
        requireReady();
        ExternalTargetBinding target = requireBinding();
        // Window mode takes one dumpsys sample regardless of the requested count; events mode
        // takes one logcat dump per sample.
        int planned = "window".equals(normalized) ? 1 : requestedSamples;
        List<List<String>> steps = new ArrayList<>();
        // The first two steps read identity properties; samples start at index 2, the offset the
        // two result builders use.
        steps.add(List.of("shell", "getprop", "ro.product.device"));
        steps.add(List.of("shell", "getprop", "ro.build.fingerprint"));
        for (int i = 0; i < planned; i++) {
            steps.add("window".equals(normalized)
                    ? List.of("shell", "dumpsys", "window") : focusSampleStep());
        }
        long started = SystemClock.elapsedRealtime();
        List<ExternalStepOutput.Step> outputs;
        try {
            outputs = runAdbSteps(target.serial, steps, OBSERVE_TIMEOUT_MS, false);
        } catch (IOException sessionFailure) {
            if (!String.valueOf(sessionFailure.getMessage())
                    .contains("[EXECUTION_UNKNOWN]")) {
                throw sessionFailure;
            }
            // The session outcome is unknown; report it instead of re-reading.
            return uncertain(target, normalized, requestedSamples,
                    "OBSERVE_SESSION_UNKNOWN", digest);
        }
        if (outputs.size() < 2) {
            return uncertain(target, normalized, requestedSamples,
                    "TARGET_READ_INCOMPLETE", digest);
        }
        ExternalStepOutput.Step device = outputs.get(0);
        ExternalStepOutput.Step fingerprint = outputs.get(1);
        if (device.unknown() || fingerprint.unknown()) {
            return uncertain(target, normalized, requestedSamples,
                    "TARGET_READ_UNKNOWN", digest);
        }
        // A definite failure reading identity throws, while an unknown one has already been
        // reported as uncertain.
        if (!device.ok() || !fingerprint.ok()) {
            throw new IOException("TARGET_READ_FAILED");
        }
        // Samples are discarded when the device now reports a different name or fingerprint from
        // the binding.
        if (!target.product.equals(device.body().trim())
                || !target.fingerprint.equals(fingerprint.body().trim())) {
            throw new IOException("TARGET_IDENTITY_CHANGED");
        }
        // The session may stop early, returning fewer outputs than steps; the result is then
        // marked partial.
        boolean partial = outputs.size() < steps.size();
        JSONObject value = "window".equals(normalized)
                ? windowObservation(target, digest, outputs, started, partial)
                : eventObservation(target, digest, requestedSamples, stable,
                outputs, started, partial);
        // The binding is re-read after sampling; a forget or rebind during the session discards
        // the result.
        ExternalTargetBinding end = binding();
        if (end == null || end.epoch != target.epoch
                || !end.matches(target.serial, target.product,
                target.fingerprint)) {
            throw new IOException("TARGET_BINDING_CHANGED");
        }
        return value;
    }

    /**
     * "logcat -d" dumps the events buffer and exits, filtered to four focus and resume tags with
     * epoch timestamps, so each sample is one bounded read.
     */
    private static List<String> focusSampleStep() {
        return List.of("shell", "logcat", "-d", "-b", "events", "-s",
                "wm_resume_activity:V", "wm_set_resumed_activity:V",
                "am_focused_activity:V", "am_resume_activity:V", "-v", "epoch");
    }

    /**
     * Builds one sample per planned step: missing or failed outputs become null entries and set
     * partial, and any unknown output sets sampleUnknown. ExternalWatchPolicy turns the samples,
     * epoch, since digest and quiet count into the state, digest and foreground snapshot.
     */
    private JSONObject eventObservation(ExternalTargetBinding target, String since,
            int planned, int stable, List<ExternalStepOutput.Step> outputs,
            long started, boolean partial) throws Exception {
        List<List<ExternalFocusEvents.Event>> samples = new ArrayList<>();
        boolean unknown = false;
        for (int i = 0; i < planned; i++) {
            int index = i + 2;
            if (index >= outputs.size()) {
                samples.add(null);
                partial = true;
                continue;
            }
            ExternalStepOutput.Step output = outputs.get(index);
            unknown = unknown || output.unknown();
            if (output.ok()) {
                samples.add(ExternalFocusEvents.parse(output.body()));
            } else {
                samples.add(null);
                partial = true;
            }
        }
        ExternalWatchPolicy.Outcome outcome = ExternalWatchPolicy.analyze(
                samples, target.epoch, "events", since, stable);
        JSONObject output = baseObservation(target, "events");
        output.put("state", outcome.state().name());
        output.put("changed", outcome.state()
                == ExternalWatchPolicy.State.CHANGED);
        output.put("sawChange", outcome.sawChange());
        output.put("partial", partial || outcome.partial());
        output.put("sampleUnknown", unknown);
        output.put("samples", outcome.samples());
        output.put("plannedSamples", planned);
        output.put("changedAtSample", outcome.changedAtSample());
        output.put("newEvents", outcome.newEvents());
        output.put("elapsedMs", SystemClock.elapsedRealtime() - started);
        if (!since.isEmpty()) output.put("sinceDigest", since);
        putSnapshot(output, outcome.foreground());
        output.put("digest", outcome.digest());
        // An UNCERTAIN outcome gets no settle block and points to window mode, with an error
        // naming whether a sample's outcome was unknown.
        if (outcome.state() == ExternalWatchPolicy.State.UNCERTAIN) {
            output.put("error", unknown ? "OBSERVE_SAMPLE_UNKNOWN"
                    : "FOCUS_EVENTS_UNAVAILABLE");
            output.put("nextAction", "USE_MODE_WINDOW");
            output.put("automaticRetry", false);
            output.put("note", "只读观察未拿到可用事件样本；没有修改目标，可直接重新观察，不要据此重放任何动作。");
            return output;
        }
        output.put("settle", settle(outcome, stable));
        output.put("nextAction", outcome.state()
                == ExternalWatchPolicy.State.CHANGED
                ? "READ_STATE_OR_ACT" : "WATCH_AGAIN");
        output.put("note", "只读观察；digest 是前台包/Activity 的不可逆摘要，不含屏幕文本。"
                + "UNCHANGED 只代表本窗口内没看到变化。");
        return output;
    }

    /**
     * Copies the policy's settle fields and records the quiet-sample count that was applied.
     */
    private static JSONObject settle(
            ExternalWatchPolicy.Outcome outcome, int stable) throws Exception {
        return new JSONObject()
                .put("settled", outcome.settled())
                .put("sawChange", outcome.sawChange())
                .put("newEvents", outcome.newEvents())
                .put("samples", outcome.samples())
                .put("changedAtSample", outcome.changedAtSample())
                .put("quietRun", outcome.quietRun())
                .put("quietSamples", stable)
                .put("source", "logcat-event");
    }

    /**
     * Uses the single dumpsys output at index 2. A failed or absent read, or a dump without focus
     * information, yields UNCERTAIN. Otherwise the digest is computed from epoch, mode, package
     * and activity, and compared with since: no since gives OBSERVED, an equal digest UNCHANGED,
     * any other CHANGED.
     */
    private JSONObject windowObservation(ExternalTargetBinding target, String since,
            List<ExternalStepOutput.Step> outputs, long started,
            boolean partial) throws Exception {
        JSONObject output = baseObservation(target, "window");
        ExternalStepOutput.Step window = outputs.size() > 2 ? outputs.get(2) : null;
        if (window == null || !window.ok()) {
            output.put("state", "UNCERTAIN");
            output.put("changed", false);
            output.put("sawChange", false);
            output.put("partial", true);
            // WINDOW_READ_UNKNOWN only when the step exists and its outcome is unknown; an absent
            // step counts as failed.
            output.put("error", window != null && window.unknown()
                    ? "WINDOW_READ_UNKNOWN" : "WINDOW_READ_FAILED");
            output.put("nextAction", "REPORT_TO_USER");
            output.put("automaticRetry", false);
            output.put("note", "只读窗口采样失败；没有修改目标。");
            return output;
        }
        ExternalFocusEvents.Snapshot snapshot =
                ExternalFocusEvents.parseWindowDump(window.body());
        if (snapshot == null) {
            output.put("state", "UNCERTAIN");
            output.put("changed", false);
            output.put("sawChange", false);
            output.put("partial", partial);
            output.put("error", "WINDOW_STATE_UNAVAILABLE");
            output.put("nextAction", "REPORT_TO_USER");
            output.put("automaticRetry", false);
            output.put("note", "dumpsys window 未给出 mCurrentFocus / mFocusedApp；没有修改目标。");
            return output;
        }
        String digest = ExternalFocusEvents.digest(target.epoch, "window",
                snapshot.packageName(), snapshot.activity());
        String state = since.isEmpty() ? "OBSERVED"
                : digest.equals(since) ? "UNCHANGED" : "CHANGED";
        output.put("state", state);
        output.put("changed", "CHANGED".equals(state));
        output.put("sawChange", false);
        output.put("partial", partial);
        output.put("samples", 1);
        output.put("plannedSamples", 1);
        output.put("elapsedMs", SystemClock.elapsedRealtime() - started);
        putSnapshot(output, snapshot);
        output.put("digest", digest);
        if (!since.isEmpty()) output.put("sinceDigest", since);
        output.put("settle", new JSONObject()
                .put("settled", false).put("samples", 1)
                .put("source", "dumpsys-window")
                .put("note", "单次权威采样，不判断稳定；需要等待页面变化请用 mode=events。"));
        output.put("nextAction", since.isEmpty()
                ? "STORE_DIGEST_THEN_WATCH"
                : "CHANGED".equals(state) ? "READ_STATE_OR_ACT" : "WATCH_AGAIN");
        output.put("note", "只读窗口采样；digest 是前台包/Activity 的不可逆摘要，不含屏幕文本。");
        return output;
    }

    /**
     * Result for an observation with no usable samples; samples is 0 and window mode reports one
     * planned sample.
     */
    private JSONObject uncertain(ExternalTargetBinding target, String mode,
            int planned, String error, String since) throws Exception {
        JSONObject output = baseObservation(target, mode);
        output.put("state", "UNCERTAIN");
        output.put("changed", false);
        output.put("sawChange", false);
        output.put("samples", 0);
        output.put("plannedSamples", "window".equals(mode) ? 1 : planned);
        output.put("error", error);
        output.put("nextAction", "window".equals(mode)
                ? "REPORT_TO_USER" : "USE_MODE_WINDOW");
        output.put("automaticRetry", false);
        if (!since.isEmpty()) output.put("sinceDigest", since);
        output.put("note", "只读观察没有拿到可用样本；没有修改目标，也没有动作需要重放。");
        return output;
    }

    /**
     * Common header for every observation result, including the next process-wide sequence number.
     */
    private JSONObject baseObservation(ExternalTargetBinding target,
            String mode) throws Exception {
        return new JSONObject().put("kind", "dsha-extdev-observation-v1")
                .put("mode", mode).put("serial", target.serial)
                .put("product", target.product)
                .put("epoch", target.epoch)
                .put("sequence", OBSERVE_SEQUENCE.incrementAndGet())
                .put("timestampMs", System.currentTimeMillis());
    }

    /**
     * An absent or unknown snapshot still writes the three foreground fields as empty strings;
     * deviceTimeMs appears only when positive.
     */
    private static void putSnapshot(JSONObject output,
            ExternalFocusEvents.Snapshot snapshot) throws Exception {
        if (snapshot == null || !snapshot.known()) {
            output.put("foregroundPackage", "").put("foregroundActivity", "")
                    .put("component", "");
            return;
        }
        output.put("foregroundPackage", snapshot.packageName());
        output.put("foregroundActivity", snapshot.activity());
        output.put("component", snapshot.component());
        if (snapshot.deviceTimeMs() > 0) {
            output.put("deviceTimeMs", snapshot.deviceTimeMs());
        }
    }

    /**
     * Wraps a verified adb command's redacted output with the target's serial and product.
     */
    private JSONObject runAdbResult(ExternalTargetBinding target, String... args) throws Exception {
        JSONObject output = new JSONObject();
        output.put("serial", target.serial);
        output.put("product", target.product);
        output.put("output", SensitiveData.redact(runAdb(target, args)));
        return output;
    }

    /**
     * Runs one getvar per variable, including the size and rollback index of the given partition.
     * Each runFastboot first checks that the serial is enumerated, and the outputs are joined with
     * newlines and parsed together.
     */
    private ExternalFastbootFacts readFastbootFacts(ExternalTargetBinding target,
            String partition) throws Exception {
        StringBuilder facts = new StringBuilder();
        String[] variables = {
                "product", "serialno", "unlocked", "secure", "is-userspace",
                "battery-level", "partition-size:" + partition,
                "rollback-index:" + partition, "current-slot", "slot-count"
        };
        for (String variable : variables) {
            facts.append(runFastboot(target.serial, "getvar", variable))
                    .append('\n');
        }
        return ExternalFastbootFacts.parse(facts.toString());
    }

    /**
     * Runs "getvar all" once and copies every parsed value into a facts object.
     */
    private JSONObject fastbootFacts(ExternalTargetBinding target) throws Exception {
        ExternalFastbootFacts facts = ExternalFastbootFacts.parse(
                runFastboot(target.serial, "getvar", "all"));
        JSONObject out = new JSONObject();
        for (Map.Entry<String, String> value : facts.values.entrySet()) {
            out.put(value.getKey(), value.getValue());
        }
        return new JSONObject().put("serial", target.serial)
                .put("product", target.product).put("facts", out);
    }

    // ---- absolute-path execution in the PRoot; no shell parsing ----------

    private String runAdb(String... args) throws Exception {
        requireReady();
        return runAdbSession(null, args);
    }

    /**
     * Re-checks readiness and the binding before the command. An unknown or missing outcome comes
     * back as marker text with EXIT=125 instead of an exception, a definite failure throws
     * IllegalStateException, and success returns the trimmed body.
     */
    private String runAdb(ExternalTargetBinding target, String... args) throws Exception {
        requireReady();
        verifyBinding(target);
        List<ExternalStepOutput.Step> outputs = runAdbSteps(target.serial,
                List.of(List.of(args)), ADB_TIMEOUT_MS, false);
        ExternalStepOutput.Step output = outputs.isEmpty() ? null : outputs.get(0);
        if (output == null || output.unknown()) {
            return "[EXECUTION_UNKNOWN] 外接命令结果未知，不会自动重试\n[EXIT=125]";
        }
        if (!output.ok()) {
            throw new IllegalStateException("EXTERNAL_COMMAND_FAILED: "
                    + SensitiveData.redact(output.body()));
        }
        return output.body().trim();
    }

    /** Runs one adb client command against this host's private adb server. */
    private String runAdbSession(String serial, String... args) throws Exception {
        Toolchain toolchain = toolchain();
        List<String> argv = new ArrayList<>(toolchain.adbPrefix());
        argv.add("-P"); argv.add(Integer.toString(toolchain.port));
        if (serial != null) { argv.add("-s"); argv.add(serial); }
        Collections.addAll(argv, args);
        try {
            return checked(RootShell.execExternalAdbSession(context, toolchain.adbServer(),
                    argv, toolchain.environment(), ADB_TIMEOUT_MS,
                    expectedRoot(), this::dispatchCurrent));
        } catch (IOException rejected) {
            return "[POLICY_BLOCKED] " + rejected.getMessage()
                    + "\n[EXIT=126]";
        }
    }

    /**
     * Target-specific fastboot work only follows a bounded "devices" enumeration that lists the
     * serial; otherwise FASTBOOT_TARGET_NOT_CONNECTED is thrown.
     */
    private String runFastboot(String serial, String... args) throws Exception {
        Toolchain toolchain = toolchain();
        // Never send a target-specific fastboot command before the retained
        // serial is present in a bounded fastboot enumeration.
        if (!listsSerial(run(toolchain.fastbootPrefix(serial, "devices"),
                toolchain.environment(), OBSERVE_TIMEOUT_MS), serial)) {
            throw new IOException("FASTBOOT_TARGET_NOT_CONNECTED");
        }
        List<String> argv = new ArrayList<>(toolchain.fastbootPrefix(serial));
        for (String arg : args) argv.add(arg);
        return run(argv, toolchain.environment(), 60_000L);
    }

    /**
     * Runs an absolute-path argv through RootShell inside the expected root, turning a refusal
     * into [POLICY_BLOCKED] text with EXIT=126.
     */
    private String run(List<String> argv, Map<String, String> environment, long timeoutMs) {
        try {
            return checked(RootShell.execExternal(
                    context, argv, environment, timeoutMs, expectedRoot(), this::dispatchCurrent));
        } catch (IOException rejected) {
            return "[POLICY_BLOCKED] " + rejected.getMessage() + "\n[EXIT=126]";
        }
    }

    /**
     * Expects output ending in an "[EXIT=n]" marker. Unknown outcomes pass through untouched;
     * output with no marker is returned trimmed and null gives "". "abc\n[EXIT=0]" gives "abc",
     * while "x\n[EXIT=1]" throws with the redacted output.
     */
    private String checked(String raw) {
        if (hasUnknown(raw)) return raw; // caller must preserve this uncertainty
        int exit = raw == null ? -1 : raw.lastIndexOf("\n[EXIT=");
        if (exit < 0) exit = raw != null ? raw.lastIndexOf("[EXIT=") : -1;
        if (exit < 0) exit = raw == null ? -1 : raw.lastIndexOf("\n[EXIT=");
        if (exit < 0) return raw == null ? "" : raw.trim();
        if (!raw.substring(exit).trim().equals("[EXIT=0]")) {
            throw new IllegalStateException("EXTERNAL_COMMAND_FAILED: "
                    + SensitiveData.redact(raw));
        }
        raw = raw.substring(0, exit);
        if (raw.endsWith("\n")) raw = raw.substring(0, raw.length() - 1);
        return raw.trim();
    }


    /**
     * Any occurrence of the marker counts, wherever it appears in the output.
     */
    private boolean hasUnknown(String raw) {
        return raw != null && raw.contains("[EXECUTION_UNKNOWN]");
    }

    /**
     * With a supplier, requires a current scope and returns the construction-time target; without
     * one, returns the live binding. Either way null throws TARGET_NOT_BOUND.
     */
    private ExternalTargetBinding requireBinding() throws IOException {
        if (requestCurrent != null) requireConfirmationScope();
        ExternalTargetBinding target = requestCurrent == null ? binding()
                : observedTarget;
        if (target == null) throw new IOException("TARGET_NOT_BOUND");
        return target;
    }

    /**
     * Two checks: the stored binding must still equal this target, epoch included, and the
     * device's live name and fingerprint, read over adb, must equal the bound ones.
     */
    private void verifyBinding(ExternalTargetBinding target) throws Exception {
        ExternalTargetBinding stored = binding();
        if (stored == null || !stored.matches(target.serial, target.product,
                target.fingerprint) || stored.epoch != target.epoch) {
            throw new IOException("TARGET_BINDING_CHANGED");
        }
        Map<String, String> current = readProps(target.serial,
                "ro.product.device", "ro.build.fingerprint");
        if (!target.product.equals(current.get("ro.product.device"))
                || !target.fingerprint.equals(current.get("ro.build.fingerprint"))) {
            throw new IOException("TARGET_IDENTITY_CHANGED");
        }
    }

    /** Runs the readiness steps and then the given commands in one adb
     * session. Step output is framed with a per-call nonce; output without
     * valid frames is only used as a redacted diagnostic. */
    private List<ExternalStepOutput.Step> runAdbSteps(String serial, List<List<String>> steps,
                                                      long timeoutMs, boolean detection)
            throws Exception {
        Toolchain toolchain = toolchain();
        List<List<String>> argvs = new ArrayList<>();
        int wirelessStart = 0;
        if (serial != null && ExternalDevicePolicy.isWirelessTarget(serial)) {
            argvs.add(clientArgv(toolchain, null, List.of("connect", serial)));
            wirelessStart = 1;
        }
        if (serial != null) {
            // Wait for the selected serial in the same session before any command.
            argvs.add(clientArgv(toolchain, serial, List.of("wait-for-device")));
            wirelessStart++;
        }
        for (List<String> step : steps) {
            argvs.add(clientArgv(toolchain, serial, step));
        }
        String nonce = nonce();
        String raw = RootShell.execExternalAdbSteps(context, toolchain.adbServer(), argvs,
                toolchain.environment(), timeoutMs, expectedRoot(),
                importRoot().getPath(), nonce, detection, this::dispatchCurrent);
        List<ExternalStepOutput.Step> completed =
                ExternalStepOutput.parse(raw, nonce);
        if (completed.isEmpty()) {
            String diagnostic = SensitiveData.redact(
                    ExternalStepOutput.preamble(raw, nonce)).trim();
            if (!diagnostic.contains("[EXECUTION_UNKNOWN]")) {
                throw new IOException(diagnostic.isEmpty()
                        ? "EXTERNAL_ADB_SESSION_FAILED" : diagnostic);
            }
            // The session may have run; keep the outcome marked unknown.
            throw new IOException("[EXECUTION_UNKNOWN] " + diagnostic);
        }
        for (int i = 0; i < wirelessStart; i++) {
            ExternalStepOutput.Step ready = i < completed.size()
                    ? completed.get(i) : null;
            // Only the first of two readiness steps is the connect, which must also show a
            // connection in its output.
            boolean wirelessConnect = i == 0 && wirelessStart == 2;
            if (ready == null || !ready.ok() || (wirelessConnect
                    && !ExternalStepOutput.connected(ready.body()))) {
                if (ready != null && ready.unknown()) {
                    throw new IOException("[EXECUTION_UNKNOWN] TARGET_NOT_READY");
                }
                throw new IOException(wirelessConnect
                        ? "WIRELESS_CONNECT_FAILED" : "TARGET_NOT_READY");
            }
        }
        // May hold fewer entries than steps when the session stopped early; callers treat the
        // missing entries as not run or partial.
        return completed.subList(wirelessStart, completed.size());
    }

    /**
     * Same prefix shape as runAdbSession, kept as a list so many commands can share one session.
     */
    private static List<String> clientArgv(Toolchain toolchain, String serial,
                                           List<String> command) {
        List<String> argv = new ArrayList<>(toolchain.adbPrefix());
        argv.add("-P"); argv.add(Integer.toString(toolchain.port));
        if (serial != null) { argv.add("-s"); argv.add(serial); }
        argv.addAll(command);
        return argv;
    }

    /**
     * 16 bytes from SecureRandom rendered as 32 lowercase hex characters; each runAdbSteps call
     * gets its own.
     */
    private static String nonce() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    private String runAdbRaw(String serial, String... args) throws Exception {
        return runAdbSession(serial, args);
    }

    /**
     * Requires the RootShell setting, an su binary reported present, and an "id" result that shows
     * uid=0 and ends with EXIT=0.
     */
    private boolean rootVerified() {
        if (!RootShell.enabled(context) || !RootShell.present()) return false;
        String identity = RootShell.exec(context, "id", -1);
        return identity != null && identity.contains("uid=0")
                && identity.endsWith("[EXIT=0]");
    }

    /**
     * Checks in order: feature enabled, Root Shell allowed in settings, root verified, then the
     * toolchain; the toolchain is built only for its checks and the result is discarded.
     */
    private void requireReady() throws Exception {
        if (!enabled()) throw new IOException("[DISABLED] 外接设备能力已关闭");
        if (!RootShell.enabled(context)) {
            throw new IOException("[NO_PERMISSION] 请到设置 → 设备能力授权开启 Root Shell");
        }
        if (!rootVerified()) {
            throw new IOException("[NO_PERMISSION] su 未授予 DSHA root；请在 Root 管理器中授权");
        }
        toolchain();
    }

    /**
     * Canonical rootfs path handed to RootShell and the tool policy as the root that executed
     * binaries must belong to.
     */
    private String expectedRoot() throws IOException {
        return HarnessController.get(context).proot().getRootfsDir().getCanonicalPath();
    }

    /**
     * Rebuilt on each call, so every command repeats the file checks. The loader is the first
     * candidate that is a file inside rootfs; adb, fastboot and the library directory must exist.
     * ExternalToolProof must pass, an adb HOME is created under the import root, and every
     * canonical tool path must stay inside rootfs.
     */
    private Toolchain toolchain() throws IOException {
        File rootfs = HarnessController.get(context).proot().getRootfsDir().getCanonicalFile();
        File loader = first(rootfs, "usr/lib/ld-linux-aarch64.so.1",
                "usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1",
                "lib/ld-linux-aarch64.so.1", "lib/aarch64-linux-gnu/ld-linux-aarch64.so.1");
        File adb = new File(rootfs, "usr/bin/adb");
        File fastboot = new File(rootfs, "usr/bin/fastboot");
        File libDir = new File(rootfs, "usr/lib/aarch64-linux-gnu");
        if (loader == null || !adb.isFile() || !fastboot.isFile() || !libDir.isDirectory()) {
            throw new IOException("EXTERNAL_TOOLCHAIN_UNAVAILABLE: Ubuntu adb/fastboot "
                    + "或 glibc loader 缺失");
        }
        String proofFailure = ExternalToolProof.verify(context, rootfs);
        if (proofFailure != null) {
            throw new IOException("[POLICY_BLOCKED] 外接工具完整性未通过：" + proofFailure);
        }
        File importRoot = importRoot();
        File home = new File(importRoot, "adb-home");
        if (!home.isDirectory() && !home.mkdirs()) throw new IOException("EXTERNAL_ADB_HOME");
        String rootPath = rootfs.getCanonicalPath() + File.separator;
        for (File file : new File[]{loader, adb, fastboot, libDir}) {
            if (!file.getCanonicalPath().startsWith(rootPath)) {
                throw new IOException("EXTERNAL_TOOL_PATH_ESCAPE");
            }
        }
        // Joins the two rootfs library directories with ":" for the loader's --library-path.
        String library = libDir.getAbsolutePath() + ":"
                + new File(rootfs, "lib/aarch64-linux-gnu").getAbsolutePath();
        // HOME keeps adb's key and config files in the import root, and the server port matches
        // this instance's -P value.
        Map<String, String> environment = Map.of(
                "HOME", home.getAbsolutePath(), "ANDROID_ADB_SERVER_PORT",
                Integer.toString(adbPort));
        return new Toolchain(loader.getAbsolutePath(), library, adb.getAbsolutePath(),
                fastboot.getAbsolutePath(), environment, adbPort);
    }

    /**
     * Binds port 0 so the system picks a free port and returns it once the socket closes; if
     * binding fails, the port is 40 000 plus System.nanoTime() modulo 20 000.
     */
    private static int ephemeralPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException unavailable) {
            // Fall back to a time-derived high port.
            return 40_000 + (int) (System.nanoTime() % 20_000);
        }
    }

    /**
     * Maps a reboot target name to the argument appended after "reboot"; "system" maps to none, so
     * a plain reboot is sent, and "fastbootd" is an alias of "fastboot".
     */
    private static String rebootArgument(String target) throws IOException {
        return switch (target) {
            case "system" -> "";
            case "bootloader" -> "bootloader";
            case "fastboot", "fastbootd" -> "fastboot";
            case "recovery" -> "recovery";
            default -> throw new IOException("REBOOT_TARGET");
        };
    }

    /** Reboots through fastboot when the USB target is in fastboot mode,
     * otherwise through adb after re-verifying the binding. */
    private JSONObject reboot(ExternalTargetBinding target, String name) throws Exception {
        String argument = rebootArgument(name);
        if (!target.wireless()
                && fastbootVisible(target.serial)) {
            Toolchain toolchain = toolchain();
            List<String> argv = new ArrayList<>(toolchain.fastbootPrefix(
                    target.serial, "reboot"));
            if (!argument.isEmpty()) argv.add(argument);
            String raw = run(argv, toolchain.environment(), 60_000L);
            return new JSONObject().put("serial", target.serial).put("via", "fastboot")
                    .put("output", SensitiveData.redact(raw));
        }
        verifyBinding(target);
        List<String> argv = new ArrayList<>(List.of("reboot"));
        if (!argument.isEmpty()) argv.add(argument);
        List<ExternalStepOutput.Step> outputs = runAdbSteps(target.serial, List.of(argv),
                60_000L, false);
        ExternalStepOutput.Step raw = outputs.isEmpty() ? null : outputs.get(0);
        // Exit 0 is only enqueued acceptance; it cannot prove that the requested
        // reboot mode occurred. UNKNOWN therefore has a dedicated state distinct
        // from both success and failure.
        String state = raw == null || raw.unknown() ? "UNKNOWN"
                : raw.ok() ? "SENT" : "FAILED";
        return new JSONObject().put("serial", target.serial).put("via", "adb")
                .put("state", state).put("output", raw == null
                        ? "" : SensitiveData.redact(raw.body()));
    }

    /**
     * Runs a bounded "fastboot devices" for the serial and looks for it in the listing.
     */
    private boolean fastbootVisible(String serial) throws Exception {
        Toolchain toolchain = toolchain();
        return listsSerial(run(toolchain.fastbootPrefix(serial, "devices"),
                toolchain.environment(), OBSERVE_TIMEOUT_MS), serial);
    }

    /**
     * A line matches only when it starts with the serial followed by a tab or space, so
     * "ABC1234\tfastboot" does not match serial "ABC123".
     */
    private static boolean listsSerial(String raw, String serial) {
        for (String line : raw.split("\r?\n|\r", -1)) {
            String value = line.trim();
            if (value.startsWith(serial + "\t") || value.startsWith(serial + " ")) {
                return true;
            }
        }
        return false;
    }

    // ============================================================
    // Confirmed software install.
    // ============================================================

    /** Read-only install preview shown before confirmation. */
    public JSONObject describeInstall(String name) throws Exception {
        requireReady();
        ExternalTargetBinding target = requireBinding();
        File file = importedFile(name);
        ExternalImageProof proof = ExternalImageProof.verify(file, importRoot());
        ExternalInstallPlan.Kind kind = kindOf(file);
        if (kind == ExternalInstallPlan.Kind.AAB) {
            throw new IOException("[NOT_SUPPORTED] AAB 是发布格式，请先用 bundletool 生成 APKS");
        }
        if (kind == ExternalInstallPlan.Kind.UNKNOWN) {
            throw new IOException("[NOT_SUPPORTED] 不认识的安装文件");
        }
        String level = kind == ExternalInstallPlan.Kind.MODULE_ZIP ? "L2" : "L1";
        return new JSONObject().put("serial", target.serial)
                .put("product", target.product).put("epoch", target.epoch)
                .put("wireless", target.wireless()).put("file", file.getName())
                .put("name", displayName(file.getName()))
                .put("size", proof.size).put("sha256", proof.sha256)
                .put("kind", kind.name()).put("level", level);
    }

    /** Re-verifies the bound target and the imported file's hash against the
     * confirmed values, then runs the install plan for the file's kind. */
    public JSONObject install(String name, String expectedSha256, long expectedEpoch)
            throws Exception {
        requireConfirmationScope();
        requireReady();
        ExternalTargetBinding target = requireBinding();
        if (target.epoch != expectedEpoch) {
            throw new IOException("TARGET_BINDING_CHANGED_AFTER_CONFIRM");
        }
        File file = importedFile(name);
        ExternalImageProof proof = ExternalImageProof.verify(file, importRoot());
        if (!proof.sha256.equals(expectedSha256)) {
            throw new IOException("IMPORT_FILE_CHANGED_AFTER_CONFIRM");
        }
        verifyBinding(target); // immediately before dispatch as well

        ExternalInstallPlan.Kind kind = kindOf(file);
        String serial = target.serial;
        JSONObject result = new JSONObject()
                .put("serial", serial).put("kind", kind.name())
                .put("sha256", proof.sha256);
        JSONArray steps = new JSONArray();
        result.put("steps", steps);

        File unpack = null;
        try {
            switch (kind) {
                case APK -> {
                    // A plain APK's plan depends on whether the target has root.
                    boolean root = probeRoot(serial).root;
                    result.put("root", root);
                    return finish(result, runPlan(serial, ExternalInstallPlan
                            .apk(serial, file.getPath(), root), steps));
                }
                case SPLIT_BUNDLE, XAPK -> {
                    unpack = newUnpackDir();
                    Bundle bundle = unpackBundle(file, unpack,
                            kind == ExternalInstallPlan.Kind.XAPK);
                    boolean root = probeRoot(serial).root;
                    result.put("root", root).put("splits", bundle.apks.size())
                            .put("obbs", bundle.obbs.size());
                    String state;
                    // With root the splits go through an explicit install session; without it,
                    // through splitsWithoutRoot.
                    if (root) {
                        state = sessionInstall(serial, bundle, steps);
                    } else {
                        state = runPlan(serial, ExternalInstallPlan
                                .splitsWithoutRoot(serial, paths(bundle.apks)), steps);
                    }
                    // Expansion files are pushed only after the APKs finish DONE, one plan each,
                    // stopping at the first state other than DONE.
                    if (state.equals("DONE") && !bundle.obbs.isEmpty()) {
                        for (Obb obb : bundle.obbs) {
                            state = runPlan(serial, ExternalInstallPlan.obb(serial,
                                    obb.packageName, obb.file.getPath(), obb.name), steps);
                            if (!state.equals("DONE")) break;
                        }
                    }
                    return finish(result, state);
                }
                case MODULE_ZIP -> {
                    Probe probe = probeRoot(serial);
                    result.put("root", probe.root).put("manager", probe.manager.name());
                    return finish(result, runPlan(serial, ExternalInstallPlan
                            .module(serial, file.getPath(), probe.manager), steps));
                }
                case PLAIN_ZIP -> {
                    return finish(result, runPlan(serial,
                            ExternalInstallPlan.plainZip(serial, file.getPath()), steps));
                }
                default -> throw new IOException("[NOT_SUPPORTED] 不支持的安装文件");
            }
        } finally {
            if (unpack != null) {
                deleteUnpack(unpack);
                ACTIVE_UNPACKS.remove(unpack.getName());
            }
        }
    }

    /**
     * Sets the overall state; UNKNOWN adds a note to check the target before any retry.
     */
    private static JSONObject finish(JSONObject result, String state) throws Exception {
        result.put("state", state);
        if (state.equals("UNKNOWN")) {
            result.put("note", "存在结果未知的步骤；请先在目标机上核对实际状态，"
                    + "不要直接重试");
        }
        return result;
    }

    /**
     * Strips each plan command to its adb subcommand and runs the whole plan in one session under
     * the install timeout.
     */
    private String runPlan(String serial, List<ExternalInstallPlan.Step> plan,
                           JSONArray steps) throws Exception {
        List<List<String>> commands = new ArrayList<>();
        for (ExternalInstallPlan.Step step : plan) {
            commands.add(clientTail(serial, step.argv()));
        }
        return record(plan, runAdbSteps(serial, commands, INSTALL_TIMEOUT_MS, false), steps);
    }

    /** A step is OK only when it exited cleanly and its output shows no pm
     * failure; recording stops at the first step that is not OK. */
    private static String record(List<ExternalInstallPlan.Step> plan,
                                 List<ExternalStepOutput.Step> outputs,
                                 JSONArray steps) throws Exception {
        // Each step gets NOT_RUN without output, UNKNOWN when its outcome is unknown, OK only for
        // a clean exit without a pm failure, and FAILED otherwise. With three steps where the
        // second fails, two entries are recorded and FAILED is returned.
        for (int i = 0; i < plan.size(); i++) {
            ExternalStepOutput.Step output =
                    i < outputs.size() ? outputs.get(i) : null;
            String state = output == null ? "NOT_RUN"
                    : output.unknown() ? "UNKNOWN"
                    : output.ok() && !pmFailure(output.body()) ? "OK" : "FAILED";
            steps.put(new JSONObject()
                    .put("note", plan.get(i).note())
                    .put("level", plan.get(i).level())
                    .put("state", state)
                    .put("output", output == null ? ""
                            : clip(SensitiveData.redact(output.body()))));
            if (state.equals("UNKNOWN")) return "UNKNOWN";
            if (!state.equals("OK")) return "FAILED";
        }
        return "DONE";
    }

    /**
     * Treats "Failure [", a leading "Error:" or "adb: failed to install" in the output as failure
     * even after a zero exit.
     */
    private static boolean pmFailure(String body) {
        return body != null && (body.contains("Failure [") || body.startsWith("Error:")
                || body.contains("adb: failed to install"));
    }

    /**
     * Keeps at most 2000 characters of recorded output, adding an ellipsis when cut.
     */
    private static String clip(String body) {
        return body.length() <= 2000 ? body : body.substring(0, 2000) + "…";
    }

    /**
     * Runs in two sessions: the prepare plan, whose last output must carry the session id, then
     * the write and commit steps for that session with the split sizes. If the second run fails
     * before reaching its last step the session is abandoned, and the abandon is recorded as an
     * extra step without changing the returned state.
     */
    private String sessionInstall(String serial, Bundle bundle, JSONArray steps)
            throws Exception {
        // Sizes are per-split file lengths and total is their sum, passed to the session planners.
        long[] sizes = new long[bundle.apks.size()];
        long total = 0;
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = bundle.apks.get(i).length();
            total += sizes[i];
        }
        List<ExternalInstallPlan.Step> prepare = ExternalInstallPlan
                .sessionPrepare(serial, paths(bundle.apks), total);
        List<List<String>> prepareCommands = new ArrayList<>();
        for (ExternalInstallPlan.Step step : prepare) {
            prepareCommands.add(clientTail(serial, step.argv()));
        }
        List<ExternalStepOutput.Step> prepared = runAdbSteps(serial,
                prepareCommands, INSTALL_TIMEOUT_MS, false);
        String state = record(prepare, prepared, steps);
        if (!state.equals("DONE")) return state;
        long session = ExternalInstallPlan
                .parseSessionId(prepared.get(prepared.size() - 1).body());
        // A negative parsed id means no session id was found in the prepare output.
        if (session < 0) return "FAILED";
        List<ExternalInstallPlan.Step> rest = ExternalInstallPlan
                .sessionSteps(serial, session, sizes);
        List<List<String>> commands = new ArrayList<>();
        for (ExternalInstallPlan.Step step : rest) {
            commands.add(clientTail(serial, step.argv()));
        }
        List<ExternalStepOutput.Step> outputs = runAdbSteps(serial, commands,
                INSTALL_TIMEOUT_MS, false);
        state = record(rest, outputs, steps);
        // Once the run reached the final (commit) step the session may already
        // be committed, so it is abandoned only when the run stopped earlier.
        boolean committed = outputs.size() >= rest.size() - 1;
        // With four steps in rest, three or more outputs count as reaching the commit, so no
        // abandon is sent.
        if (state.equals("FAILED") && !committed) {
            ExternalInstallPlan.Step abandon = ExternalInstallPlan
                    .sessionAbandon(serial, session);
            record(List.of(abandon), runAdbSteps(serial,
                    List.of(clientTail(serial, abandon.argv())),
                    60_000L, false), steps);
        }
        return state;
    }

    /**
     * Result of probing the target: whether it has root and which manager was recognized.
     */
    private static final class Probe {
        final boolean root;
        final ExternalInstallPlan.RootManager manager;

        Probe(boolean root, ExternalInstallPlan.RootManager manager) {
            this.root = root; this.manager = manager;
        }
    }

    /** Detects root on the target and, when present, its root manager. */
    private Probe probeRoot(String serial) throws Exception {
        List<List<String>> detection = new ArrayList<>();
        for (List<String> step : ExternalInstallPlan.detectCommands(serial)) {
            detection.add(clientTail(serial, step));
        }
        List<ExternalStepOutput.Step> outputs = runAdbSteps(serial, detection, 60_000L, true);
        if (outputs.size() <= 0 || !outputs.get(0).ok()
                || !outputs.get(0).body().trim().equals("0")) {
            return new Probe(false,
                    ExternalInstallPlan.RootManager.NONE);
        }
        boolean magisk = outputs.size() > 1 && outputs.get(1).ok(),
                ksu = outputs.size() > 2 && outputs.get(2).ok(),
                apatch = outputs.size() > 3 && outputs.get(3).ok();
        return new Probe(true, ExternalInstallPlan.detect(magisk, ksu, apatch));
    }

    /**
     * Absolute paths of the rootfs loader, library path, adb and fastboot plus the environment and
     * port; each binary runs by invoking the loader with --library-path.
     */
    private static final class Toolchain {
        final String loader; final String libraryPath; final String adb;
        final String fastboot; final Map<String, String> environment; final int port;

        Toolchain(String loader, String libraryPath, String adb, String fastboot,
                  Map<String, String> environment, int port) {
            this.loader = loader; this.libraryPath = libraryPath;
            this.adb = adb; this.fastboot = fastboot;
            this.environment = environment; this.port = port;
        }

        Map<String, String> environment() { return environment; }
        /**
         * Returns a new mutable list on each call so callers can append arguments.
         */
        List<String> adbPrefix() {
            return new ArrayList<>(List.of(loader, "--library-path", libraryPath, adb));
        }

        /**
         * Foreground server command on this instance's port, passed to RootShell alongside the
         * client commands.
         */
        List<String> adbServer() {
            List<String> argv = adbPrefix();
            argv.add("-P"); argv.add(Integer.toString(port));
            argv.add("nodaemon"); argv.add("server");
            return argv;
        }
        /**
         * Always selects the given serial with -s before the extra arguments.
         */
        List<String> fastbootPrefix(String serial, String... args) {
            ArrayList<String> argv = new ArrayList<>(List.of(
                    loader, "--library-path", libraryPath, fastboot, "-s", serial));
            Collections.addAll(argv, args);
            return argv;
        }
    }

    /**
     * Returns the canonical form of the first candidate that is a regular file whose canonical
     * path lies inside root, or null when none qualifies.
     */
    private File first(File root, String... candidates) throws IOException {
        for (String candidate : candidates) {
            File file = new File(root, candidate);
            if (file.isFile() && file.getCanonicalPath()
                    .startsWith(root.getCanonicalPath() + File.separator)) {
                return file.getCanonicalFile();
            }
        }
        return null;
    }
}
