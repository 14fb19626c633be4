/*
 * Immutable snapshot of one download: its artifact, destination, status, progress, speed,
 * user-facing message and the resulting uri, name, location and type. The constructor is
 * package-private, so only code in this package builds tasks.
 */
package com.talverex.app.transfer;

public final class DownloadTask {
  public enum Status { QUEUED, DOWNLOADING, VERIFYING, PUBLISHING, WAITING_DESTINATION, PAUSED, FAILED, COMPLETE, CANCELLED }

  public final String id;
  public final TransferArtifact artifact;
  public final String destination;
  public final Status status;
  public final long downloaded;
  public final long total;
  public final long speedBytesPerSecond;
  public final String message;
  public final String uri;
  public final String displayName;
  public final String location;
  public final String mime;
  public final long createdAt;

  DownloadTask(String id, TransferArtifact artifact, String destination, Status status,
      long downloaded, long speedBytesPerSecond, String message, String uri,
      String displayName, String location, String mime, long createdAt) {
    this.id = id;
    this.artifact = artifact;
    this.destination = destination;
    this.status = status;
    this.downloaded = downloaded;
    // Total is always the artifact's declared size, so the two cannot disagree; a null artifact
    // throws here.
    this.total = artifact.bytes;
    this.speedBytesPerSecond = speedBytesPerSecond;
    this.message = message;
    this.uri = uri;
    this.displayName = displayName;
    this.location = location;
    this.mime = mime;
    this.createdAt = createdAt;
  }
}
