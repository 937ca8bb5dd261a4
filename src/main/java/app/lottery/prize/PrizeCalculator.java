/*
 * Checks entered four-digit numbers against drawn prize lists and builds HTML prize lines. The
 * constructor stores the prize vectors and resultText. getPrizeText then works in one of two
 * modes. In quad mode, any ordering of a number's digits can win, and the fixed amount depends on
 * how many distinct orderings the number has; a static cache keeps these orderings. In exact mode,
 * buildResultHtml runs once to fill prizeMessages from resultText, and each exact or suffix match
 * reports the message for its row.
 */
package app.lottery.prize;

import android.text.TextUtils;

import app.util.AppUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class PrizeCalculator {

    /**
     * Static, so each of these settings is one value shared by every instance in the process.
     */
    public static boolean multipleMatch = false;
    public static boolean showDetails = false;
    public static boolean colorful = false;
    public static boolean notifyEnabled = true;
    public static float textSizeDate = 17;
    public static float textSize = 33;

    public Vector<String> firstPrizes = new Vector<String>(); // giải nhất
    public Vector<String> secondPrizes = new Vector<String>(); // giải nhì
    public Vector<String> thirdPrizes = new Vector<String>(); // giải ba
    /**
     * Entries are matched in the forms "x" plus three digits and "xx" plus two digits, as built in
     * getPrizeText.
     */
    public Vector<String> suffixPrizes = new Vector<String>(); // 2,3 số cuối
    public String dateText = "";
    public String resultText = "";
    /**
     * Stays null until buildResultHtml runs; getPrizeText treats null as the sign that
     * prizeMessages is not yet filled.
     */
    public String resultHtml = null;
    /**
     * Keyed by row index of resultText; getPrizeText reads keys 0 to 2 for the first to third
     * prizes, and keys 3 and 4 for the three- and two-digit suffix matches.
     */
    public Map<Integer,String> prizeMessages = new TreeMap<Integer, String>();
    
    // collects every permutation of the characters of value into set
    public static void permute(Set<String> set, String prefix, String value){
    	// Splits before every character but the first, so "123" becomes {"1","2","3"}.
    	String[] characters = value.split("(?!^)");
    	int n = value.length();
        // For "12" the calls add "12" and then "21"; the Set drops the duplicates that repeated
        // digits produce.
        if(n==0) set.add(prefix);
        else{
        	for(int i = 0; i < n; i++){
            	StringBuilder sb = new StringBuilder(prefix);
            	sb.append(characters[i]);
                permute(set, sb.toString(),value.substring(0, i)+ value.substring(i+1, n));
            }
        }
    }
    /**
     * Shared by all instances and never cleared, so each distinct padded number is permuted only
     * once.
     */
    public static Map<String, Set<String>> combinationCache = new HashMap<String, Set<String>>();
    /**
     * Counts for four digits: 1 for "1111", 4 for "1112", 6 for "1122", 12 for "1123" and 24 for
     * "1234", which are exactly the cases the switches below handle.
     */
    public static Set<String> combinationsOf(String value) {
    	Set<String> combinations = combinationCache.get(value);
    	if (combinations == null) {
    		combinations = new LinkedHashSet<String>();
	        permute(combinations, "", value);
	        combinationCache.put(value, combinations);
    	}
        return combinations;
    }
    /**
     * Returns "<br>"-separated HTML lines, one for each winning match of each space-separated
     * number, or "" when nothing wins.
     */
    public String getPrizeText(String value,boolean quadMode) {
    	
        StringBuilder builder = new StringBuilder();
        String[] items = value.split(" ");
        
        Set<String> combinations;
        String number;
        String c;
        if (quadMode) {
            for (int i = 0; i < items.length; i++) {
                c = items[i];
                // Repeated spaces give empty tokens, which are skipped.
                if (c.length() == 0) continue;
                // Short input is zero-filled and long input keeps its last four digits: "7" gives
                // "0007", and "123456" gives "3456".
                number = QuadNumberUtils.padTo4Digits(c);
                combinations = combinationsOf(number);
                // Four equal digits have only one ordering, so such a number never wins in this
                // mode.
                if (combinations.size() == 1) 
                		continue;
                // One line is added per matching prize entry, so a number whose orderings hit two
                // first prizes is reported twice.
                for (Iterator<String> iterator = firstPrizes.iterator(); iterator.hasNext();) {
                    String s = iterator.next();
                    if (!combinations.contains(s)) continue;
                    switch (combinations.size()) {
                        case 4: {
                            builder.append(number);
                            builder.append(" Trúng Giải Nhất Tổ Hợp 4: <b>7.500.000đ</b><br>");
                            break;
                        }
                        case 6: {
                            builder.append(number);
                            builder.append(" Trúng Giải Nhất Tổ Hợp 6: <b>5.000.000đ</b><br>");
                            break;
                        }
                        case 12: {
                            builder.append(number);
                            builder.append(" Trúng Giải Nhất Tổ Hợp 12: <b>2.500.000đ</b><br>");
                            break;
                        }
                        case 24: {
                            builder.append(number);
                            builder.append(" Trúng Giải Nhất Tổ Hợp 24: <b>1.200.000đ</b><br>");
                            break;
                        }
                   }
                }
                
                // The same rule is applied against the second-prize list, with its own amounts per
                // ordering count.
                for (Iterator<String> iterator = secondPrizes.iterator(); iterator.hasNext();) {
                    String s = iterator.next();
                    if (!combinations.contains(s)) continue;
                    switch (combinations.size()) {
                        case 4: {
                            builder.append(number);
                            builder.append(" Trúng Giải Nhì Tổ Hợp 4: <b>1.800.000đ</b><br>");
                            break;
                        }
                        case 6: {
                            builder.append(number);
                            builder.append(" Trúng Giải Nhì Tổ Hợp 6: <b>1.200.000đ</b><br>");
                            break;
                        }
                        case 12: {
                            builder.append(number);
                            builder.append(" Trúng Giải Nhì Tổ Hợp 12: <b>600.000đ</b><br>");
                            break;
                        }
                        case 24: {
                            builder.append(number);
                            builder.append(" Trúng Giải Nhì Tổ Hợp 24: <b>300.000đ</b><br>");
                            break;
                        }
                   }
                }
                
                for (Iterator<String> iterator = thirdPrizes.iterator(); iterator.hasNext();) {
                    String s = iterator.next();
                    if (!combinations.contains(s)) continue;
                    switch (combinations.size()) {
                        case 4: {
                            builder.append(number);
                            builder.append(" Trúng Giải Ba Tổ Hợp 4: <b>900.000đ</b><br>");
                            break;
                        }
                        case 6: {
                            builder.append(number);
                            builder.append(" Trúng Giải Ba Tổ Hợp 6: <b>600.000đ</b><br>");
                            break;
                        }
                        case 12: {
                            builder.append(number);
                            builder.append(" Trúng Giải Ba Tổ Hợp 12: <b>300.000đ</b><br>");
                            break;
                        }
                        case 24: {
                            builder.append(number);
                            builder.append(" Trúng Giải Ba Tổ Hợp 24: <b>150.000đ</b><br>");
                            break;
                        }
                   }
                }
            }
            
        } 
        else {
            for (String temp:items) {
                c = temp;
                if (c.length() == 0) continue;
                // Fills prizeMessages from resultText once, on the first non-empty token; quad
                // mode never needs it.
                if (resultHtml == null) {
                    buildResultHtml();
                }
                number = QuadNumberUtils.padTo4Digits(c);
                
                if (firstPrizes.contains(number)) {
                    builder.append(number);
                    builder.append(" ");
                    builder.append(prizeMessages.get(0));
                    builder.append("<br>");
                    
                }
                for (Iterator<String> iterator = secondPrizes.iterator(); iterator.hasNext();) {
                    String s = iterator.next();
                    if (!s.equals(number)) continue;
                    builder.append(number);
                    builder.append(" ");
                    builder.append(prizeMessages.get(1));
                    builder.append("<br>");
                }
                for (Iterator<String> iterator = thirdPrizes.iterator(); iterator.hasNext();) {
                    String s = iterator.next();
                    if (!s.equals(number)) continue;
                    builder.append(number);
                    builder.append(" ");
                    builder.append(prizeMessages.get(2));
                    builder.append("<br>");
                }
                // A first-prize winner gets no suffix prize. At most one suffix line is added, and
                // the three-digit form is tried first: for "1234", "x234" is checked before
                // "xx34".
                if (!firstPrizes.contains(number)) {

                    if (suffixPrizes.contains("x" + number.substring(number.length() - 3))) {
                        builder.append(number);
                        builder.append(" ");
                        builder.append(prizeMessages.get(3));
                        builder.append("<br>");
                    } else if (suffixPrizes.contains("xx" + number.substring(number.length() - 2))) {
                        builder.append(number);
                        builder.append(" ");
                        builder.append(prizeMessages.get(4));
                        builder.append("<br>");
                    }
                }
            }
        }
        // Every entry ends in "<br>", so dropping four characters removes only the trailing break;
        // an empty result is left unchanged.
        if(builder.length()>4)
        builder.delete(builder.length()-4, builder.length());
        return builder.toString();
    }

	/**
	 * Turns resultText into an HTML table and, as a side effect, fills prizeMessages with one
	 * message per row; resultHtml is set last.
	 */
	private void buildResultHtml() {
		StringBuilder sbHtml = new StringBuilder();
		int fontSize = 3;
		// Screens at least 600 dp wide get font size 4.
		if (AppUtils.screenWidthDp >= 600) {
			fontSize = 4;
		}
		sbHtml.append("<html><body><font size="+fontSize+">");
			sbHtml.append("<table width=100%>");
		
		StringBuilder message = new StringBuilder();
		sbHtml.append("<tr bgcolor=#837E7C><td align=center width=39%><font color=#FFFFFF size=" + fontSize
				+ ">Giải thưởng</font></td><td align=center width=22%><font color=#FFFFFF size=" + fontSize
				+ ">Số giải</font></td><td align=center width=39%><font color=#FFFFFF size=" + fontSize
				+ ">Giá trị giải (đồng)</font></td></tr>");
		// htmlEncode leaves '|' and '^' unchanged, so rows still split on '|' and cells on '^'
		// after encoding.
		String[] lines = TextUtils.htmlEncode(resultText).split("[|]");
		for (int i=0 ; i<lines.length; i++ ) {
			// Even rows get the grey background, starting with the first row.
			if (i % 2 == 0) {
				sbHtml.append("<tr bgcolor=#E5E4E2>");
			}else {
				sbHtml.append("<tr>");
			}
			// A single builder is reused for every row, so it is cleared here.
			message.setLength(0);
			String items[] = lines[i].split("[\\^]");
			for (int j=0;j<items.length;j++) {
				sbHtml.append("<td align=center><font size=");
				sbHtml.append(Integer.toString(fontSize));
				sbHtml.append(">");
				sbHtml.append(items[j]);
				sbHtml.append("</font></td>");
				// Cell 0 names the prize and cell 2 holds its value, so a row "A^B^C" gives "Trúng
				// Giải A: <b>Cđ</b>". A row with fewer than three cells gets only the first part.
				if (j==0) {
					message.append("Trúng Giải ");
					message.append(items[j]);
					message.append(": ");
				}
				else if (j==2) {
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

    /**
     * Stores the given vectors themselves, not copies, so later changes by the caller show up
     * here; fourthPrizes becomes suffixPrizes and pendingText becomes dateText.
     */
    public PrizeCalculator(Vector<String> firstPrizes,
			Vector<String> secondPrizes, 
			Vector<String> thirdPrizes,
			Vector<String> fourthPrizes, 
			String pendingText,
			String resultText
			) {
    	
		this.firstPrizes = firstPrizes;
		this.secondPrizes = secondPrizes;
		this.thirdPrizes = thirdPrizes;
		this.suffixPrizes = fourthPrizes;
		this.dateText = pendingText;
		this.resultText = resultText;
	}
}
