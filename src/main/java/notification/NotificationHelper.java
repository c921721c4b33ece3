/*
 * Kept in its own class so the S-only method and constant are reached only when the caller's
 * version check passes.
 */
package notification;

import android.app.Notification;

/**
 * The part of the notification that needs Android S; the caller checks the version.
 */
public class NotificationHelper {

	public static void configureBuilder(final Notification.Builder builder) {
		// The foreground notification shows at once instead of after a delay.
		builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
	}
}
