/*
 * Stripes list rows white and light grey by position parity.
 */
package app.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.qualara.xoso.tickets.TicketDetailActivity;

import java.util.List;

public class StripedAdapter extends ArrayAdapter<String> {
 
    public StripedAdapter(TicketDetailActivity context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View view = super .getView(position, convertView, parent);
        // Both branches set a colour because recycled views keep the one from their previous
        // position.
        if (position %2 ==0) {
            view.setBackgroundColor(0xFFFFFFFF);
        } else {
            view.setBackgroundColor(0xFFF4F6F6);
        }
 
        return view;
    }
}
