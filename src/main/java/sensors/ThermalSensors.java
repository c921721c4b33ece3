/*
 * Scans the zone folders on every call and returns the first one, in sorted order, whose type
 * matches, so a later zone of the same chip is never read. The folder is a public static field,
 * which the tests point at a temporary one.
 */
package sensors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads chip temperatures from the Linux thermal zones: each zone folder holds a type file that
 * names the sensor and a temp file in thousandths of a degree Celsius.
 */
public class ThermalSensors {

	public static File zonesDir = new File("/sys/class/thermal");

	public static Float getCpuTemperature() {
		return getChipTemperature("cpu");
	}

	/**
	 * The degrees Celsius of the first zone whose type names the chip, or null when none can be
	 * read.
	 */
	public static Float getChipTemperature(final String chip) {
		// listFiles returns null when the folder is missing or can't be read, and that becomes
		// null here.
		final File[] zones = zonesDir.listFiles((dir, name) -> name.startsWith("thermal_zone"));
		if (zones == null) return null;
		// The order is by path string, so thermal_zone10 sorts before thermal_zone2.
		Arrays.sort(zones);

		for (final File zone : zones) {
			try {
				// A case-insensitive substring match: "CPU-big" matches "cpu". Example: a temp of
				// "51500" gives 51.5. A zone whose files fail to read or parse is skipped and the
				// scan goes on.
				if (read(new File(zone, "type")).toLowerCase(Locale.ROOT).contains(chip))
					return Integer.parseInt(read(new File(zone, "temp"))) / 1000f;
			} catch (final IOException | NumberFormatException ignored) {
			}
		}
		return null;
	}

	private static String read(final File file) throws IOException {
		// trim removes the trailing newline that these files end with, which parseInt would
		// reject.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}
}
