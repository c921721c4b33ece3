/*
 * Returning false for every event, the press included, means the view never consumes a touch, so
 * no drag can start.
 */
package helpers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes no touch: the widget's window lets them pass while overlay_clickable is off.
 */
public class NonClickableTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		return false;
	}
}
