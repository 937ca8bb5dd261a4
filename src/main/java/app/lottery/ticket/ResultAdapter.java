/*
 * Binds one list row per draw: four prize lines built as small HTML snippets, a date header, and
 * either a WebView details table or a one-line prize verdict for the current query. ResultFilter
 * narrows the draw list into visibleResults and stores the trimmed query in filterText. getView
 * reads both, so the rows, the highlighted numbers and the chosen details view all follow the last
 * published filter. When no draw matches, getCount reports one row and getView draws a single
 * message instead of data.
 */
package app.lottery.ticket;

import android.app.Activity;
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

import com.qualara.xoso.R;

import app.helpers.HtmlBuilder;
import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public  class ResultAdapter extends ArrayAdapter<TicketChecker> {
    public final Activity activity;
    /**
     * Full, unfiltered list of draws; ResultFilter always filters from this list, never from
     * visibleResults.
     */
    public final List<TicketChecker> results;
    /**
     * Draws currently shown; starts as the same list object as results and is replaced by
     * ResultFilter.publishResults.
     */
    public List<TicketChecker> visibleResults;
    /**
     * Trimmed query from the last published filter. Empty means no filter, which enables the
     * per-tier colours and the draw's own details HTML.
     */
    public String filterText = "";

    /**
     * Cached child views of one inflated row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        public TextView dateView;
        public TextView prize1Label, prize2Label, prize3Label, prize4Label;
        public TextView prize1Result, prize2Result, prize3Result, consolationResult;
        public TextView prizeView;
        public WebView detailsView;
    }

    public ResultAdapter(Activity activity, List<TicketChecker> results) {
        super(activity, R.layout.row_layout_max3dpro_result, results);
        this.activity = activity;
        this.results = results;
        this.visibleResults = results;
    }
    
    @Override
    public TicketChecker getItem(int position) {
        // Returns null while the list is empty, matching the single placeholder row that getCount
        // reports.
        if(visibleResults.size()==0) return null;
        return visibleResults.get(position);
    }
    
    @Override
    public int getCount() {
        if(visibleResults.size()==0) return 1; //a single placeholder row when there are no results
        return visibleResults.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        
        // Inflate and look up children only for a fresh row; recycled rows already carry their
        // holder in the tag.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_layout_max3dpro_result, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.dateView = (TextView) rowView.findViewById(R.id.tv_date);
            viewHolder.prize1Label = (TextView) rowView.findViewById(R.id.tv_1_prizes);
            viewHolder.prize1Result = (TextView) rowView.findViewById(R.id.tv_result_1);

            viewHolder.prize2Label = (TextView) rowView.findViewById(R.id.tv_2_prizes);
            viewHolder.prize2Result = (TextView) rowView.findViewById(R.id.tv_result_2);

            viewHolder.prize3Label = (TextView) rowView.findViewById(R.id.tv_3_prizes);
            viewHolder.prize3Result = (TextView) rowView.findViewById(R.id.tv_result_3);

            viewHolder.prize4Label = (TextView) rowView.findViewById(R.id.tv_consolation_prizes);
            viewHolder.consolationResult = (TextView) rowView.findViewById(R.id.tv_result_consolation);

            viewHolder.prizeView = (TextView) rowView.findViewById(R.id.tv_prize);

            viewHolder.detailsView = (WebView) rowView.findViewById(R.id.wv_details);
            viewHolder.detailsView.setFocusable(false);
            rowView.setTag(viewHolder);
        }
        
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Sizes are read from static TicketChecker settings on every bind, so a recycled row picks
        // up the current values. Labels are 10 sp smaller than the numbers, e.g. textSize 24 gives
        // 14 sp labels.
        holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSizeDate);
        holder.prize1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSize-10);
        holder.prize1Result.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSize);
        holder.prize2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSize-10);
        holder.prize2Result.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSize);
        holder.prize3Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSize-10);
        holder.prize3Result.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSize);
        holder.prize4Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSize-10);
        holder.consolationResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSize);
        holder.prizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TicketChecker.textSizeDate);

        // Placeholder branch: only prize1Result stays visible, showing the message in blue, and
        // the method returns before any draw is read.
        if(visibleResults.size()== 0){
            holder.prize1Result.setText("Chúc bạn may mắn lần sau!");
            holder.prize1Result.setTextColor(0xff1976d2); //blue

            holder.prize1Label.setVisibility(View.GONE);
            holder.prize2Label.setVisibility(View.GONE);
            holder.prize2Result.setVisibility(View.GONE);
            holder.prize3Label.setVisibility(View.GONE);
            holder.prize3Result.setVisibility(View.GONE);
            holder.prize4Label.setVisibility(View.GONE);
            holder.consolationResult.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.GONE);
            holder.prizeView.setVisibility(View.GONE);
            holder.detailsView.setVisibility(View.GONE);
            return rowView;
        }else{
            // A recycled row may have been the placeholder, so its colour and the views it hid are
            // restored here; labels, prizeView and detailsView are set further down.
            holder.prize1Result.setTextColor(0xff000000); //set to black (default)
            holder.prize2Result.setVisibility(View.VISIBLE);
            holder.prize3Result.setVisibility(View.VISIBLE);
            holder.consolationResult.setVisibility(View.VISIBLE);
            holder.dateView.setVisibility(View.VISIBLE);
        }

        TicketChecker r = visibleResults.get(position);

        // isLatestDraw selects the details WebView and the centred, labelled date. showDetails
        // selects the WebView for every draw. Per-tier colours apply only when colorful is on and
        // no query is active.
        boolean isLatestDraw = r.drawDate.equals(TicketUtils.latestDrawDate);
        boolean readyToViewGoldenResult = TicketChecker.showDetails;
        boolean useGoldenColor = TicketChecker.colorful && (filterText.length() == 0);

        StringBuilder b;
        Vector<String> prizes;

        b = HtmlBuilder.start("<b>");
        if(useGoldenColor) b.append("<font color=#C2185B>"); //PINKY
        prizes = r.firstPrizes;

        // Numbers are joined with three non-breaking spaces, and a line break replaces the
        // separator before index 5, so a sixth number starts a new line. A number is underlined in
        // dark red when it occurs as a substring of filterText, e.g. query "123 456" marks 123 and
        // 456.
        for (int k = 0; k < prizes.size(); ++k) {
            if(k==5) b.append("<br>");
            else if(k>0)
                b.append("&nbsp;&nbsp;&nbsp;");
            String number = prizes.get(k);
            if (filterText.contains(number)) b.append("<u><font color=#cc0029>").append(number).append("</font></u>"); //RED DARK
            else b.append(number);
        }
        if(useGoldenColor) b.append("</font>");
        b.append("</b>");
        holder.prize1Result.setText(Html.fromHtml(b.toString()));

        b = new StringBuilder();
        b.append("<b>");
        if(useGoldenColor) b.append("<font color=#388E3C>"); //GREEN LIGHT
        prizes = r.getSecondPrizes();
        for (int k = 0; k < prizes.size(); ++k) {
            if(k==5) b.append("<br>");
            else if(k>0)
                b.append("&nbsp;&nbsp;&nbsp;");
            String number = prizes.get(k);
            if (filterText.contains(number)) b.append("<u><font color=#cc0029>").append(number).append("</font></u>"); //RED DARK
            else b.append(number);
        }
        if(useGoldenColor) b.append("</font>");
        b.append("</b>");
        holder.prize2Result.setText(Html.fromHtml(b.toString()));

        b = new StringBuilder();
        b.append("<b>");
        if(useGoldenColor) b.append("<font color=#1976D2>"); //BLUE LIGHT
        prizes = r.getThirdPrizes();
        // Same layout, but the break comes before index 3, so six numbers give two lines of three.
        for (int k = 0; k < prizes.size(); ++k) {
            if(k==3) b.append("<br>");
            else if(k>0)
                b.append("&nbsp;&nbsp;&nbsp;");
            String number = prizes.get(k);
            if (filterText.contains(number)) b.append("<u><font color=#cc0029>").append(number).append("</font></u>"); //RED DARK
            else b.append(number);
        }
        if(useGoldenColor) b.append("</font>");
        b.append("</b>");
        holder.prize3Result.setText(Html.fromHtml(b.toString()));

        b = new StringBuilder();
        b.append("<b>");
        if(useGoldenColor) b.append("<font color=#512DA8>"); //PURPLE
        prizes = r.getFourthPrizes();
        // Break before index 4: eight numbers give two lines of four.
        for (int k = 0; k < prizes.size(); ++k) {
            if(k==4) b.append("<br>");
            else if(k>0)
                b.append("&nbsp;&nbsp;&nbsp;");
            String number = prizes.get(k);
            if (filterText.contains(number)) b.append("<u><font color=#cc0029>").append(number).append("</font></u>"); //RED DARK
            else b.append(number);
        }
        if(useGoldenColor) b.append("</font>");
        b.append("</b>");
        holder.consolationResult.setText(Html.fromHtml(b.toString()));
        
        // Exactly one of the details WebView or the prizeView verdict can be visible after this
        // branch.
        if(isLatestDraw || readyToViewGoldenResult){
            WebView webview = holder.detailsView;
            String html;

            // With a query, the table is rebuilt here so that rows matched by the query can be
            // shaded; without one, the draw supplies its own HTML.
            if(filterText.length() > 0){
                Vector<String> tickets = TicketUtils.splitTickets(filterText);

                Vector<Integer> highlightedRows = new Vector<Integer>();
                // appendMatches is consulted only when the query splits into exactly two tickets;
                // otherwise no row is highlighted. Its returned numbers are compared against row
                // indices below.
                if(tickets.size()== 2)highlightedRows = r.appendMatches(tickets, new StringBuilder());
                else highlightedRows = new Vector<Integer>();

                // HTML font size 3 on screens narrower than 600 dp, otherwise 4.
                int s = 4;
                if(AppUtils.screenWidthDp < 600) s = 3;

                b = new StringBuilder();
                b.append("<html><body><font size=" + s + ">");

                b.append("<table width=100%>");

                StringBuilder header = new StringBuilder();
                HtmlBuilder.appendSizedCells(header,
                    "<tr bgcolor=#837E7C><td align=center width=39%><font color=#FFFFFF size=", s,
                        ">Giải thưởng</font></td><td align=center width=22%><font color=#FFFFFF size=", s);
                b.append(header.append(">Số giải</font></td><td align=center width=39%><font color=#FFFFFF size=")
                        .append(s).append(">Giá trị giải (đồng)</font></td></tr>").toString());

                // resultText holds rows separated by | and cells by ^, and each cell is
                // HTML-escaped. For example "A^1^X|B^2^Y" yields two rows of three cells. The
                // second row is shaded gray unless it is listed in highlightedRows, in which case
                // it is shaded green instead.
                String[] rows = r.resultText.split("\\|");
                for(int i = 0; i < rows.length; ++i){
                    if(highlightedRows.contains(i)) b.append("<tr bgcolor=#CCFFCC>");
                    else if(i % 2 == 1) b.append("<tr bgcolor=#E5E4E2>");
                    else b.append("<tr>");
                    String[] f = rows[i].split("\\^");
                    for(int j = 0; j < f.length; ++j){
                        b.append("<td align=center><font size=").append(s).append(">");
                        b.append(TextUtils.htmlEncode(f[j])).append("</font></td>");
                    }
                    b.append("</tr>");
                }
                html = b.append("</table>").append("</font></body></html>").toString();
            }else{
                html = r.buildResultHtml();
            }

            webview.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

            holder.detailsView.setVisibility(View.VISIBLE);
            holder.prizeView.setVisibility(View.GONE);
        }else{
            holder.detailsView.setVisibility(View.GONE);
            // Without the WebView, the draw checks filterText itself; an empty result hides
            // prizeView, otherwise the returned HTML is shown.
            String prize = r.checkTicket(filterText);
            if(prize.length() > 0){
                holder.prizeView.setText(Html.fromHtml(prize));
                holder.prizeView.setVisibility(View.VISIBLE);
            }else{
                holder.prizeView.setVisibility(View.GONE);
            }
        }

        
        int defaultColor = 0xffffffff;
        TextView dateView = holder.dateView;
        int visibility;
        // The latest draw gets a bold, centred date plus a relative-day label. The label is found
        // by comparing the draw date with today, then with one and two days earlier, stepping the
        // calendar back a day each time; older dates match none and get no label.
        if(isLatestDraw) {
            b = HtmlBuilder.start("<b>").append(r.drawDate);
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String label = "";
            if(HtmlBuilder.matchesDate(cal, sdf, r.drawDate)) label = " (Hôm nay)";
            else{
                cal.add(Calendar.DATE, -1);
                if(HtmlBuilder.matchesDate(cal, sdf, r.drawDate)) label = " (Hôm qua)";
                else{
                    cal.add(Calendar.DATE, -1);
                    if(HtmlBuilder.matchesDate(cal, sdf, r.drawDate)) label = " (Hôm kia)";
                }
            }
            b.append(label).append("</b>");
            dateView.setText(Html.fromHtml(b.toString()));
            holder.dateView.setGravity(Gravity.CENTER);
            visibility = View.VISIBLE;
        }else{
            dateView.setText(r.drawDate);
            holder.dateView.setGravity(Gravity.LEFT);
            // Prize labels are shown only for the latest draw.
            visibility = View.GONE;
        }

        holder.prize1Label.setVisibility(visibility);
        holder.prize2Label.setVisibility(visibility);
        holder.prize3Label.setVisibility(visibility);
        holder.prize4Label.setVisibility(visibility);

        // White for even positions or whenever showDetails is on; odd positions otherwise get a
        // light gray stripe.
        rowView.setBackgroundColor((readyToViewGoldenResult || position%2==0)? defaultColor: 0xfff4f6f6);

        return rowView;
    }

    @Override
    public Filter getFilter() {
        // A new ResultFilter is created on each call; it holds nothing but the adapter reference.
        Filter resultFilter = new ResultFilter(this);
        return resultFilter;
    }


}
