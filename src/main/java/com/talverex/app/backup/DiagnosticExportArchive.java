package com.talverex.app.backup;

import com.talverex.app.util.SensitiveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Builds the diagnostic export. The stream is a gzip-compressed POSIX tar
 * containing the given diagnostic entries followed by a manifest.
 */
public final class DiagnosticExportArchive {

    /** Resource bounds for an export. */
    public static final class Limits {
        public static final Limits PRODUCTION = new Limits(32, 256 * 1024, 1024 * 1024);
        public final int maxEntries;
        public final int maxEntryBytes;
        public final int maxTotalBytes;

        public Limits(int maxEntries, int maxEntryBytes, int maxTotalBytes) {
            if (maxEntries <= 0 || maxEntryBytes <= 0 || maxTotalBytes <= 0
                    || maxEntryBytes > maxTotalBytes) {
                throw new IllegalArgumentException("DIAGNOSTIC_EXPORT_LIMITS");
            }
            this.maxEntries = maxEntries;
            this.maxEntryBytes = maxEntryBytes;
            this.maxTotalBytes = maxTotalBytes;
        }
    }

    private DiagnosticExportArchive() {
    }

    public static void write(OutputStream output, Map<String, byte[]> diagnostics,
            Map<String, Object> captureManifest, BackupControl control)
            throws IOException {
        write(output, diagnostics, captureManifest, control, Limits.PRODUCTION);
    }

    public static void write(OutputStream output, Map<String, byte[]> diagnostics,
            Map<String, Object> captureManifest, BackupControl control, Limits limits)
            throws IOException {
        if (limits == null) {
            throw new IOException("DIAGNOSTIC_EXPORT_LIMITS");
        }
        if (diagnostics == null || diagnostics.size() > limits.maxEntries) {
            throw new IOException("DIAGNOSTIC_EXPORT_ENTRIES");
        }
        List<Map<String, Object>> manifestEntries = new ArrayList<Map<String, Object>>();
        Map<String, byte[]> closed = new LinkedHashMap<String, byte[]>();
        long total = 0;
        for (Map.Entry<String, byte[]> entry : diagnostics.entrySet()) {
            control.check();
            String path = BackupLimits.path(entry.getKey());
            byte[] bytes = entry.getValue();
            if (path.isEmpty() || path.equals("manifest.json") || path.length() > 100
                    || !path.matches("[A-Za-z0-9_./-]+") || bytes == null
                    || bytes.length > limits.maxEntryBytes) {
                throw new IOException("DIAGNOSTIC_EXPORT_ENTRY");
            }
            total = BackupLimits.add(total, bytes.length, limits.maxTotalBytes);
            byte[] copy = bytes.clone();
            closed.put(path, copy);
            manifestEntries.add(Map.of("path", path, "bytes", Long.valueOf(copy.length),
                    "sha256", BackupArchive.hex(BackupArchive.sha().digest(copy))));
        }
        Map<String, Object> manifest = new LinkedHashMap<String, Object>();
        manifest.put("schema", 1L);
        manifest.put("kind", "DSHA_DIAGNOSTICS");
        manifest.put("dataBackup", false);
        manifest.put("automaticUpload", false);
        manifest.put("capture", captureManifest);
        manifest.put("entries", manifestEntries);
        byte[] manifestBytes = BackupJson.write(manifest, limits.maxEntryBytes);
        total = BackupLimits.add(total, manifestBytes.length, limits.maxTotalBytes);
        control.check();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output, 64 * 1024)) {
            for (Map.Entry<String, byte[]> entry : closed.entrySet()) {
                control.check();
                member(gzip, entry.getKey(), entry.getValue());
            }
            member(gzip, "manifest.json", manifestBytes);
            // Two zero blocks mark the end of the tar archive.
            gzip.write(new byte[1024]);
            control.check();
        }
    }

    /**
     * Converts operation-log lines into schema-1 JSONL events after redaction.
     * Lines that don't match the expected header are kept as unparsed messages.
     *
     * @param sanitizedTail operation-log lines; null is treated as empty.
     * @return JSONL bytes, one event per non-empty line.
     */
    public static byte[] operationEvents(String sanitizedTail) throws IOException {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        Pattern header = Pattern.compile("^([0-9-]+ [0-9:]+) \\[(.+?)] (.*)$");
        String redactedTail = SensitiveData.redact(sanitizedTail == null ? "" : sanitizedTail);
        long sequence = 0;
        for (String rawLine : redactedTail.split("\\r?\\n")) {
            if (rawLine.isEmpty()) {
                continue;
            }
            Map<String, Object> event = new LinkedHashMap<String, Object>();
            event.put("schema", 1L);
            event.put("source", "EXISTING_NATIVE_OPERATION_TAIL");
            event.put("capture", "TAIL");
            event.put("sequenceInExport", ++sequence);
            Matcher matcher = header.matcher(rawLine);
            if (matcher.matches()) {
                event.put("recordedTimeWithoutYearOrZone", matcher.group(1));
                event.put("stage", matcher.group(2));
                event.put("message", matcher.group(3));
            } else {
                event.put("stage", "UNPARSED_EXISTING_LINE");
                event.put("message", rawLine);
            }
            events.write(BackupJson.write(event, 64 * 1024));
            events.write('\n');
            if (events.size() > 256 * 1024) {
                throw new IOException("DIAGNOSTIC_EXPORT_EVENT_LIMIT");
            }
        }
        return events.toByteArray();
    }

    private static void member(OutputStream gzip, String path, byte[] bytes) throws IOException {
        byte[] header = new byte[512];
        byte[] name = path.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, header, 0, name.length);
        number(header, 100, 8, 0600L);
        number(header, 108, 8, 0L);
        number(header, 116, 8, 0L);
        number(header, 124, 12, bytes.length);
        number(header, 136, 12, 0L);
        java.util.Arrays.fill(header, 148, 156, (byte) ' ');
        header[156] = '0';
        byte[] ustar = "ustar\u000000".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ustar, 0, header, 257, ustar.length);
        long checksum = 0;
        for (byte value : header) {
            checksum += value & 0xFF;
        }
        number(header, 148, 8, checksum);
        gzip.write(header);
        gzip.write(bytes);
        int padding = (512 - bytes.length % 512) % 512;
        gzip.write(new byte[padding]);
    }

    private static void number(byte[] header, int offset, int length, long value)
            throws IOException {
        String octal = Long.toOctalString(value);
        if (octal.length() >= length) {
            throw new IOException("DIAGNOSTIC_EXPORT_SIZE");
        }
        int end = offset + length - 1;
        java.util.Arrays.fill(header, offset, end, (byte) '0');
        byte[] digits = octal.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(digits, 0, header, end - digits.length, digits.length);
    }
}
