/*
 * Stops the running Web before maintenance: `stop` requests an ordinary stop and polls for up to
 * `GRACE_MILLIS` for confirmation. Only if that is not confirmed does it obtain an identity proof
 * from the `Io` and request a force stop, which gets its own `FORCE_MILLIS` budget. All clock,
 * sleep and platform stop operations go through `Io`, so `stop` drives the whole sequence through
 * it. Each failure path throws an `IOException` whose localized text comes from `unavailable`,
 * `rejected` or `failed` and always carries the ordinary-stop failure text.
 */
package com.talverex.app.core;

import com.talverex.app.util.UiText;

import java.io.IOException;

/**
 * Maintenance's pre-stop policy with identity confirmation kept as an explicit
 * boundary. Force stop is attempted only after the ordinary stop is not confirmed
 * in time; a missing or failed identity proof stops maintenance instead.
 */
final class MaintenancePreStop {
    /**
     * Budget in milliseconds for the ordinary stop to be confirmed before force is considered.
     */
    static final long GRACE_MILLIS = 45_000L;
    /**
     * Separate budget for the force stop; its deadline is measured from the moment the force
     * request was accepted.
     */
    static final long FORCE_MILLIS = 15_000L;
    /**
     * Upper bound on each sleep between polls; the actual sleep is shortened to whatever time
     * remains before the deadline.
     */
    static final long POLL_MILLIS = 100L;

    /** Platform capabilities used by the pre-stop policy. */
    interface Io<C> {
        /**
         * Deadlines are computed as `now()` plus the millisecond budgets, so this must return
         * milliseconds.
         */
        long now();
        void pause(long milliseconds) throws InterruptedException;
        /** Triggers the ordinary graceful stop. */
        void requestStop();
        /**
         * `await` calls `confirmed` only after this returns true.
         */
        boolean settled();
        /**
         * An exception thrown here does not end the wait; its message becomes the failure text and
         * polling continues.
         */
        boolean confirmed() throws IOException;
        /**
         * A non-empty value here replaces any message taken from a `confirmed` exception.
         */
        String lastStopError();
        /**
         * A thrown exception or a null result both end `stop` with the `unavailable` message; no
         * force is attempted.
         */
        C prepareForce() throws IOException;
        /**
         * A false result ends `stop` with the `rejected` message.
         */
        boolean requestForce(C capability);
    }

    private MaintenancePreStop() {}

    static <C> void stop(Io<C> io) throws IOException, InterruptedException {
        io.requestStop();
        String normalFailure = await(io, GRACE_MILLIS);
        // Null from `await` means the ordinary stop was confirmed, so the force path is skipped
        // entirely.
        if (normalFailure == null) return;

        final C proof;
        try {
            proof = io.prepareForce();
        } catch (IOException exception) {
            // Only the exception's message is carried over; the original exception is not chained
            // as the cause.
            throw new IOException(unavailable(normalFailure, message(exception)));
        }
        // Passing an empty identity failure makes `unavailable` show "-" in its place.
        if (proof == null) throw new IOException(unavailable(normalFailure, ""));
        if (!io.requestForce(proof)) throw new IOException(rejected(normalFailure));

        String forceFailure = await(io, FORCE_MILLIS);
        if (forceFailure != null) {
            throw new IOException(failed(normalFailure, forceFailure));
        }
    }

