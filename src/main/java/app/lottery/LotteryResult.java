/*
 * Holds one draw's four tiers of 3-digit numbers and its two prize tables (3D and 3D+), and
 * answers which prizes a player's numbers win. getCachedHtml renders both tables as HTML once, and
 * while doing so it fills labels3D and labels3DPlus by row index. appendTierLabels and
 * appendPairLabels call it first so those labels exist before they look them up. Lookup vectors,
 * sorted copies and the HTML are built lazily on first use, and nothing in this class clears them,
 * so later edits to the tier vectors are not reflected in them.
 */
package app.lottery;

import android.text.TextUtils;

import app.helpers.HtmlBuilder;
import app.util.AppUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class LotteryResult {
	public static boolean colorful = false;
	public static float textSizeDate = 17;
	public static float textSize = 33;
	
	public static boolean notifyEnabled = true;
	
	/**
	 * Return tier numbers in draw order or sorted
	 */
	public static boolean sortEnabled = false;
	
	public static boolean showDetails = false;
	
	/**
	 * Results - 3D and 3D+
	 */
	public Vector<String> tier0Numbers = new Vector<>();
	/**
	 * Each sorted copy stays null until its getter is called while sortEnabled is true; after that
	 * it is reused.
	 */
	public Vector<String> sortedTier0Numbers = null;
	public Vector<String> tier1Numbers = new Vector<>();
	public Vector<String> sortedTier1Numbers = null;
	public Vector<String> tier2Numbers = new Vector<>();
	public Vector<String> sortedTier2Numbers = null;
	public Vector<String> tier3Numbers = new Vector<>();
	public Vector<String> sortedTier3Numbers = null;
	/**
	 * Union of all four tiers, built by the first isWinningNumber call; duplicates are kept.
	 */
	public Vector<String> allNumbers = null;
	/**
	 * Tiers 1 to 3 combined, built on first need by appendPairLabels.
	 */
	public Vector<String> higherTierNumbers = null;
	public String drawDate = "";
	/**
	 * getCachedHtml reads each table as rows separated by '|' and cells separated by '^'; cell 0
	 * is the prize name and cell 2 its value.
	 */
	public String results3D = "";
	public String results3DPlus = "";
	public String cachedHtml = null;
	
	/**
	 * Labels cached
	 */
	public Map<Integer, String> labels3D = new TreeMap<>();
	/**
	 * Both maps are keyed by table row index and filled by getCachedHtml; a row missing from the
	 * table gives a null label, which StringBuilder appends as the text "null".
	 */
	public Map<Integer, String> labels3DPlus = new TreeMap<>();
	
	/**
	 * Constructor
	 * @param _tier0Numbers
	 * @param _tier1Numbers
	 * @param _tier2Numbers
	 * @param _tier3Numbers
	 * @param _drawDate
	 * @param _results3D
	 * @param _results3DPlus
	 */
	public LotteryResult(
			Vector<String> _tier0Numbers,
			Vector<String> _tier1Numbers,
			Vector<String> _tier2Numbers,
			Vector<String> _tier3Numbers,
			String _drawDate, 
			String _results3D, 
			String _results3DPlus) {
		// The caller's vectors are stored as given, so the caller's later changes show through
		// until a cache built from them exists.
		tier0Numbers = _tier0Numbers;
		tier1Numbers = _tier1Numbers;
		tier2Numbers = _tier2Numbers;
		tier3Numbers = _tier3Numbers;
		drawDate = _drawDate;
		results3D = _results3D;
		results3DPlus = _results3DPlus;
	}
	
	/**
	 * Query whether given numbers are winnings in this result
	 * @param numbers String of numbers contains.
	 * 				  This value can contain one or more 3-digit number.
	 * @return boolean, true if any of the numbers is contained in all tiers, false otherwise.
	 */
	public boolean isWinningNumber(String numbers) {
		// build all tiers into 1 vector
		if (allNumbers == null) {
			// Built only once; tier order does not matter because it is only searched with
			// contains.
			allNumbers = new Vector<>();
			allNumbers.addAll(tier0Numbers);
			allNumbers.addAll(tier1Numbers);
			allNumbers.addAll(tier2Numbers);
			allNumbers.addAll(tier3Numbers);
		}
		
		// Each non-empty space-separated token is brought to three characters, keeping the last
		// three of longer ones, so "1234" is matched as "234".
		Vector<String> splitNumbers = LotteryUtil.splitNumbers(numbers);
		Iterator<String> iterator = splitNumbers.iterator();
		// Stops at the first number found in any tier; an empty or all-space input yields no
		// numbers and returns false.
		while (iterator.hasNext())
			if (allNumbers.contains(iterator.next()))
				return true;
		
		return false;
	}
	
	public Vector<String> getTier3Numbers() {
		// Strings are sorted lexically, which matches numeric order only for equal-length digit
		// strings such as "007" < "123".
		if (sortEnabled) {
			if (sortedTier3Numbers == null) {
				sortedTier3Numbers = new Vector<>();
				sortedTier3Numbers.addAll(tier3Numbers);
				Collections.sort(sortedTier3Numbers);
			}
			return sortedTier3Numbers;
		} else
			return tier3Numbers;
	}
	
	
	
	public String getCachedHtml() {
		if (cachedHtml == null) {
			int fontsize = 3;
			if (AppUtils.screenWidthDp >= 600)
				fontsize = 4;
			
			// SB collects the whole page, while builder is reused to hold the label of the current
			// row.
			StringBuilder SB = new StringBuilder();
			StringBuilder builder = new StringBuilder();
			SB.append("<html><body><font size=" + fontsize + ">");
				
			// 3D table
			String[] _3dPrizes;
			SB.append("<table width=100%>");
			StringBuilder header3D = new StringBuilder();
			HtmlBuilder.appendSizedCells(header3D, "<tr bgcolor=#837E7C><td align=center width=39%><font color=#FFFFFF size=", fontsize,
					">Giải thưởng 3D</font></td><td align=center width=22%><font color=#FFFFFF size=", fontsize);
			SB.append(header3D.append(">Số giải</font></td><td align=center width=39%><font color=#FFFFFF size=")
					.append(fontsize).append(">Giá trị giải (đồng)</font></td></tr>").toString());
			// Encoding happens before splitting; htmlEncode leaves '|' and '^' untouched, so the
			// separators survive and the cell text is escaped.
			_3dPrizes = TextUtils.htmlEncode(results3D).split("\\|");
			for (int i=0; i<_3dPrizes.length; i++) {
				// Odd rows get a grey background, so rows 1, 3 and so on are shaded.
				if (i % 2 == 1) 
					SB.append("<tr bgcolor=#E5E4E2>");
				else
					SB.append("<tr>");
				
				// Reset for each row so one row's label does not carry into the next.
				builder.setLength(0);
				String[] _prize = _3dPrizes[i].split("\\^");
				for (int j=0; j<_prize.length; j++) {
					SB.append("<td align=center><font size="); SB.append(fontsize); SB.append(">");
					SB.append(_prize[j]);
					SB.append("</font></td>");
					
					// Only cells 0 and 2 make the label, and cell 1 appears only in the table;
					// e.g. the row "Nhất^2^1.000.000" gives the label "Trúng Giải Nhất 3D:
					// <b>1.000.000đ</b>".
					if (j == 0) {
						builder.append("Trúng Giải ");
						builder.append(_prize[j]);
						builder.append(" 3D: ");
					} else if (j == 2) {
						builder.append("<b>");
						builder.append(_prize[j]);
						builder.append("đ</b>");
					}
				}
					
				SB.append("</tr>");
				// Row i becomes label i, and appendTierLabels relies on row 0 matching tier0, row
				// 1 matching tier1, and so on.
				labels3D.put(i, builder.toString());
			}
				
			SB.append("</table>");
			
			// 3D Plus table
			SB.append("<table width=100%>");
			StringBuilder header3DPlus = new StringBuilder();
			header3DPlus.append("<tr bgcolor=#837E7C><td align=center width=39%><font color=#FFFFFF size=");
			header3DPlus.append(fontsize);
			HtmlBuilder.appendSizedCells(header3DPlus,
					">Giải thưởng 3D+</font></td><td align=center width=22%><font color=#FFFFFF size=",
					fontsize, ">Số giải</font></td><td align=center width=39%><font color=#FFFFFF size=", fontsize);
			SB.append(header3DPlus.append(">Giá trị giải (đồng)</font></td></tr>").toString());
			// Same parsing as the 3D table; appendPairLabels reads these rows as keys 0 to 6.
			_3dPrizes = TextUtils.htmlEncode(results3DPlus).split("\\|");
			for (int i=0; i<_3dPrizes.length; i++) {
				if (i % 2 == 1) 
					SB.append("<tr bgcolor=#E5E4E2>");
				else
					SB.append("<tr>");
				
				builder.setLength(0);
				String[] _prize = _3dPrizes[i].split("\\^");
				for (int j=0; j<_prize.length; j++) {
					SB.append("<td align=center><font size="); SB.append(fontsize); SB.append(">");
					SB.append(_prize[j]);
					SB.append("</font></td>");
					
					if (j == 0) {
						builder.append("Trúng Giải ");
						builder.append(_prize[j]);
						builder.append(" 3D+: ");
					} else if (j == 2) {
						builder.append("<b>");
						builder.append(_prize[j]);
						builder.append("đ</b>");
					}
				}
					
				SB.append("</tr>");
				labels3DPlus.put(i, builder.toString());
			}
				
			// close the table and cache it
			cachedHtml = HtmlBuilder.finish(SB, "</table>", "</font></body></html>");
		}
		return cachedHtml;
	}
	
	public Vector<String> getTier0Numbers() {
		if (sortEnabled) {
			if (sortedTier0Numbers == null) {
				sortedTier0Numbers = new Vector<>();
				sortedTier0Numbers.addAll(tier0Numbers);
				Collections.sort(sortedTier0Numbers);
			}
			return sortedTier0Numbers;
		} else
			return tier0Numbers;
	}
	
	/**
	 * Label for today, yesterday or the day before, if the draw date is one of them
	 */
	public String getDateLabel() {
		String result;
		
		// try now
		Calendar tid = Calendar.getInstance();		
		// drawDate is compared as dd/MM/yyyy text against today, then yesterday, then the day
		// before.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		if (HtmlBuilder.matchesDate(tid, sdf, drawDate))
			result = " (Hôm nay)";
		else {
			// Calendar.add crosses month and year boundaries, so stepping back from 1 March lands
			// on the last day of February.
			tid.add(Calendar.DATE, -1); // go back one day
			if (HtmlBuilder.matchesDate(tid, sdf, drawDate))
				result = " (Hôm qua)";
			else {
				tid.add(Calendar.DATE, -1); // go back one more day
				if (HtmlBuilder.matchesDate(tid, sdf, drawDate))
					result = " (Hôm kia)";
				else
					result = "";
			}
		}
		
		return result;
	}
	
	/**
	 * Describe returned prizes of a given number
	 * @param numbers
	 * @return the prize labels, separated by line breaks
	 */
	public String describePrizes(String numbers) {
		// Tier labels come first; 3D+ pair labels are added only when exactly two numbers were
		// given.
		StringBuilder result = new StringBuilder();
		Vector<String> splitNumbers = LotteryUtil.splitNumbers(numbers);
		
		// try all tiers
		appendTierLabels(splitNumbers, result);
					
		// try 3Dplus
		if (splitNumbers.size() == 2)
			appendPairLabels(splitNumbers, result);
		
		// drop the trailing "<br>"
		if (result.length() > 4)
			result.delete(result.length()-4, result.length());
		
		return result.toString();
	}

	/**
	 * Append tier labels of the given numbers
	 * @param splitNumbers
	 * @param result
	 * @return matched tiers
	 */
	public final Vector<Integer> appendTierLabels(Vector<String> splitNumbers, StringBuilder result) {
		// cache label values
		if (cachedHtml == null)
			getCachedHtml();
		
		// matches keeps each tier's label to one line even when several input numbers, or repeated
		// entries in a tier, hit the same tier; e.g. "123 456" both in tier1 gives one label 1.
		Vector<Integer> matches = new Vector<>();
		Iterator<String> iterator = splitNumbers.iterator();
		while (iterator.hasNext()) {
			String number = iterator.next();
			// Output order follows the input numbers first, then tier 0 to 3 for each number.
			for (Iterator<String> iterator2 = tier0Numbers.iterator(); iterator2.hasNext();)
				if (iterator2.next().equals(number) && !matches.contains(0)) {
					result.append(labels3D.get(0));
					result.append("<br>");
					matches.add(0);
				}
			for (Iterator<String> iterator2 = tier1Numbers.iterator(); iterator2.hasNext();)
				if (iterator2.next().equals(number) && !matches.contains(1)) {
					result.append(labels3D.get(1));
					result.append("<br>");
					matches.add(1);
				}
			for (Iterator<String> iterator2 = tier2Numbers.iterator(); iterator2.hasNext();)
				if (iterator2.next().equals(number) && !matches.contains(2)) {
					result.append(labels3D.get(2));
					result.append("<br>");
					matches.add(2);
				}
			for (Iterator<String> iterator2 = tier3Numbers.iterator(); iterator2.hasNext();)
				if (iterator2.next().equals(number) && !matches.contains(3)) {
					result.append(labels3D.get(3));
					result.append("<br>");
					matches.add(3);
				}
		}
		return matches;
	}

	/**
	 * Describe 3D+ prize of a given number pair
	 * @param splitNumbers assume this holds 2 numbers
	 * @param result
	 * @return matched tiers 
	 */
	public final Vector<Integer> appendPairLabels(Vector<String> splitNumbers, StringBuilder result) {
		// cache label values
		if (cachedHtml == null)
			getCachedHtml();
		
		Vector<Integer> matches = new Vector<>();

		// big prize
		boolean bigPrize = false;

		// test first on tier0Numbers
		Vector<String> searchTier = new Vector<>(tier0Numbers);
		// Removing from a copy means one tier entry cannot match both halves of the pair, so "123
		// 123" wins only if the tier holds 123 twice. The && also skips the second removal when
		// the first number is absent. Only elements 0 and 1 are read, and fewer than two elements
		// throws.
		if (searchTier.remove(splitNumbers.get(0)) &&
			searchTier.remove(splitNumbers.get(1))) {
			bigPrize = true;
			if (!matches.contains(0)) {
				result.append(labels3DPlus.get(0));
				result.append("<br>");
				matches.add(0);
			}
		}

		// test tier1Numbers
		searchTier = new Vector<>(tier1Numbers);
		if (searchTier.remove(splitNumbers.get(0)) &&
			searchTier.remove(splitNumbers.get(1))) {
			bigPrize = true;
			if (!matches.contains(1)) {
				result.append(labels3DPlus.get(1));
				result.append("<br>");
				matches.add(1);
			}
		}

		// test tier2Numbers
		searchTier = new Vector<>(tier2Numbers);
		if (searchTier.remove(splitNumbers.get(0)) &&
			searchTier.remove(splitNumbers.get(1))) {
			bigPrize = true;
			if (!matches.contains(2)) {
				result.append(labels3DPlus.get(2));
				result.append("<br>");
				matches.add(2);
			}
		}

		// test tier3Numbers
		searchTier = new Vector<>(tier3Numbers);
		if (searchTier.remove(splitNumbers.get(0)) &&
			searchTier.remove(splitNumbers.get(1))) {
			bigPrize = true;
			if (!matches.contains(3)) {
				result.append(labels3DPlus.get(3));
				result.append("<br>");
				matches.add(3);
			}
		}

		// The consolation checks run only when no single tier held both numbers.
		if (!bigPrize) {
			// test all tiers - Trúng giải phụ 3D+
			searchTier = new Vector<>(tier0Numbers);
			searchTier.addAll(tier1Numbers);
			searchTier.addAll(tier2Numbers);
			searchTier.addAll(tier3Numbers);
			// If both numbers appear across the combined tiers, label 4 is used and the
			// single-number checks are skipped. Otherwise labels 5 (one number in tier0) and 6
			// (one number in tiers 1 to 3) are tested independently, and both may apply.
			if (searchTier.remove(splitNumbers.get(0)) &&
				searchTier.remove(splitNumbers.get(1))) {
				if (!matches.contains(4)) {
					result.append(labels3DPlus.get(4));
					result.append("<br>");
					matches.add(4);
				}
			} else {
				// test whether either number is among tier0Numbers
				if (tier0Numbers.contains(splitNumbers.get(0)) || tier0Numbers.contains(splitNumbers.get(1))) {
					if (!matches.contains(5)) {
						result.append(labels3DPlus.get(5));
						result.append("<br>");
						matches.add(5);
					}
				}
				
				// Cached on first use and reused by later pair checks.
				if (higherTierNumbers == null) {
					higherTierNumbers = new Vector<>();
					higherTierNumbers.addAll(tier1Numbers);
					higherTierNumbers.addAll(tier2Numbers);
					higherTierNumbers.addAll(tier3Numbers);
				}
				if (higherTierNumbers.contains(splitNumbers.get(0)) || higherTierNumbers.contains(splitNumbers.get(1))) {
					if (!matches.contains(6)) {
						result.append(labels3DPlus.get(6));
						result.append("<br>");
						matches.add(6);
					}
				}
			}
		}
		return matches;
	}
	
	/**
	 * Same lazy sorted copy as getTier3Numbers, but for tier 1.
	 */
	public Vector<String> getTier1Numbers() {
		if (sortEnabled) {
			if (sortedTier1Numbers == null) {
				sortedTier1Numbers = new Vector<>();
				sortedTier1Numbers.addAll(tier1Numbers);
				Collections.sort(sortedTier1Numbers);
			}
			return sortedTier1Numbers;
		} else
			return tier1Numbers;
	}
	
	/**
	 * Same lazy sorted copy as getTier3Numbers, but for tier 2.
	 */
	public Vector<String> getTier2Numbers() {
		if (sortEnabled) {
			if (sortedTier2Numbers == null) {
				sortedTier2Numbers = new Vector<>();
				sortedTier2Numbers.addAll(tier2Numbers);
				Collections.sort(sortedTier2Numbers);
			}
			return sortedTier2Numbers;
		} else
			return tier2Numbers;
	}
}
