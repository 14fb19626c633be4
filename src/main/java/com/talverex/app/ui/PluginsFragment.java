package com.talverex.app.ui;

import androidx.fragment.app.Fragment;

/** Plugins tab page; the plugins area fills it. */
public final class PluginsFragment extends Fragment {
}
