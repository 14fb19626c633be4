/*
 * Keeps a registry of Storage Access Framework document trees in a private SharedPreferences file
 * and admits a tree only once the resolver's persisted-permission list shows it readable. add
 * first commits a pending record of the flags held before and the flags requested, then takes the
 * permission. The later cleanup pass compares those numbers with live flags and releases whatever
 * an interrupted add or failed forget left behind. list, lookup and find rebuild Grant snapshots
 * by joining the stored URI set with live persisted flags. One static lock guards the stored sets
 * in add, forget and cleanup, while label queries run outside it.
 */
package com.talverex.app.saf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.provider.DocumentsContract;

import androidx.core.provider.DocumentsContractCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Android SAF tree grants persisted by the system. The registry maps opaque
 * ids to URIs and records a tree only after Android reports the persisted grant.
 */
public final class SafGrants {
    /**
     * Cap on stored tree URIs; add rejects a new URI once the set holds this many, but re-adding a
     * URI already in the set still passes.
     */
    public static final int MAX_TREES = 8;
    private static final String PREFS = "saf_grants";
    /**
     * Per-URI keys are built by appending uri.toString() to a prefix, e.g. KEY_APP + uri; KEY_URIS
     * and KEY_PENDING instead name string sets of URI strings.
     */
    private static final String KEY_APP = "app:";
    private static final String KEY_URIS = "uris";
    private static final String KEY_WRITABLE = "writable:";
    static final String KEY_LABEL = "label:";
    static final String KEY_PENDING = "pending";
    /**
     * Pending entries store decimal masks: the flags held before an attempt and the flags
     * requested by it; KEY_ACQUIRED stores "r"/"w" letters for flags this class itself gained, so
     * forget leaves flags that predated it alone.
     */
    static final String KEY_PENDING_BEFORE = "pending-before:";
    static final String KEY_PENDING_INTENT = "pending-intent:";
    static final String KEY_ACQUIRED = "acquired:";
    /**
     * Process-wide monitor serializing the read-copy-write of the stored sets together with the
     * permission calls that go with them.
     */
    private static final Object LOCK = new Object();
    /**
     * Internal bitmask, converted to Intent grant flags by intentFlags and rebuilt from
     * UriPermission by flagsOf; stored masks depend on these values.
     */
    static final int READ = 1;
    static final int WRITE = 2;
    /**
     * Timeout in milliseconds handed to SafTree.newDeadline for every root-name query; non-final
     * so package code can change it.
     */
    static long labelDeadlineMs = 15000L;

    private SafGrants() {
    }

    /**
     * Snapshot of one registered tree: canWrite and readable mirror the live persisted flags,
     * writable also requires the stored preference, and valid is true when either flag still
     * persists.
     */
    public static final class Grant {
        public final String id;
        public final Uri uri;
        public final String app;
        public final String label;
        public final boolean writable;
        public final boolean canWrite;
        public final boolean readable;
        public final boolean valid;

        Grant(String id, Uri uri, String app, String label, boolean writable,
              boolean canWrite, boolean readable, boolean valid) {
            this.id = id;
            this.uri = uri;
            this.app = app;
            this.label = label;
            this.writable = writable;
            this.canWrite = canWrite;
            this.readable = readable;
            this.valid = valid;
        }

        /** Human-readable description: app and folder label. */
        public String summary() {
            // Without a cached label the last path segment is shown, which for a tree URI is its
            // tree document id; the app name is prefixed with " · " only when non-empty.
            String doc = label != null && !label.isEmpty()
                    ? label : uri.getLastPathSegment();
            return app == null || app.isEmpty() ? doc : app + " · " + doc;
        }
    }

    /**
     * Outcome of add; failure is one of the code strings add returns and is null on success, and
     * readable/writable reflect persisted flags, not the request.
     */
    public static final class AddResult {
        public final boolean added;
        public final boolean readable;
        public final boolean writable;
        public final String failure;

        AddResult(boolean added, boolean readable, boolean writable, String failure) {
            this.added = added;
            this.readable = readable;
            this.writable = writable;
            this.failure = failure;
        }

        static AddResult failed(String failure) {
            return new AddResult(false, false, false, failure);
        }
    }

    /**
     * failure is null when a grant was found, otherwise "NO_GRANT" or
     * "PERMISSION_STATE_UNAVAILABLE".
     */
    public static final class Lookup {
        public final Grant grant;
        public final String failure;

