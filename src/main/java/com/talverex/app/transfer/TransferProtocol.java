/*
 * Checks an HTTP download response against the expected size, offset and entity tag, returning
 * where the body starts, and computes how much free space a download needs.
 */
package com.talverex.app.transfer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Network- and filesystem-free HTTP contract checks for transfers. */
public final class TransferProtocol {
  public static final int CONNECT_TIMEOUT_MS = 15_000;
  public static final int CONTENT_READ_TIMEOUT_MS = 30_000;
  public static final int SOURCE_VERIFY_READ_TIMEOUT_MS = 15 * 60_000;
  public static final int RELEASE_TIMEOUT_MS = 5_000;

  private static final Pattern RANGE =
      Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

  private TransferProtocol() {}

  public static long responseOffset(int status, long requested, long total,
      String contentRange, String contentLength, String etag, String expectedEtag)
      throws IOException {
    if (requested < 0 || requested > total || total < 0 || total > TransferArtifact.MAX_BYTES)
      throw new IOException("FILE_RANGE_INVALID");
    if (status != HttpURLConnection.HTTP_OK
        && status != HttpURLConnection.HTTP_PARTIAL)
      throw new IOException("FILE_HTTP_" + status);
    // The header must carry the expected tag in double quotes; a weak or different tag counts as a
    // changed source.
    if (!("\"" + expectedEtag + "\"").equals(etag))
      throw new IOException("FILE_SOURCE_CHANGED");
    long copiedFrom;
    // A 206 must cover the rest of the file, e.g. requested 400 of 1000 needs "bytes 400-999/1000"
    // and Content-Length 600, returning 400; a 200 restarts at 0 and needs Content-Length equal to
    // the full size.
    if (status == HttpURLConnection.HTTP_PARTIAL) {
      Matcher matcher = RANGE.matcher(contentRange == null ? "" : contentRange);
      try {
        if (!matcher.matches() || Long.parseLong(matcher.group(1)) != requested
            || Long.parseLong(matcher.group(2)) != total - 1
            || Long.parseLong(matcher.group(3)) != total)
          throw new IOException("FILE_RANGE_INVALID");
      } catch (NumberFormatException stale) {
        // Digits too long for a long fail here as a range error.
        throw new IOException("FILE_RANGE_INVALID");
      }
      copiedFrom = requested;
    } else if (status == HttpURLConnection.HTTP_OK) {
      copiedFrom = 0;
    } else {
      throw new IOException("FILE_HTTP_" + status);
    }
    try {
      if (contentLength == null || Long.parseLong(contentLength) != total - copiedFrom)
        throw new IOException("FILE_LENGTH_INVALID");
    } catch (NumberFormatException stale) {
      throw new IOException("FILE_LENGTH_INVALID");
    }
    return copiedFrom;
  }

  /** Remaining bytes, plus a second full copy when {@code staged}, plus a 16 MiB margin. */
  public static long requiredSpace(long bytes, long partialBytes, boolean staged)
      throws IOException {
    if (bytes < 0 || bytes > TransferArtifact.MAX_BYTES || partialBytes < 0
        || partialBytes > bytes)
      throw new IOException("FILE_SIZE_INVALID");
    // E.g. 100 MiB with 40 MiB already downloaded and staged gives 60 + 100 + 16 = 176 MiB.
    return (bytes - partialBytes) + (staged ? bytes : 0) + 16L * 1024L * 1024L;
  }
}
