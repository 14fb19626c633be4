package com.talverex.app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.util.ColdInstallPackages;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AutoCloseable so that close() both stops the accept loop and breaks any read or write
 * blocked on the active connection.
 */
final class BrowserOriginRestoreServer implements AutoCloseable {
    /**
     * LIMIT caps one request body and the declared total of all parts at 256 MiB. STORAGE_LIMIT
     * caps all restore directories under the shared root at 1 GiB, counting bytes still reserved
     * by manifests.
     */
    private static final long LIMIT = 256L * 1024L * 1024L, STORAGE_LIMIT = 1024L * 1024L * 1024L;
    /**
     * Static, so it serialises quota checks and reservations across every instance in the process,
     * not just within one server.
     */
    private static final Object CANDIDATE_LOCK = new Object();
    private final ServerSocket listener; private final BackupFileSystem fs; private final LongSupplier clock;
    /**
     * origin is this server's bound address and identifies the uploading client, target identifies
     * the reading client, and secret must accompany every command in the X-DSHA-Restore header.
     */
    private final File directory; private final String origin, target, html, secret;
    private final BooleanSupplier current; private final Runnable captured; private final Consumer<JSONObject> finished;
    /**
     * closed, active and activeDeadline are volatile because the watchdog and outside close()
     * callers read them. An activeDeadline of 0 means no deadline applies.
     */
    private volatile boolean closed; private volatile Socket active; private volatile long activeDeadline; private JSONObject manifest; private String snapshotId;
    /**
     * nextPart is both the index the next upload must use and the count of stored parts.
     * partDigests holds each stored part's SHA-256 in index order, and ready turns true once
     * /captured has sealed the manifest.
     */
    private int nextPart; private boolean responseStarted, ready; private final List<byte[]> partDigests = new ArrayList<>();

