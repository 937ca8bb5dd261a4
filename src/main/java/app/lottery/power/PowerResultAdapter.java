/*
 * Backs the Power 6/55 results list: each row shows one draw's numbers, and either a short match
 * message or an HTML prize table in a WebView. The adapter keeps the full list in allResults and
 * the visible subset in shownResults. ResultFilter fills shownResults and filterText, and getView
 * reads both. When the filter leaves nothing, getCount still reports one row, and getView draws
 * that row as a fixed message instead of a draw.
 */
package app.lottery.power;

import android.app.Activity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.util.AppUtils;
import app.helpers.HtmlBuilder;

import com.qualara.xoso.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Uses its own shownResults for getItem, getCount and getView instead of the ArrayAdapter's
 * internal list.
 */
public class PowerResultAdapter extends ArrayAdapter<PowerResult> {

	/**
	 * Filters against adapter.allResults on each run, so narrowing one filter and then another
	 * never compounds.
	 */
	public class ResultFilter extends Filter {

		@Override
		public FilterResults performFiltering(CharSequence constraint) {

			// An empty or whitespace-only constraint returns the full list itself rather than a
			// copy; otherwise only results whose isWinner accepts the trimmed text are kept.
			String filterText = constraint.toString().trim();

			List<PowerResult> values;
			if (filterText.length() == 0) {
				values = adapter.allResults;
			} else {
				values = new ArrayList<PowerResult>();
				for (PowerResult r : adapter.allResults) {
					if (r.isWinner(filterText)) {
						values.add(r);
					}
				}
			}

			FilterResults result = new FilterResults();
			result.values = values;
			result.count = values.size();
			return result;
		}

		@Override
		public void publishResults(CharSequence constraint, FilterResults results) {
			// Stores the trimmed constraint as well, because getView uses filterText to underline
			// matched numbers, disable colours and choose the prize table layout.
			adapter.shownResults = (ArrayList<PowerResult>) results.values;
			adapter.filterText = constraint.toString().trim();
			// A count of zero invalidates the data set, yet getCount still reports one row for the
			// message.
			if (results.count > 0) {
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetInvalidated();
			}
		}

		private final PowerResultAdapter adapter;

		public ResultFilter(PowerResultAdapter adapter) {
			super();
			this.adapter = adapter;
		}
	}

	// Mau bong
	public static final Map<String, String> ballColors = new HashMap();

	static {
		ballColors.put("0", "#C2185B");
		ballColors.put("1", "#388E3C");
		ballColors.put("2", "#1976D2");
		ballColors.put("3", "#512DA8");
		ballColors.put("4", "#D32F2F");
		ballColors.put("5", "#FB8C00");
	}

	public final Activity activity;
	public String filterText = "";
	public final List<PowerResult> allResults;
	public List<PowerResult> shownResults;

	@Override
	public Filter getFilter() {
		return new ResultFilter(this);
	}

	@Override
	public PowerResult getItem(int position) {
		// Returns null while the list is empty, since the single row reported by getCount is not a
		// draw.
		return shownResults.size() == 0 ? null : shownResults.get(position);
	}

	@Override
	public int getCount() {
		return shownResults.size() == 0 ? 1 : shownResults.size(); // luon co 1 o de bao no khong co trong list
	}

	public static class ViewHolder {

