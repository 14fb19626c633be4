/*
 * Builds a fresh view of the GitHub CLI setup inside the proot rootfs on every call, with nothing
 * cached between calls. load checks whether the environment is ready, stats the gh binary at
 * opt/gh/bin/gh and reads root/.config/gh/hosts.yml under a size limit, then turns these into a
 * Snapshot. probe and logout first get the bootstrap from HarnessController, then run gh commands
 * in the rootfs through BoundedProcessRunner with a timeout. They run those commands inside a
 * RuntimeWorkPort work scope, and any exception text they return is passed through
 * SensitiveData.redact.
 */
package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.runtime.ProotBootstrap;
import com.talverex.app.util.BoundedProcessRunner;
import com.talverex.app.util.Compat;
import com.talverex.app.util.GhAuthCommands;
import com.talverex.app.util.GhAuthProbe;
import com.talverex.app.util.GhHostsFile;
import com.talverex.app.util.GhLoginState;
import com.talverex.app.util.GhManagedInstall;
import com.talverex.app.util.RuntimeWorkPort;
import com.talverex.app.util.SensitiveData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * GitHub 登录管理：每次调用都重新读取 managed gh、环境就绪状态与 hosts.yml，不缓存结果。
 */
public final class GitHubLogin {

    /**
     * Problem codes returned in Snapshot and LogoutResult; NONE is the only value that means
     * nothing went wrong.
     */
    public enum Problem {
        NONE,
        ENV_NOT_READY,
        HOSTS_READ_FAILED,
        HOSTS_TOO_LARGE,
        HOSTS_NOT_REGULAR,
        HOSTS_MALFORMED,
        ACCOUNT_INVALID,
        LOGOUT_TIMEOUT,
        LOGOUT_FAILED,
        LOGOUT_INTERRUPTED
    }

    /**
     * Immutable result of load; problem holds the last problem load set, so a hosts.yml problem
     * replaces ENV_NOT_READY.
     */
    public static final class Snapshot {
        public final boolean environmentReady;
        public final GhManagedInstall.State managed;
        public final boolean hostsPresent;
        public final Problem problem;
        public final GhLoginState.Login login;
        public final GhHostsFile.Result hosts;

        private Snapshot(boolean environmentReady,
                         GhManagedInstall.State managed,
                         boolean hostsPresent,
                         Problem problem,
                         GhLoginState.Login login,
                         GhHostsFile.Result hosts) {
            this.environmentReady = environmentReady;
            this.managed = managed;
            this.hostsPresent = hostsPresent;
            this.problem = problem;
            this.login = login;
            this.hosts = hosts;
        }
    }

    /**
     * ok is true only together with Problem.NONE; detail is empty except for LOGOUT_FAILED, where
     * it holds redacted output or exception text.
     */
    public static final class LogoutResult {
        public final boolean ok;
        public final Problem problem;
        public final String detail;

        private LogoutResult(boolean ok, Problem problem, String detail) {
            this.ok = ok;
            this.problem = problem;
            this.detail = detail;
        }
    }

    /**
     * Millisecond timeouts handed to BoundedProcessRunner.collect for probe and logout.
     */
    private static final long PROBE_TIMEOUT_MS = 45_000L;
    private static final long LOGOUT_TIMEOUT_MS = 60_000L;
    /**
     * Character limit applied by tail, which keeps the end of the text rather than the start.
     */
    private static final int MAX_LOGOUT_DETAIL = 320;

    private GitHubLogin() {}

