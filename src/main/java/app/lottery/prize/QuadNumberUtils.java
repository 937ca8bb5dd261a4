package app.lottery.prize;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class QuadNumberUtils {

	private static Map<String,String> currentResults = new TreeMap<String, String>(Collections.reverseOrder());
	public static String padTo4Digits(String input) {
		String returnValue = input;
        if (returnValue.length() < 4) {
        	returnValue = "0000" + returnValue;
        }
        if (returnValue.length() > 4) {
        	returnValue = returnValue.substring(returnValue.length() - 4);
        }
        return returnValue;
	}
	
	/**
	 * Returns null unless every line yields exactly one distinct valid four-digit number, because
	 * the code count must equal the line count. Two numbers on one line, or a repeated number,
	 * reject the whole input.
	 */
	public static String normalizeFourDigits(String value) {
		Vector<Integer> codes = new Vector<Integer>();
		int found = 0;
		String[] lines = value.split("\n");
		String[]  splitted = value.replace("\n", " ").split(" ");
		if (splitted != null && splitted.length > 0) {
			for (int i = 0; i < splitted.length; i++) {
				String c = splitted[i];
				if (c.length() != 4) {
					continue;
				}
				int value4d = -1;
				try {
					value4d = Integer.parseInt(c);
				} catch (Exception ex) {
					continue;
				}
				if (value4d < 0 || value4d > 9999) {
					continue;
				}
				found++;
				if (!codes.contains(value4d)) {
					codes.add(value4d);
				}
			}
		}

		// Each line on its own must give exactly one number, and a repeat counts in found but not
		// in codes, so totals alone cannot hide a line with two numbers beside a line with none.
		for (int i = 0; lines.length > 1 && i < lines.length; i++) {
			if (normalizeFourDigits(lines[i]) == null) {
				return null;
			}
		}

		// Values parse to int and are re-padded, so "0042" comes back as "0042 " with a trailing
		// space.
		if (codes.size()>0 && codes.size() == lines.length && found == lines.length) {
			StringBuilder returnBuilder = new StringBuilder();
			for (int i = 0; i < codes.size(); i++) {
				returnBuilder.append(String.format("%04d", codes.get(i)));
				returnBuilder.append(" ");
			}
			return returnBuilder.toString();
		}
		return null;
	}
}
