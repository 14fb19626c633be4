/*
 * Resets the host configuration through NativeConfigurationReset, but only while the caller holds
 * maintenance ownership. It then returns a user-facing message that embeds the reset report. The
 * reset receives the app's canonical files directory, the configured workdir, an environment built
 * from the stored API key, the current backup control, and a Settings adapter over the shared
 * ConfigStore.
 */
package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.HostDataTransaction;
import com.talverex.app.backup.NativeConfigurationReset;
import com.talverex.app.util.UiText;

import java.io.IOException;
import java.util.Map;

public final class HostConfigService
{
    private final Context context;
    private final ConfigStore config;

    public HostConfigService(final Context context, final ConfigStore config) {
        super();
        this.context = context;
        this.config = config;
    }

    public final String reset() throws IOException {
        // The ownership check runs before anything is reset, so a caller without maintenance
        // ownership gets an IOException and no changes.
        if (!MaintenanceCoordinator.isOwner()) {
            throw new IOException("RESET_REQUIRES_MAINTENANCE");
        }
        final String report = NativeConfigurationReset.reset(new AndroidBackupFileSystem(), this.context.getFilesDir().getCanonicalFile(), this.config.getWorkdir(), NativeConfigurationReset.environment(this.config.readApiKey()), this.settings(), null, BackupTask.currentControl(null));
        return UiText.format("配置已重置，对话及原生凭据保留。重置前配置原件：\n%s", report);
    }

    final HostDataTransaction.Settings settings() {
        // Each method delegates to the config store at call time, so the reset reads and applies
        // the store's live host settings.
        return new HostDataTransaction.Settings() {
            @Override
            public Map<String, Object> current() {
                return HostConfigService.this.config.hostSettingsState();
            }

            @Override
            public void apply(final Map<String, Object> state) throws IOException {
                HostConfigService.this.config.applyHostSettings(state);
            }
        };
    }
}
