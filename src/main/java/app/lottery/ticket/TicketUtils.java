/*
 * Static helpers that normalize three-digit ticket input, plus registries of TicketChecker objects
 * shared across the process. splitTickets produces the number list that TicketChecker.checkTicket
 * tests.
 */
package app.lottery.ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class TicketUtils {

	public static String latestDrawDate = "";
	/**
	 * Zero-fills short input and keeps the last three characters: "5" gives "005", and "12345"
	 * gives "345".
	 */
	public static String last3Digits(String value) {
		String ticket = value;
		if (ticket.length() < 3) {
			ticket = "000" + ticket;
		}
		if (ticket.length() > 3) {
			ticket = ticket.substring(ticket.length() - 3);
		}
		return ticket;
	}

	/**
	 * Keeps only three-character tokens that parse to 0 to 999, so "-12" parses but fails the
	 * range check. Repeats are dropped in first-seen order, and the result is space-separated with
	 * a trailing space, or null if nothing survives.
	 */
	public static String normalizeThreeDigits(String tickets) {
		Vector<Integer> ticketVector = new Vector<Integer>();
		String[] splitted = tickets.replace("\n", " ").split(" ");
		for (int i = 0; i < splitted.length; i++) {
			String ticket = splitted[i];
			if (ticket.length() != 3) {
				continue;
			}
			try {
				int number = Integer.parseInt(ticket);
				if (number < 0 || number > 999) {
					continue;
				}
				if (!ticketVector.contains(number)) {
					ticketVector.add(number);
				}
			} catch (Exception ex) {
				continue;
			}
		}

		if (ticketVector.size() > 0) {
			StringBuilder returnBuilder = new StringBuilder();
			for (int i = 0; i < ticketVector.size(); i++) {
				returnBuilder.append(String.format("%03d", ticketVector.get(i)));
				returnBuilder.append(" ");
			}
			return returnBuilder.toString();
		}
		return null;
	}
	
	/**
	 * Unlike normalizeThreeDigits, this accepts tokens of any length and keeps repeats: "7 1000 x
	 * 42" gives "007 042 ", and input with no valid token gives "".
	 */
	public static String formatNumbers(String input) {
		Vector<Integer> vector = new Vector<Integer>();
		String[] splitted = input.split(" ");
        for (int i = 0; i < splitted.length; i++) {
            String s = splitted[i];
            try {
                int number = Integer.parseInt(s);
                if (number < 0 || number > 999) {
                    continue;
                }
                vector.add(number);
            } catch (Exception exception) {
            	// not a number, skip it
            }
        }
        StringBuilder returnBuilder = new StringBuilder();
        for (Iterator<Integer> i = vector.iterator(); i.hasNext();) {
            returnBuilder.append(String.format("%03d", i.next()));
            returnBuilder.append(" ");
        }
        return returnBuilder.toString();
    }
	
	public static List<TicketChecker> checkers ;

	/**
	 * Reverse string order puts the greatest key first, which firstKey returns, or "" when the map
	 * is empty.
	 */
	public static Map<String, TicketChecker> checkersByKey = new TreeMap<String, TicketChecker>(Collections.reverseOrder());
	
	public static List<TicketChecker> getCheckers() {
		if (checkers == null) {
			checkers = new ArrayList<TicketChecker>();
		}
		return checkers;
	}
	
	public static String firstKey() {
		if (checkersByKey.size()>0) {
			Set<String> set = checkersByKey.keySet();
			for (Iterator<String> i = set.iterator();i.hasNext();) {
				return i.next();
			}
		}
		return "";
	}
	/**
	 * Empty tokens from repeated spaces are dropped, so "12  4567" gives ["012", "567"].
	 */
	public static Vector<String> splitTickets(String tickets) {
		Vector<String> list = new Vector<String>();
		String[] splitted = tickets.split(" ");
		for (int i = 0; i < splitted.length; i++) {
			if (splitted[i].length() != 0) {
				list.add(last3Digits(splitted[i]));
			}
		}
		return list;
	}
}
