/*
 * Hands each thermal status change to the service and refreshes at once, without waiting for the
 * next periodic run.
 */
package helpers;

import com.dranevo.thermal.MonitorService;

import android.os.PowerManager;

public class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {

	private final MonitorService service;

	public ThermalStatusListener(final MonitorService service) {
		this.service = service;
	}

	@Override
	public void onThermalStatusChanged(final int status) {
		// The status is applied first, so the refresh shows the new level.
		service.applyThermalStatus(status);
		service.updateReadings();
	}
}
