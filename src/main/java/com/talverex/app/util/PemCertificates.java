/*
 * Reads a CA bundle fully into memory, capped at 1 MiB, and rejects any byte that is not printable
 * ASCII, CR, LF or tab. It then walks the text line by line and parses each BEGIN/END block with
 * the X.509 CertificateFactory. Outside a block only blank and '#' lines are allowed, and inside
 * one only base64 lines are allowed. Caps on block size and certificate count bound the work.
 */
package com.talverex.app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** Local CA-bundle reader. Only PEM certificate text is accepted; anything else is rejected. */
public final class PemCertificates {
  private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
  private static final String END = "-----END CERTIFICATE-----";
  private static final int MAX_BYTES = 1024 * 1024;
  private static final int MAX_CERTIFICATES = 512;
  private static final int MAX_BLOCK = 16 * 1024;

  private PemCertificates() {}

  /** A valid trailing certificate followed by incomplete PEM text is still truncated input; never
   *  silently import the valid prefix. */
  public static List<X509Certificate> read(InputStream input) throws IOException, CertificateException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = input.read(b)) != -1; ) {
      // A zero-length read is followed by a blocking single-byte read(), so the loop always
      // advances.
      if (n == 0) {
        n = input.read();
        if (n == -1) break;
        if (out.size() == MAX_BYTES) throw new CertificateException("CA_BUNDLE_TOO_LARGE");
        out.write(n);
      } else {
        // The check runs before writing, so a bundle of exactly 1,048,576 bytes is accepted and
        // one more byte fails.
        if (n > MAX_BYTES - out.size()) throw new CertificateException("CA_BUNDLE_TOO_LARGE");
        out.write(b, 0, n);
      }
    }
    byte[] bytes = out.toByteArray();
    // Java bytes are signed, so v < 0 catches every byte from 0x80 upward.
    for (byte v : bytes) if (v < 0 || (v < 0x20 && v != '\r' && v != '\n' && v != '\t')) throw new CertificateException("CA_BUNDLE_INVALID_TEXT");
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    ArrayList<X509Certificate> result = new ArrayList<>();
    StringBuilder block = null;
    // The limit of -1 keeps trailing empty strings, which fall through as blank lines.
    for (String line : new String(bytes, StandardCharsets.US_ASCII).split("\r?\n", -1)) {
      String trimmed = line.trim();
      if (block == null) {
        if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
          if (!BEGIN.equals(trimmed)) throw new CertificateException("CA_BUNDLE_INVALID_PEM");
          // Each block is rebuilt from canonical markers and trimmed lines, so indentation and
          // CRLF never reach the parser.
          block = new StringBuilder(BEGIN).append('\n');
        }
      } else if (END.equals(trimmed)) {
        block.append(END).append('\n');
        // Adding the 513th certificate fails, because result already holds 512.
        if (block.length() > MAX_BLOCK || result.size() == MAX_CERTIFICATES) throw new CertificateException("CA_BUNDLE_LIMIT");
        result.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(block.toString().getBytes(StandardCharsets.US_ASCII))));
        block = null;
      } else if (trimmed.isEmpty() || !trimmed.matches("[A-Za-z0-9+/=]+")) {
        throw new CertificateException("CA_BUNDLE_INVALID_PEM");
      } else if (trimmed.length() + block.length() + 1 > MAX_BLOCK) {
        throw new CertificateException("CA_BUNDLE_LIMIT");
      } else {
        block.append(trimmed).append('\n');
      }
    }
    // This covers a BEGIN with no END and a file holding only comments or blank lines.
    if (block != null || result.isEmpty()) throw new CertificateException("CA_BUNDLE_EMPTY_OR_TRUNCATED");
    return result;
  }
}