		public TextView dateView;
		public TextView numbersView;
		public TextView resultView;
		public TextView prizeView;
		public WebView detailsView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		// Lay cac thang phan ket qua
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.row_layout_power_result, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) view.findViewById(R.id.tv_date);
			holder.numbersView = (TextView) view.findViewById(R.id.tv_winning_numbers);
			holder.resultView = (TextView) view.findViewById(R.id.tv_result);
			holder.prizeView = (TextView) view.findViewById(R.id.tv_prize);
			holder.detailsView = (WebView) view.findViewById(R.id.wv_details);
			holder.detailsView.setFocusable(false); // bo vu click tren cho nay
			view.setTag(holder);
		} else {
			view = convertView;
		}
		// Reads the holder back in both branches, so a recycled convertView must have been
		// inflated by this method.
		holder = (ViewHolder) view.getTag();

		// Gan cac gia tri
		holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PowerResult.smallTextSize);
		// The numbers line uses the large size minus 10 sp, so it stays smaller than the result
		// line.
		holder.numbersView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PowerResult.largeTextSize - 10);
		holder.resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PowerResult.largeTextSize);
		holder.prizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PowerResult.smallTextSize);

		// Khong co ket qua
		if (shownResults.size() == 0) {
			holder.resultView.setText("Chúc bạn may mắn lần sau!");
			holder.resultView.setTextColor(0xff1976d2);
			holder.dateView.setVisibility(View.GONE);
			holder.numbersView.setVisibility(View.GONE);
			holder.prizeView.setVisibility(View.GONE);
			holder.detailsView.setVisibility(View.GONE);
			return view;
		} else {
			holder.resultView.setTextColor(0xff000000);
			holder.dateView.setVisibility(View.VISIBLE);
		}

		PowerResult e = shownResults.get(position);
		boolean isLatest = e.drawDate.equals(PowerResults.lastDrawDate);
		boolean displayPrizes = PowerResult.showDetails;
		// Colours the balls only when the global setting is on and no filter is active; while
		// filtering, plain numbers are used so matches can be underlined in red.
		boolean colorful = !PowerResult.colorful || filterText.length() > 0 ? false : true;

		StringBuilder sb = new StringBuilder();
		// Copies the six numbers and appends the special number so that all seven are rendered in
		// one pass, sorted together when sortAdditional is set.
		Vector<String> numbers = new Vector<String>();
		numbers.addAll(e.numbers);
		numbers.add(e.specialNumber);
		if (PowerResult.sortAdditional) {
			Collections.sort(numbers);
		}
		for (int k = 0; k < numbers.size(); k++) {
			if (k > 0) {
				sb.append("&nbsp;&nbsp;");
			}
			String n = numbers.get(k);

			// Entries equal to the special number are wrapped in italics and the rest in bold.
			boolean special = n.equals(e.specialNumber);

			sb.append(special ? "<i>" : "<b>");

			if (colorful) {
				sb.append("<font color=");
				HtmlBuilder.appendColored(sb, ballColors.get(n.substring(0, 1)), ">", n);
				sb.append("</font>");
			} else if (!filterText.contains(n)) {
				sb.append(n);
			} else {
				sb.append("<u><font color=#cc0029>");
				sb.append(n);
				sb.append("</font></u>");
			}

			sb.append(special ? "</i>" : "</b>");
		}
		holder.resultView.setText(Html.fromHtml(sb.toString()));

		// Hien thi chi tiet khong?
		if (!isLatest && !displayPrizes) {
			holder.detailsView.setVisibility(View.GONE);

			String win = e.buildMatchMessage(filterText);
			if (win.length() > 0) {
				holder.prizeView.setText(Html.fromHtml(win));
				holder.prizeView.setVisibility(View.VISIBLE);
			} else {
				holder.prizeView.setVisibility(View.GONE);
			}

		} else {

			String html;
			// A filter longer than 15 characters is treated as a full ticket: its matches pick the
			// prize row to shade green.
			if (filterText.length() > 15) { // filter text is a whole ticket: highlight the matching prize row
				Vector<Integer> winningRows = new Vector<Integer>();
				if (filterText.length() > 15) {

					String[] ticket = filterText.split(" ");
					int match = 0;
					boolean special = false;
					for (String nr : ticket) {
						if (nr.length() == 0) {
							continue;
						}

						if (e.numbers.contains(nr)) {
							match++;
						}

						if (e.specialNumber.equals(nr)) {
							special = true;
						}
					}
					if (match >= 3) {
						// Row 0 is six matches, row 1 is five matches plus the special number, and
						// otherwise the row is 7 - match; for example 5 matches gives row 2, 4
						// gives row 3 and 3 gives row 4. Fewer than three matches shades nothing.
						winningRows.add(match == 6 ? 0 : match == 5 && special ? 1 : 6 - match + 1);
					}
				}

				// Uses a larger HTML font size on screens at least 600 dp wide.
				int size = AppUtils.screenWidthDp >= 600 ? 4 : 3;
				StringBuilder res = new StringBuilder();
				res.append("<html><body><font size=" + size + ">");
				res.append("<table width=100%>");
				res.append("<tr bgcolor=#837E7C><td align=center width=23%><font color=#FFFFFF size=" + size + ">Giải thưởng</font></td><td align=center width=27%><font color=#FFFFFF size=" + size + ">Trùng khớp</font></td><td align=center width=15%><font color=#FFFFFF size=" + size + ">Số giải</font></td><td align=center width=35%><font color=#FFFFFF size=" + size + ">Giá trị giải (đồng)</font></td></tr>");

				// prizeRows holds rows separated by '|' and cells separated by '^'. Each cell is
				// escaped before it goes into the table.
				String[] prizeRows = e.prizeRows.split("\\|");
				for (int i = 0; i < prizeRows.length; i++) {

					res.append(winningRows.contains(i) ? "<tr bgcolor=#CCFFCC>" : i % 2 == 0 ? "<tr bgcolor=#E5E4E2>" : "<tr>");

					String[] prizeRow = prizeRows[i].split("\\^");
					for (int j = 0; j < prizeRow.length; j++) {
						res.append("<td align=center><font size=" + size + ">");
						res.append(Html.escapeHtml(prizeRow[j]));
						res.append("</font></td>");
					}

					res.append("</tr>");
				}
				html = HtmlBuilder.finish(res, "</table>", "</font></body></html>");
			} else {
				html = e.buildHtml();
			}
			holder.detailsView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
			holder.detailsView.setVisibility(View.VISIBLE);
			holder.prizeView.setVisibility(View.GONE);
		}

		// Hien thi ngay
		if (isLatest) {
			// The latest draw heads the row with both jackpot amounts when the first one is known,
			// then the bold date and day label, centred.
			sb = PowerResults.nextDrawPrize1.length() > 0
					? HtmlBuilder.start("<h3>Jackpot 1: <font color=#cc0029>").append(PowerResults.nextDrawPrize1).append(" đồng</font><br>Jackpot 2: <font color=#cc0029>").append(PowerResults.nextDrawPrize2).append(" đồng</font></h3><b>") : HtmlBuilder.start("<b>");
			holder.dateView.setText(Html.fromHtml(sb.append(e.drawDate).append(e.dayLabel()).append("</b>").toString()));
			holder.dateView.setGravity(Gravity.CENTER);
			holder.numbersView.setVisibility(View.VISIBLE);
		} else {
			holder.dateView.setText(e.drawDate);
			holder.numbersView.setVisibility(View.GONE);
			holder.dateView.setGravity(Gravity.LEFT);
		}

		// Set mau nen cho dong hien ve
		if (!displayPrizes && position % 2 != 0) {
			view.setBackgroundColor(0xfff4f6f6);
		} else {
			view.setBackgroundColor(0xffffffff);
		}

		return view;
	}

	public PowerResultAdapter(PowerFragment fragment, List<PowerResult> results) {
		super(fragment.getActivity(), R.layout.row_layout_power_result, results);
		activity = fragment.getActivity();
		// Both lists start as the same object, so the unfiltered state shares the caller's list.
		allResults = shownResults = results;
	}
}
