/*
 * Keeps saved tickets in a reverse-sorted map keyed by their record line and mirrors its values
 * into a list for the adapter. loadTickets reads the tab-separated file once, normalizes numbers
 * per game type and drops lines that fail; saveTickets writes the first entries back. As every key
 * starts with the draw date and a tab, tickets of one date sit together, and yyyyMMdd dates put
 * the newest draws first.
 */
package app.model;

import app.lottery.LotteryUtil;
import app.lottery.power.PowerResults;
import app.lottery.prize.QuadNumberUtils;
import app.lottery.ticket.TicketUtils;
import app.mega.DrawData;
import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TicketStore {
	/**
	 * Keying by drawDate, gameType and numbers collapses duplicate tickets into one entry.
	 */
	public static Map<String, TicketEntry> ticketsByKey = new TreeMap<String, TicketEntry>(
			Collections.reverseOrder());

	public static List<TicketEntry> tickets;

	public static void loadTickets() {
		// Runs once; later calls keep the list as it is.
		if (tickets != null) {
			return;
		}
		tickets = new ArrayList<TicketEntry>();
		BufferedReader bufferedReader = null;
		try {

			bufferedReader = new BufferedReader(new FileReader(
	    			AppUtils.filesDirPath + "/tickets_1.0.dat"));

			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				String[] fields = line.split("\t");

				// Lines with fewer than three fields, a non-numeric or unknown game type, or
				// numbers that fail normalization are skipped.
				if (fields.length >= 3) {
					String drawCode = fields[0];
					int gameType = 0;
					try {
						gameType = Integer.parseInt(fields[1]);
					} catch (Exception caught) {
						caught.printStackTrace();
						continue;
					}

					String numbers = fields[2];
					String betNumbers = null;
					switch (gameType) {
					case 0:
						betNumbers = DrawData.formatNumbers(numbers, false);
						break;

					case 1:
					case 4:
						betNumbers = QuadNumberUtils.normalizeFourDigits(numbers.replace(" ", "\n"));
						break;

					case 3:
						betNumbers = LotteryUtil.parseNumbers(numbers);
						break;

					case 5:
						betNumbers = TicketUtils.normalizeThreeDigits(numbers);
						break;

					case 2:
						betNumbers = PowerResults.normalizeNumbers(numbers,
								false);
						break;
					}

					if (betNumbers == null) {
						continue;
					}

					TicketEntry entry = new TicketEntry(drawCode, gameType,
							betNumbers);
					ticketsByKey.put(entry.toRecord(), entry);
				}
			}
		} catch (Exception caught) {
			// A missing or unreadable file ends reading early; the list is still filled from
			// whatever was parsed.
			caught.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}

		refreshTickets();
	}

	public static void saveTickets() {
		// An empty map writes nothing, leaving any previous file in place.
		if (ticketsByKey.size() > 0) {
			PrintWriter fileWriter = null;
			try {
				fileWriter = new PrintWriter(AppUtils.filesDirPath + "/tickets_1.0.dat");
				int count = 0;
				for (TicketEntry entry : ticketsByKey.values()) {
					fileWriter.println(entry.drawDate + "\t" + entry.gameType
							+ "\t" + entry.numbers);
					// stops after at most 102 entries
					if (count++ > 100) {
						break;
					}
				}
			} catch (FileNotFoundException exc) {
				exc.printStackTrace();
			} finally {
				if (fileWriter != null) {
					fileWriter.close();
				}
			}
		}
	}

	public static List<TicketEntry> getTickets() {
		if (tickets == null) {
			loadTickets();
		}
		return tickets;
	}

	/**
	 * Requires tickets to be non-null, so loadTickets must have run first.
	 */
	public static void refreshTickets() {
		tickets.clear();
		tickets.addAll(ticketsByKey.values());
	}

}
