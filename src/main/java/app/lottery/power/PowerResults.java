/*
 * Shares Power draw state across the app: a lazily created result list, a map that puts its
 * largest key first, next-draw prize strings, and a parser for typed ticket numbers.
 */
package app.lottery.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class PowerResults {
	public static List<PowerResult> results;

	public static Map<String, PowerResult> resultsByDate = new TreeMap<String, PowerResult>(
			Collections.reverseOrder());

	public static String nextDrawPrize1 = "";
	public static String nextDrawPrize2 = "";
	public static String lastDrawDate = "";

	public static String normalizeNumbers(String input, boolean sevenNumbers) {
		Vector<Integer> listNumbers = new Vector<Integer>();
		int previous = 0;
		// Reads two-digit pairs after removing spaces and newlines; each must exceed the previous
		// one and be at most 55, so 00, repeats or descending order return null. E.g. "05 12 23 34
		// 45 55" gives "05 12 23 34 45 55 " with a trailing space.
		String numbers = input.replace("\n", "").replace(" ", "");
		for (int i = 0; i < numbers.length() - 1; i += 2) {
			String temp = numbers.substring(i, i + 2);
			try {
				int value = Integer.parseInt(temp);
				if (value > previous && value <= 55) {
					listNumbers.add(value);
					previous = value;
					continue;
				}
			} catch (Exception e) {

			}
			return null;
		}

		int size = listNumbers.size();
		if (sevenNumbers) {
			// A seven-number (sys7) ticket needs at least seven numbers; otherwise six.
			if (size < 7)
				return null;
		} else if (size < 6) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < listNumbers.size(); i++) {
			builder.append(String.format("%02d", listNumbers.get(i)));
			builder.append(" ");
		}
		return builder.toString();
	}

	public static List<PowerResult> getResults() {
		if (results == null) {
			results = new ArrayList<PowerResult>();
		}
		return results;
	}

	/**
	 * The reverse-ordered map yields its largest key first; "" when empty.
	 */
	public static String getLatestDate() {
		String date = "";
		if (resultsByDate.size() > 0) {
			for (String key : resultsByDate.keySet()) {
				date = key;
				break;
			}
		}
		return date;
	}

}