    /** Returns null once the stop is confirmed, otherwise the failure text at the deadline. */
    private static <C> String await(Io<C> io, long budget)
            throws InterruptedException {
        final long deadline = io.now() + budget;
        // Starts empty, so if nothing reports a failure before the deadline the generic timeout
        // text is returned instead.
        String failure = "";
        // `isInterrupted` leaves the flag set, so the flag is still set when the
        // `InterruptedException` below is thrown.
        while (!Thread.currentThread().isInterrupted()) {
            if (io.settled()) {
                try {
                    // A confirmation returns immediately, even if earlier polls recorded a
                    // failure.
                    if (io.confirmed()) return null;
                } catch (IOException exception) {
                    failure = message(exception);
                }
                String stopFailure = io.lastStopError();
                if (stopFailure != null && !stopFailure.isEmpty()) failure = stopFailure;
            }
            long now = io.now();
            // Checked after polling, so a confirmation seen on the last poll before or at the
            // deadline still counts.
            if (now >= deadline) {
                return failure.isEmpty()
                        ? UiText.choose(
                                "等待 Web 或它启动的后台进程退出超时",
                                "Timed out waiting for the Web to exit")
                        : failure;
            }
            // Example: with 30 ms left, it sleeps 30 ms rather than 100, so the final poll lands
            // on the deadline.
            io.pause(Math.min(POLL_MILLIS, deadline - now));
        }
        throw new InterruptedException(
                UiText.text("等待 Web 停止被中断"));
    }

    /**
     * A null or empty `identityFailure` is shown as "-", so the identity line is never blank.
     */
    static String unavailable(String normalFailure, String identityFailure) {
        return UiText.format(UiText.choose(
                "旧 Web 未能在维护前确认停止，且本次无法用已核验身份强制结束。"
                        + "原运行环境未改动；请保持 DSHA 在前台，点下方「重试更新运行时」再试。"
                        + "覆盖更新留下的上一版实例只有在出生身份完整核验通过后，"
                        + "才会连同旧容器启动器一起结束。\n上次停止结果：%s\n核验结果：%s",
                "The old Web could not be confirmed stopped before maintenance, and no "
                        + "identity-verified force stop was available. The runtime was not "
                        + "changed; keep DSHA in the foreground and tap Retry runtime "
                        + "update. A previous-build instance left by an over-the-top update "
                        + "is ended together with its old container launcher only after its "
                        + "full birth identity verifies.\nLast stop result: %s\n"
                        + "Identity check: %s"),
                normalFailure,
                identityFailure == null || identityFailure.isEmpty()
                        ? "-" : identityFailure);
    }

    static String rejected(String normalFailure) {
        return UiText.format(UiText.choose(
                "旧 Web 未能在维护前确认停止，强制停止请求也未被接受。"
                        + "原运行环境未改动；请保持 DSHA 在前台，点下方「重试更新运行时」再试。\n"
                        + "上次停止结果：%s",
                "The old Web could not be confirmed stopped and the force stop request was "
                        + "not accepted. The runtime was not changed; keep DSHA in the "
                        + "foreground and tap Retry runtime update.\n"
                        + "Last stop result: %s"),
                normalFailure);
    }

    static String failed(String normalFailure, String forceFailure) {
        return UiText.format(UiText.choose(
                "已按身份核验尝试强制结束旧 Web，但退出仍未确认。"
                        + "原运行环境未改动；请点下方「重试更新运行时」，"
                        + "仍失败请在系统设置中结束 DSHA 后重新打开。"
                        + "覆盖更新留下的上一版实例会在核验通过后放弃旧版："
                        + "先结束 guest，再结束旧容器启动器。\n"
                        + "普通停止结果：%s\n强制停止结果：%s",
                "An identity-verified force stop was attempted, but the old Web still has "
                        + "not confirmed exit. The runtime was not changed; tap Retry "
                        + "runtime update, and if it still fails close DSHA from system "
                        + "settings and reopen it. A previous-build instance left by an "
                        + "over-the-top update is retired once verification passes: the "
                        + "guest first, then its old container launcher.\n"
                        + "Ordinary stop: %s\nForce stop: %s"),
                normalFailure,
                forceFailure);
    }

    /**
     * Falls back to the exception's simple class name when it has no message, and to an empty
     * string for a null exception.
     */
    private static String message(Throwable exception) {
        if (exception == null) return "";
        String value = exception.getMessage();
        return value == null ? exception.getClass().getSimpleName() : value;
    }
}
