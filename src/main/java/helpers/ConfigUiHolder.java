/*
 * Holds the open LaunchActivity in a final field; the tests clear the service's static configUi
 * before each run.
 */
package helpers;

import com.dranevo.thermal.LaunchActivity;

/**
 * The open settings screen, which each reading updates.
 */
public class ConfigUiHolder {

	public final LaunchActivity activity;

	public ConfigUiHolder(final LaunchActivity activity) {
		this.activity = activity;
	}
}
