/*
 * Compares only the names, so two sensors with the same name compare equal. The collator decides
 * how case and accents count.
 */
package helpers;

import android.hardware.Sensor;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders sensors by name with the given collator.
 */
public class CollatorComparator implements Comparator<Sensor> {

	private final Collator collator;

	public CollatorComparator(final Collator collator) {
		this.collator = collator;
	}

	@Override
	public int compare(final Sensor first, final Sensor second) {
		return collator.compare(first.getName(), second.getName());
	}
}
