/*
 * Describes a downloadable file by id, name, type, size, SHA-256 and version, and refuses to build
 * one unless every field passes its format check. fromJson accepts only an object with exactly
 * these six fields in the right types, toJson writes the same six back, and requireSame compares
 * two descriptions to detect a changed source.
 */
package com.talverex.app.transfer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class TransferArtifact {
  /**
   * Decimal limit of 5,000,000,000 bytes, also used by TransferProtocol for range and space
   * checks.
   */
  public static final long MAX_BYTES = 5L * 1_000_000_000L;
  public final String id;
  public final String name;
  public final String mime;
  public final long bytes;
  public final String sha256;
  public final String version;

  public TransferArtifact(String id, String name, String mime, long bytes,
      String sha256, String version) throws IOException {
    if (id == null || !id.matches("[a-zA-Z0-9_-]{1,256}"))
      throw new IOException("FILE_ARTIFACT_ID");
    if (!safeName(name)) {
      throw new IOException("FILE_NAME_INVALID");
    }
    if (mime == null || mime.length() > 160
        || !mime.matches("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+"))
      throw new IOException("FILE_MIME_INVALID");
    if (bytes < 0L || bytes > MAX_BYTES) throw new IOException("FILE_LIMIT_5GB");
    if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}"))
      throw new IOException("FILE_SHA256_INVALID");
    if (version == null || version.isEmpty() || version.length() > 512
        || version.chars().anyMatch(char_ -> char_ < 32 || char_ == 127))
      throw new IOException("FILE_VERSION_INVALID");
    this.id = id;
    this.name = name;
    // Type and hash are stored lowercase, so requireSame compares hashes without regard to case.
    this.mime = mime.toLowerCase(Locale.ROOT);
    this.bytes = bytes;
    this.sha256 = sha256.toLowerCase(Locale.ROOT);
    this.version = version;
  }

  public static boolean safeName(String name) {
    // Both limits apply: 240 chars and 240 UTF-8 bytes, so 100 three-byte characters (300 bytes)
    // fail; separators and control characters are refused so the name stays a single path
    // component.
    return name != null && !name.isBlank() && name.length() <= 240
        && name.getBytes(StandardCharsets.UTF_8).length <= 240
        && !name.equals(".") && !name.equals("..")
        && name.chars().noneMatch(value -> value < 32 || value == 127
            || value == '/' || value == '\\');
  }

  public static TransferArtifact fromJson(JSONObject value) throws Exception {
    if (value == null) throw new IOException("FILE_ARTIFACT_MISSING");
    Set<String> keys = Set.of("id", "name", "mime", "bytes", "sha256", "version");
    Iterator<String> seen = value.keys();
    // Any key beyond the six rejects the object.
    while (seen.hasNext()) if (!keys.contains(seen.next()))
      throw new IOException("FILE_ARTIFACT_FIELDS");
    for (String key : keys) {
      // get throws for a missing key, so each of the six fields is required.
      Object item = value.get(key);
      if (key.equals("bytes")) {
        // Only integral JSON numbers count as a size; a decimal or string size is refused.
        if (!(item instanceof Integer) && !(item instanceof Long))
          throw new IOException("FILE_SIZE_INVALID");
      } else if (!(item instanceof String)) {
        throw new IOException("FILE_ARTIFACT_FIELDS");
      }
    }
    return new TransferArtifact(value.getString("id"), value.getString("name"),
        value.getString("mime"), value.getLong("bytes"), value.getString("sha256"),
        value.getString("version"));
  }

  public JSONObject toJson() throws Exception {
    return new JSONObject().put("id", id).put("name", name).put("mime", mime)
        .put("bytes", bytes).put("sha256", sha256).put("version", version);
  }

  public void requireSame(TransferArtifact other) throws IOException {
    // Name and type may differ; only id, size, hash and version must match.
    if (other == null || !id.equals(other.id) || bytes != other.bytes
        || !sha256.equals(other.sha256) || !version.equals(other.version))
      throw new IOException("FILE_SOURCE_CHANGED");
  }
}
