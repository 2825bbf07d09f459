/*
 * Adapter that fills a list with Card rows and supports text filtering. It keeps two lists:
 * cardList holds every card added and filtered holds the cards currently shown, and getCount and
 * getItem read only filtered, so positions always refer to the filtered list. The Filter rebuilds
 * filtered from cardList by matching the lowercased query against each card's state or name, then
 * tells the view to refresh. getView reuses rows through a view holder and colours the state line
 * by its value.
 */
package pt.opensoft.biocid.digitalsignature.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.digitalsignature.util.Card;

// Card Array Adapter class to adapt the information to fill the card content
public class CardArrayAdapter extends ArrayAdapter<Card> implements Filterable {

    private static final String TAG = "CardArrayAdapter";
    /**
     * Every card ever added; filtering always starts from this full list.
     */
    private List<Card> cardList = new ArrayList<>();
    /**
     * Cards currently shown; the filter replaces this reference with its result list, and later
     * adds append to whichever list is current.
     */
    private List<Card> filtered = new ArrayList<>();


    public CardArrayAdapter(final Context context, final int textViewResourceId) {
        super(context, textViewResourceId);
    }

    /**
     * Each card goes into cardList, filtered and the superclass's own array; only the first two
     * are read by this adapter's count and item lookups.
     */
    @Override
    public void add(final Card object) {
        cardList.add(object);
        filtered.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.filtered.size();
    }

    @Override
    public Card getItem(final int index) {
        return this.filtered.get(index);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row;
        CardViewHolder viewHolder;
        // Inflate only when there is no row to reuse; the icon is the same for every row, so it is
        // set once here.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_card, parent, false);

            ImageView imageView = row.findViewById(R.id.imageView);
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_name));

            viewHolder = new CardViewHolder();
            viewHolder.line1 = row.findViewById(R.id.line1);
            viewHolder.line2 = row.findViewById(R.id.line2);

            row.setTag(viewHolder);

        } else {
            row = convertView;
            viewHolder = (CardViewHolder) row.getTag();
        }
        //Set information to the fields
        final Card card = getItem(position);
        viewHolder.line1.setText(card.getName());
        viewHolder.line1.setTextColor(Color.BLACK);
        viewHolder.line2.setText(card.getState());

        // Only these four exact, case-sensitive values set a colour; for any other state the text
        // colour is left as it was.
        if (card.getState().equals("AWAITING")) {
            viewHolder.line2.setTextColor(Color.parseColor("#3F51B5"));
        } else if (card.getState().equals("PENDING")) {
            viewHolder.line2.setTextColor(Color.parseColor("#ffc107"));
        } else if (card.getState().equals("VALIDATED")) {
            viewHolder.line2.setTextColor(Color.GREEN);
        } else if (card.getState().equals("REJECTED")) {
            viewHolder.line2.setTextColor(Color.RED);
        }

        return row;
    }

    /**
     * Turns encoded image bytes into a Bitmap; BitmapFactory returns null when the bytes cannot be
     * decoded.
     */
    public Bitmap decodeToBitmap(final byte[] decodeBytes) {
        return BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected void publishResults(final CharSequence contraint, final Filter.FilterResults results) {
                filtered = (List<Card>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence contraint) {
                // For example, the query "Pend" becomes "pend" and keeps a card whose state is
                // "PENDING" or whose name contains "pend"; an empty query keeps every card, since
                // every string contains "".
                final FilterResults results = new Filter.FilterResults();
                final List<Card> FilteredArrayNames = new ArrayList<>();

                // match the lowercased constraint against state and name
                contraint = contraint.toString().toLowerCase();

                for (int i = 0; i < cardList.size(); i++) {
                    final Card card = cardList.get(i);
                    if (card.getState().toLowerCase().contains(contraint.toString()) ||
                            card.getName().toLowerCase().contains(contraint.toString())) {
                        FilteredArrayNames.add(card);
                    }
                }

                results.count = FilteredArrayNames.size();
                results.values = FilteredArrayNames;

                return results;
            }
        };
    }

    //View lookup cache
    static class CardViewHolder {
        TextView line1;
        TextView line2;
    }

}
