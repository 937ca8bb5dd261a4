package app.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers: screen width, files folder, HTTP text, Vietnamese date labels and number lists.
 */
public class AppUtils {
	/** Smallest screen width in dp; 600 or more selects the larger text sizes. */
	public static int screenWidthDp = 0;
	/** Absolute path of the app's files folder. */
	public static String filesDirPath = "";

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) comes first.
	 */
	public static final String[] DAY_NAMES = {"Chủ Nhật", "Thứ Hai", "Thứ Ba", "Thứ Tư", "Thứ Năm", "Thứ Sáu", "Thứ Bảy"};

	/**
	 * The body of the page at url, or a text starting with "ERROR" on any failure.
	 */
	public static String fetchUrlText(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Each phase gives up after 15 s and ends in the catch below.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// The response code is cached by the connection, so the second call does not send
				// another request.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "ERROR: HTTP " + connection.getResponseCode();
				StringBuilder body = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null)
					body.append(line).append('\n');
				reader.close();
				return body.toString();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// Failure is signalled only by the "ERROR" prefix.
			return "ERROR: " + e;
		}
	}

	/** Vietnamese weekday name of the date: Chủ Nhật, Thứ Hai … Thứ Bảy. */
	public static String dayOfWeekName(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return DAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** "weekday dd/MM/yyyy", the label form of the date lists. */
	public static String formatDateLabel(Date date) {
		// Both parts use the device's default locale and time zone.
		return dayOfWeekName(date) + " " + new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	/** The date of a label made by formatDateLabel, with or without a suffix such as " (Hôm nay)". */
	public static Date parseDate(String label) {
		// Takes the first dd/MM/yyyy run anywhere in the label. The parser is lenient, so a day
		// such as 31/02 rolls into the next month instead of failing.
		Matcher matcher = Pattern.compile("\\d{2}/\\d{2}/\\d{4}").matcher(label);
		try {
			return matcher.find() ? new SimpleDateFormat("dd/MM/yyyy").parse(matcher.group()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static String joinCsv(Collection<String> values) {
		return String.join(",", values);
	}

	/**
	 * Entries are trimmed and blanks dropped: " a, ,b" gives [a, b].
	 */
	public static Vector<String> splitCsv(String text) {
		Vector<String> values = new Vector<>();
		for (String value : text.split(","))
			if (value.trim().length() > 0)
				values.add(value.trim());
		return values;
	}

	/** The distinct words of the text, sorted. */
	public static Set<String> splitWords(String text) {
		TreeSet<String> words = new TreeSet<>();
		// Trimmed first because split would otherwise give an empty first word; the length check
		// then covers an empty text.
		for (String word : text.trim().split("\\s+"))
			if (word.length() > 0)
				words.add(word);
		return words;
	}

	public static String joinWords(Set<String> words) {
		return String.join(" ", words);
	}
}
