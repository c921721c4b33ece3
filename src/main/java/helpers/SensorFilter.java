/*
 * A predicate over the sensor list. Vendor sensors count only from the private type range up, and
 * only when their string type is present and mentions temperature.
 */
package helpers;

import android.hardware.Sensor;

import java.util.Locale;
import java.util.function.Predicate;

/**
 * Keeps the temperature sensors: ambient, the older generic one, and vendor sensors whose type
 * names a temperature.
 */
public class SensorFilter implements Predicate<Sensor> {

	@SuppressWarnings("deprecation")
	@Override
	public boolean test(final Sensor sensor) {
		// The root locale keeps the lowercase match the same whatever the phone's language, which
		// matters for letters like the Turkish dotted I.
		return sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE
				|| sensor.getType() == Sensor.TYPE_TEMPERATURE
				|| (sensor.getType() >= Sensor.TYPE_DEVICE_PRIVATE_BASE && sensor.getStringType() != null
				&& sensor.getStringType().toLowerCase(Locale.ROOT).contains("temperature"));
	}
}
