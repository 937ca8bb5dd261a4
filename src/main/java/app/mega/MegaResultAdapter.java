/*
 * Adapter that lists MegaResult rows and lets a search narrow them. ResultFilter fills values from
 * originalValues through matchesQuery and saves the trimmed query, which getView then uses to
 * colour or underline numbers and to pick a prize line or highlighted prize row. The newest draw,
 * or every draw while MegaResult.showDetails is set, shows its prize table in a WebView, and the
 * newest row also gets the jackpot header from DrawData. An empty result set is shown as one
 * "better luck next time" row.
 */
package app.mega;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.helpers.HtmlBuilder;
import app.util.AppUtils;

import com.qualara.xoso.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MegaResultAdapter extends ArrayAdapter<MegaResult>
{
    // colour of a drawn number, keyed by its first digit
    public static final Map<String, String> rowColors = new HashMap<String, String>();
    public final Activity activity;
    /**
     * The full list given at construction, kept as the filter's source; values is what is
     * currently shown and is replaced by each filter run.
     */
    public final List<MegaResult> originalValues;
    public String query = "";
    public List<MegaResult> values;

    static
    {
        rowColors.put("0", "#C2185B");
        rowColors.put("1", "#388E3C");
        rowColors.put("2", "#1976D2");
        rowColors.put("3", "#512DA8");
        rowColors.put("4", "#D32F2F");
    }

    public MegaResultAdapter(MegaFragment fragment, List<MegaResult> results)
    {
        super(fragment.getActivity(), R.layout.row_layout_mega_result, results);
        this.activity = fragment.getActivity();
        this.originalValues = results;
        this.values = results;
    }

    public MegaResult getItem(int position)
    {
        // The placeholder row has no item behind it.
        if (this.values.size() == 0)
            return null;
        return this.values.get(position);
    }

    public int getCount()
    {
        // an empty list still shows one "no match" row
        if (this.values.size() == 0)
            return 1;
        return this.values.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        if (rowView == null)
        {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_layout_mega_result, null);
            ViewHolder newHolder = new ViewHolder();
            newHolder.dateText = ((TextView) rowView.findViewById(R.id.tv_date));
            newHolder.numbersText = ((TextView) rowView.findViewById(R.id.tv_winning_numbers));
            newHolder.resultText = ((TextView) rowView.findViewById(R.id.tv_result));
            newHolder.prizeText = ((TextView) rowView.findViewById(R.id.tv_prize));
            newHolder.detailsWeb = ((WebView) rowView.findViewById(R.id.wv_details));
            newHolder.detailsWeb.setFocusable(false);
            rowView.setTag(newHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Sizes come from static fields that can change, so they are set again on every bind.
        holder.dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MegaResult.smallTextSize);
        holder.numbersText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MegaResult.bigTextSize - 10.0F);
        holder.resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MegaResult.bigTextSize);
        holder.prizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MegaResult.smallTextSize);
        // A reused row may last have been this placeholder, so each later branch sets the
        // visibility of every view it shows or hides.
        if (this.values.size() == 0)
        {
            holder.resultText.setText("Ch\u00FAc b\u1EA1n may m\u1EAFn l\u1EA7n sau!");
            holder.resultText.setTextColor(-15108398);
            holder.dateText.setVisibility(View.GONE);
            holder.numbersText.setVisibility(View.GONE);
            holder.prizeText.setVisibility(View.GONE);
            holder.detailsWeb.setVisibility(View.GONE);
            return rowView;
        }
        holder.resultText.setTextColor(Color.BLACK);
        holder.dateText.setVisibility(View.VISIBLE);
        MegaResult megaResult = this.values.get(position);
        boolean isLatestResult = megaResult.drawDate.equals(DrawData.latestDrawDate);
        boolean forceShowDetails = MegaResult.showDetails;
        boolean needsHighlighting;
        // Per-digit colours apply only with no active search; during a search, drawn numbers found
        // in the query are underlined in red instead.
        if ((MegaResult.colorful) && (this.query.length() == 0))
            needsHighlighting = true;
        else
            needsHighlighting = false;
        StringBuilder htmlBuilder = HtmlBuilder.start("<b>");
        for (int i = 0; i < megaResult.numbers.size(); i++)
        {
            if (i > 0)
                htmlBuilder.append("&nbsp;&nbsp;");
            String number = megaResult.numbers.get(i);
            if (needsHighlighting)
            {
                htmlBuilder.append("<font color=");
                HtmlBuilder.appendColored(htmlBuilder, rowColors.get(number.substring(0, 1)), ">", number);
                htmlBuilder.append("</font>");
            }
            else if (this.query.contains(number))
            {
                htmlBuilder.append("<u><font color=#cc0029>");
                htmlBuilder.append(number);
                htmlBuilder.append("</font></u>");
            }
            else
            {
                htmlBuilder.append(number);
            }
        }
        htmlBuilder.append("</b>");
        holder.resultText.setText(Html.fromHtml(htmlBuilder.toString()));
        // Compact row: the WebView is hidden and the prize line shows only when prizeHtmlFor finds
        // a win for the current query.
        if (!isLatestResult && !forceShowDetails)
        {
            holder.detailsWeb.setVisibility(View.GONE);
            String prizeHtml = megaResult.prizeHtmlFor(this.query);
            if ((prizeHtml.length() <= 0))
            {
                holder.prizeText.setVisibility(View.GONE);
            }
            else
            {
                holder.prizeText.setText(Html.fromHtml(prizeHtml));
                holder.prizeText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            String detailsHtml;
            // A whole-ticket search rebuilds the table rather than using the cached one, so the
            // row the ticket would win can be shaded; for example, 4 exact matches shade row 6 - 4
            // = 2.
            if (this.query.length() > 15)
            {
                // a full ticket was searched: highlight the prize row it would win
                String queryText = this.query;
                Vector<Integer> threeRightSet = new Vector<Integer>();
                if (queryText.length() > 15){
                    String[] strArray = queryText.split(" ");
                    int j = 0;
                    for (String str : strArray){
                        if ((str.length() != 0) && (megaResult.numbers.contains(str)))
                            j+=1;
                    }
                    if (j >= 3)
                        threeRightSet.add(6 - j);
                }
                StringBuilder prizeHTMLBuilder;
                StringBuilder commonPartHTMLBuilder;
                int fontSize;
                if (AppUtils.screenWidthDp >= 600)
                    fontSize = 4;
                else
                    fontSize = 3;
                prizeHTMLBuilder = new StringBuilder();
                prizeHTMLBuilder.append("<html><body><font size=" + fontSize + ">");
                prizeHTMLBuilder.append("<table width=100%>");
                commonPartHTMLBuilder = new StringBuilder();
                HtmlBuilder.appendSizedCells(commonPartHTMLBuilder, "<tr bgcolor=#837E7C><td align=center width=20%><font color=#FFFFFF size=", fontSize, ">Gi\u1EA3i th\u01B0\u1EDFng</font></td><td align=center width=20%><font color=#FFFFFF size=", fontSize);
                HtmlBuilder.appendSizedCells(commonPartHTMLBuilder, ">Tr\u00F9ng kh\u1EDBp</font></td><td align=center width=20%><font color=#FFFFFF size=", fontSize, ">S\u1ED1 gi\u1EA3i</font></td><td align=center width=40%><font color=#FFFFFF size=", fontSize);
                prizeHTMLBuilder.append(commonPartHTMLBuilder.append(">Gi\u00E1 tr\u1ECB gi\u1EA3i (\u0111\u1ED3ng)</font></td></tr>").toString());
                String prizes[] = megaResult.prizeData.split("\\|");
                for (int i = 0; i < prizes.length; i++){
                    if (threeRightSet.contains(i)){
                        prizeHTMLBuilder.append("<tr bgcolor=#CCFFCC>");
                    }
                    else{
                        if (i % 2 == 0)
                            prizeHTMLBuilder.append("<tr>");
                        else
                            prizeHTMLBuilder.append("<tr bgcolor=#E5E4E2>");
                    }
                    String prizeLevels[] = prizes[i].split("\\^");
                    for (int k = 0; k < prizeLevels.length; k++){
                        prizeHTMLBuilder.append("<td align=center><font size=");
                        prizeHTMLBuilder.append(fontSize);
                        prizeHTMLBuilder.append(">");
                        prizeHTMLBuilder.append(TextUtils.htmlEncode(prizeLevels[k]));
                        prizeHTMLBuilder.append("</font></td>");
                    }
                    prizeHTMLBuilder.append("</tr>");
                }
                detailsHtml = HtmlBuilder.finish(prizeHTMLBuilder, "</table>", "</font></body></html>");
            }
            else
            {
                // Without a whole-ticket query the cached table from buildHtml is reused.
                detailsHtml = megaResult.buildHtml();
            }
            holder.detailsWeb.loadDataWithBaseURL("", detailsHtml, "text/html", "UTF-8", "");

            holder.detailsWeb.setVisibility(View.VISIBLE);
            holder.prizeText.setVisibility(View.GONE);
        }
        // The newest row is centred and carries the jackpot line (when a value is known) plus the
        // today/yesterday label; older rows show only the plain date, left aligned.
        if (isLatestResult){
            if (DrawData.jackpotValue.length() > 0)
            {
                htmlBuilder = HtmlBuilder.start("<h1>Jackpot ");
                htmlBuilder.append(TextUtils.htmlEncode(DrawData.jackpotDate));
                htmlBuilder.append(":<br><font color=#cc0029>");
                htmlBuilder.append(TextUtils.htmlEncode(DrawData.jackpotValue));
                htmlBuilder.append(" \u0111\u1ed3ng</font></h1><b>");
            }
            else
                htmlBuilder = HtmlBuilder.start("<b>");
            htmlBuilder.append(megaResult.drawDate);
            htmlBuilder.append(megaResult.dayLabel());
            htmlBuilder.append("</b>");
            holder.dateText.setText(Html.fromHtml(htmlBuilder.toString()));

            holder.dateText.setGravity(Gravity.CENTER);
            holder.numbersText.setVisibility(View.VISIBLE);
        }else{
            holder.dateText.setText(megaResult.drawDate);
            holder.dateText.setGravity(Gravity.LEFT);
            holder.numbersText.setVisibility(View.GONE);
        }

        // Rows alternate background only in compact mode; with details on, every row is white.
        if (!forceShowDetails && position % 2 != 0)
            rowView.setBackgroundColor(-723210);
        else
            rowView.setBackgroundColor(Color.WHITE);
        return rowView;
    }

    public Filter getFilter()
    {
        return new ResultFilter();
    }

    public static class ViewHolder
    {
        public TextView dateText;
        public WebView detailsWeb;
        public TextView numbersText;
        public TextView prizeText;
        public TextView resultText;
    }

    public class ResultFilter extends Filter
    {
        @Override
        public FilterResults performFiltering(CharSequence constraint)
        {
            // Runs on the Filter's worker thread; a blank query restores the full original list.
            String query = constraint.toString().trim();
            if (query.length() == 0)
            {
                Filter.FilterResults allResults = new Filter.FilterResults();
                allResults.values = MegaResultAdapter.this.originalValues;
                allResults.count = MegaResultAdapter.this.originalValues.size();
                return allResults;
            }
            ArrayList<MegaResult> matches = new ArrayList<MegaResult>();
            Iterator<MegaResult> iterator = MegaResultAdapter.this.originalValues.iterator();
            while (true)
            {
                if (!iterator.hasNext())
                {
                    Filter.FilterResults matchResults = new Filter.FilterResults();
                    matchResults.values = matches;
                    matchResults.count = matches.size();
                    return matchResults;
                }
                MegaResult megaResult = iterator.next();
                // A query longer than 15 characters needs three drawn numbers in it, a shorter one
                // needs just one.
                if (megaResult.matchesQuery(query))
                    matches.add(megaResult);

            }
        }

        @Override
        public void publishResults(CharSequence constraint, Filter.FilterResults results)
        {
            // The stored query drives highlighting and prize lookup in getView, so it is saved
            // together with the new list.
            MegaResultAdapter.this.values = ((ArrayList) results.values);
            MegaResultAdapter.this.query = constraint.toString().trim();
            if (results.count > 0)
            {
                MegaResultAdapter.this.notifyDataSetChanged();
                return;
            }
            // An empty match leaves values empty, and getCount then shows the single placeholder
            // row.
            MegaResultAdapter.this.notifyDataSetInvalidated();
        }
    }
}
