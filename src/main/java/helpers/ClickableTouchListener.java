/*
 * Moves the overlay window with the finger. Each move sets the window to its position at the press
 * plus the raw pointer offset since the press. On release it stores the place and lets the service
 * snap it.
 */
package helpers;

import com.dranevo.thermal.MonitorService;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the overlay widget. On release its place is saved as fractions of the screen, and
 * updateOverlay snaps it to the nearer edge.
 */
public class ClickableTouchListener implements View.OnTouchListener {

	private final MonitorService service;
	private float downX, downY;
	private int startX, startY;

	public ClickableTouchListener(final MonitorService service) {
		this.service = service;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN -> {
				downX = event.getRawX();
				downY = event.getRawY();
				// The start point is captured once, so each move is measured from the press and
				// rounding doesn't build up across moves.
				startX = service.overlayParams.x;
				startY = service.overlayParams.y;
			}
			case MotionEvent.ACTION_MOVE -> {
				// Test example: a press at x W-10 on a window at W-1, moved to x 20, gives W-1 +
				// 20-(W-10) = 29.
				service.overlayParams.x = startX + Math.round(event.getRawX() - downX);
				service.overlayParams.y = startY + Math.round(event.getRawY() - downY);
				service.windowManager.updateViewLayout(view, service.overlayParams);
			}
			case MotionEvent.ACTION_UP -> {
				// The place is stored as a fraction of the screen: x 29 becomes 29/W, so it still
				// fits after rotation or a size change.
				service.prefs.edit()
						.putFloat("overlay_x", service.overlayParams.x / (float) service.displayMetrics.widthPixels)
						.putFloat("overlay_y", service.overlayParams.y / (float) service.displayMetrics.heightPixels)
						.apply();
				service.updateOverlay();
			}
			// Other actions, such as cancel, are not consumed and go on to the view.
			default -> {
				return false;
			}
		}
		return true;
	}
}
