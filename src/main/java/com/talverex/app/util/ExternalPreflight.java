/*
 * Runs every flash precondition against device facts and collects one message per failed check
 * rather than stopping at the first. A null Facts gives a single reason. Negative fact values
 * count as unknown and are treated as failures, except the current rollback index, where unknown
 * skips the rollback comparison. The Result is allowed only when no reason was collected.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Fail-closed preflight checks that must all pass before flashing a partition. */
public final class ExternalPreflight {

    /** Immutable list of every failed check; allowed only when there are none. */
    public static final class Result {
        public final boolean allowed;
        public final List<String> reasons;

        private Result(List<String> reasons) {
            // Allowed is derived only from the list being empty, so each failed check must add a
            // reason.
            this.allowed = reasons.isEmpty();
            // Copied before wrapping, so later changes to the caller's list do not show here.
            this.reasons = Collections.unmodifiableList(new ArrayList<>(reasons));
        }

        public String message() {
            return String.join("；", reasons);
        }
    }

    /** Device facts read before flashing; negative numbers mean unknown. */
    public static final class Facts {
        public final String serial;
        public final String product;
        public final boolean usb;
        public final boolean fastbootd;
        public final boolean unlocked;
        public final boolean unlockedKnown;
        public final int battery;
        public final long currentRollback;
        public final long targetRollback;
        public final long partitionSize;

        public Facts(String serial, String product, boolean usb, boolean fastbootd,
                     boolean unlocked, boolean unlockedKnown, int battery, long currentRollback,
                     long targetRollback, long partitionSize) {
            // Null strings become empty, so a null expected serial still fails the serial match.
            this.serial = serial == null ? "" : serial;
            this.product = product == null ? "" : product;
            this.usb = usb;
            this.fastbootd = fastbootd;
            this.unlocked = unlocked;
            this.unlockedKnown = unlockedKnown;
            this.battery = battery;
            this.currentRollback = currentRollback;
            this.targetRollback = targetRollback;
            this.partitionSize = partitionSize;
        }
    }

    private ExternalPreflight() {}

    public static Result check(String expectedSerial, String partition, long imageSize, Facts facts) {
        List<String> reasons = new ArrayList<>();
        if (facts == null) {
            reasons.add("无法读取 fastboot 真实状态");
            return new Result(reasons);
        }
        // Both the expected serial's form and the reported USB flag must pass.
        if (!ExternalDevicePolicy.isUsbSerial(expectedSerial) || !facts.usb) {
            reasons.add("目标必须是 USB 直连设备");
        }
        if (expectedSerial == null || !expectedSerial.equals(facts.serial)) {
            reasons.add("目标序列号已漂移，拒绝刷写");
        }
        // Known battery below 30 fails: 29 adds the low-battery reason and 30 passes; -1 adds the
        // unknown-battery reason instead.
        if (facts.battery >= 0 && facts.battery < 30) {
            reasons.add("目标电量低于 30%");
        }
        if (facts.battery < 0) {
            reasons.add("无法读取目标电量");
        }
        // Unknown unlock state fails even when unlocked is true.
        if (!facts.unlockedKnown) {
            reasons.add("无法从 bootloader 证明 Bootloader 已解锁");
        } else if (!facts.unlocked) {
            reasons.add("Bootloader 未解锁");
        }
        // An image equal to the partition size passes; one byte larger fails.
        if (facts.partitionSize >= 0 && imageSize > facts.partitionSize) {
            reasons.add("镜像大于目标分区");
        }
        if (facts.partitionSize < 0) {
            reasons.add("无法读取目标分区大小");
        }
        // When the current index is negative, neither rollback reason is added. Current 5 with
        // target unknown fails; target 4 fails as a downgrade; target 5 passes.
        if (facts.currentRollback >= 0 && facts.targetRollback < 0) {
            reasons.add("无法证明镜像 rollback index 不低于当前值");
        } else if (facts.currentRollback >= 0 && facts.targetRollback >= 0
                && facts.targetRollback < facts.currentRollback) {
            reasons.add("镜像 rollback index 低于当前值，拒绝防回滚降级");
        }
        // Partitions in this set must be flashed with facts.fastbootd set.
        if (isDynamic(partition) && !facts.fastbootd) {
            reasons.add("动态分区必须在 fastbootd 中刷写");
        }
        if (partition == null || !ExternalDevicePolicy.supportedFlashPartition(partition)) {
            reasons.add("刷写分区不在受管白名单");
        }
        // An image size of 0 or less fails even when it fits the partition.
        if (imageSize <= 0) {
            reasons.add("镜像为空或大小未知");
        }
        return new Result(reasons);
    }

    private static boolean isDynamic(String partition) {
        return partition != null && Set.of("system", "vendor", "product",
                "odm", "super", "vbmeta_system", "vbmeta_vendor").contains(partition);
    }
}
