/*
 * Converts a Throwable and its graph of causes and suppressed exceptions into an immutable,
 * bounded tree of Failure nodes. capture() sanitizes the code, then visit() walks depth-first with
 * an identity set to detect repeats and a shared three-slot budget: nodes visited, frames kept,
 * and characters used across all summaries and frames. A MessagePolicy can drop exception messages
 * unless the message is exactly one of its allowed codes. toMap() renders the tree, and complete()
 * reports whether any node was cut short.
 */
package com.talverex.app.diagnostics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** 异常描述有界；过深的原因标记为截断，重复出现的异常标记为循环。 */
public final class Failure {
    public final String code;
    public final String summary;
    public final String exceptionClass;
    public final List<String> frames;
    @Nullable public final Failure cause;
    public final List<Failure> suppressed;
    public final boolean truncated;
    public final boolean cycle;
    /**
     * Stack frames of this throwable that were not kept because a frame or character budget ran
     * out.
     */
    public final int omittedFrames;
    public final int omittedSuppressed;
    /**
     * Empty when the message was kept; toMap then leaves out both message-omission fields.
     */
    @NonNull public final String messageOmissionReason;
    public final int omittedMessageChars;

    private Failure(String code, String summary, String exceptionClass, List<String> frames,
                    @Nullable Failure cause, List<Failure> suppressed, boolean truncated,
                    boolean cycle, int omittedFrames, int omittedSuppressed,
                    @NonNull String messageOmissionReason, int omittedMessageChars) {
        this.code = code;
        this.summary = summary;
        this.exceptionClass = exceptionClass;
        this.frames = List.copyOf(frames);
        this.cause = cause;
        this.suppressed = List.copyOf(suppressed);
        this.truncated = truncated;
        this.cycle = cycle;
        this.omittedFrames = omittedFrames;
        this.omittedSuppressed = omittedSuppressed;
        this.messageOmissionReason = messageOmissionReason;
        this.omittedMessageChars = omittedMessageChars;
    }

    /** 消息不在安全代码集中时不进入结果，只记录省略原因和长度。 */
    public static final class MessagePolicy {
        private final Set<String> safeCodes;
        private final String omissionReason;

        /**
         * Each code must be an uppercase identifier of at most 81 characters, otherwise
         * IllegalArgumentException; the set is copied into an immutable set.
         */
        private MessagePolicy(@NonNull Set<String> safeCodes,
                              @NonNull String omissionReason) {
            for (String code : safeCodes) {
                if (code == null || !code.matches("[A-Z][A-Z0-9_]{0,80}")) {
                    throw new IllegalArgumentException("INVALID_SAFE_DIAGNOSTIC_CODE");
                }
            }
            this.safeCodes = Set.copyOf(safeCodes);
            this.omissionReason = omissionReason;
        }

        @NonNull
        public static MessagePolicy safeCodes(@NonNull Set<String> safeCodes) {
            return new MessagePolicy(
                    Objects.requireNonNull(safeCodes),
                    "SCREEN_BUSINESS_CONTENT_EXCLUDED");
        }

        @NonNull
        public static MessagePolicy requestSafeCodes(@NonNull Set<String> safeCodes) {
            return new MessagePolicy(
                    Objects.requireNonNull(safeCodes),
                    "REQUEST_BUSINESS_CONTENT_EXCLUDED");
        }
    }

    @Nullable
    public static Failure capture(@Nullable String code, @Nullable Throwable throwable) {
        return capture(code, throwable, null);
    }

    @Nullable
    public static Failure capture(@Nullable String code, @Nullable Throwable throwable,
                                  @Nullable MessagePolicy messagePolicy) {
        // Example: "NET TIMEOUT" contains a space and becomes "UNCLASSIFIED_FAILURE", as does any
        // code that text() would rewrite.
        String safeCode = code != null && code.matches("[A-Za-z0-9_.:-]{1,120}")
                && code.equals(DiagnosticPrivacy.text(code))
                ? code : "UNCLASSIFIED_FAILURE";
        // Any Throwable raised during the walk yields one truncated node with no frames; a null
        // throwable still yields null.
        try {
            return visit(safeCode, throwable, new IdentityHashMap<>(), new int[]{0, 0, 0}, 0,
                    messagePolicy);
        } catch (Throwable ignored) {
            // 采集本身失败时只记录类名，不读取其消息或栈。
            return throwable == null ? null : new Failure(
                    safeCode, "EXCEPTION_CAPTURE_UNAVAILABLE", throwable.getClass().getName(),
                    Collections.emptyList(), null, Collections.emptyList(), true, false, 0, 0,
                    "", 0);
        }
    }