        Lookup(Grant grant, String failure) {
            this.grant = grant;
            this.failure = failure;
        }
    }

    /**
     * Hashes the URI string so the same URI always yields the same id; null yields "", which find
     * and lookup reject.
     */
    public static String id(Uri uri) {
        if (uri == null) return "";
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(12);
            // The first 6 digest bytes become 12 lowercase hex chars; the hashCode fallback below
            // gives 8 chars, so ids come in two lengths.
            for (int i = 0; i < 6; i++) out.append(String.format(Locale.ROOT, "%02x", bytes[i]));
            return out.toString();
        } catch (Exception ignored) {
            return String.format(Locale.ROOT, "%08x", uri.toString().hashCode());
        }
    }

    public static List<Grant> list(Context context) {
        return listInternal(context, true);
    }

    /** Lists grants using cached labels only, without querying providers. */
    public static List<Grant> listLight(Context context) {
        return listInternal(context, false);
    }

    /**
     * Only the cleanup, the copy of the URI set and the permission query run under the lock;
     * parsing, provider label queries and sorting run after it. If the permission list cannot be
     * read, every tree still appears with flags 0, so valid is false rather than the tree being
     * dropped.
     */
    private static List<Grant> listInternal(Context context, boolean slowLabels) {
        SharedPreferences prefs = prefs(context);
        Set<String> uris;
        List<UriPermission> persisted;
        synchronized (LOCK) {
            cleanupPendingLocked(context);
            uris = new HashSet<>(prefs.getStringSet(KEY_URIS, new HashSet<>()));
            persisted = persisted(context);
        }
        List<Grant> grants = new ArrayList<>();
        for (String raw : uris) {
            Uri uri;
            try {
                uri = Uri.parse(raw);
            } catch (Throwable ignored) {
                continue;
            }
            // Stored strings that are not content tree URIs are skipped here but stay in the
            // stored set.
            if (!documentsTree(uri)) continue;
            int flags = persisted == null ? 0 : flagsOf(persisted, uri);
            String app = prefs.getString(KEY_APP + uri, "");
            String label = prefs.getString(KEY_LABEL + uri, "");
            // Missing cached labels are queried from the provider and cached.
            if (slowLabels && (app.isEmpty() || label.isEmpty())) {
                String freshApp = app.isEmpty() ? appLabel(context, uri) : app;
                String freshLabel = label.isEmpty() ? documentLabel(context, uri) : label;
                // Caches only when at least one query returned text; cacheLabels also skips the
                // empty half, so a provider that returns no name is queried again on the next full
                // listing.
                if (!(freshApp.isEmpty() && freshLabel.isEmpty())) {
                    cacheLabels(prefs, uri, freshApp, freshLabel);
                    app = freshApp;
                    label = freshLabel;
                }
            }
            grants.add(grant(prefs, uri, flags, app, label));
        }
        // Sort key is the lowercased summary, so "Music" and "movies" sort by letters, not by
        // case.
        grants.sort(Comparator.comparing((Grant grant) -> grant.summary().toLowerCase(Locale.ROOT)));
        return grants;
    }

    /**
     * Goes through the full list, so it may query providers for missing labels; lookup uses cached
     * labels only.
     */
    public static Grant find(Context context, String id) {
        if (id == null || id.isEmpty()) return null;
        for (Grant grant : list(context)) if (grant.id.equals(id)) return grant;
        return null;
    }

    /**
     * Unlike list, this fails with PERMISSION_STATE_UNAVAILABLE when live flags cannot be read,
     * instead of reporting the tree with flags 0.
     */
    public static Lookup lookup(Context context, String id) {
        if (id == null || id.isEmpty()) return new Lookup(null, "NO_GRANT");
        SharedPreferences prefs = prefs(context);
        Set<String> uris;
        List<UriPermission> persisted;
        synchronized (LOCK) {
            cleanupPendingLocked(context);
            uris = new HashSet<>(prefs.getStringSet(KEY_URIS, new HashSet<>()));
            persisted = persisted(context);
        }
        if (persisted == null) return new Lookup(null, "PERMISSION_STATE_UNAVAILABLE");
        if (uris.isEmpty()) return new Lookup(null, "NO_GRANT");
        for (String raw : uris) {
            Uri uri;
            try {
                uri = Uri.parse(raw);
            } catch (Throwable ignored) {
                continue;
            }
            // Returns the first stored tree in set iteration order whose derived id matches.
            if (!documentsTree(uri) || !id(uri).equals(id)) continue;
            return new Lookup(
                    grant(prefs, uri, flagsOf(persisted, uri),
                            prefs.getString(KEY_APP + uri, ""),
                            prefs.getString(KEY_LABEL + uri, "")), null);
        }
        return new Lookup(null, "NO_GRANT");
    }

    /** Returns only the grant object of {@link #lookup}. */
    public static Grant pick(Context context, String id) {
        return lookup(context, id).grant;
    }

    /** Adds only after read permission is persisted. */
    public static AddResult add(Context context, Uri rawUri, boolean requestedWrite) {
        if (!documentsTree(rawUri)) return AddResult.failed("NOT_TREE");
        if (ownProvider(context, rawUri)) return AddResult.failed("OWN_PROVIDER");
        Uri uri = rawUri;
        AddResult result;
        synchronized (LOCK) {
            cleanupPendingLocked(context);
            SharedPreferences prefs = prefs(context);
            Set<String> uris = new HashSet<>(prefs.getStringSet(KEY_URIS, new HashSet<>()));
            // Example: with 8 trees stored, re-adding one of them passes and refreshes its flags,
            // while a ninth distinct URI fails with LIMIT.
            if (!uris.contains(uri.toString()) && uris.size() >= MAX_TREES) {
                return AddResult.failed("LIMIT");
            }
            ContentResolver resolver = context.getContentResolver();
            List<UriPermission> before = persisted(context);
            if (before == null) return AddResult.failed("PERMISSION_STATE_UNAVAILABLE");
            // Flags already held are recorded so that only flags this call newly gains count as
            // acquired.
            int existing = flagsOf(before, uri);
            // e.g. requestedWrite true gives READ | WRITE = 3; false gives 1.
            int requested = READ | (requestedWrite ? WRITE : 0);
            // Persist a recovery intent before calling into the provider so a
            // process death cannot orphan a grant this app just received.
            Set<String> pending = new HashSet<>(prefs.getStringSet(KEY_PENDING, new HashSet<>()));
            // commit is synchronous, so the record is on disk before the provider call; if it
            // fails, no permission has been taken yet.
            if (!prefs.edit().putStringSet(KEY_PENDING, with(pending, uri.toString()))
                    .putString(KEY_PENDING_BEFORE + uri, Integer.toString(existing))
                    .putString(KEY_PENDING_INTENT + uri, Integer.toString(requested))
                    .commit()) return AddResult.failed("STATE_UNAVAILABLE");
            // A 0 from takePersistable is rechecked against a fresh list, so a tree already
            // persisted with READ still yields READ even when every take attempt threw.
            int accepted = takePersistable(resolver, uri, requestedWrite);
            if (accepted == 0) {
                List<UriPermission> after = persistedList(resolver);
                accepted = after == null ? 0 : flagsOf(after, uri);
            }
            // Nothing is persisted, so there is nothing to release and the pending record is
            // simply dropped.
            if (accepted == 0) {
                clearPendingLocked(prefs, uri);
                return AddResult.failed("NO_PERMISSION");
            }
            // Adds to any earlier acquired record only flags that were absent before: existing 1,
            // accepted 3 gives 3 & ~1 = 2, so only "w" is owned and forget later releases only
            // write.
            int recorded = parse(prefs.getString(KEY_ACQUIRED + uri, "")) | (accepted & ~existing);
            boolean readable = (accepted & READ) != 0;
            if (!readable) {
                // Write without read is rejected; only flags gained now and requested are
                // released, e.g. existing 0, accepted 2, requested 3 gives 2.
                int acquired = (accepted & ~existing) & requested;
                if (releaseFlags(resolver, uri, acquired)) {
                    clearPendingLocked(prefs, uri);
                    return AddResult.failed("WRITE_ONLY");
                }
                // Release failed: keep the pending record so cleanup retries it.
                prefs.edit().putString(KEY_ACQUIRED + uri, flags(acquired))
                        .putString(KEY_PENDING_BEFORE + uri, Integer.toString(existing))
                        .putString(KEY_PENDING_INTENT + uri, Integer.toString(requested))
                        .commit();
                // The URI stays in the pending set from the first commit and is not added to the
                // tree set, so cleanup later releases ~before & live & requested and then drops
                // the acquired record.
                return AddResult.failed("WRITE_ONLY_PENDING");
            }
            // Writability follows the persisted provider flag, not the request.
            boolean writable = (accepted & WRITE) != 0;
            // One commit registers the URI, its writable flag and acquired letters and clears the
            // pending record; if it fails, the pending record remains and cleanup later releases
            // the newly gained flags.
            uris.add(uri.toString());
            if (!prefs.edit().putStringSet(KEY_URIS, uris)
                    .putBoolean(KEY_WRITABLE + uri, writable)
                    .putString(KEY_ACQUIRED + uri, flags(recorded))
                    .putStringSet(KEY_PENDING, without(pending, uri.toString()))
                    .remove(KEY_PENDING_BEFORE + uri)
                    .remove(KEY_PENDING_INTENT + uri)
                    .commit()) return AddResult.failed("STATE_UNAVAILABLE");
            result = new AddResult(true, true, writable, null);
        }
        // Label queries can be slow; only the durable URI mutation is locked.
        cacheLabels(prefs(context), uri, appLabel(context, uri), documentLabel(context, uri));
        return result;
    }

    /**
     * Releases only flags recorded as acquired, e.g. an acquired record of "w" releases write and
     * keeps a read permission held before add; the tree leaves the visible set whether or not
     * release succeeds.
     */
    public static void forget(Context context, Uri uri) {
        if (uri == null) return;
        synchronized (LOCK) {
            cleanupPendingLocked(context);
            SharedPreferences prefs = prefs(context);
            int owned = parse(prefs.getString(KEY_ACQUIRED + uri, ""));
            boolean released = releaseFlags(context.getContentResolver(), uri, owned);
            Set<String> uris = new HashSet<>(prefs.getStringSet(KEY_URIS, new HashSet<>()));
            uris.remove(uri.toString());
            // A failed release is recorded as pending and retried by the next
            // cleanup. The visible grant is removed either way.
            Set<String> pending = new HashSet<>(prefs.getStringSet(KEY_PENDING, new HashSet<>()));
            android.content.SharedPreferences.Editor edit = prefs.edit()
                    .putStringSet(KEY_URIS, uris)
                    .remove(KEY_WRITABLE + uri)
                    .remove(KEY_APP + uri)
                    .remove(KEY_LABEL + uri);
            // On a failed release the pending record uses before 0 and intent = owned, so cleanup
            // releases whatever part of owned is still live; the acquired record stays until then.
            if (!released && owned != 0) {
                edit.putStringSet(KEY_PENDING, with(pending, uri.toString()))
                        .putString(KEY_PENDING_BEFORE + uri, "0")
                        .putString(KEY_PENDING_INTENT + uri, Integer.toString(owned));
            } else {
                edit.remove(KEY_ACQUIRED + uri)
                        .putStringSet(KEY_PENDING, without(pending, uri.toString()))
                        .remove(KEY_PENDING_BEFORE + uri)
                        .remove(KEY_PENDING_INTENT + uri);
            }
            edit.commit();
        }
    }

    /**
     * Stores only a preference: grant() ANDs it with the live write flag, so this can hide
     * writability but never grant it; unset reads as true.
     */
    public static void setWritable(Context context, Uri uri, boolean writable) {
        if (uri == null) return;
        prefs(context).edit().putBoolean(KEY_WRITABLE + uri, writable).apply();
    }

    /** Whether the URI belongs to this app's own documents provider. */
    public static boolean ownProvider(Context context, Uri uri) {
        // Trees from the provider whose authority is this package name plus ".documents" are
        // refused by add.
        return uri != null && (context.getPackageName() + ".documents")
                .equals(uri.getAuthority());
    }

    /**
     * Requires the content scheme and a tree-shaped path as judged by
     * DocumentsContractCompat.isTreeUri.
     */
    public static boolean documentsTree(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && DocumentsContractCompat.isTreeUri(uri);
    }

    /**
     * A zero mask counts as success; a combined release is tried first, then each flag alone, and
     * the result is true only if each per-flag release succeeded, e.g. 3 with READ ok and WRITE
     * throwing gives false.
     */
    static boolean releaseFlags(ContentResolver resolver, Uri uri, int flags) {
        if (resolver == null || uri == null || flags == 0) return true;
        if (strictRelease(resolver, uri, flags)) return true;
        // Fall back to releasing each flag separately.
        boolean freed = true;
        if ((flags & READ) != 0) freed = strictRelease(resolver, uri, READ);
        if ((flags & WRITE) != 0) freed &= strictRelease(resolver, uri, WRITE);
        return freed;
    }

    /**
     * Any Throwable from the resolver counts as a failed release.
     */
    private static boolean strictRelease(ContentResolver resolver, Uri uri, int flags) {
        try {
            resolver.releasePersistableUriPermission(uri, intentFlags(flags));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A write request tries read+write, then read only, then write only; the first mode that does
     * not throw wins and the result is the live persisted flags for the URI, or the mode itself if
     * the list cannot be read. 0 means every mode threw.
     */
    private static int takePersistable(ContentResolver resolver, Uri uri, boolean write) {
        int[] modes = write
                ? new int[]{Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION}
                : new int[]{Intent.FLAG_GRANT_READ_URI_PERMISSION};
        for (int mode : modes) {
            try {
                resolver.takePersistableUriPermission(uri, intentFlags(mode));
                List<UriPermission> after = persistedList(resolver);
                // Trust the persisted flags over the call's success.
                return after == null ? mode : flagsOf(after, uri);
            } catch (Throwable ignored) {
                // Try the next mode.
            }
        }
        return 0;
    }

    /**
     * Releases flags taken by an interrupted add or a failed forget, comparing
     * the live flags with those recorded before the attempt.
     */
    public static void cleanupPending(Context context) {
        synchronized (LOCK) {
            cleanupPendingLocked(context);
        }
    }

    /**
     * For each pending URI releases ~before & live & intended, e.g. before 1, live 3, intended 3
     * gives 2, so only write is released. A failed release keeps the entry for the next call, and
     * an unreadable permission list skips the whole pass.
     */
    private static void cleanupPendingLocked(Context context) {
        SharedPreferences prefs = prefs(context);
        Set<String> pending = new HashSet<>(prefs.getStringSet(KEY_PENDING, new HashSet<>()));
        if (pending.isEmpty()) return;
        List<UriPermission> persisted = persisted(context);
        if (persisted == null) return;
        ContentResolver resolver = context.getContentResolver();
        // Registered trees keep their acquired record.
        Set<String> finished = new HashSet<>(prefs.getStringSet(KEY_URIS, new HashSet<>()));
        // Iterates a copy because entries are removed from pending inside the loop.
        for (String raw : new ArrayList<>(pending)) {
            Uri uri;
            try {
                uri = Uri.parse(raw);
            } catch (Throwable ignored) {
                // Unparseable entries are dropped and committed at once.
                pending.remove(raw);
                prefs.edit().putStringSet(KEY_PENDING, pending).commit();
                continue;
            }
            // Missing or malformed values fall back to before 0 and intent READ.
            int before = number(prefs.getString(KEY_PENDING_BEFORE + uri, "0"), 0);
            int intended = number(prefs.getString(KEY_PENDING_INTENT + uri, Integer.toString(READ)), READ);
            int acquired = ~before & flagsOf(persisted, uri) & intended;
            if (!releaseFlags(resolver, uri, acquired)) continue;
            pending.remove(raw);
            android.content.SharedPreferences.Editor edit = prefs.edit()
                    .putStringSet(KEY_PENDING, pending)
                    .remove(KEY_PENDING_BEFORE + uri).remove(KEY_PENDING_INTENT + uri);
            if (!finished.contains(raw)) edit.remove(KEY_ACQUIRED + uri);
            // Committed per entry, so entries already handled stay handled if a later one fails.
            edit.commit();
        }
    }

    /**
     * Drops the pending record but leaves KEY_ACQUIRED untouched.
     */
    private static void clearPendingLocked(SharedPreferences prefs, Uri uri) {
        Set<String> pending = new HashSet<>(prefs.getStringSet(KEY_PENDING, new HashSet<>()));
        prefs.edit().putStringSet(KEY_PENDING, without(pending, uri.toString()))
                .remove(KEY_PENDING_BEFORE + uri).remove(KEY_PENDING_INTENT + uri).commit();
    }

    /**
     * Returns a new set instead of changing the one from getStringSet, which SharedPreferences
     * requires callers not to modify.
     */
    private static Set<String> with(Set<String> values, String value) {
        Set<String> out = new HashSet<>(values);
        out.add(value);
        return out;
    }

    private static Set<String> without(Set<String> values, String value) {
        Set<String> out = new HashSet<>(values);
        out.remove(value);
        return out;
    }

    /**
     * Mask to letters, e.g. 3 gives "rw", 2 gives "w", 0 gives ""; parse reverses it, letters in
     * any order, and null or "" gives 0.
     */
    private static String flags(int mask) {
        StringBuilder out = new StringBuilder();
        if ((mask & READ) != 0) out.append('r');
        if ((mask & WRITE) != 0) out.append('w');
        return out.toString();
    }

    private static int parse(String raw) {
        int mask = 0;
        if (raw != null) {
            if (raw.indexOf('r') >= 0) mask |= READ;
            if (raw.indexOf('w') >= 0) mask |= WRITE;
        }
        return mask;
    }

    /**
     * Trims then parses as decimal; null or non-numeric input gives the fallback.
     */
    private static int number(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int intentFlags(int mask) {
        int out = 0;
        if ((mask & READ) != 0) out |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if ((mask & WRITE) != 0) out |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        return out;
    }

    /**
     * Unions the flags of every entry whose URI equals the given one; Uri.equals compares string
     * forms, so a differently encoded form of the same tree does not match.
     */
    private static int flagsOf(List<UriPermission> permissions, Uri uri) {
        int out = 0;
        for (UriPermission permission : permissions) {
            if (!uri.equals(permission.getUri())) continue;
            if (permission.isReadPermission()) out |= READ;
            if (permission.isWritePermission()) out |= WRITE;
        }
        return out;
    }

    private static Grant grant(SharedPreferences prefs, Uri uri, int flags,
                               String app, String label) {
        boolean live = (flags & WRITE) != 0;
        boolean readable = (flags & READ) != 0;
        String id = id(uri);
        // Without a persisted write flag the grant never looks writable.
        boolean writable = live && prefs.getBoolean(KEY_WRITABLE + uri, true);
        return new Grant(id, uri, app, label, writable, live, readable, live || readable);
    }

    /**
     * null means the state is unknown, unlike an empty list, and callers then avoid acting on it.
     */
    private static List<UriPermission> persisted(Context context) {
        try {
            return context.getContentResolver().getPersistedUriPermissions();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<UriPermission> persistedList(ContentResolver resolver) {
        try {
            return resolver.getPersistedUriPermissions();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * All registry state lives in this single private preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void cacheLabels(SharedPreferences prefs, Uri uri,
                                    String app, String label) {
        // Store only non-empty labels; empty results are not cached so they
        // are queried again later.
        android.content.SharedPreferences.Editor edit = prefs.edit();
        boolean changed = false;
        if (app != null && !app.isEmpty()) {
            edit.putString(KEY_APP + uri, app);
            changed = true;
        }
        if (label != null && !label.isEmpty()) {
            edit.putString(KEY_LABEL + uri, label);
            changed = true;
        }
        // apply writes asynchronously, and nothing is written when both values were empty.
        if (changed) edit.apply();
    }

    /** Label of the app providing the tree; "" when unavailable. */
    private static String appLabel(Context context, Uri uri) {
        try {
            PackageManager pm = context.getPackageManager();
            ProviderInfo info = pm.resolveContentProvider(uri.getAuthority(), 0);
            if (info != null && info.applicationInfo != null) {
                return String.valueOf(pm.getApplicationLabel(info.applicationInfo));
            }
            for (ResolveInfo provider : pm.queryIntentContentProviders(
                    new Intent(DocumentsContract.PROVIDER_INTERFACE), 0)) {
                if (provider.providerInfo != null
                        && uri.getAuthority().equals(provider.providerInfo.authority)
                        && provider.providerInfo.applicationInfo != null) {
                    return String.valueOf(pm.getApplicationLabel(
                            provider.providerInfo.applicationInfo));
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /** Display name of the tree's root document; "" when unavailable or cancelled. */
    static String documentLabel(Context context, Uri uri) {
        // Each call gets its own deadline, passed to the query as its cancellation signal and
        // closed in the finally block.
        SafTree.Deadline deadline = SafTree.newDeadline(labelDeadlineMs);
        try {
            Uri document = DocumentsContract.buildDocumentUriUsingTree(
                    uri, DocumentsContract.getTreeDocumentId(uri));
            try (Cursor cursor = context.getContentResolver().query(document,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null, deadline.signal)) {
                // Any exception from the query, the deadline check or the cursor falls through to
                // the "" result below.
                deadline.check();
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            }
        } catch (OperationCanceledException ignored) {
        } catch (Throwable ignored) {
        } finally {
            deadline.close();
        }
        return "";
    }
}
