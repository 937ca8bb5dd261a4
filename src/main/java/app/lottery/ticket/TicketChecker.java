/*
 * Checks a ticket of two three-digit numbers against drawn prize lists and reports prize messages
 * taken from resultText. checkTicket splits the input, and appendMatches tries tiers from the
 * exact first-prize pair down to single-number hits. buildResultHtml runs lazily and fills
 * prizeMessages by row index, so tier n reports the message of row n. The sorted getters and
 * allPrizeNumbers are caches that are built once and never refreshed, and sortedMode is static.
 */
package app.lottery.ticket;

import android.text.TextUtils;

import app.util.AppUtils;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class TicketChecker {

	public Vector<String> firstPrizes = new Vector<String>(); // giải nhất
	public Vector<String> secondPrizes = new Vector<String>(); // giải nhì
	/**
	 * A sorted copy made on the first getSecondPrizes call in sortedMode; it stays null otherwise.
	 */
	public Vector<String> sortedSecondPrizes = null;
	public Vector<String> thirdPrizes = new Vector<String>(); // giải ba
	public Vector<String> sortedThirdPrizes = null;
	public Vector<String> fourthPrizes = new Vector<String>(); // giải tư
	public Vector<String> sortedFourthPrizes = null;
	public Vector<String> fifthPrizes = null;
	/**
	 * Second, third and fourth prizes combined. appendMatches builds this on first need and does
	 * not refresh it if those lists change.
	 */
	public Vector<String> allPrizeNumbers = null;

	public static boolean sortedMode = false;
	public static boolean showDetails = false;
	public static boolean colorful = false;
	public static boolean notifyEnabled = true;
	public static float textSizeDate=17;
	public static float textSize=33;

	public String drawDate = "";
	public String resultText = "";
	public String resultHtml = null;

	public Map<Integer, String> prizeMessages = new TreeMap<Integer, String>();

	public TicketChecker(Vector<String> firstPrizes,
			Vector<String> secondPrizes, Vector<String> thirdPrizes,
			Vector<String> fourthPrizes, String drawDate,
			String resultText) {
		this.firstPrizes = firstPrizes;
		this.secondPrizes = secondPrizes;
		this.thirdPrizes = thirdPrizes;
		this.fourthPrizes = fourthPrizes;
		this.drawDate = drawDate;
		this.resultText = resultText;
	}

	/**
	 * Uses String sort order; for numbers of equal length this matches numeric order, so "045"
	 * comes before "120".
	 */
	public Vector<String> getSecondPrizes() {
		if (sortedMode) {
			if (sortedSecondPrizes == null) {
				sortedSecondPrizes = new Vector<String>();
				sortedSecondPrizes.addAll(secondPrizes);
				Collections.sort(sortedSecondPrizes);
			}
			return sortedSecondPrizes;
		}
		return secondPrizes;
	}

	public Vector<String> getThirdPrizes() {
		if (sortedMode) {
			if (sortedThirdPrizes == null) {
				sortedThirdPrizes = new Vector<String>();
				sortedThirdPrizes.addAll(thirdPrizes);
				Collections.sort(sortedThirdPrizes);
			}
			return sortedThirdPrizes;
		}
		return thirdPrizes;
	}

	public Vector<String> getFourthPrizes() {
		if (sortedMode) {
			if (sortedFourthPrizes == null) {
				sortedFourthPrizes = new Vector<String>();
				sortedFourthPrizes.addAll(fourthPrizes);
				Collections.sort(sortedFourthPrizes);
			}
			return sortedFourthPrizes;
		}
		return fourthPrizes;
	}

	/**
	 * Builds the HTML once and returns the cached copy afterwards. Each row i also sets
	 * prizeMessages[i] to "Trúng Giải " plus cell 0 and cell 2 in bold. Odd rows are shaded, so
	 * the first row is plain.
	 */
	public String buildResultHtml() {
		if (resultHtml == null) {
			StringBuilder sbHtml = new StringBuilder();
			int fontSize = 3;
			if (AppUtils.screenWidthDp >= 600) {
				fontSize = 4;
			}
			StringBuilder message = new StringBuilder();
			sbHtml.append("<html><body><font size="+fontSize+">");
			sbHtml.append("<table width=100%>");
			sbHtml.append("<tr bgcolor=#837E7C><td align=center width=39%><font color=#FFFFFF size=" + fontSize
					+ ">Giải thưởng</font></td><td align=center width=22%><font color=#FFFFFF size=" + fontSize
					+ ">Số giải</font></td><td align=center width=39%><font color=#FFFFFF size=" + fontSize
					+ ">Giá trị giải (đồng)</font></td></tr>");
			String[] lines = TextUtils.htmlEncode(resultText).split("[|]");
			for (int i = 0; i < lines.length; i++) {
				if (i % 2 == 1) {
					sbHtml.append("<tr bgcolor=#E5E4E2>");
				}else {
					sbHtml.append("<tr>");
				}
				message.setLength(0);
				String[] items = lines[i].split("[\\^]");
				for (int j = 0; j < items.length; j++) {
					sbHtml.append("<td align=center><font size=");
					sbHtml.append(Integer.toString(fontSize));
					sbHtml.append(">");
					sbHtml.append(items[j]);
					sbHtml.append("</font></td>");
					if (j == 0) {
						message.append("Trúng Giải ");
						message.append(items[j]);
						message.append(": ");
					} else if (j == 2) {
						message.append("<b>");
						message.append(items[j]);
						message.append("đ</b>");
					}
				}
				sbHtml.append("</tr>");
				prizeMessages.put(i, message.toString());
			}
			sbHtml.append("</table>");
			sbHtml.append("</font></body></html>");
			resultHtml = sbHtml.toString();
		}
		
		return resultHtml;
	}

	/**
	 * Only input with exactly two numbers is checked, and anything else yields "". The trailing
	 * "<br>" of the last message is cut off.
	 */
	public String checkTicket(String tickets) {
		StringBuilder resultBuilder = new StringBuilder();
		Vector<String> list = TicketUtils.splitTickets(tickets);
		if (list.size() == 2) {
			appendMatches(list, resultBuilder);
		}
		if (resultBuilder.length() > 4) {
			resultBuilder.delete(resultBuilder.length() - 4, resultBuilder.length());
		}
		return resultBuilder.toString();
	}

	/**
	 * Appends each matched tier's message to resultBuilder and returns the tier indices in the
	 * order they matched. firstPrizes must hold at least two entries, which are read as an ordered
	 * pair.
	 */
	public final Vector<Integer> appendMatches(Vector<String> list,StringBuilder resultBuilder) {
		if (resultHtml == null) {
			buildResultHtml();
		}
		boolean isFound = false;
		Vector<Integer> info = new Vector<Integer>();
		// Tier 0 means both numbers equal the first-prize pair in order; tier 1 below is the same
		// pair reversed.
		if (firstPrizes.get(0).equals(list.get(0))	&& firstPrizes.get(1).equals(list.get(1))) {
			isFound = true;
			if (!info.contains(0)) {
				resultBuilder.append(prizeMessages.get(0));
				resultBuilder.append("<br>");
				info.add(0);
			}
		}
		if (firstPrizes.get(0).equals(list.get(1)) && firstPrizes.get(1).equals(list.get(0))) {
			isFound = true;
			if (!info.contains(1)) {
				resultBuilder.append(prizeMessages.get(1));
				resultBuilder.append("<br>");
				info.add(1);
			}
		}

		/**
		 * check in giải 2
		 */
		@SuppressWarnings("unchecked")
		Vector<String> tmp = (Vector<String>) secondPrizes.clone();
		// Removing from a copy means a repeated ticket number needs two entries, so "123 123"
		// matches only if 123 appears twice. && skips the second removal when the first fails.
		if (tmp.remove(list.get(0)) && tmp.remove(list.get(1))) {
			isFound = true;
			if (!info.contains(2)) {
				resultBuilder.append(prizeMessages.get(2));
				resultBuilder.append("<br>");
				info.add(2);
			}
		}

		/**
		 * check in giải ba
		 */
		tmp = (Vector<String>) thirdPrizes.clone();
		if (tmp.remove(list.get(0)) && tmp.remove(list.get(1))) {
			isFound = true;
			if (!info.contains(3)) {
				resultBuilder.append(prizeMessages.get(3));
				resultBuilder.append("<br>");
				info.add(3);
			}
		}

		/**
		 * check in giải tư
		 */
		tmp = (Vector<String>) fourthPrizes.clone();
		if (tmp.remove(list.get(0)) && tmp.remove(list.get(1))) {
			isFound = true;
			if (!info.contains(4)) {
				resultBuilder.append(prizeMessages.get(4));
				resultBuilder.append("<br>");
				info.add(4);
			}
		}

		/**
		 * không có ô nào khớp, check xem có chứa trong tất cả các ô không
		 */
		if (!isFound) {
			// Tier 5 pools all four lists, so the two numbers may come from different tiers.
			tmp = new Vector<String>();
			tmp.addAll(firstPrizes);
			tmp.addAll(secondPrizes);
			tmp.addAll(thirdPrizes);
			tmp.addAll(fourthPrizes);
			if (tmp.remove(list.get(0)) && tmp.remove(list.get(1))) {
				isFound = true;
				if (!info.contains(5)) {
					resultBuilder.append(prizeMessages.get(5));
					resultBuilder.append("<br>");
					info.add(5);
				}
			}

			// Tiers 6 and 7 are tested separately, so both can be reported, and each needs only
			// one of the two numbers to match.
			if (!isFound) {
				if (firstPrizes.contains(list.get(0))	|| firstPrizes.contains(list.get(1))) {
					if (!info.contains(6)) {
						resultBuilder.append(prizeMessages.get(6));
						resultBuilder.append("<br>");
						info.add(6);
					}
				}
				if (allPrizeNumbers == null) {
					allPrizeNumbers = new Vector<String>();
					allPrizeNumbers.addAll(secondPrizes);
					allPrizeNumbers.addAll(thirdPrizes);
					allPrizeNumbers.addAll(fourthPrizes);
				}
				if (allPrizeNumbers.contains(list.get(0))	|| allPrizeNumbers.contains(list.get(1))) {
					if (!info.contains(7)) {
						resultBuilder.append(prizeMessages.get(7));
						resultBuilder.append("<br>");
						info.add(7);
					}
				}
			}
		}
		return info;
	}
}
