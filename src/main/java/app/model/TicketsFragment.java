/*
 * Lists the tickets held by TicketStore and opens TicketDetailActivity for each gesture. A tap
 * sends the ticket's draw date, game type and numbers, a long press sends the same extras plus
 * EXTRA_COPY set to true, and the add button sends no extras. The list is redrawn each time the
 * fragment resumes.
 */
package app.model;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.qualara.xoso.R;
import com.qualara.xoso.tickets.TicketDetailActivity;

/**
 * The saved-tickets tab: a tap edits a ticket, a long press copies it, the button adds one.
 */
public class TicketsFragment extends Fragment {
	public ListView listView;
	public TicketAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tickets, container, false);
		listView = rootView.findViewById(R.id.list_view);
		adapter = new TicketAdapter(this, TicketStore.getTickets());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used directly as an index into TicketStore.tickets.
				startActivity(ticketIntent(TicketStore.tickets.get(position)));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(ticketIntent(TicketStore.tickets.get(position)).putExtra("EXTRA_COPY", true));
				// Returning true consumes the long press, so the tap listener does not also fire
				// for it.
				return true;
			}
		});
		rootView.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TicketDetailActivity.class));
			}
		});
		return rootView;
	}

	/**
	 * Builds the extras shared by tap and long press, under the keys the detail screen reads.
	 */
	public Intent ticketIntent(TicketEntry ticket) {
		return new Intent(getActivity(), TicketDetailActivity.class)
				.putExtra("EXTRA_DATE_KEY", ticket.drawDate)
				.putExtra("EXTRA_TYPE", ticket.gameType)
				.putExtra("EXTRA_NUMBERS", ticket.numbers);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows from the store, so a ticket added or edited on the detail screen shows
		// once this tab is back in front. The adapter is created in onCreateView, which runs
		// before onResume.
		adapter.notifyDataSetChanged();
	}
}