    public static Snapshot load(Context context) {
        ProotBootstrap bootstrap;
        boolean ready;
        try {
            bootstrap = HarnessController.get(context).proot();
            // If isEnvironmentReady throws, ready stays false and load keeps going to inspect the
            // files; only a failed controller lookup ends early.
            ready = false;
            try {
                ready = bootstrap.isEnvironmentReady();
            } catch (RuntimeException ignored) {}
        } catch (RuntimeException e) {
            return failed(Problem.ENV_NOT_READY);
        }

        File rootfs = bootstrap.getRootfsDir();
        GhManagedInstall.State managed;
        try {
            // NOFOLLOW_LINKS makes a symlink at the gh path report isRegularFile as false instead
            // of describing its target.
            java.nio.file.Path gh = new File(rootfs, "opt/gh/bin/gh").toPath();
            BasicFileAttributes attrs = Files.readAttributes(
                    gh, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            managed = GhManagedInstall.state(
                    ready, true, attrs.isRegularFile(), attrs.size());
        } catch (NoSuchFileException e) {
            managed = GhManagedInstall.state(ready, false, false, 0);
        } catch (IOException | RuntimeException e) {
            managed = GhManagedInstall.State.UNREADABLE;
        }

        boolean hostsPresent = false;
        // Hosts problems found below overwrite this, so a not-ready environment with a malformed
        // hosts.yml reports HOSTS_MALFORMED.
        Problem problem = ready ? Problem.NONE : Problem.ENV_NOT_READY;
        // hosts keeps this default unless hosts.yml parses with a status other than MALFORMED.
        GhHostsFile.Result hosts = GhHostsFile.parse("");
        File hostsFile = new File(rootfs, "root/.config/gh/hosts.yml");
        try {
            Path path = hostsFile.toPath();
            BasicFileAttributes attrs = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            hostsPresent = true;
            if (!attrs.isRegularFile()) {
                problem = Problem.HOSTS_NOT_REGULAR;
            } else if (attrs.size() > GhManagedInstall.MAX_HOSTS_BYTES) {
                problem = Problem.HOSTS_TOO_LARGE;
            } else {
                // Too-large or non-UTF-8 content found by readBounded throws IOException, which
                // the catch below turns into HOSTS_READ_FAILED, not HOSTS_TOO_LARGE.
                GhHostsFile.Result parsed = GhHostsFile.parse(readBounded(path));
                if (parsed.status == GhHostsFile.Status.MALFORMED) {
                    problem = Problem.HOSTS_MALFORMED;
                } else {
                    hosts = parsed;
                }
            }
        } catch (NoSuchFileException e) {
            // 未登录：没有 hosts.yml 不应被当成异常。
            hostsPresent = false;
        } catch (IOException | RuntimeException e) {
            problem = Problem.HOSTS_READ_FAILED;
        }

        GhLoginState.Login login = GhLoginState.classify(hostsPresent, hosts);
        return new Snapshot(ready, managed, hostsPresent, problem, login, hosts);
    }

    /**
     * 在受限时间内运行 gh 在线校验；环境未就绪或 gh 不可用时直接跳过。
     */
    public static GhAuthProbe.Result probe(Context context) {
        // Repeats the full load, so readiness and binary state are current for this call; gh runs
        // only when the managed state is AVAILABLE.
        Snapshot snapshot = load(context);
        if (!snapshot.environmentReady) return GhAuthProbe.Result.skippedEnvironment();
        if (snapshot.managed != GhManagedInstall.State.AVAILABLE) {
            return GhAuthProbe.Result.binaryUnavailable();
        }
        ProotBootstrap bootstrap;
        try {
            bootstrap = HarnessController.get(context).proot();
        } catch (RuntimeException e) {
            return GhAuthProbe.Result.skippedEnvironment();
        }
        // The work scope is closed by try-with-resources, so it ends on every return and exception
        // path.
        try (RuntimeWorkPort.Work ignored =
                     RuntimeWorkPort.begin("GitHub 在线校验")) {
            BoundedProcessRunner.Result output = BoundedProcessRunner.collect(
                    bootstrap.execRootfs(GhAuthCommands.probe()),
                    PROBE_TIMEOUT_MS,
                    65536,
                    Compat::destroy);
            // Joins output and tail with a newline only when tail has text; for output "a" and
            // tail "b" the classifier sees "a\nb".
            String result = output.tail == null || output.tail.isEmpty()
                    ? output.output : output.output + "\n" + output.tail;
            return GhAuthProbe.classify(output.exitCode, output.timedOut, result);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then reports the interruption as a timeout with exit
            // code -1 and no output.
            Thread.currentThread().interrupt();
            return GhAuthProbe.classify(-1, true, "");
        } catch (IOException | RuntimeException e) {
            return GhAuthProbe.Result.error(
                    SensitiveData.redact(String.valueOf(e)));
        }
    }

    /**
     * 执行 gh 退出登录；账户参数无效时返回 ACCOUNT_INVALID。
     */
    public static LogoutResult logout(Context context, String accountContext) {
        // Steps run in a fixed order: controller lookup, then account validation, then readiness,
        // so an invalid account is reported even when the environment is not ready.
        ProotBootstrap bootstrap;
        try {
            bootstrap = HarnessController.get(context).proot();
        } catch (RuntimeException e) {
            return new LogoutResult(false, Problem.ENV_NOT_READY, "");
        }
        String argv;
        try {
            argv = GhAuthCommands.logout(accountContext);
        } catch (IllegalArgumentException e) {
            return new LogoutResult(false, Problem.ACCOUNT_INVALID, "");
        }
        try {
            if (!bootstrap.isEnvironmentReady()) {
                return new LogoutResult(false, Problem.ENV_NOT_READY, "");
            }
            try (RuntimeWorkPort.Work ignored = RuntimeWorkPort.begin("GitHub 退出登录")) {
                BoundedProcessRunner.Result output = BoundedProcessRunner.collect(
                        bootstrap.execRootfs(argv),
                        LOGOUT_TIMEOUT_MS, 32_768, Compat::destroy);
                // Timeout is tested before the exit code, so a timed-out run never reports
                // LOGOUT_FAILED.
                if (output.timedOut) {
                    return new LogoutResult(false, Problem.LOGOUT_TIMEOUT, "");
                }
                if (output.exitCode != 0) {
                    return new LogoutResult(
                            false,
                            Problem.LOGOUT_FAILED,
                            SensitiveData.redact(tail(output.output, output.tail)));
                }
                return new LogoutResult(true, Problem.NONE, "");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new LogoutResult(false, Problem.LOGOUT_INTERRUPTED, "");
        } catch (IOException | RuntimeException e) {
            return new LogoutResult(
                    false,
                    Problem.LOGOUT_FAILED,
                    SensitiveData.redact(String.valueOf(e)));
        }
    }

    /**
     * Placeholder snapshot used only when the controller lookup throws; the managed state is
     * UNREADABLE and the login state is NOT_LOGGED_IN.
     */
    private static Snapshot failed(Problem problem) {
        return new Snapshot(false, GhManagedInstall.State.UNREADABLE, false,
                problem, GhLoginState.Login.NOT_LOGGED_IN, GhHostsFile.parse(""));
    }

    /**
     * Reads at most MAX_HOSTS_BYTES + 1 bytes; filling that extra byte proves the file is over the
     * limit without reading all of it.
     */
    private static String readBounded(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(
                path, StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.allocate(GhManagedInstall.MAX_HOSTS_BYTES + 1);
            // Keeps reading until the buffer is full or read returns -1 at end of file; short
            // reads just loop again.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {}
            if (buffer.position() > GhManagedInstall.MAX_HOSTS_BYTES) {
                throw new IOException("GH_HOSTS_TOO_LARGE");
            }
            buffer.flip();
            try {
                // Strict UTF-8 decoding rejects malformed or unmappable bytes instead of quietly
                // replacing them.
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(buffer)
                        .toString();
            } catch (CharacterCodingException e) {
                throw new IOException("GH_HOSTS_ENCODING", e);
            }
        }
    }

    /**
     * Prefers non-empty error text over output, strips whitespace, then keeps the last
     * MAX_LOGOUT_DETAIL characters; a 500-character value becomes substring(180).
     */
    private static String tail(String output, String error) {
        String value = error != null && !error.isEmpty() ? error : output;
        if (value == null) return "";
        value = value.strip();
        return value.length() <= MAX_LOGOUT_DETAIL
                ? value
                : value.substring(value.length() - MAX_LOGOUT_DETAIL);
    }
}
