/*
 * Binds a list of lottery draw results to list rows and narrows it by a typed number query.
 * ResultAdapter keeps the full list in items and the shown subset in visibleItems. getCount,
 * getItem and getView all read visibleItems, and ResultFilter replaces both visibleItems and query
 * when a search finishes. Each row shows four tiers of drawn numbers as HTML, underlining any
 * number found in the query. Below the numbers it shows either an HTML prize table in a WebView or
 * a short prize summary. Text sizes and display switches come from static fields on LotteryResult
 * and LotteryUtil, read again on every bind.
 */
package app.lottery;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.qualara.xoso.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

    /**
     * Extends ArrayAdapter but overrides getCount and getItem, so the superclass list only seeds
     * construction. Every display read goes through visibleItems, which can differ from items
     * after filtering.
     */
    public class ResultAdapter extends ArrayAdapter<LotteryResult>
    {
        /**
         * Supplies the layout inflater used when a new row has to be created.
         */
        public final Activity activity;
        /**
         * The full, unfiltered result list. Filtering scans it, and an empty query publishes this
         * same list object as visibleItems.
         */
        public final List<LotteryResult> items;

        /**
         * The subset currently shown. It starts as the same list as items and is replaced only by
         * ResultFilter.publishResults.
         */
        public List<LotteryResult> visibleItems;
        /**
         * The trimmed search text last published. Substring matches against it decide which
         * numbers are underlined, and a non-empty value turns off the per-tier colors.
         */
        public String query = "";

        public ResultAdapter(Activity activity, List<LotteryResult> items)
        {
            // The row layout is passed to ArrayAdapter, but getView inflates that layout itself.
            super(activity, R.layout.row_layout_max3d_result, items);
            this.activity = activity;
            this.items = items;

            // Until the first filter result is published, both fields refer to the same list.
            this.visibleItems = items;
        }

        public LotteryResult getItem(int idx)
        {
            // Returns null when nothing matches, because getCount still reports one row for the
            // message. Otherwise idx must lie within visibleItems.
            return visibleItems.size() == 0 ? null : visibleItems.get(idx);
        }

        public int getCount()
        {
            // Reports one row when visibleItems is empty so getView can draw a message instead of
            // a blank list. For example, 0 matches gives 1 and 7 matches gives 7.
            return visibleItems.size() == 0 ? 1 : visibleItems.size();
        }

        /**
         * Reuses convertView through ViewHolder and resets each size and visibility that an
         * earlier bind may have changed. It then draws either the placeholder or the four tiers,
         * the detail area and the date. A recycled row may come from the placeholder state, so
         * every view hidden there is made visible again further down.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            ViewHolder holder;

            // For a new row, inflates the layout and caches each child view in a ViewHolder tag,
            // so later binds skip findViewById.
            if (convertView == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.row_layout_max3d_result, null);
                holder = new ViewHolder();
                holder.date = (TextView) rowView.findViewById(R.id.tv_date);

                holder.prize1Count = (TextView) rowView.findViewById(R.id.tv_1_prizes);
                holder.prize1Numbers = (TextView) rowView.findViewById(R.id.tv_result_1);

                holder.prize2Count = (TextView) rowView.findViewById(R.id.tv_2_prizes);
                holder.prize2Numbers = (TextView) rowView.findViewById(R.id.tv_result_2);

                holder.prize3Count = (TextView) rowView.findViewById(R.id.tv_3_prizes);
                holder.prize3Numbers = (TextView) rowView.findViewById(R.id.tv_result_3);

                holder.consolationCount = (TextView) rowView.findViewById(R.id.tv_consolation_prizes);
                holder.consolationNumbers = (TextView) rowView.findViewById(R.id.tv_result_consolation);

                holder.prize = (TextView) rowView.findViewById(R.id.tv_prize);

                holder.details = (WebView) rowView.findViewById(R.id.wv_details);
                // Keeps focus on the list row rather than the embedded page.
                holder.details.setFocusable(false);
                rowView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) rowView.getTag();
            }

            // Sizes are set on every bind because textSize and textSizeDate are static settings
            // that can change between binds. Count labels are 10 sp smaller than the numbers: a
            // textSize of 24 gives 14 sp labels.
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSizeDate);
            holder.prize1Count.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSize - 10.0F);
            holder.prize1Numbers.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSize);

            holder.prize2Count.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSize - 10.0F);
            holder.prize2Numbers.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSize);

            holder.prize3Count.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSize - 10.0F);
            holder.prize3Numbers.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSize);

            holder.consolationCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSize - 10.0F);
            holder.consolationNumbers.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSize);

            holder.prize.setTextSize(TypedValue.COMPLEX_UNIT_SP, LotteryResult.textSizeDate);

            // In the placeholder case only prize1Numbers stays visible, holding a fixed message.
            // The method returns before position is used, so visibleItems.get is never called on
            // an empty list.
            if (visibleItems.size() == 0)
            { // no result, just display a message
                holder.prize1Numbers.setText("Chúc bạn may mắn lần sau!");
                holder.prize1Numbers.setTextColor(-15108398);

                holder.prize1Count.setVisibility(View.GONE);
                holder.prize2Count.setVisibility(View.GONE);
                holder.prize2Numbers.setVisibility(View.GONE);

                holder.prize3Count.setVisibility(View.GONE);
                holder.prize3Numbers.setVisibility(View.GONE);

                holder.consolationCount.setVisibility(View.GONE);
                holder.consolationNumbers.setVisibility(View.GONE);

                holder.date.setVisibility(View.GONE);
                holder.prize.setVisibility(View.GONE);
                holder.details.setVisibility(View.GONE);

                return rowView;
            }

            // Undoes the placeholder state on a recycled row: black text replaces the message
            // color and the hidden number views return. prize1Count, prize and details are set
            // further down for every row.
            holder.prize1Numbers.setTextColor(Color.BLACK);
            holder.prize2Numbers.setVisibility(View.VISIBLE);
            holder.prize3Numbers.setVisibility(View.VISIBLE);

            holder.consolationNumbers.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.VISIBLE);

            LotteryResult result = visibleItems.get(position);
            // showBold is set when the draw date equals LotteryUtil.latestDrawDate. It decides both
            // whether the details table is built and whether the date is bold, centered and shown
            // with the per-tier count labels.
            boolean showBold = result.drawDate.equals(LotteryUtil.latestDrawDate);
            // showDetails forces the table onto every row. Tier colors apply only in colorful mode
            // and only while no query is active, so the red query matches stand out.
            boolean showDetails = LotteryResult.showDetails;
            boolean showUnderline = LotteryResult.colorful && query.length() == 0;
            // Every tier builds the same HTML: a bold wrapper, an optional tier color, numbers
            // separated by three non-breaking spaces, and a line break before a fixed index.
            StringBuilder sb = new StringBuilder();

            sb.append("<b>");
            if (showUnderline)
            {
                sb.append("<font color=#C2185B>");
            }
            // The top tier breaks before the sixth number, so 8 numbers show as 5 on the first
            // line and 3 on the second.
            Vector<String> numbers = result.getTier0Numbers();

            for (int i = 0; i < numbers.size(); i++)
            {
                if (i == 5)
                {
                    sb.append("<br>");
                }
                else if (i > 0)
                {
                    sb.append("&nbsp;&nbsp;&nbsp;");
                }
                String number = numbers.get(i);

                // A number matches if it appears anywhere in the query text. For example, the
                // query "123 456" underlines both 123 and 456 in red.
                if (query.contains(number))
                {
                    sb.
                        append("<u>").
                        append("<font color=#cc0029>").
                        append(number).
                        append("</font>").
                        append("</u>");
                }
                else
                {
                    sb.append(number);
                }
            }

            if (showUnderline)
            {
                sb.append("</font>");
            }
            sb.append("</b>");

            // Html.fromHtml turns the markup into styled text for the TextView.
            holder.prize1Numbers.setText(Html.fromHtml(sb.toString()));

            sb = new StringBuilder();
            sb.append("<b>");
            if (showUnderline)
            {
                sb.append("<font color=#388E3C>");
            }
            // The second tier uses the same layout as the first and also breaks before the sixth
            // number.
            numbers = result.getTier1Numbers();

            for (int i = 0; i < numbers.size(); i++)
            {
                if (i == 5)
                {
                    sb.append("<br>");
                }
                else if (i > 0)
                {
                    sb.append("&nbsp;&nbsp;&nbsp;");
                }
                String number = numbers.get(i);

                if (query.contains(number))
                {
                    sb.
                        append("<u>").
                        append("<font color=#cc0029>").
                        append(number).
                        append("</font>").
                        append("</u>");
                }
                else
                {
                    sb.append(number);
                }
            }

            if (showUnderline)
            {
                sb.append("</font>");
            }
            sb.append("</b>");

            holder.prize2Numbers.setText(Html.fromHtml(sb.toString()));

            sb = new StringBuilder();
            sb.append("<b>");
            if (showUnderline)
            {
                sb.append("<font color=#1976D2>");
            }
            // The third tier breaks before the fourth number, so 6 numbers make two lines of
            // three.
            numbers = result.getTier2Numbers();

            for (int i = 0; i < numbers.size(); i++)
            {
                if (i == 3)
                {
                    sb.append("<br>");
                }
                else if (i > 0)
                {
                    sb.append("&nbsp;&nbsp;&nbsp;");
                }
                String number = numbers.get(i);

                if (query.contains(number))
                {
                    sb.
                        append("<u>").
                        append("<font color=#cc0029>").
                        append(number).
                        append("</font>").
                        append("</u>");
                }
                else
                {
                    sb.append(number);
                }
            }

            if (showUnderline)
            {
                sb.append("</font>");
            }
            sb.append("</b>");

            holder.prize3Numbers.setText(Html.fromHtml(sb.toString()));

            sb = new StringBuilder();
            sb.append("<b>");
            if (showUnderline)
            {
                sb.append("<font color=#512DA8>");
            }
            // The consolation tier breaks before the fifth number.
            numbers = result.getTier3Numbers();

            for (int i = 0; i < numbers.size(); i++)
            {
                if (i == 4)
                {
                    sb.append("<br>");
                }
                else if (i > 0)
                {
                    sb.append("&nbsp;&nbsp;&nbsp;");
                }
                String number = numbers.get(i);

                if (query.contains(number))
                {
                    sb.
                        append("<u>").
                        append("<font color=#cc0029>").
                        append(number).
                        append("</font>").
                        append("</u>");
                }
                else
                {
                    sb.append(number);
                }
            }

            if (showUnderline)
            {
                sb.append("</font>");
            }
            sb.append("</b>");

            holder.consolationNumbers.setText(Html.fromHtml(sb.toString()));

            // The table appears for the latest draw or when details are on for all rows. Otherwise
            // the short prize summary is used.
            if (showBold || showDetails)
            {
                // format result into a table
                String html;
                // The HTML font size. It drops to 3 only in the query branch, on screens narrower
                // than 600 dp.
                int fontSize = 4;

                // With a query, the table is rebuilt so the rows this query wins are highlighted.
                // Without one, the result's cached HTML is reused.
                if (query.length() > 0)
                {
                    Vector<String> numbersToHighlight = LotteryUtil.splitNumbers(query);
                    // Only the returned row indices are used here; the StringBuilder passed in is
                    // discarded.
                    Vector<Integer> rowsToColor = result.appendTierLabels(numbersToHighlight, new StringBuilder());
                    Vector<Integer> rowsPlusToColor;

                    // Rows of the 3D+ table are looked up only when the query splits into exactly
                    // two numbers. Any other count leaves that table unhighlighted.
                    if (numbersToHighlight.size() == 2)
                    {
                        rowsPlusToColor = result.appendPairLabels(numbersToHighlight, new StringBuilder());
                    }
                    else
                    {
                        rowsPlusToColor = new Vector<Integer>();
                    }

                    StringBuilder htmlBuilder = new StringBuilder();

                    if (AppUtils.screenWidthDp < 600)
                    {
                        fontSize = 3;
                    }

                    // The body-wide font size is repeated inside each header and cell font tag.
                    htmlBuilder.append("<html><body><font size=" + fontSize + ">");
                    htmlBuilder.append("<table width=100%>");
                    htmlBuilder.
                        append("<tr bgcolor=#837E7C>").
                        append("<td align=center width=39%>").
                        append("<font color=#FFFFFF size=").append(fontSize).append(">").
                        append("Giải thưởng 3D").append("</font>").append("</td>").
                        append("<td align=center width=22%>").
                        append("<font color=#FFFFFF size=").append(fontSize).append(">").
                        append("Số giải").append("</font>").append("</td>").
                        append("<td align=center width=39%>").
                        append("<font color=#FFFFFF size=").append(fontSize).append(">").
                        append("Giá trị giải (đồng)").append("</font>").append("</td>").
                        append("</tr>");

                    // results3D holds rows separated by '|' and cells separated by '^'. It is
                    // HTML-encoded before splitting so its text shows literally inside the table.
                    // For example, "A^1^100|B^2^50" gives two rows of three cells.
                    String[] data = TextUtils.htmlEncode(result.results3D).split("\\|");

                    for (int i = 0; i < data.length; i++)
                    {
                        // Highlighting takes precedence over striping. With rowsToColor [1], row 1
                        // is highlighted and row 3 gets the odd-row shading.
                        if (rowsToColor.contains(i))
                        {
                            htmlBuilder.append("<tr bgcolor=#CCFFCC>");
                        }
                        else if (i%2 == 1)
                        {
                            htmlBuilder.append("<tr bgcolor=#E5E4E2>");
                        }
                        else
                        {
                            htmlBuilder.append("<tr>");
                        }
                        // The number of cells follows the data, not the three header columns.
                        String[] line = data[i].split("\\^");

                        for (int j = 0; j < line.length; j++){
                            htmlBuilder.
                                append("<td align=center>").
                                append("<font size=").append(fontSize).append(">").
                                append(line[j]).append("</font>").
                                append("</td>");
                        }
                        htmlBuilder.append("</tr>");
                    }
                    htmlBuilder.append("</table>");

                    // A second table with the same three headers covers the 3D+ prizes.
                    htmlBuilder.append("<table width=100%>");
                    htmlBuilder.
                        append("<tr bgcolor=#837E7C>").
                        append("<td align=center width=39%>").
                        append("<font color=#FFFFFF size=").append(fontSize).append(">").
                        append("Giải thưởng 3D+").append("</font>").append("</td>").
                        append("<td align=center width=22%>").
                        append("<font color=#FFFFFF size=").append(fontSize).append(">").
                        append("Số giải").append("</font>").append("</td>").
                        append("<td align=center width=39%>").
                        append("<font color=#FFFFFF size=").append(fontSize).append(">").
                        append("Giá trị giải (đồng)").append("</font>").append("</td>").
                        append("</tr>");

                    // The 3D+ data is parsed the same way, with highlights taken from
                    // rowsPlusToColor.
                    data = TextUtils.htmlEncode(result.results3DPlus).split("\\|");

                    for (int i = 0; i < data.length; i++)
                    {
                        if (rowsPlusToColor.contains(i))
                        {
                            htmlBuilder.append("<tr bgcolor=#CCFFCC>");
                        }
                        else if (i%2 == 1)
                        {
                            htmlBuilder.append("<tr bgcolor=#E5E4E2>");
                        }
                        else
                        {
                            htmlBuilder.append("<tr>");
                        }
                        String[] line = data[i].split("\\^");

                        for (int j = 0; j < line.length; j++)
                        {
                            htmlBuilder.
                                append("<td align=center>").
                                append("<font size=").append(fontSize).append(">").
                                append(line[j]).append("</font>").
                                append("</td>");
                        }
                        htmlBuilder.append("</tr>");
                    }

                    htmlBuilder.append("</table>");
                    htmlBuilder.append("</font>");
                    htmlBuilder.append("</body></html>");
                    html = htmlBuilder.toString();
                }
                else
                {
                    html = result.getCachedHtml();
                }
                // The page is loaded from a string with an empty base URL and UTF-8 encoding.
                holder.details.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                holder.details.setVisibility(View.VISIBLE);
                // The WebView and the summary TextView are exclusive, so only one of them shows
                // per row.
                holder.prize.setVisibility(View.GONE);
            }
            else
            {
                holder.details.setVisibility(View.GONE);

                // describePrizes returns HTML for the current query, and an empty string hides the
                // summary.
                String x = result.describePrizes(query);

                if (x.length() > 0)
                {
                    holder.prize.setText(Html.fromHtml(x));
                    holder.prize.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.prize.setVisibility(View.GONE);
                }
            }

            if (showBold)
            {
                // bold the date and its label
                holder.date.setText(Html.fromHtml(
                    new StringBuilder().
                        append("<b>").
                        append(result.drawDate).
                        append(result.getDateLabel()).
                        append("</b>").
                        toString()));
                // The latest draw gets a centered date and visible count labels. Older draws are
                // left-aligned with the labels hidden.
                holder.date.setGravity(Gravity.CENTER);
                holder.prize1Count.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.date.setText(result.drawDate);
                holder.date.setGravity(Gravity.LEFT);
                holder.prize1Count.setVisibility(View.GONE);
            }

            // The other three count labels copy prize1Count's visibility, so all tier labels
            // appear or hide together.
            holder.prize2Count.setVisibility(holder.prize1Count.getVisibility());
            holder.prize3Count.setVisibility(holder.prize1Count.getVisibility());
            holder.consolationCount.setVisibility(holder.prize1Count.getVisibility());

            // With details on, every row uses the first background. Otherwise rows alternate by
            // position, with even positions using the first.
            rowView.setBackgroundColor(showDetails || position%2 == 0 ? -1 : -723210);

            return rowView;
        }

        @Override
        public Filter getFilter()
        {
            // Each call builds a new ResultFilter bound to this adapter. The filter keeps no state
            // beyond that reference.
            return new ResultFilter(this);
        }

        /**
         * Android runs performFiltering on a worker thread and publishResults on the UI thread.
         * The adapter's fields are therefore changed only in the second step.
         */
        public class ResultFilter extends Filter
        {
            private ResultAdapter adapter;

            public ResultFilter(ResultAdapter adapter)
            {
                super();
                this.adapter = adapter;
            }

            @Override
            public FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                List<LotteryResult> tempList = new ArrayList<LotteryResult>();

                // The trimmed query is stored on the adapter only when the results are published,
                // on the UI thread that getView runs on, so a row never mixes two queries.
                String query = constraint.toString().trim();

                if (query.length() == 0)
                {
                    // An empty trimmed query, such as "   ", returns the full list object itself
                    // rather than a copy.
                    tempList = adapter.items;
                }
                else
                {
                    for (LotteryResult result : adapter.items)
                    {
                        // isWinningNumber decides membership, and the order of the matches follows
                        // items.
                        if (result.isWinningNumber(query))
                        {
                            tempList.add(result);
                        }
                    }
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();

                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results)
            {
                // visibleItems is replaced as a whole rather than edited in place, so getView
                // always reads one complete list.
                adapter.visibleItems = (ArrayList<LotteryResult>) results.values;
                adapter.query = constraint.toString().trim();

                // With no matches the data set is invalidated, and getCount still returns 1, so
                // the placeholder row is drawn.
                if (results.count > 0)
                {
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    adapter.notifyDataSetInvalidated();
                }
            }
        }

        /**
         * Holds a row's child views. Its fields are filled once when the row is inflated and read
         * on every rebind.
         */
        public static class ViewHolder
        {
            public TextView date;
            public TextView prize1Count, prize1Numbers;
            public TextView prize2Count, prize2Numbers;
            public TextView prize3Count, prize3Numbers;
            public TextView consolationCount, consolationNumbers;
            public TextView prize;
            public WebView details;
        }
    }
