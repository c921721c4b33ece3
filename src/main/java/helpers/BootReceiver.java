/*
 * Acts on boot only when the saved start_on_boot flag is on. The action is checked because the
 * receiver may get other intents, and the preference is read fresh on each boot, defaulting to
 * off.
 */
package helpers;

import com.dranevo.thermal.MonitorService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Starts the monitor after the phone boots, when start_on_boot is on.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_on_boot", false))
			MonitorService.startMonitor(context);
	}
}
