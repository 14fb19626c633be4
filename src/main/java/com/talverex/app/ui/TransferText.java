/*
 * Turns download-task state into localized display text and a colour tone for the download manager
 * screen. Every string is a Chinese/English pair resolved through UiText.choose, and f formats the
 * chosen text with the root locale. The task helpers read displayName, artifact.name, status,
 * destination and location from a DownloadTask, and failure text is keyed by
 * TransferListModel.Failure. error ties these together: it maps a raw operation error to a Failure
 * and renders its body. Nothing is stored between calls.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.talverex.app.transfer.DownloadTask;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.TransferListModel;
import com.talverex.app.util.UiText;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

/** Localized display text and semantic tones for the download manager. */
final class TransferText {
    /**
     * Colour roles that screens pick from a task status through tone.
     */
    enum Tone { ACCENT, WARN, BAD, GOOD, MUTED }

    private TransferText() {}

    /**
     * Passes both language variants to UiText.choose, which picks the one shown; every fixed
     * string in this class goes through here.
     */
    static String t(String zh, String en) {
        return UiText.choose(zh, en);
    }

    /**
     * Formats with Locale.ROOT, so numbers in the pattern are printed the same way whatever the
     * device locale is; the pattern is the text t picked.
     */
    static String f(String zh, String en, Object... args) {
        return String.format(Locale.ROOT, t(zh, en), args);
    }

    /**
     * Joins both languages into one string, for text that should show both regardless of the
     * chosen language.
     */
    static String pair(String zh, String en) {
        return zh + " / " + en;
    }

    /**
     * Joins two already-localized fragments with a middle dot, for example a size and a status on
     * one line.
     */
    static String join(String first, String second) {
        return first + " · " + second;
    }

    /**
     * Falls back to the artifact's name when displayName is null or empty.
     */
    static String name(DownloadTask task) {
        return task.displayName != null && !task.displayName.isEmpty()
                ? task.displayName : task.artifact.name;
    }

    /**
     * Only COMPLETE, PAUSED, FAILED and CANCELLED get their own tone; every other status, such as
     * QUEUED or DOWNLOADING, counts as in progress and gets ACCENT.
     */
    static Tone tone(DownloadTask.Status status) {
        switch (status) {
            case COMPLETE: return Tone.GOOD;
            case PAUSED: return Tone.WARN;
            case FAILED: return Tone.BAD;
            case CANCELLED: return Tone.MUTED;
            default: return Tone.ACCENT;
        }
    }

    static String status(DownloadTask.Status status) {
        switch (status) {
            case QUEUED: return t("排队中", "Queued");
            case DOWNLOADING: return t("正在下载", "Downloading");
            case VERIFYING: return t("正在校验", "Verifying");
            case PUBLISHING: return t("正在保存", "Saving");
            case COMPLETE: return t("已完成", "Complete");
            case PAUSED: return t("已暂停", "Paused");
            case FAILED: return t("失败", "Failed");
            case CANCELLED: return t("已取消", "Cancelled");
            case WAITING_DESTINATION: return t("待选择保存位置", "Choose a destination");
        }
        // Reached only for a status constant that has no case above; the switch itself returns for
        // every listed constant.
        throw new IllegalStateException();
    }

    /**
     * A negative byte count means the size is not known, so it gets a label instead of being
     * formatted.
     */
    static String size(Context context, long bytes) {
        return bytes < 0 ? t("大小未知", "Unknown size")
                : Formatter.formatFileSize(context, bytes);
    }

