/*
 * Copies one battery broadcast into the service's public battery fields and then refreshes the
 * service. Each field is set only when its value is present, so a missing extra or an unsupported
 * property keeps the last reading rather than dropping to zero.
 */
package helpers;

import com.dranevo.thermal.MonitorService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Takes the battery's temperature, charge and current from ACTION_BATTERY_CHANGED.
 */
public class BatteryReceiver extends BroadcastReceiver {

	private final MonitorService service;

	public BatteryReceiver(final MonitorService service) {
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The temperature comes in tenths of a degree Celsius.
		if (intent.hasExtra(BatteryManager.EXTRA_TEMPERATURE))
			service.batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;

		// Both default to -1, so a missing level or scale fails the check below. The scale must be
		// above zero, which also rules out dividing by zero.
		final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Example: level 50 of scale 100 gives 0.5, which the widget shows as "50%".
		if (level >= 0 && scale > 0)
			service.batteryLevel = level / (float) scale;

		// Microamperes to amperes; MIN_VALUE means the device doesn't report it.
		final BatteryManager batteryManager = context.getSystemService(BatteryManager.class);
		// Example: -450000 µA becomes -0.45 A. The sign is kept here.
		final int current = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
		if (current != Integer.MIN_VALUE)
			service.currentNow = current / 1000000f;

		// The refresh comes after all three fields are set, so one refresh shows the whole
		// broadcast.
		service.updateReadings();
	}
}
