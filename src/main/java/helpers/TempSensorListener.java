/*
 * Writes only the first value of each event into the service and refreshes nothing itself. The
 * test calls updateReadings after an event before the new value shows.
 */
package helpers;

import com.dranevo.thermal.MonitorService;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Stores each reading of the chosen temperature sensor for the next update.
 */
public class TempSensorListener implements SensorEventListener {

	private final MonitorService service;

	public TempSensorListener(final MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		service.sensorTemp = event.values[0];
	}

	/**
	 * Accuracy changes are ignored, so a value is kept whatever its accuracy.
	 */
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}
}
