/*
 * Holds one Power draw: main numbers, a special number, its date and label, and a prize table
 * encoded with | between rows and ^ between cells. buildHtml renders that table once into
 * cachedHtml and also fills matchMessages with one prize line per row. buildMatchMessage counts a
 * ticket's matches and picks one of those lines, rendering first if needed. isWinner gives a
 * looser yes/no test, and dayLabel a relative-day suffix.
 */
package app.lottery.power;

import android.text.TextUtils;

import app.helpers.HtmlBuilder;
import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class PowerResult {
	public Vector<String> numbers = new Vector<String>();
	public String specialNumber = "";
	public String drawDate = "";
	public String drawLabel = "";
	public String prizeRows = "";

	/**
	 * Null until buildHtml first runs; the table and matchMessages are then built once, so later
	 * changes to prizeRows are not picked up.
	 */
	public String cachedHtml = null;
	/**
	 * Prize-table row index mapped to an HTML line made from cells 0 and 3 of that row.
	 */
	public Map<Integer, String> matchMessages = new TreeMap<Integer, String>();

	public static boolean notifyEnabled = false;
	public static boolean showDetails = false;
	public static boolean sortAdditional = false;
	public static boolean colorful = false;

	public static float smallTextSize = 17f;
	public static float largeTextSize = 33f;

	public PowerResult(Vector<String> numbers, String specialNumber,
			String drawDate, String drawLabel, String prizeRows) {
		this.numbers = numbers;
		this.specialNumber = specialNumber;
		this.drawDate = drawDate;
		this.drawLabel = drawLabel;
		this.prizeRows = prizeRows;
	}

	/**
	 * Uses substring tests on the raw ticket string. With 15 characters or fewer, one main number
	 * or the special number anywhere in it is enough; longer strings need at least three main
	 * numbers, and the special number is then ignored.
	 */
	public boolean isWinner(String numbers) {
		boolean isWinner = false;
		if (numbers.length() <= 15) {
			if (numbers.contains(specialNumber)) {
				isWinner = true;
			} else {
				for (int i = 0; i < this.numbers.size(); i++) {
					if (numbers.contains(this.numbers.get(i))) {
						isWinner = true;
						break;
					}
				}
			}
		} else {
			int matchCount = 0;
			for (int i = 0; i < this.numbers.size(); i++) {
				if (numbers.contains(this.numbers.get(i))) {
					++matchCount;
					if (matchCount >= 3) {
						isWinner = true;
						break;
					}
				}
			}
		}
		return isWinner;
	}

	public String buildHtml() {
		if (cachedHtml == null) {
			// Legacy HTML font size: 3 normally, 4 on screens at least 600dp wide.
			int textSize = 3;
			if (AppUtils.screenWidthDp >= 600) {
				textSize = 4;
			}

			final StringBuilder builder = new StringBuilder();
			final StringBuilder messageBuilder = new StringBuilder();

			builder.append("<html><body><font size=" + textSize + ">");
			builder.append("<table width=100%>");

			final StringBuilder tempBuilder = new StringBuilder();
			tempBuilder.append("<tr bgcolor=#837E7C><td align=center width=23%><font color=#FFFFFF size=");
			tempBuilder.append(textSize);
			tempBuilder.append(">Giải thưởng</font></td><td align=center width=27%><font color=#FFFFFF size=");
			tempBuilder.append(textSize);
			tempBuilder.append(">Trùng khớp</font></td><td align=center width=15%><font color=#FFFFFF size=");
			tempBuilder.append(textSize);
			tempBuilder.append(">Số giải</font></td><td align=center width=35%><font color=#FFFFFF size=");
			tempBuilder.append(textSize);
			tempBuilder.append(">Giá trị giải (đồng)</font></td></tr>");
			builder.append(tempBuilder.toString());

			// The whole string is HTML-escaped before splitting, so cell text shows literally and
			// the | and ^ separators still split.
			final String[] rows = TextUtils.htmlEncode(prizeRows).split("\\|");
			for (int i = 0; i < rows.length; i++) {
				if (i % 2 == 0) {
					builder.append("<tr bgcolor=#E5E4E2>");
				} else {
					builder.append("<tr>");
				}

				// Reused for each row; e.g. cells "A^b^c^d" give "Trúng Giải A: <b>dđ</b>", with
				// cells 1 and 2 left out.
				messageBuilder.setLength(0);
				final String[] cols = rows[i].split("\\^");
				for (int j = 0; j < cols.length; j++) {
					builder.append("<td align=center><font size=");
					builder.append(textSize);
					builder.append(">");
					builder.append(cols[j]);
					builder.append("</font></td>");

					if (j == 0) {
						messageBuilder.append("Trúng Giải ");
						messageBuilder.append(cols[j]);
						messageBuilder.append(": ");
					} else if (j == 3) {
						messageBuilder.append("<b>");
						messageBuilder.append(cols[j]);
						messageBuilder.append("đ</b>");
					}
				}
				builder.append("</tr>");
				// Keyed by row position, which buildMatchMessage relies on: row 0 for six matches,
				// row 1 for five plus the special number.
				matchMessages.put(i, messageBuilder.toString());
			}

			builder.append("</table>");
			builder.append("</font></body></html>");
			cachedHtml = builder.toString();
		}
		return cachedHtml;
	}

	/**
	 * Compares the date at the end of drawDate ("weekday dd/MM/yyyy") with today, yesterday and
	 * the day before.
	 */
	public String dayLabel() {
		String label = "";
		final Calendar cal = Calendar.getInstance();
		final SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

		if (HtmlBuilder.matchesDate(cal, dtFormat, drawDate)) {
			label = " (Hôm nay)";
		} else {
			// Each miss moves the calendar back one day, so at most three dates are tried and the
			// label stays empty when none match.
			cal.add(Calendar.DATE, -1);
			if (HtmlBuilder.matchesDate(cal, dtFormat, drawDate)) {
				label = " (Hôm qua)";
			} else {
				cal.add(Calendar.DATE, -1);
				if (HtmlBuilder.matchesDate(cal, dtFormat, drawDate)) {
					label = " (Hôm kia)";
				}
			}
		}
		return label;
	}

	/**
	 * Returns "" for tickets of 15 characters or fewer and when fewer than three main numbers
	 * match. Tokens are compared exactly, unlike the substring test in isWinner.
	 */
	public String buildMatchMessage(String ticket) {
		if (ticket.length() <= 15) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		String[] numbers = ticket.split(" ");
		int matchCount = 0;
		boolean specialMatch = false;
		for (String number : numbers) {
			if (number.length() == 0) {
				continue;
			}
			if (this.numbers.contains(number)) {
				++matchCount;
			}
			if (specialNumber.equals(number)) {
				specialMatch = true;
			}
		}
		String message;
		if (matchCount >= 3) {
			if (cachedHtml == null) {
				buildHtml();
			}
			if (matchCount == 6) {
				message = matchMessages.get(0);
			} else {
				if (matchCount == 5 && specialMatch) {
					message = matchMessages.get(1);
				} else {
					// Maps the count to a row: 5 without the special number gives row 2, 4 gives
					// row 3, 3 gives row 4.
					message = matchMessages.get(6 - matchCount + 1);
				}
			}
			// Null when the prize table has fewer rows than the index, which leaves the result
			// empty.
			if (message != null) {
				if (builder.length() > 0) {
					builder.append("<br>");
				}
				builder.append(message);
			}
		}
		return builder.toString();
	}

}
