package com.talverex.app.backup;

import android.content.Context;

import com.talverex.app.core.ConfigStore;

import java.util.ArrayList;
import java.util.List;

/** What a backup takes besides the DSH home: the guest project folders. */
public final class NativeDataLocations {
    public static final class Selection {
        public final List<String> guestProjects = new ArrayList<>();
    }

    /** The configured guest project folder. */
    public static String workdir(Context context) {
        String workdir = new ConfigStore(context).getWorkdir();
        return workdir == null ? "" : workdir;
    }

    private NativeDataLocations() {}
}
