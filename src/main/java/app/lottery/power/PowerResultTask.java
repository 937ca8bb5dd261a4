/*
 * Downloads jackpot amounts and new Power 6/55 draws on a background thread, merges them into the
 * shared PowerResults state and rewrites the local cache file. On the UI thread it then shows
 * toasts and refreshes the host fragment. doInBackground returns whether an unseen draw date
 * arrived, and onPostExecute uses that to choose between a new-result notice with a ticket win
 * check and a plain refresh. Calls within a minute of the last successful fetch do nothing.
 */
package app.lottery.power;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import app.model.TicketEntry;
import app.model.TicketStore;
import app.lottery.analysis.StatsFragment;
import app.util.AdsHelper;
import app.util.AppUtils;

import com.qualara.xoso.ui.MainActivity;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public final class PowerResultTask extends AsyncTask<String, Void, Boolean> {

	@Override
	public Boolean doInBackground(String... params) {

		HashMap<String, PowerResult> newResults;

		// Co can lay KQ kg?
		if (System.currentTimeMillis() - lastFetchTime < 60000) {  // qua 1 phut sau moi goi tiep dat ket qua
			return false;
		}

		// Lay ket qua jackpot
		{
			// Remembers the jackpot before fetching so onPostExecute can refresh the list when
			// only the jackpot changed.
			previousJackpot = nextDrawPrize1();
			try {
				String txt = AppUtils.fetchUrlText("http://results-main.example/apjp?v=a3.8");
				// Each request falls back to the second host when the first replies with an
				// "ERROR" prefix.
				if (txt.startsWith("ERROR")) {
					txt = AppUtils.fetchUrlText("http://results-backup.example/apjp?v=a3.8");
				}

				if (!txt.startsWith("ERROR")) {
					String[] list = txt.split("\n");
					if (list.length > 1) {
						PowerResults.nextDrawPrize1 = list[0].trim();
						PowerResults.nextDrawPrize2 = list[1].trim();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Lay ket qua power
		newResults = new HashMap<String, PowerResult>();
		boolean deleted = false;
		boolean newDrawFound = false; // true when a draw date not known before arrives
		try {
			// Requests only draws after the newest stored date.
			String txt = AppUtils.fetchUrlText("http://results-main.example/apower?v=a3.8&from=" + PowerResults.getLatestDate());
			if (txt.startsWith("ERROR")) {
				txt = AppUtils.fetchUrlText("http://results-backup.example/apower?v=a3.8&from=" + PowerResults.getLatestDate());
			}

			if (txt.startsWith("ERROR")) {
				errorMessage = txt;
			} else {
				lastFetchTime = System.currentTimeMillis();
				String[] list = txt.split("\n");
				for (String s : list) {
					// The server can send control lines: #MESSAGE sets a toast text, #DELETE
					// removes a stored draw by date, and any other line starting with # is
					// ignored.
					if (s.startsWith("#MESSAGE")) {
						message = s.substring(8).trim();
					} else if (s.startsWith("#DELETE")) {
						s = s.substring("#DELETE".length()).trim();
						if (PowerResults.resultsByDate.remove(s) != null) {
							deleted = true;
						}
					} else if (!s.startsWith("#")) {
						String[] parts = s.split("\t");
						String prizeRows = "";
						if (parts.length >= 2) {
							// The part after the tab holds the prize table, with English labels
							// swapped for Vietnamese ones.
							prizeRows = parts[1]
									.replace("1st Prize", "Nhất")
									.replace("2nd Prize", "Nhì")
									.replace("3rd Prize", "Ba")
									.replace("Match", "")
									.replace("Numbers", "số")
									.replace("and Special Prize", "+ SĐB");
						}

						parts = parts[0].replace("????", ",").split(",");
						// A line needs a yyyyMMdd date plus six numbers and a special number, so
						// at least eight fields, which makes indices 1 to 7 safe to read.
						if (parts.length >= 8 && dateParser.parse(parts[0], new ParsePosition(0)) != null) {
							String date = parts[0];
							if (!PowerResults.resultsByDate.containsKey(date)) {
								newDrawFound = true;
							}

							// Chuyen ngay dang yyyymmdd sang dd/MM/yyyy
							Date d = dateParser.parse(date);
							String label = AppUtils.dayOfWeekName(d) + " " + displayFormat.format(d);

							Vector<String> numbers = new Vector<String>();
							int p = 1; // next index
							for (int i = 0; i < 6; i++, p++) {
								// Single digits are padded, so "7" becomes "07", matching the
								// two-digit keys and the adapter's lookups by first digit.
								if (parts[p].length() == 1) {
									numbers.add("0" + parts[p]);
								} else if (parts[p].length() > 0) {
									numbers.add(parts[p]);
								}
							}
							String special = parts[p];
							if (special.length() == 1) {
								special = "0" + special;
							}
							newResults.put(date, new PowerResult(numbers, special, label, date, prizeRows));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "ERROR: " + e;
		}

		if (newResults.size() > 0 || deleted) {

			// bo sung ket qua moi
			PowerResults.resultsByDate.putAll(newResults);
			// Rebuilds the list from the map, so the list holds exactly the stored dates without
			// duplicates. lastDrawDate then comes from whichever entry the map yields first.
			PowerResults.results.clear();
			PowerResults.results.addAll(PowerResults.resultsByDate.values());

			if (PowerResults.results.size() > 0) {
				PowerResults.lastDrawDate = PowerResults.results.get(0).drawDate;
			}

			if (MainActivity.filesDirectory != null) {
				String file = MainActivity.filesDirectory.getAbsolutePath();
				if (PowerResults.results != null && PowerResults.results.size() > 0) {
					PrintWriter out = null;
					try {
						out = new PrintWriter(file + "/power_3.7.dat");

						int count = 0;
						for (String date : PowerResults.resultsByDate.keySet()) {
							PowerResult pr = PowerResults.resultsByDate.get(date);
							// Writes each draw in the same comma-plus-tab layout the server sends.
							out.println(date + "," + AppUtils.joinCsv(pr.numbers) + "," + pr.specialNumber + "\t" + pr.prizeRows);
							// count is checked after each write, so the file holds at most 1562
							// lines.
							if (count++ > 1560) {
								break;
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			}
		}
		return newDrawFound;
	}

	private static String nextDrawPrize1() {
		return PowerResults.nextDrawPrize1;
	}

	@Override
	public void onPostExecute(Boolean newDrawFound) {
		super.onPostExecute(newDrawFound);

		try {
			if (message != null) {
				// Each toast uses the application context, but host.getActivity() must still be
				// non-null; any failure is swallowed by the catch below.
				Toast toast = Toast.makeText(host.getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			if (errorMessage != null) {
				Toast toast = Toast.makeText(host.getActivity().getApplicationContext(), "Không thể lấy kết quả Power 6/55 mới", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (newDrawFound) {
				if (StatsFragment.instance != null) {
					StatsFragment.instance.clearWebView();
				}

				int length = Toast.LENGTH_SHORT;
				String msg = "Có kết quả Power 6/55 mới.\nChúc bạn may mắn!!!";
				String drawDate = PowerResults.getLatestDate();
				PowerResult latest = PowerResults.resultsByDate.get(drawDate);
				if (latest != null) {
					// Stops at the first ticket older than the latest draw, so tickets are
					// expected newest first.
					for (TicketEntry entry : TicketStore.getTickets()) {
						if (entry.drawDate.compareTo(drawDate) < 0) {
							break;
						}

						// Only tickets with gameType 2 for the latest draw date are checked; one
						// non-empty match message switches to the congratulation toast.
						if (entry.drawDate.compareTo(drawDate) == 0 && entry.gameType == 2 && latest.buildMatchMessage(entry.numbers).length() > 0) {
							AdsHelper.loadAd(host.getActivity(), "AD_UNIT_ID_WIN_PLACEHOLDER");
							msg = "Chúc mừng bạn đã trúng thưởng Power 6/55!!!";
							length = Toast.LENGTH_LONG;
							break;
						}
					}
				}

				if (AdsHelper.addAndCheckThreshold(2)) {
					AdsHelper.loadAd(host.getActivity(), "AD_UNIT_ID_PLACEHOLDER");
				}

				Toast toast = Toast.makeText(host.getActivity().getApplicationContext(), msg, length);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				host.drawAdapter.notifyDataSetChanged();
			} else if (!previousJackpot.equals(PowerResults.nextDrawPrize1)) {
				host.drawAdapter.notifyDataSetChanged();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Runs after the try block, so the refresh indicator is reset even when showing a toast or
		// notifying the adapter throws.
		host.refreshing = false;
		if (host.swipeContainer != null) {
			host.swipeContainer.setRefreshing(false);
			host.swipeContainer.setEnabled(true);
		}
	}

	public static long lastFetchTime;

	/**
	 * Per-task instances, because SimpleDateFormat keeps mutable state.
	 */
	public SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd");
	public SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy");
	public String errorMessage = null;
	public String message = null;
	public String previousJackpot;
	public PowerFragment host;

	public PowerResultTask(PowerFragment host) {
		this.host = host;
	}

}
