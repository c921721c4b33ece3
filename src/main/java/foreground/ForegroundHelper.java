/*
 * Puts the service in the foreground, showing the given notification under id 1, the same id the
 * tests read the notification back from.
 */
package foreground;

import com.dranevo.thermal.MonitorService;

import android.app.Notification;
import android.content.pm.ServiceInfo;

/**
 * Goes foreground with the service type that Android 14 asks for and the manifest declares.
 */
public class ForegroundHelper {

	/**
	 * The notification must already be built; the special-use type needs the matching type in the
	 * manifest.
	 */
	public static void start(final MonitorService service, final Notification notification) {
		// Id 1 is the id that updateReadings notifies under.
		service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
	}
}