    @Nullable
    private static Failure visit(String code, @Nullable Throwable throwable,
                                 IdentityHashMap<Throwable, Boolean> seen, int[] budget, int depth,
                                 @Nullable MessagePolicy messagePolicy) {
        if (throwable == null) {
            return null;
        }
        // Identity-based, so equal but distinct exceptions are not repeats. A repeated node is
        // emitted without frames or children, which ends recursion on self-referencing causes.
        boolean cycle = seen.put(throwable, Boolean.TRUE) != null;
        String className = throwable.getClass().getName();
        String rawMessage = throwable.getMessage();
        // Example with safe codes {"TIMEOUT"}: the message "TIMEOUT" is kept, while "TIMEOUT after
        // 5s" becomes EXCEPTION_MESSAGE_OMITTED with omittedMessageChars=16.
        boolean omitMessage = messagePolicy != null && rawMessage != null && !rawMessage.isEmpty()
                && !messagePolicy.safeCodes.contains(rawMessage);
        String message = omitMessage ? "EXCEPTION_MESSAGE_OMITTED"
                : DiagnosticPrivacy.text(rawMessage);
        String messageOmissionReason = omitMessage ? messagePolicy.omissionReason : "";
        int omittedMessageChars = omitMessage && rawMessage != null ? rawMessage.length() : 0;
        // Each summary is capped at 8192 characters and at what remains of the 32_768 total; for
        // example, 30_000 already used leaves 2768.
        int available = Math.max(0, Math.min(8_192, 32_768 - budget[2]));
        boolean localTruncated = omitMessage || message.length() > available;
        String summary = message.length() > available ? message.substring(0, available) : message;
        budget[2] += summary.length();
        // The node counter is incremented only when the node is not a cycle and is above depth 16,
        // so the 65th such node is the first cut off. Cut nodes keep their summary but lose frames
        // and children, and they are marked truncated unless they are cycles whose message was
        // kept.
        if (cycle || depth >= 16 || ++budget[0] > 64) {
            return new Failure(code, summary, className, Collections.emptyList(), null,
                    Collections.emptyList(), !cycle || omitMessage, cycle,
                    0, 0, messageOmissionReason, omittedMessageChars);
        }
        StackTraceElement[] sourceFrames = throwable.getStackTrace();
        List<String> retainedFrames = new ArrayList<>();
        int limit = 0;
        // At most 512 frames are kept across the whole tree, each capped at 4096 characters and
        // drawn from the shared character budget.
        while (limit < sourceFrames.length && budget[1] < 512 && budget[2] < 32_768) {
            String frame = DiagnosticPrivacy.text(sourceFrames[limit].toString());
            int frameAvailable = Math.min(4_096, 32_768 - budget[2]);
            if (frame.length() > frameAvailable) {
                frame = frame.substring(0, frameAvailable);
                localTruncated = true;
            }
            retainedFrames.add(frame);
            budget[2] += frame.length();
            budget[1]++;
            limit++;
        }
        Throwable[] sourceSuppressed = throwable.getSuppressed();
        List<Failure> suppressed = new ArrayList<>();
        int suppressedLimit = Math.min(16, sourceSuppressed.length);
        // The cause chain is visited before the suppressed exceptions, so it consumes the shared
        // budgets first, and suppressed exceptions visited later may be cut short.
        Failure cause = visit(code, throwable.getCause(), seen, budget, depth + 1,
                messagePolicy);
        for (int index = 0; index < suppressedLimit; index++) {
            suppressed.add(visit(code, sourceSuppressed[index], seen, budget, depth + 1,
                    messagePolicy));
        }
        // truncated describes only this node; truncation in descendants is not copied upward,
        // which is why complete() walks the tree.
        return new Failure(code, summary, className, retainedFrames, cause, suppressed,
                localTruncated || limit < sourceFrames.length
                        || suppressedLimit < sourceSuppressed.length,
                false, sourceFrames.length - limit,
                sourceSuppressed.length - suppressedLimit, messageOmissionReason,
                omittedMessageChars);
    }

    @NonNull
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("summary", summary);
        out.put("exceptionClass", exceptionClass);
        out.put("frames", frames);
        out.put("cause", cause == null ? null : cause.toMap());
        List<Map<String, Object>> children = new ArrayList<>();
        for (Failure child : suppressed) {
            children.add(child.toMap());
        }
        out.put("suppressed", children);
        out.put("truncated", truncated);
        out.put("cycle", cycle);
        out.put("omittedFrames", (long) omittedFrames);
        out.put("omittedSuppressed", (long) omittedSuppressed);
        if (!messageOmissionReason.isEmpty()) {
            out.put("messageOmissionReason", messageOmissionReason);
            out.put("omittedMessageChars", (long) omittedMessageChars);
        }
        return out;
    }

    /** 整棵原因图中没有任何节点被截断时返回 true。 */
    public boolean complete() {
        // A cycle node whose message was kept is not marked truncated, so a repeat on its own does
        // not make the tree incomplete.
        if (truncated) {
            return false;
        }
        if (cause != null && !cause.complete()) {
            return false;
        }
        for (Failure child : suppressed) {
            if (!child.complete()) {
                return false;
            }
        }
        return true;
    }
}
