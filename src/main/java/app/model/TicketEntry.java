/*
 * Holds one saved ticket (its yyyyMMdd draw date, a formatted display date, game type and
 * normalized numbers) and can describe itself or become a tab-separated record line.
 */
package app.model;

import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TicketEntry {
	public String drawDate = "";
	public String displayDate = "";
	// 0: Mega 6/45, 1 and 4: Max 4D, 2: Power 6/55, 3: Max 3D, 5: Max 3D Pro
	public int gameType = 0;
	public String numbers = "";
	public boolean shaded;

	public static float smallTextSize = 17f;
	public static float largeTextSize = 33f;

	public TicketEntry(String drawDate, int gameType, String numbers) {
		this.drawDate = drawDate;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		try {
			// If parsing fails the trace is printed and displayDate stays empty.
			this.displayDate = AppUtils.formatDateLabel(dateFormat
					.parse(drawDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.gameType = gameType;
		this.numbers = numbers.trim();
	}

	public String describe() {
		// Any game type not named below, including 2, is described as Power 6/55.
		String gameName = "Power 6/55";
		if (gameType == 0) {
			gameName = "Mega 6/45";
		} else if (gameType == 1 || gameType == 4) {
			gameName = "Max 4D";
		} else if (gameType == 3) {
			gameName = "Max 3D";
		} else if (gameType == 5) {
			gameName = "Max 3D Pro";
		}

		return gameName + " ngày " + displayDate + ": " + numbers;
	}

	public String toRecord() {
		return drawDate + "\t" + gameType + "\t" + numbers;
	}
}
