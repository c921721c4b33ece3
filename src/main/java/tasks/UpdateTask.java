/*
 * Shares state with the service through its public fields: cpuTemp, gpuTemp, headroom and
 * tempChangeRate are written here, and lastUpdate and lastReading carry over from one run to the
 * next. Each run ends by posting itself again on the service's handler, so stopping depends on the
 * service removing that post.
 */
package tasks;

import com.dranevo.thermal.MonitorService;

import sensors.ThermalSensors;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

/**
 * The periodic reading: chip temperatures, thermal headroom and the temperature trend, then a
 * refresh of the notification and the widget. It posts itself again until the service removes it.
 */
public class UpdateTask implements Runnable {

	private final int intervalSeconds;
	private final MonitorService service;

	public UpdateTask(final int intervalSeconds, final MonitorService service) {
		this.intervalSeconds = intervalSeconds;
		this.service = service;
	}

	@Override
	public void run() {
		// A failed read keeps the last value, since refreshWidget unboxes it.
		if (Boolean.TRUE.equals(MonitorService.cpuSensorExposed)) {
			final Float cpuTemp = ThermalSensors.getCpuTemperature();
			if (cpuTemp != null)
				service.cpuTemp = cpuTemp;
		}
		if (Boolean.TRUE.equals(MonitorService.gpuSensorExposed)) {
			final Float gpuTemp = ThermalSensors.getChipTemperature("gpu");
			if (gpuTemp != null)
				service.gpuTemp = gpuTemp;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// The forecast looks ahead by the interval, to the next run. The NaN that comes back
			// when no forecast is possible is stored as -1.
			final float headroom = service.powerManager.getThermalHeadroom(intervalSeconds);
			service.headroom = Float.isNaN(headroom) ? -1f : headroom;
		}

		// The trend is the change of the temperature per second since the last run; the largest
		// rate seen scales the trend arrow.
		final long now = SystemClock.elapsedRealtime();
		// A lastUpdate of 0 means there was no earlier run, so the first run sets no rate.
		// Requiring now to be later avoids dividing by zero. Example: 45 to 48 over 3000 ms gives
		// 3 × 1000 / 3000 = 1 degree per second.
		if (service.lastUpdate > 0 && now > service.lastUpdate) {
			service.tempChangeRate = (service.currentTemp - service.lastReading) * 1000f
					/ (now - service.lastUpdate);
			final SharedPreferences prefs = service.prefs;
			// The stored maximum only grows, so one fast swing sets the arrow's scale for all
			// later runs.
			if (Math.abs(service.tempChangeRate) > prefs.getFloat("headroom_change_speed_max", 0f))
				prefs.edit().putFloat("headroom_change_speed_max", Math.abs(service.tempChangeRate)).apply();
		}
		service.lastReading = service.currentTemp;
		service.lastUpdate = now;

		service.updateReadings();

		// Posting at the end counts the interval from the end of this run, so runs never overlap.
		// The long multiply keeps large intervals from overflowing int.
		service.handler.postDelayed(this, intervalSeconds * 1000L);
	}
}
