/*
 * Classifies a USB device from its vendor id, product id and interface descriptors into a Mode, a
 * display vendor name and a hint, without touching the device. classify first scans every
 * interface for a vendor-specific Android fastboot interface, then scans again for an adb one, so
 * fastboot wins when both are present. Only when neither is found does it test fixed
 * vendor/product pairs, falling back to MTP_OR_OTHER. vendorName masks ids to 16 bits and looks
 * them up in a static table, formatting unknown ones as hex.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pure Android USB descriptor classifier. It never opens or claims a device. */
public final class ExternalUsbModes {
  private ExternalUsbModes() {}

  /**
   * Together with class 0xFF, this subclass and one of the two protocols mark an Android debug
   * interface; isAndroid requires all three to match.
   */
  public static final int ANDROID_SUBCLASS = 0x42;
  public static final int ADB_PROTOCOL = 0x01;
  public static final int FASTBOOT_PROTOCOL = 0x03;
  public static final int CLASS_VENDOR_SPECIFIC = 0xFF;

  public enum Mode {
    ADB("adb", true),
    FASTBOOT("fastboot", true),
    QUALCOMM_EDL("qualcomm-edl", false),
    MTK_BROM("mtk-brom", false),
    MTK_PRELOADER("mtk-preloader", false),
    UNISOC_DOWNLOAD("unisoc-download", false),
    SAMSUNG_ODIN("samsung-odin", false),
    MTP_OR_OTHER("other", false);

    public final String id;
    /**
     * True only for ADB and FASTBOOT, the two modes classify detects from interface descriptors
     * rather than from ids.
     */
    public final boolean toolchain;

    Mode(String id, boolean toolchain) {
      this.id = id;
      this.toolchain = toolchain;
    }
  }

  /**
   * One interface's class, subclass and protocol triple; null elements in a list are ignored by
   * isAndroid.
   */
  public record Iface(int cls, int subclass, int protocol) {}

  public record Result(Mode mode, String vendor, String hint) {}

  /**
   * Masking to the low 16 bits lets negative or wider values still hit the table; e.g. -1 becomes
   * 0xFFFF and, being absent, gives "VID FFFF" in uppercase four-digit hex under Locale.ROOT.
   */
  public static String vendorName(int vendorId) {
    String name = VENDORS.get(vendorId & 0xffff);
    return name != null ? name : String.format(Locale.ROOT, "VID %04X", vendorId & 0xffff);
  }

  public static Result classify(int vendorId, int productId, List<Iface> interfaces) {
    int vendor = vendorId & 0xffff;
    int product = productId & 0xffff;
    String vendorName = vendorName(vendor);
    // A null list is treated as having no interfaces, so both scans are skipped and only the id
    // checks apply.
    List<Iface> ifaces = interfaces == null ? Collections.emptyList() : interfaces;
    // Uses separate passes so that a fastboot interface anywhere in the list beats an adb
    // interface that appears earlier.
    for (Iface iface : ifaces) {
      if (isAndroid(iface, FASTBOOT_PROTOCOL)) {
        return new Result(
            Mode.FASTBOOT, vendorName, "fastboot / fastbootd，用 fastboot getvar is-userspace 区分");
      }
    }
    for (Iface iface : ifaces) {
      if (isAndroid(iface, ADB_PROTOCOL)) {
        return new Result(Mode.ADB, vendorName, "adb（系统、recovery 或 sideload，用 adb get-state 区分）");
      }
    }
    // Id pairs are consulted only after no Android interface matched, so a device with these ids
    // that also exposes adb or fastboot is reported as ADB or FASTBOOT.
    if (vendor == 0x05C6 && product == 0x9008) {
      return new Result(Mode.QUALCOMM_EDL, vendorName, "高通 9008（EDL / Sahara），不经 adb/fastboot，不在支持范围");
    }
    if (vendor == 0x0E8D && product == 0x0003) {
      return new Result(Mode.MTK_BROM, vendorName, "联发科 BROM，不经 adb/fastboot，不在支持范围");
    }
    if (vendor == 0x0E8D && (product == 0x2000 || product == 0x2001)) {
      return new Result(Mode.MTK_PRELOADER, vendorName, "联发科 Preloader，不经 adb/fastboot，不在支持范围");
    }
    if (vendor == 0x1782 && product == 0x4D00) {
      return new Result(Mode.UNISOC_DOWNLOAD, vendorName, "展锐下载模式，不在支持范围");
    }
    if (vendor == 0x04E8 && product == 0x685D) {
      return new Result(Mode.SAMSUNG_ODIN, vendorName, "三星 Download（Odin），不经 fastboot，不在支持范围");
    }
    // Reached for unknown ids, for empty lists and for vendor-class interfaces with any other
    // protocol.
    return new Result(Mode.MTP_OR_OTHER, vendorName, "未发现 adb / fastboot 接口：在目标机开启 USB 调试并选择「传输文件」");
  }

  private static boolean isAndroid(Iface iface, int protocol) {
    return iface != null
        && iface.cls() == CLASS_VENDOR_SPECIFIC
        && iface.subclass() == ANDROID_SUBCLASS
        && iface.protocol() == protocol;
  }

  /**
   * Keys are 16-bit vendor ids; Map.ofEntries rejects duplicate keys at class initialisation, so
   * each id maps to exactly one name.
   */
  private static final Map<Integer, String> VENDORS = Map.ofEntries(
      Map.entry(0x18D1, "Google"),
      Map.entry(0x22D9, "OPPO/OnePlus/realme"),
      Map.entry(0x2A70, "OnePlus"),
      Map.entry(0x2717, "Xiaomi"),
      Map.entry(0x04E8, "Samsung"),
      Map.entry(0x12D1, "Huawei"),
      Map.entry(0x2D95, "vivo"),
      Map.entry(0x17EF, "Lenovo"),
      Map.entry(0x22B8, "Motorola"),
      Map.entry(0x0FCE, "Sony"),
      Map.entry(0x1004, "LG"),
      Map.entry(0x19D2, "ZTE"),
      Map.entry(0x2B4C, "ZTE/nubia"),
      Map.entry(0x05C6, "Qualcomm"),
      Map.entry(0x0E8D, "MediaTek"),
      Map.entry(0x1782, "Unisoc"));
}
