/*
 * Holds one draw: its zero-padded number strings, a display date, a yyyyMMdd key and a prize table
 * encoded as rows split by | and cells split by ^. buildHtml renders that table once into cached
 * HTML and, while doing so, fills prizeDescriptions with one short text per row. prizeHtmlFor
 * counts how many numbers of a whole ticket were drawn and returns the description for row 6 minus
 * that count, building the table first when needed. matchesQuery serves the adapter's search
 * filter, and the static fields are display settings the adapter reads.
 */
package app.mega;

import android.text.TextUtils;

import app.helpers.HtmlBuilder;
import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class MegaResult
{
    public static boolean notifyEnabled = false;
    /**
     * Keyed by prize row index; stays empty until buildHtml has run.
     */
    public Map<Integer, String> prizeDescriptions = new TreeMap<Integer, String>();
    public static float bigTextSize = 33.0F;
    /**
     * Null until the first buildHtml call; later changes to prizeData are not reflected once it is
     * set.
     */
    public String cachedHtml = null;
    public String drawDate = "";
    public String dateKey = "";
    public static boolean showDetails = false;
    public static boolean colorful = false;
    public String prizeData = "";
    public Vector<String> numbers = new Vector<String>();
    public static float smallTextSize = 17.0F;

    public MegaResult(Vector<String> numbers, String drawDate, String dateKey, String prizeData)
    {
        this.numbers = numbers;
        this.drawDate = drawDate;
        this.dateKey = dateKey;
        this.prizeData = prizeData;
    }

    // a short query matches on any number, a long one (a whole ticket) needs three
    public boolean matchesQuery(String str)
    {
        boolean bool;
        // Uses substring tests, not whole tokens. For example, "01 02 03 04 05 06" (17 characters)
        // with drawn 01, 02 and 03 reaches k = 3 and matches, while a short query such as "5"
        // matches any drawn number containing that digit.
        if  (str.length() > 15){
            int k = 0;
            for (int j = 0; j < this.numbers.size(); j++){
                String number = this.numbers.get(j);
                if (str.contains(number) && (++k >= 3)){
                    bool = true;
                     return bool;
                }
            }
            bool = false;
        }else{
            for (int j = 0; j < this.numbers.size(); j++){
                String number = this.numbers.get(j);
                if (str.contains(number)){
                    bool = true;
                    return bool;
                }
            }
            bool = false;
        }
        return bool;
    }

    // builds the prize table once and fills prizeDescriptions along the way
    public String buildHtml()
    {
        if (this.cachedHtml == null)
        {
            int fontSize;
            // A larger font on screens at least 600 dp wide.
            if  (AppUtils.screenWidthDp >= 600)
                fontSize = 4;
            else
                fontSize = 3;
            StringBuilder htmlBuilder = new StringBuilder();
            StringBuilder descriptionBuilder = new StringBuilder();
            htmlBuilder.append("<html><body><font size=" + fontSize + ">");
            htmlBuilder.append("<table width=100%>");
            StringBuilder headerBuilder = new StringBuilder();
            HtmlBuilder.appendSizedCells(headerBuilder, "<tr bgcolor=#837E7C><td align=center width=20%><font color=#FFFFFF size=", fontSize, ">Gi\u1EA3i th\u01B0\u1EDFng</font></td><td align=center width=20%><font color=#FFFFFF size=", fontSize);
            HtmlBuilder.appendSizedCells(headerBuilder, ">Tr\u00F9ng kh\u1EDBp</font></td><td align=center width=20%><font color=#FFFFFF size=", fontSize, ">S\u1ED1 gi\u1EA3i</font></td><td align=center width=40%><font color=#FFFFFF size=", fontSize);
            htmlBuilder.append(headerBuilder.append(">Gi\u00E1 tr\u1ECB gi\u1EA3i (\u0111\u1ED3ng)</font></td></tr>").toString());
            String[] prizes = this.prizeData.split("\\|");
            for (int i = 0;i < prizes.length; i++)
            {
                // Odd rows get a grey background to stripe the table.
                if (i % 2 != 0)
                    htmlBuilder.append("<tr bgcolor=#E5E4E2>");
                else
                    htmlBuilder.append("<tr>");
                descriptionBuilder.setLength(0);
                String[] prizeLevels = prizes[i].split("\\^");
                for (int k = 0; k < prizeLevels.length; k++)
                {
                    htmlBuilder.append("<td align=center><font size=");
                    htmlBuilder.append(fontSize);
                    htmlBuilder.append(">");
                    htmlBuilder.append(TextUtils.htmlEncode(prizeLevels[k]));
                    htmlBuilder.append("</font></td>");
                    String str;
                    // Only cell 0 (prize name) and cell 3 (prize value) feed the description, so a
                    // row A^B^C^D becomes "Trúng Giải A: <b>Dđ</b>"; a row with fewer than four
                    // cells loses the value part.
                    if (k == 0){
                        descriptionBuilder.append("Tr\u00fang Gi\u1ea3i ");
                        descriptionBuilder.append(TextUtils.htmlEncode(prizeLevels[k]));
                        str = ": ";
                    }else if (k == 3){
                        descriptionBuilder.append("<b>");
                        descriptionBuilder.append(TextUtils.htmlEncode(prizeLevels[k]));
                        str = "\u0111</b>";
                    }else{ continue; }
                    descriptionBuilder.append(str);
                }
                htmlBuilder.append("</tr>");
                // prizeHtmlFor looks up index 6 minus matches, so row 0 must be the six-number
                // prize and row 3 the three-number prize.
                this.prizeDescriptions.put(i, descriptionBuilder.toString());
            }
            this.cachedHtml = HtmlBuilder.finish(htmlBuilder, "</table>", "</font></body></html>");
        }
        return this.cachedHtml;
    }

    public String dayLabel()
    {
        // Checks drawDate against today, then one and then two days earlier; the first date
        // HtmlBuilder.matchesDate accepts picks the label, and no match gives an empty suffix.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFomat = new SimpleDateFormat("dd/MM/yyyy");
        String daystrLabel;
        if (HtmlBuilder.matchesDate(calendar, dateFomat, drawDate))
            daystrLabel = " (H\u00F4m nay)";
        else
        {
            calendar.add(Calendar.DATE, -1);
            if (HtmlBuilder.matchesDate(calendar, dateFomat, drawDate))
                daystrLabel = " (H\u00F4m qua)";
            else
            {
                calendar.add(Calendar.DATE, -1);
                if (HtmlBuilder.matchesDate(calendar, dateFomat, drawDate))
                    daystrLabel = " (H\u00F4m kia)";
                else
                {
                    daystrLabel = "";
                }
            }
        }
        return daystrLabel;
    }

    // prize text for a whole ticket (space separated numbers), empty when it wins nothing
    public String prizeHtmlFor(String query)
    {
        // Only whole-ticket queries count: six two-digit numbers with single spaces are 17
        // characters, so anything of 15 or fewer returns empty.
        boolean tooShort = query.length() <= 15;
        StringBuilder sb=null;
        if (!tooShort)
        {
            sb = new StringBuilder();
            // Unlike matchesQuery, this compares exact numbers, and empty parts from repeated
            // spaces are skipped.
            String parts[] = query.split(" ");
            int j = parts.length;
            int matchCount = 0;
            for (int m = 0; m < j; m++)
            {
                String part = parts[m];
                if ((part.length() == 0) || (!this.numbers.contains(part)))
                    continue;
                matchCount++;
            }
            // Three to six matches pick rows 3 to 0: for example, 4 matches read prizeDescriptions
            // at 6 - 4 = 2.
            if (matchCount >= 3)
            {
                // prizeDescriptions is filled only as a side effect of building the HTML.
                if (this.cachedHtml == null)
                    buildHtml();
                String prizeText = this.prizeDescriptions.get(6 - matchCount);
                if (prizeText != null)
                {
                    if (sb.length() > 0)
                        sb.append("<br>");
                    sb.append(prizeText);
                }
            }
        }
        else
        {
            return "";
        }
        return sb.toString();
    }
}
