package com.talverex.app.util;

import java.util.Map;

/** User text for a maintenance failure detail ("CODE" or "CODE: message"); never null. */
public final class MaintenanceErrorText {
    private static final Map<String, String[]> CODES = Map.of(
            "NO_SPACE", new String[]{"存储空间不足，请清理空间后重试", "Not enough storage; free up space and retry"},
            "PERMISSION_DENIED", new String[]{"无法写入应用私有目录", "Cannot write to the app's private storage"},
            "CANCELLED", new String[]{"维护已取消", "Maintenance was cancelled"},
            "RUNTIME_BUSY", new String[]{"运行中的任务未能及时结束", "Running tasks did not finish in time"},
            "RUNTIME_CHECK_FAILED", new String[]{"新运行环境未通过 dsh 检查，已回切原环境", "The new runtime failed the dsh check; the original environment was restored"},
            "DEPLOY_ASSET_INVALID", new String[]{"内置部署包无法读取", "The bundled deployment package cannot be read"},
            "ROLLBACK_FAILED", new String[]{"回切没有完成，请恢复中断维护", "The rollback did not finish; recover the interrupted maintenance"},
            "INTERRUPTED", new String[]{"上次维护在完成前被中断", "The last maintenance was interrupted before it finished"});

    private MaintenanceErrorText() {}

    public static String render(String detail) {
        String text = SensitiveData.redact(detail).trim();
        int colon = text.indexOf(':');
        String code = colon > 0 ? text.substring(0, colon) : text;
        String[] known = CODES.get(code);
        if (known == null) return UiStateText.render(text);
        String line = UiText.choose(known[0], known[1]) + " (" + code + ")";
        String rest = colon > 0 ? text.substring(colon + 1).trim() : "";
        return rest.isEmpty() ? line : line + "\n" + UiStateText.render(rest);
    }
}
