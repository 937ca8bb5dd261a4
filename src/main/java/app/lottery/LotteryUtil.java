package app.lottery;

import app.helpers.HtmlBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Technical utility class
 */
public class LotteryUtil {
	public static String latestDrawDate = "";
	
	/**
	 * Reverse key order puts the newest key first, but only if date keys compare correctly as
	 * strings in reverse order.
	 */
	public static Map<String, LotteryResult> resultsByDate = new TreeMap<>(Collections.reverseOrder());
	/**
	 * May still be null; read it through getAllResults, which creates it on first use.
	 */
	public static List<LotteryResult> allResults;
	
	/**
	 * Always returns exactly three characters; whether they are digits is not checked.
	 */
	public static String normalizeNumber(String number) {
		if (number.length() < 3) {
			// Left-pads with "000" and then keeps the last three characters, so "5" becomes "005"
			// and "12345" becomes "345".
			number = HtmlBuilder.concat("000", number);
		}
		if (number.length() > 3)
			number = number.substring(number.length() - 3);
		
		return number;
	}
	
	/**
	 * Collect the distinct 3-digit numbers of the given text
	 * @param numbers
	 * @return the numbers, zero-padded and space separated, or null if none found
	 */
	public static String parseNumbers(String numbers) {
		// Only tokens of exactly three characters count; "7" or "0007" are skipped. Duplicates are
		// dropped and first-seen order is kept.
		String[] rawNumbers = numbers.replace("\n", " ").split(" ");
		Vector<Integer> vector = new Vector<>();
		for (int i=0; i<rawNumbers.length; i++) {
			if (rawNumbers[i].length() == 3) {
				try {
					// parseInt accepts a leading sign, so "+12" passes as 12 and becomes "012".
					int value = Integer.parseInt(rawNumbers[i]);
					// "-12" is three characters and parses, so this range test is what drops it.
					if (value >= 0 && value <= 999) {
						if (!vector.contains(value))
							vector.add(value); // 0-999
					}
				} catch (Exception e) {
					// ignore, do nothing
				}
			}
		}
		
		// The result ends with a trailing space; splitNumbers skips the empty part this leaves.
		if (vector.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i=0; i<vector.size(); i++) {
				builder.append(String.format("%03d", vector.get(i)));
				builder.append(" ");
			}
			
			numbers = builder.toString();
		} else
			numbers = null; // no valid number
		
		return numbers;
	}
	
	public static String formatNumbers(String numbers) {
		String[] rawNumbers = numbers.split(" ");
		Vector<Integer> vector = new Vector<>();
		for (int i=0; i<rawNumbers.length; i++) {
			try {
				// Unlike parseNumbers, any length is accepted and duplicates are kept, so "7 7"
				// becomes "007 007 ".
				int value = Integer.parseInt(rawNumbers[i]);
				// "-5" parses but is dropped here.
				if (value >= 0 && value <= 999)
					vector.add(value); // 0-999
			} catch (Exception e) {
				// ignore, do nothing
			}
		}
		
		// An input with no valid number gives an empty string here, not null as in parseNumbers.
		StringBuilder builder = new StringBuilder();
		for (Iterator<Integer> iterator = vector.iterator(); iterator.hasNext();) {
			Integer val = iterator.next();
			builder.append(String.format("%03d", val));
			builder.append(" ");
		}
		
		return builder.toString();
	}
	
	/**
	 * Multiple recent lottery results
	 * @return
	 */
	public static List<LotteryResult> getAllResults() {
		if (allResults == null)
			allResults = new ArrayList<>();
		
		return allResults;
	}
	
	/**
	 * Provides the latest date in current resultsByDate
	 * @return The first date key, or "" if no result is available so far
	 */
	public static String getLatestDate() {
		if (resultsByDate.size() > 0) {				
			// In reverse order the first key is the greatest string, which the map's comment ties
			// to the newest date.
			Iterator<String> iterate_1 = resultsByDate.keySet().iterator();
			if (iterate_1.hasNext())
				return iterate_1.next();
		}
		return "";
	}
	
	/**
	 * Split given numbers into individual 3-digit numbers
	 * @param numbers String to be split
	 * @return split numbers' Vector
	 */
	public static Vector<String> splitNumbers(String numbers) {
		Vector<String> splitNumbers = new Vector<>();
		// An empty input gives an empty vector.
		for (String num : numbers.split(" ")) {
			// Double spaces also leave empty parts. Unlike parseNumbers, a long token is cut to
			// its last three characters, not skipped.
			if (num.length() != 0) {
				// pad or cut to 3 digits
				num = normalizeNumber(num);
				splitNumbers.add(num);
			}
		}
		return splitNumbers;
	}
}
