package com.talverex.app.util;

/** The persisted state of the one environment maintenance task. */
public final class BackupTaskState {
    private BackupTaskState() {}

    /** PREVIEW is the isolated trial of a new runtime before it is committed. */
    public enum Status { IDLE, RUNNING, PREVIEW, SUCCEEDED, FAILED, CANCELLED, INTERRUPTED }

    public static final class Snapshot {
        public final long id;
        public final String kind;
        public final Status status;
        public final String detail;
        public final String lastStage;

        public Snapshot(long id, String kind, Status status, String detail, String lastStage) {
            this.id = id;
            this.kind = kind == null ? "" : kind;
            this.status = status == null ? Status.IDLE : status;
            this.detail = detail == null ? "" : detail;
            this.lastStage = lastStage == null ? "" : lastStage;
        }

        public boolean busy() {
            return status == Status.RUNNING || status == Status.PREVIEW;
        }
    }
}
