package app.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Small string and HTML building helpers shared by the result tables.
 */
public class HtmlBuilder {
	/**
	 * Plain string join; null is appended as the text "null".
	 */
	public static String concat(String first, String second) {
		return first + second;
	}

	/** Appends a cell start, a font size, the next cell start and the size again. */
	public static void appendSizedCells(StringBuilder builder, String first, int size, String second, int size2) {
		// The sizes go in as decimal text, so size 14 appends "14".
		builder.append(first).append(size).append(second).append(size2);
	}

	public static String finish(StringBuilder builder, String first, String second) {
		// Returns the whole built text, not only the two parts appended here.
		return builder.append(first).append(second).toString();
	}

	/** True when the label, "weekday dd/MM/yyyy", is the calendar's day. */
	public static boolean matchesDate(Calendar calendar, SimpleDateFormat format, String label) {
		// Only the tail is compared, so the weekday is ignored; a match needs the format's output
		// to be exactly the label's end.
		return label.endsWith(format.format(calendar.getTime()));
	}

	public static StringBuilder start(String text) {
		return new StringBuilder(text);
	}

	public static void appendColored(StringBuilder builder, String color, String separator, String text) {
		builder.append(color).append(separator).append(text);
	}
}
