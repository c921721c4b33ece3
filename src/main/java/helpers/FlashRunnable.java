/*
 * Posted when a flash starts; the tests expect the tint back to black 100 ms after a status
 * change.
 */
package helpers;

import com.dranevo.thermal.MonitorService;

/**
 * Ends the widget's white flash: gives it its normal look back.
 */
public class FlashRunnable implements Runnable {

	private final MonitorService service;

	public FlashRunnable(final MonitorService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.refreshWidget(false);
	}
}
