/*
 * Holds process-wide mega-lottery state: jackpot strings, the latest draw date, a lazily created
 * result list and a date-keyed map of results. The map sorts keys in reverse order, so its first
 * key is the greatest date key. formatNumbers validates and normalises a string of two-digit
 * numbers.
 */
package app.mega;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DrawData
{
    public static String jackpotDate = "";
    public static String jackpotValue = "";
    public static String latestDrawDate = "";
    public static List<MegaResult> resultList = null;
    /**
     * Reverse ordering keeps the greatest key first, which latestDateKey relies on.
     */
    public static Map<String, MegaResult> resultMap = new TreeMap<String, MegaResult>(java.util.Collections.reverseOrder());

    /**
     * Returns null unless the numbers after removing newlines and spaces form a strictly rising
     * run of pairs from 01 to 45, with at least 7 or 6; e.g. "01 02 03 04 05 06" gives "01 02 03
     * 04 05 06 " with a trailing space.
     */
    public static String formatNumbers(String input, boolean sevenNumbers)
    {
        Vector<Integer> list = new Vector<Integer>();
        input = input.replace("\n", "");
        input = input.replace(" ", "");
        String s;
        int n, i = 0, min = 0;

        // Reads two characters at a time; a single leftover character at the end is ignored.
        while (i < input.length() - 1)
        {
            s = input.substring(i, i + 2);
            try
            {
                n = Integer.parseInt(s);
                if (n <= min || n > 45)
                {
                    return null;
                }
                list.add(n);
                min = n;
                i += 2;
            }
            catch (Exception e)
            {
                return null;
            }
        }

        int size = list.size();

        if (sevenNumbers)
        {
            if (size < 7)
            {
                return null;
            }
        }
        else
        {
            if (size < 6)
            {
                return null;
            }
        }

        StringBuilder numbers = new StringBuilder();

        for (i = 0; i < list.size(); i++)
        {
            numbers.append(String.format("%02d", list.get(i)));
            numbers.append(" ");
        }

        return numbers.toString();
    }

    public static List<MegaResult> getDraws()
    {
        if (resultList == null) resultList = new ArrayList<MegaResult>();
        return resultList;
    }

    /**
     * Returns the first key in reverse order, that is the greatest date key, or "" when the map is
     * empty.
     */
    public static String latestDateKey()
    {
        if (resultMap.size() > 0)
        {
            for (String date : resultMap.keySet())
            {
                return date;
            }
        }
        return "";
    }
}
