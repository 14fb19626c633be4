/*
 * Decides whether the app may post promoted ongoing notifications and rewrites an already built
 * notification to request or drop that promotion. Everything is gated on API level 36 by
 * supported. A one-time reflection probe, newPromotionModel, picks which extras enhance writes,
 * and state passes both checks to IslandPage.supportState. settingsIntent opens the promotion
 * settings page when some activity resolves it, otherwise the general notification settings.
 */
package com.talverex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.talverex.app.util.IslandPage;

public final class IslandSupport {
	public static final int STATE_UNSUPPORTED = 0;
	public static final int STATE_DENIED = 1;
	public static final int STATE_ALLOWED = 2;
	public static final int STATE_UNKNOWN = 3;
	static final String REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing";
	static final String EXTRA_COLORIZED = "android.colorized";
	/**
	 * Minus one means not yet probed, 1 means the method was found, 0 means it was not; two
	 * threads racing at most repeat the probe.
	 */
	private static volatile int promotionModel = -1;

	private IslandSupport() {}

	public static boolean supported() { return Build.VERSION.SDK_INT >= 36; }

	// Detects whether the platform exposes setRequestPromotedOngoing; the result is cached.
	static boolean newPromotionModel() {
		int cached = promotionModel;
		if (cached >= 0) return cached == 1;
		boolean found = false;
		// Any failure, including NoSuchMethodException, counts as the method being absent.
		try { Notification.Builder.class.getMethod("setRequestPromotedOngoing", boolean.class); found = true; } catch (Throwable ignored) {}
		promotionModel = found ? 1 : 0;
		return found;
	}

	public static boolean canPost(Context context) {
		if (context == null || !supported()) return false;
		try {
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			return manager != null && manager.canPostPromotedNotifications();
		} catch (Throwable ignored) { return false; }
	}

	public static int state(Context context) {
		if (!supported()) return STATE_UNSUPPORTED;
		return IslandPage.supportState(true, canPost(context), newPromotionModel());
	}

	public static Notification enhance(Context context, Notification built, String text, boolean show) {
		// Null or empty text, a missing context or notification, or an older platform returns the
		// original notification untouched.
		if (context == null || built == null || text == null || text.isEmpty() || !supported()) return built;
		boolean newModel = newPromotionModel();
		try {
			Notification.Builder builder = Notification.Builder.recoverBuilder(context, built);
			if (show) builder.setShortCriticalText(text);
			Bundle extras = new Bundle();
			// With the new model the promotion request carries show and colorized is forced off;
			// otherwise colorized alone carries show.
			if (newModel) {
				extras.putBoolean(REQUEST_PROMOTED_ONGOING, show);
				extras.putBoolean(EXTRA_COLORIZED, false);
			} else extras.putBoolean(EXTRA_COLORIZED, show);
			builder.addExtras(extras);
			return builder.build();
		} catch (Throwable ignored) { return built; }
	}

	public static Intent settingsIntent(Context context) {
		if (supported() && context != null) {
			try {
				Intent promotion = new Intent("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
				// Falls through to general notification settings when nothing handles the
				// promotion page.
				if (promotion.resolveActivity(context.getPackageManager()) != null) return promotion;
			} catch (Throwable ignored) {}
		}
		// A null context yields an empty package extra rather than a crash.
		return new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context == null ? "" : context.getPackageName());
	}
}
