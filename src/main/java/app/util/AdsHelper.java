package app.util;

import android.app.Activity;
import android.util.Log;

/**
 * Ad counter and loader. Stand-in: no ad network can be reached here, so loadAd only logs the
 * request; the counter logic is the app's own.
 */
public class AdsHelper {
	/** Events counted since the last ad; saved as "AdsCounter". */
	public static int adCount = 0;

	/**
	 * Counts one event; true (and the count starts over) once threshold events were counted.
	 */
	public static boolean addAndCheckThreshold(int threshold) {
		adCount++;
		// ">=" rather than "==": with threshold 3 the third call returns true; a threshold of 0 or
		// 1 fires on every call.
		if (adCount >= threshold) {
			adCount = 0;
			return true;
		}
		return false;
	}

	public static void loadAd(Activity activity, String unitId) {
		Log.i("AdsHelper", "ad requested: " + unitId);
	}
}