    /**
     * Time of day only, in the device's time format.
     */
    static String clock(Context context, long epochMillis) {
        return DateUtils.formatDateTime(context, epochMillis, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Date with year plus time, for places where the exact moment matters.
     */
    static String fullTime(Context context, long epochMillis) {
        return DateUtils.formatDateTime(context, epochMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Labels a day-group header from an epoch day, meaning days since 1970-01-01, counted in the
     * given zone.
     */
    static String day(Context context, long epochDay, ZoneId zone) {
        long today = LocalDate.now(zone).toEpochDay();
        // Same day as today in that zone.
        if (epochDay == today) return t("今天", "Today");
        // For example, if today is epoch day 19800, then 19799 gives Yesterday.
        if (epochDay == today - 1) return t("昨天", "Yesterday");
        // Older days are formatted from midnight of that day in the zone; the year is shown only
        // when it differs from the current year.
        return DateUtils.formatDateTime(context,
                LocalDate.ofEpochDay(epochDay).atStartOfDay(zone).toInstant().toEpochMilli(),
                LocalDate.ofEpochDay(epochDay).getYear()
                        == LocalDate.now(zone).getYear()
                        ? DateUtils.FORMAT_SHOW_DATE
                        : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * A negative estimate means there is no estimate, so the text is empty.
     */
    static String eta(long seconds) {
        if (seconds < 0) return "";
        if (seconds < 60) return f("剩余约 %d 秒", "About %d s left", seconds);
        if (seconds < 3600) {
            // Rounds to the nearest minute, never below 1: 90 s gives 1.5, which rounds to 2 min.
            return f("剩余约 %d 分钟", "About %d min left",
                    Math.max(1, Math.round(seconds / 60.0)));
        }
        // From one hour on, rounds to whole hours: 5400 s gives 1.5, which rounds to 2 h.
        return f("剩余约 %d 小时", "About %d h left",
                Math.max(1, Math.round(seconds / 3600.0)));
    }

    static String location(DownloadTask task) {
        // These two stored location values are fixed labels, so they are translated instead of
        // shown as they are.
        if ("所选文档".equals(task.location)) return t("所选文档", "Selected document");
        if ("应用分享缓存".equals(task.location)) return t("应用分享缓存", "App share storage");
        // Any other non-empty location is shown verbatim.
        if (task.location != null && !task.location.isEmpty()) return task.location;
        // With no recorded location, the text is derived from the destination kind; any kind not
        // listed here, such as saveas, reads as still waiting for a document location.
        switch (task.destination) {
            case "downloads": return "Download/DSHA";
            case "gallery": return "Pictures/DSHA";
            case "share": return t("应用分享缓存", "App share storage");
            default: return t("等待选择文档位置", "Waiting for a document destination");
        }
    }

    /**
     * True only for a Save As task that has no location yet and has not completed.
     */
    static boolean destinationPending(DownloadTask task) {
        return "saveas".equals(task.destination)
                && (task.location == null || task.location.isEmpty())
                && task.status != DownloadTask.Status.COMPLETE;
    }

    /**
     * Checks the pending Save As case first, so a Save As without a location reads as not chosen
     * rather than as chosen in the save screen.
     */
    static String locationNote(DownloadTask task) {
        if (destinationPending(task)) {
            return t("尚未选择，选好后才会写入",
                    "Not chosen yet. Nothing is written until you choose.");
        }
        if ("share".equals(task.destination)) {
            return t("应用私有缓存，只用于这次分享",
                    "Private app storage used only for this share");
        }
        if ("gallery".equals(task.destination)) {
            return t("系统相册可见", "Visible in the system gallery");
        }
        if ("saveas".equals(task.destination)) {
            return t("通过系统保存界面选择的位置", "Chosen in the system save screen");
        }
        // Every destination not matched above, downloads included, gets the Downloads-folder note.
        return t("系统「下载」目录中的 DSHA 文件夹",
                "DSHA folder in the system Downloads directory");
    }

    /**
     * Short heading for a failure; failureBody gives the longer explanation for the same constant.
     */
    static String failureTitle(TransferListModel.Failure failure) {
        switch (failure) {
            case CANCELLED: return t("已取消", "Cancelled");
            case NO_SPACE: return t("存储空间不足", "Not enough storage");
            case PERMISSION: return t("无法访问保存位置", "Cannot access the destination");
            case INTEGRITY: return t("完整性校验未通过", "Integrity check failed");
            case RUNTIME: return t("运行环境未就绪", "Runtime not ready");
            case UNAUTHORIZED: return t("文件访问未获授权", "File access not authorized");
            case SOURCE_GONE: return t("源文件已不可用", "Source file unavailable");
            case INTERRUPTED: return t("传输中断", "Transfer interrupted");
            case LENGTH: return t("下载长度校验失败", "Download size check failed");
            // The 5 GB figure appears only in this text and in the matching body text.
            case SIZE_LIMIT: return t("文件超过 5 GB 上限", "File exceeds the 5 GB limit");
            case TASK_LIMIT: return t("下载记录已满", "Download history is full");
            case NOT_IMAGE: return t("不是有效图片", "Not a valid image");
            case BUSY: return t("下载器正在收尾", "Downloader is finishing");
            case SAVE: return t("无法完成保存", "Could not save the file");
            case UNAVAILABLE: return t("记录或文件已不可用", "Record or file unavailable");
            case OTHER: return t("操作未完成", "Operation did not complete");
        }
        throw new IllegalStateException();
    }

    /**
     * detail is read only for OTHER; every other failure has fixed text.
     */
    static String failureBody(TransferListModel.Failure failure, String detail) {
        switch (failure) {
            // Shares the cancelled text with the cancelled method.
            case CANCELLED: return cancelled();
            case NO_SPACE:
                return t("存储空间不足。请释放空间后重试；已完成文件不会被覆盖。",
                        "Not enough storage. Free some space and retry. Completed files will "
                                + "not be overwritten.");
            case PERMISSION:
                return t("无法访问保存位置。请检查文件权限，或重新选择保存位置。",
                        "Cannot access the destination. Check file permissions or choose "
                                + "another destination.");
            case INTEGRITY:
                return t("文件身份或完整性校验未通过，未发布文件。请重新获取下载。",
                        "File identity or integrity verification failed. No file was "
                                + "published. Request a new download.");
            case RUNTIME:
                return t("当前网页运行环境已停止、切换或未就绪。请确认网页正常后重试，"
                                + "下载记录仍保留。",
                        "The web runtime stopped, changed, or is not ready. Check that the web "
                                + "app is ready and retry. The download record is retained.");
            case UNAUTHORIZED:
                return t("文件访问未获授权。请返回当前网页重新获取下载。",
                        "File access was not authorized. Request the download again from the "
                                + "current web page.");
            case SOURCE_GONE:
                return t("源文件已不可用。请返回网页重新获取文件。",
                        "The source file is no longer available. Request the file again from "
                                + "the web app.");
            case INTERRUPTED:
                return t("传输中断或文件服务暂不可用。已下载进度保留，请检查运行环境后重试。",
                        "The transfer was interrupted or the file service is unavailable. "
                                + "Downloaded progress is retained. Check the runtime and retry.");
            case LENGTH:
                return t("下载长度或续传响应校验失败，未发布文件。请重新获取下载。",
                        "Download size or resume response verification failed. No file was "
                                + "published. Request a new download.");
            case SIZE_LIMIT:
                return t("文件超过当前单个文件 5 GB 的上限。",
                        "The file exceeds the current 5 GB per-file limit.");
            case TASK_LIMIT:
                return t("下载记录已达上限，请移除不再需要的记录后重试。已完成文件会保留。",
                        "Download history is full. Remove unneeded records and retry. "
                                + "Completed files will be kept.");
            case NOT_IMAGE:
                return t("文件未通过真实图片校验，未写入相册。可从网页选择普通下载。",
                        "The file did not pass image verification and was not saved to the "
                                + "gallery. Use a regular download from the web app.");
            case BUSY: return t("下载器正在完成本条记录的收尾，请稍后再移除。",
                    "The downloader is finishing this record. Try removing it again shortly.");
            case SAVE:
                return t("无法完成文件保存。请确认保存位置仍可用后重试；另存为可重新选择位置。",
                        "The file could not be saved. Check that the destination is available "
                                + "and retry. Save As lets you choose a destination again.");
            case UNAVAILABLE:
                return t("下载记录或完成文件已不可用，请重新获取文件。",
                        "The download record or completed file is unavailable. Request the file "
                                + "again.");
            case OTHER:
                // Null detail is treated as empty.
                String safe = detail == null ? "" : detail;
                // Cut to 350 characters before SensitiveData.redact, so a 500-character detail
                // keeps its first 350.
                if (safe.length() > 350) safe = safe.substring(0, 350);
                safe = SensitiveData.redact(safe);
                // If nothing is left, a generic retry message replaces the colon form.
                return safe.isEmpty()
                        ? t("操作未完成，可以重试。", "The operation did not complete. You can retry.")
                        : f("操作未完成：%s", "Operation did not complete: %s", safe);
        }
        throw new IllegalStateException();
    }

    /**
     * The same raw string chooses the Failure and becomes the detail, so it appears in the message
     * only when it maps to OTHER.
     */
    static String error(String operationError) {
        return failureBody(TransferListModel.failure(operationError), operationError);
    }

    static String cancelled() {
        return t("已取消。需要再次下载请从网页重新发起。",
                "Cancelled. To download again, start a new download from the web app.");
    }

    /**
     * Button label for a task action; status matters only for CANCEL.
     */
    static String action(TransferListModel.Action action, DownloadTask.Status status) {
        switch (action) {
            case OPEN: return t("打开", "Open");
            case SHARE: return t("分享", "Share");
            case PAUSE: return t("暂停", "Pause");
            case RESUME: return t("继续", "Resume");
            case RETRY: return t("重试", "Retry");
            case CHOOSE: return t("选择保存位置", "Choose destination");
            case CANCEL:
                // While a task waits for a destination nothing has been saved yet, so the label
                // says Cancel save instead of Cancel download.
                return status == DownloadTask.Status.WAITING_DESTINATION
                        ? t("取消保存", "Cancel save") : t("取消下载", "Cancel download");
            case REMOVE: return t("移除记录", "Remove record");
        }
        throw new IllegalStateException();
    }
}
