/*
 * Checks that an image file sits inside an import directory, and records its canonical path, name,
 * length, SHA-256 and type. verify resolves both paths canonically, then hashes the whole file in
 * one streaming pass while keeping its first 4096 bytes. It then rereads up to the last 4096 bytes
 * and passes both slices to ExternalImageMetadata.classify. Each failure is an IOException whose
 * message is a short code.
 */
package com.talverex.app.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public final class ExternalImageProof {
    public final File file;
    public final String name;
    public final long size;
    public final String sha256;
    public final String type;

    public ExternalImageProof(File file, String name, long size, String sha256, String type) {
        this.file = file;
        this.name = name;
        this.size = size;
        this.sha256 = sha256;
        this.type = type;
    }

    public static ExternalImageProof verify(File image, File importRoot) throws IOException {
        if (image == null || importRoot == null || !image.isFile()) throw new IOException("IMAGE_MISSING");
        // Canonical forms resolve "..".
        File root = importRoot.getCanonicalFile();
        File canonical = image.getCanonicalFile();
        // Adding the separator stops root "/imports" from accepting "/imports-other/x", and it
        // also rejects the root itself.
        if (!canonical.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("IMAGE_OUTSIDE_IMPORT_ROOT");
        }
        if (canonical.length() <= 0) throw new IOException("IMAGE_EMPTY");
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (Exception error) { throw new IOException("SHA256_UNAVAILABLE", error); }
        byte[] header = new byte[4096];
        int read;
        try (InputStream input = new BufferedInputStream(new FileInputStream(canonical))) {
            read = input.read(header);
            byte[] buffer = new byte[128 * 1024];
            // The header bytes are hashed before the rest of the stream, so the digest covers the
            // whole file in order.
            if (read > 0) digest.update(header, 0, read);
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        // The footer holds at most 4096 bytes; for a 1000-byte file it is the whole file, read
        // from offset 0.
        byte[] footer = new byte[(int) Math.min(4096, canonical.length())];
        try (RandomAccessFile access = new RandomAccessFile(canonical, "r")) {
            access.seek(Math.max(0, canonical.length() - footer.length));
            access.readFully(footer);
        }
        String sha256 = hex(digest.digest());
        // A read of -1 means the stream was empty, so classify gets an empty header.
        String type = ExternalImageMetadata.classify(read < 0 ? new byte[0] : header, footer);
        return new ExternalImageProof(canonical, canonical.getName(), canonical.length(), sha256, type);
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        // Masking with 0xff gives 0..255, so every byte prints as exactly two hex digits.
        for (byte item : value) builder.append(String.format("%02x", item & 0xff));
        return builder.toString();
    }
}
