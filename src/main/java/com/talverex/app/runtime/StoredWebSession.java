package com.talverex.app.runtime;

import android.content.Context;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.util.WebSessionProof;
import com.talverex.app.util.WebSessionStorage;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The running Web's verified identity, kept in no_backup so a new app process can find it again. */
public final class StoredWebSession {
    private static final String NAME = "web-session.properties";

    /** The process identity of a ready run, with its auth URL and port. */
    public static final class Record {
        public final WebSessionProof.Saved saved;
        public final String authUrl;
        public final int port;

        public Record(WebSessionProof.Saved saved, String authUrl, int port) {
            this.saved = saved; this.authUrl = authUrl; this.port = port;
        }
    }

    private StoredWebSession() {}

    /** Null when no run is recorded. */
    public static Record read(Context context) throws IOException {
        BackupFileSystem fs = new AndroidBackupFileSystem();
        File file = new File(home(fs, context), NAME);
        if (fs.stat(file).type.equals("MISSING")) return null;
        byte[] bytes = fs.small(file, 64 * 1024);
        Properties p = new Properties();
        p.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
        try {
            if (!"1".equals(p.getProperty("schema"))) throw new IOException("WEB_SESSION_SCHEMA");
            WebSessionProof.Saved saved = new WebSessionProof.Saved(p.getProperty("boot"),
                    Long.parseLong(p.getProperty("generation")), p.getProperty("instance"), p.getProperty("nonce"),
                    Integer.parseInt(p.getProperty("webPid")), Long.parseLong(p.getProperty("webStarted")),
                    p.getProperty("webCommand"), Integer.parseInt(p.getProperty("launcherPid")),
                    Long.parseLong(p.getProperty("launcherStarted")), p.getProperty("launcherCommand"));
            String authUrl = p.getProperty("authUrl");
            if (authUrl == null || saved.boot() == null || saved.webCommand() == null || saved.launcherCommand() == null) {
                throw new IOException("WEB_SESSION_CREDENTIAL");
            }
            return new Record(saved, authUrl, Integer.parseInt(p.getProperty("port")));
        } catch (RuntimeException e) {
            throw new IOException("WEB_SESSION_SCHEMA", e);
        }
    }

    public static void write(Context context, Record record) throws IOException {
        WebSessionProof.Saved s = record.saved;
        Properties p = new Properties();
        p.setProperty("schema", "1");
        p.setProperty("boot", s.boot());
        p.setProperty("generation", Long.toString(s.generation()));
        p.setProperty("instance", s.instance());
        p.setProperty("nonce", s.nonce());
        p.setProperty("webPid", Integer.toString(s.webPid()));
        p.setProperty("webStarted", Long.toString(s.webStarted()));
        p.setProperty("webCommand", s.webCommand());
        p.setProperty("launcherPid", Integer.toString(s.launcherPid()));
        p.setProperty("launcherStarted", Long.toString(s.launcherStarted()));
        p.setProperty("launcherCommand", s.launcherCommand());
        p.setProperty("authUrl", record.authUrl);
        p.setProperty("port", Integer.toString(record.port));
        StringWriter text = new StringWriter();
        p.store(text, null);
        BackupFileSystem fs = new AndroidBackupFileSystem();
        try {
            fs.atomic(home(fs, context), NAME, text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException("WEB_SESSION_WRITE", e);
        }
    }

    public static void clear(Context context) throws IOException {
        BackupFileSystem fs = new AndroidBackupFileSystem();
        File file = new File(home(fs, context), NAME);
        if (fs.stat(file).type.equals("MISSING")) return;
        fs.delete(file);
    }

    private static File home(BackupFileSystem fs, Context context) throws IOException {
        File noBackup = context.getNoBackupFilesDir();
        return WebSessionStorage.bind(fs, noBackup.getParentFile(), noBackup).directory;
    }
}
