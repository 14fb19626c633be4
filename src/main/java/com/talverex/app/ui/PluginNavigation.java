/*
 * Routes a plugin link: a management link clears the repository's cached installed state and opens
 * the main screen with open_plugins set, a link the parser accepts opens the install screen, and a
 * rejected link returns false for the caller to handle.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talverex.app.core.PluginRepository;
import com.talverex.app.util.PluginInstallLink;

final class PluginNavigation {
    private PluginNavigation() {
    }

    static boolean open(Activity host, String link) {
        if (PluginInstallLink.management(link)) {
            PluginRepository.get(host).invalidateInstalledState();
            host.startActivity(MainActivity.navigationIntent(host)
                    .putExtra("open_plugins", true));
            return true;
        }
        try {
            PluginInstallLink.parse(link);
        } catch (IllegalArgumentException validation) {
            return false;
        }
        host.startActivity(new Intent(host, PluginInstallActivity.class)
                .setData(Uri.parse(link)));
        return true;
    }
}
