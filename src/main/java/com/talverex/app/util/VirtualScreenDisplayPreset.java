package com.talverex.app.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Whitelist of virtual-screen display geometry presets, plus the byte
 * arithmetic used to check them against the observation budget.
 */
public final class VirtualScreenDisplayPreset {

	/** Preference key carrying the chosen preset id. */
	public static final String KEY_PRESET = "vscreen_display_preset";

	/** Fixed logical density. */
	public static final int LOGICAL_DENSITY = 160;

	/** ARGB_8888 (4-byte) raw framebuffer bytes per pixel. */
	public static final int BYTES_PER_PIXEL = 4;

	/** Byte cap for the observation charge of one canvas. */
	public static final long OBSERVED_BYTE_LIMIT = 24L * 1024 * 1024;

	/** Number of framebuffers charged per observation. */
	public static final int OBSERVED_COUNT_LIMIT = 2;

	public static final String DEFAULT_ID = "default";

	public static final String COMPAT_720_ID = "compat-720";

	/** A display geometry entry: physical width/height and density. */
	public static final class Preset {
		public final String id;
		public final int width;
		public final int height;
		public final int density;

		private Preset(String id, int width, int height, int density) {
			this.id = id;
			this.width = width;
			this.height = height;
			this.density = density;
		}

		/** Effective physical size for the given orientation. */
		public int[] size(boolean landscape) {
			// Presets are stored portrait, so landscape swaps width and height.
			return landscape ? new int[] { height, width }
					: new int[] { width, height };
		}

		/** Logical width/height at the fixed logical density. */
		public int logicalWidth() {
			// Integer division. The default gives 1008*160/320 = 504 by 896, and compat-720 gives
			// 360 by 800.
			return width * LOGICAL_DENSITY / density;
		}

		public int logicalHeight() {
			return height * LOGICAL_DENSITY / density;
		}

		/** Raw ARGB_8888 framebuffer bytes for one canvas. */
		public long rawBytes() {
			return VirtualScreenDisplayPreset.rawBytes(width, height);
		}

		/** Observational byte charge (two ARGB_8888 buffers). */
		public long observationBytes() {
			return VirtualScreenDisplayPreset.observationBytes(width, height);
		}

		@Override
		public String toString() {
			return id + " " + width + "×" + height + "@" + density;
		}
	}

	/** Default preset: 1008×1792 at density 320. */
	private static final Preset DEFAULT = new Preset(DEFAULT_ID, 1008, 1792,
			LOGICAL_DENSITY * 2);

	/** Compatibility preset: 720×1600 at density 320. */
	private static final Preset COMPAT_720 = new Preset(COMPAT_720_ID, 720, 1600,
			LOGICAL_DENSITY * 2);

	/** Ordered, immutable whitelist (insertion-ordered). */
	private static final Map<String, Preset> WHITELIST;
	static {
		Map<String, Preset> m = new LinkedHashMap<>();
		m.put(DEFAULT.id, DEFAULT);
		m.put(COMPAT_720.id, COMPAT_720);
		WHITELIST = Collections.unmodifiableMap(m);
	}

	private VirtualScreenDisplayPreset() {
	}

	/** The preset chosen when no choice is present. */
	public static Preset defaultPreset() {
		return DEFAULT;
	}

	/** Unmodifiable, insertion-ordered whitelist snapshot. */
	public static List<Preset> whitelist() {
		// List.copyOf gives an unmodifiable list in the map's insertion order.
		return java.util.List.copyOf(WHITELIST.values());
	}

	/** Exact whitelist lookup for an id; null if absent. */
	public static Preset parse(String id) {
		// Surrounding whitespace is trimmed, but matching is case-sensitive.
		return id == null ? null : WHITELIST.get(id.trim());
	}

	/** Resolve a persisted id to a whitelist preset, falling back to the default. */
	public static Preset resolve(String id) {
		Preset resolved = parse(id);
		return resolved != null ? resolved : DEFAULT;
	}

	/** Whitelist match for an exact geometry (either orientation) and density. */
	public static Preset matching(int physicalWidth, int physicalHeight,
			int density) {
		// Normalising to small by large lets a landscape 1792x1008 match the portrait default.
		int small = Math.min(physicalWidth, physicalHeight);
		int large = Math.max(physicalWidth, physicalHeight);
		for (Preset preset : WHITELIST.values()) {
			if (preset.width == small && preset.height == large
					&& preset.density == density) return preset;
		}
		return null;
	}

	/** Raw ARGB_8888 size; zero for non-positive dimensions. */
	public static long rawBytes(int width, int height) {
		// The cast to long comes before multiplying, so int overflow cannot occur. The default is
		// 1008*1792*4 = 7,225,344 bytes.
		return width <= 0 || height <= 0 ? 0L
				: (long) width * height * BYTES_PER_PIXEL;
	}

	/** Observation charge: two raw framebuffers. */
	public static long observationBytes(int width, int height) {
		// The default charges 14,450,688 bytes and compat-720 charges 9,216,000, both under the
		// 25,165,824-byte cap.
		return rawBytes(width, height) * OBSERVED_COUNT_LIMIT;
	}

	/** Whether one canvas' observation charge fits the cap. */
	public static boolean fitsObservationBudget(int width, int height) {
		long raw = observationBytes(width, height);
		// A zero charge, meaning a non-positive dimension, counts as not fitting.
		return raw > 0 && raw <= OBSERVED_BYTE_LIMIT;
	}

	public static boolean fitsObservationBudget(Preset preset) {
		return preset != null
				&& fitsObservationBudget(preset.width, preset.height);
	}

	/** Whether every whitelisted preset fits the observation budget. */
	public static boolean whitelistFitsObservationBudget() {
		for (Preset preset : WHITELIST.values()) {
			if (!fitsObservationBudget(preset)) return false;
		}
		return true;
	}

}
