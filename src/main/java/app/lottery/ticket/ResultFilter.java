/*
 * Filters the adapter's full draw list by a query of ticket numbers and hands the outcome back to
 * the adapter. performFiltering keeps each draw where any ticket split from the query equals one
 * of its prize numbers. publishResults installs that list and the trimmed query, which getView
 * then uses for highlighting.
 */
package app.lottery.ticket;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ResultFilter extends Filter {
    private final ResultAdapter adapter;

    public ResultFilter(ResultAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public FilterResults performFiltering(CharSequence filterText) {
        List<TicketChecker> filterResults;

        String trimmedText = filterText.toString().trim();

        if(trimmedText.length() == 0){
            filterResults = adapter.results;
        }else {
            filterResults = new ArrayList<TicketChecker>();
            for (TicketChecker r : adapter.results) {
                String query = trimmedText;
                boolean positiveMatch = false;
                // fifthPrizes is filled once per draw with all four tiers and reused on later
                // queries.
                if(r.fifthPrizes == null) {
                    r.fifthPrizes = new Vector<String>();

                    r.fifthPrizes.addAll(r.firstPrizes);
                    r.fifthPrizes.addAll(r.secondPrizes);
                    r.fifthPrizes.addAll(r.thirdPrizes);
                    r.fifthPrizes.addAll(r.fourthPrizes);
                }

                Vector<String> ticket = TicketUtils.splitTickets(query);
                for(String q : ticket){
                    // Whole-number equality, whereas the adapter highlights by substring.
                    if(r.fifthPrizes.contains(q)){
                        positiveMatch = true;
                        break;
                    }
                }

                if (positiveMatch) {
                    filterResults.add(r);
                }
            }
        }

        FilterResults results = new FilterResults();
        results.values = filterResults;
        results.count = filterResults.size();
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint,
                                  FilterResults results) {

        adapter.visibleResults = (ArrayList<TicketChecker>) results.values;
        adapter.filterText = constraint.toString().trim();

        // Zero matches still show one row, because the adapter's getCount reports a placeholder
        // for an empty list.
        if (results.count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }

}
