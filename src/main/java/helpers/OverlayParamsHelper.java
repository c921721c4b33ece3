/*
 * The R-only call sits in its own class, behind the caller's check. With no inset types, x 0 is
 * the screen's left edge.
 */
package helpers;

import android.view.WindowManager;

/**
 * The part of the overlay's layout params that needs Android R; the caller checks the version.
 */
public class OverlayParamsHelper {

	public static void configureParams(final WindowManager.LayoutParams params) {
		// The position counts from the screen's edges, not from inside the system bars.
		params.setFitInsetsTypes(0);
	}
}