    /**
     * Port 0 is accepted here and lets the system pick a free port, which is why origin is built
     * from the bound port rather than from the argument.
     */
    BrowserOriginRestoreServer(BackupFileSystem fs, File privateFiles, int port, String target, String html, LongSupplier clock,
            BooleanSupplier current, Runnable captured, Consumer<JSONObject> finished, String secret) throws Exception {
        if (port < 0 || port > 65535 || !secret.matches("[a-f0-9]{64}")) throw new IOException("RESTORE_PORT_OR_NONCE");
        URI uri = new URI(target);
        if (!"http".equals(uri.getScheme()) || !"127.0.0.1".equals(uri.getHost()) || uri.getPort() < 1 || uri.getPort() > 65535
                || !"/".equals(uri.getRawPath()) || uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawUserInfo() != null)
            throw new IOException("RESTORE_TARGET");
        this.fs = fs; this.clock = clock; this.html = html; this.target = target.substring(0, target.length() - 1);
        this.current = current; this.captured = captured; this.finished = finished; this.secret = secret;
        // The 500 ms accept timeout lets the worker loop recheck closed and current instead of
        // blocking in accept indefinitely. The catch closes the socket so that a failed bind does
        // not leak it.
        listener = new ServerSocket(); try { listener.setReuseAddress(false); listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 4); listener.setSoTimeout(500); }
        catch (Exception e) { listener.close(); throw e; }
        origin = "http://127.0.0.1:" + listener.getLocalPort();
        try {
            // The restores root is prepared through a placeholder child path and then resolved;
            // each restore gets its own UUID-named directory beneath it.
            fs.parents(privateFiles, "host-browser-origin-restores/placeholder"); File root = fs.child(privateFiles, "host-browser-origin-restores");
            // Checking the quota, creating the directory and syncing the root all happen under the
            // lock, so another instance cannot pass the same check before this directory is
            // counted.
            synchronized (CANDIDATE_LOCK) { checkQuota(root, null, 0L); directory = fs.child(root, UUID.randomUUID().toString()); fs.directory(directory); fs.syncDirectory(root); }
            fs.atomic(directory, "source.json", new JSONObject().put("version", 1).put("source", origin).put("target", this.target)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { listener.close(); throw e; }
        // Both threads are daemons, so they do not keep the process alive.
        Thread worker = new Thread(this::serve, "dsha-origin-restore"); worker.setDaemon(true); worker.start();
        // The watchdog shuts the whole server once current turns false. Otherwise it only closes a
        // connection whose deadline has passed, which aborts I/O stuck on a slow client without
        // stopping the server.
        Thread watchdog = new Thread(() -> { while (!closed) { if (!current.getAsBoolean()) { close(); return; }
            Socket socket = active; long deadline = activeDeadline; if (socket != null && deadline > 0 && clock.getAsLong() >= deadline) {
                try { socket.close(); } catch (IOException ignored) {} }
            // An interrupt is treated as shutdown: the interrupt flag is restored and the server
            // is closed.
            try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); close(); break; } } }, "dsha-origin-restore-deadline");
        watchdog.setDaemon(true); watchdog.start();
    }

    BrowserOriginRestoreServer(Context context, int port, String target, BooleanSupplier current, Runnable captured,
            Consumer<JSONObject> finished) throws Exception {
        // Unlike the main constructor, this path rejects port 0 through checkedPort. The page is
        // the HTML asset with its placeholder replaced by the state script, and elapsedRealtime
        // gives deadlines a clock that wall-clock changes do not move.
        this(new AndroidBackupFileSystem(), privateFiles(context), checkedPort(port), target,
                asset(context, "app-integration/browser-origin-restore.html")
                        .replace("/*DSHA_ORIGIN_STATE_SCRIPT*/", asset(context, "app-integration/browser-origin-state.js")),
                SystemClock::elapsedRealtime, current, captured, finished, randomSecret());
    }

    private static File privateFiles(Context context) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        // An unknown data directory fails with COLD_PACKAGE_HOST_ROOT before any binding is
        // attempted.
        if (info == null || info.dataDir == null) throw new IOException("COLD_PACKAGE_HOST_ROOT");
        return privateFiles(new AndroidBackupFileSystem(), new File(info.dataDir), context.getFilesDir());
    }

    static File privateFiles(BackupFileSystem fs, File realDataDirectory, File canonicalFiles) throws IOException {
        ColdInstallPackages.HostRoot root = ColdInstallPackages.bindPrivateFiles(fs, realDataDirectory, canonicalFiles);
        // A binding that fails verification throws here, so its files directory is never returned.
        root.verify(fs); return root.files;
    }

    /**
     * A message from the known set is passed through unchanged; otherwise the exception type picks
     * the code. Because the message is checked first, a BindException whose message is outside the
     * set becomes RESTORE_PORT_OCCUPIED, while IOException("RESTORE_PORT") stays RESTORE_PORT.
     */
    static String failureCode(Throwable failure) {
        String message = failure.getMessage();
        if (message != null && Set.of("COLD_PACKAGE_HOST_ROOT", "COLD_PACKAGE_FILES_LINK_OR_MISSING",
                "COLD_PACKAGE_HOST_ROOT_CHANGED", "PARENT_LINK", "PARENT_LINK_OR_MISSING", "UNSAFE_ROOT",
                "UNSAFE_HOST_PATH", "PERMISSION_DENIED", "NO_SPACE", "SOURCE_CHANGED", "RESTORE_CANCELLED",
                "RESTORE_PREVIEW_CLOSE_UNCONFIRMED", "RESTORE_PORT", "RESTORE_PORT_OR_NONCE", "RESTORE_TARGET",
                "RESTORE_BUDGET_CATALOGUE", "RESTORE_BUDGET_UNKNOWN_RECORD", "RESTORE_BUDGET_MEMBERS",
                "RESTORE_BUDGET_UNKNOWN_MEMBER", "RESTORE_BUDGET_STORAGE", "RESTORE_BUDGET_ACTIVE_RECORDS")
                .contains(message)) return message;
        if (failure instanceof BindException) return "RESTORE_PORT_OCCUPIED";
        if (failure instanceof FileNotFoundException) return "RESTORE_ASSET_UNAVAILABLE";
        if (failure instanceof SecurityException) return "PERMISSION_DENIED";
        return "RESTORE_PREPARE_FAILED";
    }

    private static int checkedPort(int port) throws IOException {
        if (port < 1 || port > 65535) throw new IOException("RESTORE_PORT"); return port;
    }

    private static String randomSecret() {
        byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
        // Masking with 255 keeps negative bytes from printing as ffffffxx, so 32 bytes always give
        // the 64 lowercase hex digits the main constructor requires.
        StringBuilder result = new StringBuilder(); for (int i = 0; i < bytes.length; i++) result.append(String.format(Locale.ROOT, "%02x", bytes[i] & 255));
        return result.toString();
    }

    /**
     * Throws a RESTORE_BUDGET code if the catalogue size, any directory's member count, the number
     * of unfinished restores or the total bytes plus extra would exceed its limit. exclude is
     * skipped entirely, so a caller can replace its own directory's usage with an estimate in
     * extra.
     */
    private void checkQuota(File root, File exclude, long extra) throws Exception {
        List<String> children = fs.list(root);
        if (children.size() > 512) throw new IOException("RESTORE_BUDGET_CATALOGUE");
        int active = 0; for (String childName : children) {
            File directory = fs.child(root, childName);
            if (!fs.stat(directory).type.equals("DIRECTORY")) throw new IOException("RESTORE_BUDGET_UNKNOWN_RECORD");
            // A directory counts as active until it holds a restore-result.json file. Finished
            // directories still count toward storage.
            if (exclude != null && directory.equals(exclude)) continue; if (!fs.stat(fs.child(directory, "restore-result.json")).type.equals("FILE")) active++;
            List<String> names = fs.list(directory); if (names.size() > 10_260) throw new IOException("RESTORE_BUDGET_MEMBERS");
            // Every member must be a plain file. part- files are summed separately so they can be
            // set against the declared sizes below.
            long bytes = 0, parts = 0; for (String name : names) { File member = fs.child(directory, name); BackupFileSystem.Node node = fs.stat(member); if (!node.type.equals("FILE")) throw new IOException("RESTORE_BUDGET_UNKNOWN_MEMBER"); bytes += node.size; if (name.startsWith("part-")) parts += node.size; }
            File manifest = fs.child(directory, "manifest.json"); if (!fs.stat(manifest).type.equals("FILE")) manifest = null;
            // Count declared parts that have not been written yet against the budget.
            if (manifest != null) { JSONArray sizes = new JSONObject(new String(fs.small(manifest, 16 * 1024 * 1024), StandardCharsets.UTF_8)).getJSONArray("parts");
                // With declared parts of 100 and 200 bytes and only part-0 written, 100 is already
                // counted and max(0, 300 − 100) = 200 more is reserved. The clamp keeps the
                // reservation from going negative.
                long declared = 0; for (int part = 0; part < sizes.length(); part++) declared += sizes.getLong(part); bytes += Math.max(0, declared - parts); }
            // The sum is checked after each directory so an oversized catalogue fails early. The
            // check after the loop also covers an empty root, where only extra counts.
            extra += bytes; if (extra > STORAGE_LIMIT) throw new IOException("RESTORE_BUDGET_STORAGE");
        } if (active >= 64) throw new IOException("RESTORE_BUDGET_ACTIVE_RECORDS"); if (extra > STORAGE_LIMIT) throw new IOException("RESTORE_BUDGET_STORAGE");
    }

    String origin() { return origin; } String secret() { return secret; }
    private static String asset(Context context, String name) throws IOException {
        try (InputStream input = context.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return output.toString("UTF-8"); }
    }

    /**
     * Each accepted connection serves one request and is then closed by try-with-resources,
     * matching the Connection: close header. Accept timeouts land in the ignored catch, and the
     * loop rechecks its condition.
     */
    private void serve() {
        while (!closed && current.getAsBoolean()) {
            try (Socket socket = listener.accept()) {
                active = socket; socket.setSoTimeout(5_000);
                // If no status line has been written yet, a fallback reply is sent: 507 for
                // RESTORE_BUDGET codes and 400 otherwise, with CORS allowing the target origin.
                // Once headers are out, the connection is simply closed.
                try { request(socket); } catch (Exception e) { if (!closed && !responseStarted) respond(socket, e.getMessage() != null && e.getMessage().startsWith("RESTORE_BUDGET") ? 507 : 400, null, target); }
            } catch (Exception ignored) {
            } finally { active = null; activeDeadline = 0; }
        }
        // Reached once the server is closed or no longer current, so a stale instance releases its
        // port.
        close();
    }

    /**
     * Checks run in a fixed order: Host, Origin, preflight, the page, the secret, then per-command
     * origin rules. Nothing past the page is reachable without the nonce.
     */
    private void request(Socket socket) throws Exception {
        // responseStarted is a field, so it is reset for each request. The header phase has a 15 s
        // deadline, enforced both in the loop and by the watchdog closing the socket.
        responseStarted = false; requireCurrent(); InputStream input = socket.getInputStream(); long headerDeadline; activeDeadline = headerDeadline = clock.getAsLong() + 15_000; ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        // Read byte by byte until the blank line (CRLF CRLF) that ends the headers.
        int matched = 0; while (matched < 4) { if (headerBytes.size() >= 16_384 || clock.getAsLong() > headerDeadline) throw new IOException("RESTORE_HEADER_LIMIT");
            int value = input.read(); if (value < 0) throw new EOFException(); headerBytes.write(value);
            // matched counts how much of CRLF CRLF has been seen: \r\n\r\n moves it to 1, 2, 3 and
            // 4. Any other byte, including a second \r directly after \r, resets it to 0.
            matched = value == '\r' && matched == 0 ? 1 : matched == 1 && value == '\n' ? 2 : matched == 2 && value == '\r' ? 3 : matched == 3 && value == '\n' ? 4 : 0; }
        // split drops trailing empty strings, so the terminating blank line leaves no empty header
        // entry.
        String[] lines = headerBytes.toString("ISO-8859-1").split("\r\n");
        // The query is cut off, so /part/3?x routes as /part/3.
        String[] request = lines[0].split(" "); if (request.length != 3) throw new IOException("RESTORE_REQUEST"); String method = request[0], path = request[1].split("\\?", 2)[0];
        Map<String, String> headers = new HashMap<>(); for (int index = 1; index < lines.length; index++) { int separator = lines[index].indexOf(':');
            // Names are lowercased for lookup, and a repeated name is rejected rather than letting
            // one copy win.
            if (separator <= 0) throw new IOException("RESTORE_HEADER"); if (headers.put(lines[index].substring(0, separator).toLowerCase(Locale.ROOT), lines[index].substring(separator + 1).trim()) != null)
                throw new IOException("RESTORE_DUPLICATE_HEADER"); }
        // A missing Host header, or one naming anything but this exact loopback port, gets 403.
        if (!headers.getOrDefault("host", "").equals("127.0.0.1:" + listener.getLocalPort())) { respond(socket, 403, null, null); return; }
        String cors = headers.get("origin");
        // A request without Origin passes here; one that carries an Origin must match this server
        // or the target.
        if (cors != null && !cors.equals(origin) && !cors.equals(target)) { respond(socket, 403, null, null); return; }
        // Preflight is answered before the nonce check, echoing the caller's origin, because
        // browser preflights carry no custom header values.
        if (method.equals("OPTIONS")) { respond(socket, 204, null, cors); return; }
        if (method.equals("GET") && path.equals("/__dsha/browser-origin-restore")) {
            respond(socket, 200, html.getBytes(StandardCharsets.UTF_8), null, "text/html; charset=utf-8"); return;
        }
        // A missing header is compared as an empty value and never matches the 64-digit secret.
        if (!MessageDigest.isEqual(secret.getBytes(StandardCharsets.US_ASCII), headers.getOrDefault("x-dsha-restore", "").getBytes(StandardCharsets.US_ASCII))) {
            respond(socket, 403, null, null); return; } requireCurrent();
        boolean sourceCommand = method.equals("POST") && (path.equals("/manifest") || path.startsWith("/part/") || path.equals("/captured"));
        boolean targetRead = method.equals("GET") && (path.equals("/manifest") || path.startsWith("/part/") || path.equals("/snapshot"));
        boolean targetCommand = method.equals("POST") && (path.startsWith("/verify/") || path.equals("/finished"));
        // Uploads must come from this server's own origin, and reads, verifications and the final
        // report must come from the target. A request without Origin fails both checks.
        if ((sourceCommand && !origin.equals(cors)) || ((targetRead || targetCommand) && !target.equals(cors))) { respond(socket, 403, null, cors); return; }
        if (method.equals("GET") && path.equals("/lease")) { respond(socket, 200, "{}".getBytes(StandardCharsets.UTF_8), cors); return; }
        if (method.equals("GET") && ready && path.equals("/snapshot")) { respond(socket, 200, new JSONObject().put("snapshot", snapshotId).toString().getBytes(StandardCharsets.UTF_8), cors); return; }
        if (headers.containsKey("transfer-encoding")) { respond(socket, 400, null, cors); return; }
        // The manifest, parts and snapshot id are readable only once ready; before that, these
        // GETs fall through to 405.
        if (method.equals("GET") && ready && path.equals("/manifest")) { byte[] bytes = fs.small(fs.child(directory, "manifest.json"), 16 * 1024 * 1024); respond(socket, 200, bytes, cors); return; }
        // Only stored indexes can be read. Headers go out first with the file size, so a later
        // failure just closes the connection, and the body gets a 120 s deadline.
        if (method.equals("GET") && ready && path.matches("/part/[0-9]+")) { int index = Integer.parseInt(path.substring(6)); if (index < 0 || index >= nextPart) throw new IOException("RESTORE_PART"); File file = fs.child(directory, "part-" + index); BackupFileSystem.Node node = fs.stat(file); headers(socket, 200, node.size, cors, "application/octet-stream"); long deadline; activeDeadline = deadline = clock.getAsLong() + 120_000;
            try (InputStream partInput = fs.read(file, node)) { copy(partInput, socket.getOutputStream(), node.size, deadline); } return; }
        if (!method.equals("POST")) { respond(socket, 405, null, cors); return; }
        // A missing Content-Length becomes -1 and fails, as does anything over 256 MiB. A
        // non-numeric value throws and is answered with 400.
        long length = Long.parseLong(headers.getOrDefault("content-length", "-1")); if (length < 0 || length > LIMIT) throw new IOException("RESTORE_SIZE");
        socket.setSoTimeout(20_000); long bodyDeadline = clock.getAsLong() + 120_000; activeDeadline = bodyDeadline;
        // The target re-uploads a part it received, and the body is hashed and discarded. The
        // answer is 200 only if the hash equals the digest taken when the part was stored; a
        // length that differs from the declared size gets 409 before any read.
        if (path.matches("/verify/[0-9]+") && ready) {
            int part = Integer.parseInt(path.substring(8));
            if (part < 0 || part >= nextPart || length != manifest.getJSONArray("parts").getLong(part)) { respond(socket, 409, null, cors); return; }
            MessageDigest verification = MessageDigest.getInstance("SHA-256");
            copy(new DigestInputStream(input, verification), new OutputStream() { @Override public void write(int value) { } @Override public void write(byte[] bytes, int offset, int count) { } }, length, bodyDeadline);
            respond(socket, MessageDigest.isEqual(verification.digest(), partDigests.get(part)) ? 200 : 409, "{}".getBytes(StandardCharsets.UTF_8), cors); return;
        }
        // The manifest is accepted once; a second manifest falls to the final 409.
        if (path.equals("/manifest") && manifest == null) {
            if (length > 16 * 1024 * 1024) throw new IOException("RESTORE_METADATA_LIMIT"); ByteArrayOutputStream buffer = new ByteArrayOutputStream(); copy(input, buffer, length, bodyDeadline);
            // partSha256 is reserved for the digests this server adds at capture, so a client
            // cannot supply its own.
            JSONObject candidate = new JSONObject(buffer.toString("UTF-8")); if (candidate.has("partSha256")) throw new IOException("RESTORE_METADATA_FIELD"); validate(candidate);
            synchronized (CANDIDATE_LOCK) {
                // The reservation covers twice the manifest length, 4096 bytes of slack, every
                // declared part and 80 bytes per part. A 1,000-byte manifest with parts of 500 and
                // 700 bytes reserves 2,000 + 4,096 + 1,200 + 160 = 7,456.
                long extra = length * 2 + 4096; JSONArray candidateParts = candidate.getJSONArray("parts"); for (int index = 0; index < candidateParts.length(); index++) extra += candidateParts.getLong(index); extra += candidateParts.length() * 80L;
                // This directory is excluded because the estimate replaces its usage. Writing the
                // manifest inside the lock keeps another instance from reserving the same space in
                // between.
                File root = directory.getParentFile(); checkQuota(root, directory, extra); requireCurrent();
                fs.atomic(directory, "manifest.json", buffer.toByteArray()); manifest = candidate;
            }
        } else if (path.equals("/part/" + nextPart) && manifest != null && !ready) {
            // Parts arrive strictly in order. With parts [500, 700], the second upload must be
            // /part/1 with Content-Length 700.
            if (length != manifest.getJSONArray("parts").getLong(nextPart)) throw new IOException("RESTORE_PART_LENGTH");
            requireCurrent(); File partFile = fs.child(directory, "part-" + nextPart); MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest is taken while writing. The file is then read back from disk and hashed
            // again, so a size or hash mismatch shows that what landed on disk differs from what
            // was received.
            try (OutputStream fileOutput = fs.create(partFile)) { copy(input, new DigestOutputStream(fileOutput, digest), length, bodyDeadline); }
            BackupFileSystem.Node copied = fs.stat(partFile); if (copied.size != length) throw new IOException("RESTORE_PART_READBACK");
            MessageDigest verified = MessageDigest.getInstance("SHA-256");
            // A deadline of 0 disables the time limit for this local read-back, though current is
            // still checked on every chunk.
            try (InputStream copiedInput = fs.read(partFile, copied)) { copy(new DigestInputStream(copiedInput, verified), new OutputStream() { @Override public void write(int value) { } @Override public void write(byte[] bytes, int offset, int count) { } }, length, 0); }
            byte[] expected = digest.digest(); if (!MessageDigest.isEqual(expected, verified.digest())) throw new IOException("RESTORE_PART_DIGEST");
            // The part is counted only after the directory sync, so a failure anywhere above
            // leaves nextPart unchanged and the same index must be sent again.
            partDigests.add(expected); fs.syncDirectory(directory); nextPart++;
        } else if (path.equals("/captured") && manifest != null && nextPart == manifest.getJSONArray("parts").length() && !ready && length <= 4096) {
            // /captured needs every declared part stored; its body of at most 4096 bytes is
            // drained and ignored. The digests are rendered as lowercase hex in part order.
            copy(input, new ByteArrayOutputStream(), length, bodyDeadline); JSONArray partDigestText = new JSONArray();
            for (byte[] digest : partDigests) { StringBuilder text = new StringBuilder(); for (byte value : digest) text.append(String.format(Locale.ROOT, "%02x", value & 255)); partDigestText.put(text.toString()); }
            requireCurrent(); manifest.put("partSha256", partDigestText);
            // Append the digests to the stored manifest text instead of reserialising it.
            String serialised = new String(fs.small(fs.child(directory, "manifest.json"), 16 * 1024 * 1024), StandardCharsets.UTF_8).trim();
            // Replacing the final } keeps the client's bytes otherwise unchanged. validate
            // requires several fields, so the object is never empty and the comma always follows a
            // member; for example {"version":1,...} becomes {"version":1,...,"partSha256":[...]}.
            byte[] rewritten = (serialised.substring(0, serialised.length() - 1) + ",\"partSha256\":" + partDigestText.toString() + "}")
                    .getBytes(StandardCharsets.UTF_8);
            fs.atomic(directory, "manifest.json", rewritten); StringBuilder snapshot = new StringBuilder();
            // The snapshot id is the SHA-256 of the rewritten bytes, so it names exactly what
            // /manifest will serve.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(rewritten)) snapshot.append(String.format(Locale.ROOT, "%02x", value & 255));
            // The reply is flushed before captured runs, and the early return skips the shared 200
            // at the end.
            snapshotId = snapshot.toString(); fs.atomic(directory, "captured.json", "{\"complete\":true}".getBytes(StandardCharsets.UTF_8)); ready = true; respond(socket, 200, "{}".getBytes(StandardCharsets.UTF_8), cors); captured.run(); return;
        } else if (path.equals("/finished") && ready && length <= 4096) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); copy(input, bytes, length, bodyDeadline); JSONObject result = new JSONObject(bytes.toString("UTF-8"));
            // A report naming any other snapshot, or lacking a 64-digit lowercase hex candidate,
            // gets 409.
            if (!snapshotId.equals(result.optString("snapshot")) || !result.optString("candidate").matches("[a-f0-9]{64}")) { respond(socket, 409, null, cors); return; }
            // A missing count makes getInt throw, so the request is answered with 400.
            for (String key : new String[] { "applied", "conflicts", "unknown" }) if (result.getInt(key) < 0 || result.getInt(key) > 10_000) throw new IOException("RESTORE_RESULT");
            // The result file marks this directory finished for checkQuota's active count. current
            // is checked on both sides of the write, so finished is not called for a replaced
            // instance.
            requireCurrent(); fs.atomic(directory, "restore-result.json", bytes.toByteArray()); requireCurrent(); finished.accept(result);
        } else { respond(socket, 409, null, cors); return; }
        respond(socket, 200, "{}".getBytes(StandardCharsets.UTF_8), cors);
    }

    private void validate(JSONObject value) throws Exception {
        // Runs before any space is reserved: the manifest must be version 1 and declare this
        // server's origin as its source.
        if (value.getInt("version") != 1 || !origin.equals(value.getString("source"))) throw new IOException("RESTORE_SOURCE");
        JSONArray rows = value.getJSONArray("rows"), images = value.getJSONArray("images"), parts = value.getJSONArray("parts");
        if (rows.length() > 4096 || images.length() > 512 || parts.length() > 10_240) throw new IOException("RESTORE_COUNT");
        Set<String> keys = new HashSet<>();
        for (int index = 0; index < rows.length(); index++) { JSONObject row = rows.getJSONObject(index); String key = row.getString("key");
            // Row keys must be the exact reading-position key or start with one of the two
            // prefixes.
            if (!key.equals("dsha.reading-position") && !key.startsWith("dsh.conversation.") && !key.startsWith("dsh.sidebar-right.v1.")) throw new IOException("RESTORE_KEY");
            if (key.length() > 560 || row.getString("value").length() > 2 * 1024 * 1024 || !keys.add(key)) throw new IOException("RESTORE_KEY_LIMIT"); }
        // The running total is capped as well as each part; parts of 200 MiB and 100 MiB fail at
        // the second part with RESTORE_TOTAL_SIZE.
        long total = 0; for (int index = 0; index < parts.length(); index++) { long size = parts.getLong(index); if (size < 0 || size > LIMIT) throw new IOException("RESTORE_PART_SIZE"); total += size; if (total > LIMIT) throw new IOException("RESTORE_TOTAL_SIZE"); }
        Set<Integer> usedParts = new HashSet<>(); Set<String> imageIds = new HashSet<>();
        for (int index = 0; index < images.length(); index++) { JSONObject image = images.getJSONObject(index); String id = image.getString("id"), revision = image.getString("revision");
            if (id.isEmpty() || id.length() > 512 || revision.isEmpty() || revision.length() > 160 || !imageIds.add(id)) throw new IOException("RESTORE_IMAGE_ID");
            JSONArray files = image.getJSONArray("files"); if (files.length() > 20) throw new IOException("RESTORE_IMAGE_COUNT");
            long imageBytes = 0; for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) { JSONObject file = files.getJSONObject(fileIndex); int part = file.getInt("part");
                // A part may be claimed by only one file across all images, and the file's byte
                // count must equal the part's declared size.
                if (part < 0 || part >= parts.length() || !usedParts.add(part) || file.getLong("bytes") != parts.getLong(part) || !file.getString("type").startsWith("image/")) throw new IOException("RESTORE_IMAGE_PART");
                imageBytes += file.getLong("bytes"); }
            if (image.getLong("bytes") != imageBytes) throw new IOException("RESTORE_IMAGE_BYTES"); }
        // Together with the claim-once rule, this means every part belongs to exactly one image
        // file.
        if (usedParts.size() != parts.length()) throw new IOException("RESTORE_UNUSED_PART");
    }

    /**
     * Closes the server as well as throwing, so the first request that notices a stale instance
     * also stops it.
     */
    private void requireCurrent() throws IOException { if (closed || !current.getAsBoolean()) { close(); throw new IOException("RESTORE_INSTANCE_CHANGED"); } }
    /**
     * Moves exactly remaining bytes or throws: a short stream raises EOFException, and each chunk
     * rechecks current and the deadline.
     */
    private void copy(InputStream input, OutputStream output, long remaining, long deadline) throws IOException {
        byte[] buffer = new byte[32 * 1024]; while (remaining > 0) { requireCurrent(); if (deadline > 0 && clock.getAsLong() > deadline) throw new IOException("RESTORE_BODY_DEADLINE"); int read = input.read(buffer, 0,
            (int) Math.min(remaining, buffer.length)); if (read < 0) throw new EOFException(); output.write(buffer, 0, read); remaining -= read; }
        // The deadline is checked once more after the last chunk, so a transfer that ends exactly
        // at the deadline still fails.
        if (deadline > 0 && clock.getAsLong() >= deadline) throw new IOException("RESTORE_BODY_DEADLINE"); output.flush();
    }

    private void headers(Socket socket, int status, long length, String cors, String type) throws IOException {
        // responseStarted is set first so that serve's fallback never writes a second status line.
        // CORS headers appear only when cors is non-null.
        responseStarted = true; String cross = cors == null ? "" : "Access-Control-Allow-Origin: " + cors + "\r\nAccess-Control-Allow-Headers: X-DSHA-Restore, Content-Type\r\n"
                + "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\nVary: Origin\r\n";
        String value = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Response") + "\r\nConnection: close\r\nCache-Control: no-store\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + length + "\r\n" + cross + "X-Content-Type-Options: nosniff\r\n\r\n";
        socket.getOutputStream().write(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The last parameter is the allowed CORS origin rather than necessarily this.target, and null
     * omits the CORS headers. A null body is sent with Content-Length 0.
     */
    private void respond(Socket socket, int status, byte[] body, String target) throws IOException { respond(socket, status, body, target, "application/json"); }
    private void respond(Socket socket, int status, byte[] body, String target, String type) throws IOException { headers(socket, status, body == null ? 0 : body.length, target, type);
        if (body != null) socket.getOutputStream().write(body); socket.getOutputStream().flush(); }

    /**
     * Closing the listener wakes accept, and closing the active socket breaks a blocked read or
     * write. The restore directory stays on disk.
     */
    @Override public void close() { closed = true; try { listener.close(); } catch (IOException ignored) { } Socket socket = active;
        if (socket != null) try { socket.close(); } catch (IOException ignored) { } }
}
