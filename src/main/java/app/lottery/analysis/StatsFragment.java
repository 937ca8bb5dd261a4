package app.lottery.analysis;

import androidx.fragment.app.Fragment;

/**
 * Statistics screen's shared state. The app defines no statistics view: the result tasks call
 * clearWebView after new draws, and "NumOfDraws" is kept in selectedCount.
 */
public class StatsFragment extends Fragment {
	public static StatsFragment instance;
	/**
	 * Kept as text, not a number; ten draws by default.
	 */
	public static String selectedCount = "10";

	public void clearWebView() {
	}
}
