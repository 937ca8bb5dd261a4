/*
 * Renders saved tickets in a list, one row per TicketEntry. For each row it looks up the draw's
 * result by the ticket's draw date in the static store for its game type, underlines the numbers
 * that were drawn, and asks that result for a prize message; with no stored result the numbers are
 * shown plain and bold. The date header shows only on the first row of each run of equal draw
 * dates, and shading flips per date group, so the list is expected to arrive grouped by date.
 */
package app.model;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualara.xoso.R;

import app.lottery.LotteryResult;
import app.lottery.LotteryUtil;
import app.lottery.power.PowerResult;
import app.lottery.power.PowerResults;
import app.lottery.ticket.TicketChecker;
import app.lottery.ticket.TicketUtils;
import app.mega.DrawData;
import app.mega.MegaResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TicketAdapter extends ArrayAdapter {
	/**
	 * Caches a row's three text views so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView dateView;
		public TextView numbersView;
		public TextView prizeView;
	}

	/**
	 * The same list handed to the superclass; getCount and getItem read it directly.
	 */
	public List<TicketEntry> tickets = null;
	public final Activity activity;

	public TicketAdapter(TicketsFragment fragment,
			List<TicketEntry> tickets) {
		super(fragment.getActivity(), R.layout.row_layout_mega_result,
				tickets);
		this.activity = fragment.getActivity();
		this.tickets = tickets;
	}

	@Override
	public int getCount() {
		return tickets.size();
	}

	@Override
	public Object getItem(int position) {
		return tickets.get(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		// Only new rows are inflated; recycled rows already carry their ViewHolder in the tag.
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.row_layout_ticket, null);
			ViewHolder holder = new ViewHolder();
			holder.dateView = (TextView) rowView.findViewById(R.id.tv_date);
			holder.numbersView = (TextView) rowView
					.findViewById(R.id.tv_numbers);
			holder.prizeView = (TextView) rowView.findViewById(R.id.tv_prize);
			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		// Sizes are reapplied on every bind so changes to the static TicketEntry sizes reach
		// recycled rows.
		holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				TicketEntry.smallTextSize);
		holder.numbersView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				TicketEntry.largeTextSize);
		holder.prizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				TicketEntry.smallTextSize);

		TicketEntry ticket = tickets.get(position);
		String drawCode = ticket.drawDate;
		String numbers = ticket.numbers;

		// True for the first row and whenever the draw date differs from the row above; it decides
		// whether the date header is shown.
		boolean newDate = true;
		if (position != 0) {
			TicketEntry tempEntry = tickets.get(position - 1);
			String tempDate = tempEntry.drawDate;
			if (drawCode.equals(tempDate)) {
				newDate = false;
			}
		}

		// Shading flips only when the date changes, so all tickets for one draw share a
		// background. The rows above are shaded again first, so rows drawn out of position order
		// never read a previous value that was not computed.
		if (position == 0) {
			ticket.shaded = false;
		} else {
			for (int i = 1; i <= position; i++) {
				TicketEntry prevEntry = tickets.get(i - 1);
				tickets.get(i).shaded = tickets.get(i).drawDate.equals(prevEntry.drawDate) ? prevEntry.shaded : !prevEntry.shaded;
			}
		}

		// Stays null when no result is stored or the game type has no case here (1 and 4), which
		// hides the prize line.
		String tempMsg = null;
		StringBuilder builder = new StringBuilder();
		switch (ticket.gameType) {
		case 0: {
			// Null when that draw has no loaded result.
			MegaResult result = DrawData.resultMap.get(drawCode);
			if (result != null) {
				// Replaces every colon, so the game name is inserted after the prize name in each
				// message line.
				tempMsg = result.prizeHtmlFor(numbers).replace(":",
						" Mega 6/45:");
				String[] memberNumbers = numbers.split(" ");
				for (String number : memberNumbers) {
					if (builder.length() > 0) {
						builder.append("&nbsp;&nbsp;");
					}

					if (result.numbers.contains(number)) {
						builder.append("<b><u>").append(number).append("</u></b>");
					} else {
						builder.append("<b>").append(number).append("</b>");
					}
				}
			} else {
				builder.append("<b>");
				builder.append(numbers.replace(" ", "&nbsp;&nbsp;"));
				builder.append("</b>");
			}
			holder.numbersView.setTextColor(0xFFD32F2F);
			break;
		}

		case 3: {
			LotteryResult result = LotteryUtil.resultsByDate.get(drawCode);
			if (result != null) {
				tempMsg = result.describePrizes(numbers);
				String[] memberNumbers = numbers.split(" ");
				for (String aNumber : memberNumbers) {
					// Normalized before both display and comparison, so the shown text can differ
					// from the stored ticket.
					aNumber = LotteryUtil.normalizeNumber(aNumber);
					if (builder.length() > 0) {
						builder.append("&nbsp;&nbsp;");
					}
					if (result.getTier0Numbers().contains(aNumber)
							|| result.getTier1Numbers().contains(aNumber)
							|| result.getTier2Numbers().contains(aNumber)
							|| result.getTier3Numbers().contains(aNumber)) {
						builder.append("<b><u>").append(aNumber).append("</u></b>");
					} else {
						builder.append("<b>").append(aNumber).append("</b>");
					}
				}
			} else {
				builder.append("<b>");
				builder.append(numbers.replace(" ", "&nbsp;&nbsp;"));
				builder.append("</b>");
			}
			holder.numbersView.setTextColor(0xFF81046A);
			break;
		}

		case 2: {
			PowerResult result = PowerResults.resultsByDate.get(drawCode);
			if (result != null) {
				tempMsg = result.buildMatchMessage(numbers).replace(":",
						" Power 6/55:");
				String[] memberNumbers = numbers.split(" ");
				for (String aNumber : memberNumbers) {
					if (builder.length() > 0) {
						builder.append("&nbsp;&nbsp;");
					}
					// Main numbers are bold and underlined, the special number italic and
					// underlined.
					if (result.numbers.contains(aNumber)) {
						builder.append("<b><u>").append(aNumber).append("</u></b>");
					} else if (result.specialNumber.equals(aNumber)) {
						builder.append("<i><u>").append(aNumber).append("</u></i>");
					} else {
						builder.append("<b>").append(aNumber).append("</b>");
					}
				}
			} else {
				builder.append("<b>");
				builder.append(numbers.replace(" ", "&nbsp;&nbsp;"));
				builder.append("</b>");
			}
			holder.numbersView.setTextColor(0xFFCAAB26);
			break;
		}

		case 5: {
			TicketChecker result = TicketUtils.checkersByKey.get(drawCode);
			if (result != null) {
				tempMsg = result.checkTicket(numbers).replace(":",
						" 3D Pro:");
				String[] memberNumbers = numbers.split(" ");
				for (String aNumber : memberNumbers) {
					// Only the last three digits are shown and compared.
					aNumber = TicketUtils.last3Digits(aNumber);
					if (builder.length() > 0) {
						builder.append("&nbsp;&nbsp;");
					}
					if (result.firstPrizes.contains(aNumber)
							|| result.getSecondPrizes().contains(aNumber)
							|| result.getThirdPrizes().contains(aNumber)
							|| result.getFourthPrizes().contains(aNumber)) {
						builder.append("<b><u>").append(aNumber).append("</u></b>");
					} else {
						builder.append("<b>").append(aNumber).append("</b>");
					}
				}
			} else {
				builder.append("<b>");
				builder.append(numbers.replace(" ", "&nbsp;&nbsp;"));
				builder.append("</b>");
			}
			holder.numbersView.setTextColor(0xFF880E4F);
			break;
		}
		}

		// Null hides the line; an empty message means a result exists but nothing won, shown as a
		// fixed blue text; otherwise the HTML prize message is shown in green.
		if (tempMsg == null) {
			holder.prizeView.setVisibility(View.GONE);
		} else {
			if (tempMsg.length() > 0) {
				holder.prizeView.setVisibility(View.VISIBLE);
				holder.prizeView.setTextColor(0xFF388E3C);
				holder.prizeView.setText(Html.fromHtml(tempMsg));
			} else {
				holder.prizeView.setVisibility(View.VISIBLE);
				holder.prizeView.setTextColor(0xFF1976D2);
				holder.prizeView.setText("Chúc bạn may mắn lần sau!");
			}
		}

		holder.numbersView.setText(Html.fromHtml(builder.toString()));

		if (newDate) {
			StringBuilder displayDate = new StringBuilder(ticket.displayDate);
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			String todayDate = dtFormat.format(new Date());
			// Adds the today suffix when displayDate ends with today's date formatted as
			// dd/MM/yyyy.
			if (ticket.displayDate.endsWith(todayDate)) {
				displayDate.append(" (Hôm nay)");
			}
			holder.dateView.setText(displayDate.toString());
			holder.dateView.setVisibility(View.VISIBLE);
		} else {
			holder.dateView.setVisibility(View.GONE);
		}

		// Uses the shaded flag computed above: white when set, light grey when not.
		rowView.setBackgroundColor(ticket.shaded ? (Color.WHITE) : (0xFFF4F6F6));

		return rowView;
	}

}
