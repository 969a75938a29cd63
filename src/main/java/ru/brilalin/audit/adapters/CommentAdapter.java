/*
 * An ArrayAdapter of strings that narrows the shown items to those containing the typed text,
 * ignoring case. The constructor copies the full list into tempItems, which every filtering pass
 * reads. performFiltering builds the matches on the Filter's worker thread, and publishResults
 * replaces the adapter contents with them on the UI thread.
 */
package ru.brilalin.audit.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<String> {
    Context context;
    /**
     * A copy of the full comment list taken at construction; clear and add on the adapter do not
     * change it.
     */
    private List<String> tempItems;
    private List<String> suggestions;

    public CommentAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        tempItems = new ArrayList<>(objects);
        suggestions = new ArrayList<>();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return commentFilter;
    }

    private Filter commentFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null)
            {
                // Each pass builds its own list, and the returned results point at that list.
                List<String> suggestions = new ArrayList<>();
                for (String item : tempItems) {
                    // A case-insensitive substring match: typing "ok" matches both "OK, done" and
                    // "Look".
                    if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives empty results with count 0, and publishResults leaves
                // the shown list unchanged.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<String> filterList = (ArrayList<String>) results.values;
            // When there are zero matches, the previous list stays shown, because clear() runs
            // only when count is above 0.
            if (results != null && results.count > 0) {
                clear();
                for (String comment : filterList) {
                    add(comment);
                    notifyDataSetChanged();
                }
            }
        }
    };
}
