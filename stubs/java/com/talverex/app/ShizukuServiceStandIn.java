package com.talverex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.ShizukuApiConstants;

/**
 * Stands for the Shizuku-protocol manager's side (its service, which these machines lack): the
 * binder the manager hands to the app's provider when its service starts. It answers version and
 * uid, grants the permission request as the manager's dialog would when the user allows it, and
 * starts processes that run the command as this user (no uid switch here, like stubs/root/su),
 * their stdin, stdout and stderr being named pipes.
 */
public final class ShizukuServiceStandIn extends IShizukuService.Stub {
    private volatile boolean granted;
    private volatile IShizukuApplication application;

    /** The manager's service starting: it hands its binder to the app's ShizukuProvider. */
    public static ShizukuServiceStandIn start(Context context) {
        ShizukuServiceStandIn service = new ShizukuServiceStandIn();
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(service));
        context.getContentResolver().call(Uri.parse("content://" + context.getPackageName() + ".shizuku"),
                "sendBinder", null, extras);
        return service;
    }

    @Override public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override public int getUid() {
        return android.os.Process.myUid();
    }

    @Override public boolean checkSelfPermission() {
        return granted;
    }

    @Override public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, getUid());
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        application.bindApplication(reply);
    }

    /** The manager's dialog, answered "Allow": the grant reaches the app through its callback. */
    @Override public void requestPermission(int requestCode) {
        IShizukuApplication app = application;
        new Thread(() -> {
            granted = true;
            Bundle reply = new Bundle();
            reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
            try {
                if (app != null) app.dispatchRequestPermissionResult(requestCode, reply);
            } catch (RemoteException ignored) {
                // The app went away before the answer.
            }
        }, "shizuku-permission-dialog").start();
    }

    @Override public IRemoteProcess newProcess(String[] command, String[] environment, String directory)
            throws RemoteException {
        if (!granted) throw new SecurityException("Permission denied");
        try {
            return new RemoteProcess(command, environment, directory);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A process whose standard streams are named pipes, opened in the order its shell opens them. */
    private static final class RemoteProcess extends IRemoteProcess.Stub {
        private final Process process;
        private final ParcelFileDescriptor stdin, stdout, stderr;
        private volatile boolean stderrTaken;

        RemoteProcess(String[] command, String[] environment, String directory) throws IOException, InterruptedException {
            File pipes = Files.createTempDirectory("shizuku-process").toFile();
            File in = new File(pipes, "in"), out = new File(pipes, "out"), err = new File(pipes, "err");
            if (new ProcessBuilder("mkfifo", in.getPath(), out.getPath(), err.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo");
            }
            List<String> argv = new ArrayList<>(List.of("/bin/sh", "-c",
                    "exec <\"$1\" >\"$2\" 2>\"$3\"; shift 3; exec \"$@\"", "sh", in.getPath(), out.getPath(), err.getPath()));
            argv.addAll(Arrays.asList(command));
            ProcessBuilder builder = new ProcessBuilder(argv).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            if (directory != null) builder.directory(new File(directory));
            if (environment != null) builder.environment().clear();
            for (String pair : environment == null ? new String[0] : environment) {
                int equals = pair.indexOf('=');
                if (equals > 0) builder.environment().put(pair.substring(0, equals), pair.substring(equals + 1));
            }
            process = builder.start();
            process.getOutputStream().close();
            stdin = ParcelFileDescriptor.open(in, ParcelFileDescriptor.MODE_READ_WRITE);
            stdout = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            stderr = ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY);
            for (File pipe : new File[]{in, out, err, pipes}) pipe.delete();
        }

        @Override public ParcelFileDescriptor getOutputStream() {
            return stdin;
        }

        @Override public ParcelFileDescriptor getInputStream() {
            return stdout;
        }

        @Override public ParcelFileDescriptor getErrorStream() {
            stderrTaken = true;
            return stderr;
        }

        @Override public int waitFor() {
            try {
                int exit = process.waitFor();
                // A stderr nobody asked for is this side's to close.
                if (!stderrTaken) stderr.close();
                return exit;
            } catch (IOException e) {
                return process.exitValue();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        @Override public int exitValue() {
            return process.exitValue();
        }

        @Override public void destroy() {
            process.destroy();
        }

        @Override public boolean alive() {
            return process.isAlive();
        }

        @Override public boolean waitForTimeout(long timeout, String unit) {
            try {
                return process.waitFor(timeout, TimeUnit.valueOf(unit));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // Members the app's calls never reach.
    @Override public int checkPermission(String permission) { throw new UnsupportedOperationException(); }
    @Override public String getSELinuxContext() { throw new UnsupportedOperationException(); }
    @Override public String getSystemProperty(String name, String defaultValue) { throw new UnsupportedOperationException(); }
    @Override public void setSystemProperty(String name, String value) { throw new UnsupportedOperationException(); }
    @Override public int addUserService(IShizukuServiceConnection connection, Bundle args) { throw new UnsupportedOperationException(); }
    @Override public int removeUserService(IShizukuServiceConnection connection, Bundle args) { throw new UnsupportedOperationException(); }
    @Override public boolean shouldShowRequestPermissionRationale() { throw new UnsupportedOperationException(); }
    @Override public void exit() { throw new UnsupportedOperationException(); }
    @Override public void attachUserService(IBinder binder, Bundle options) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPackageChanged(Intent intent) { throw new UnsupportedOperationException(); }
    @Override public boolean isHidden(int uid) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) { throw new UnsupportedOperationException(); }
    @Override public int getFlagsForUid(int uid, int mask) { throw new UnsupportedOperationException(); }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { throw new UnsupportedOperationException(); }
}
