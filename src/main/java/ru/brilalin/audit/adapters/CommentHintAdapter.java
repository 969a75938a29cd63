/*
 * A raw-typed ArrayAdapter that adds no behavior of its own. Each of its six constructors passes
 * its arguments unchanged to the matching ArrayAdapter constructor, so the layout resource, the
 * optional text view id and the items work exactly as they do in ArrayAdapter.
 */
package ru.brilalin.audit.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import java.util.List;

public class CommentHintAdapter extends ArrayAdapter {
    /**
     * Constructors without items start with an empty backing list that can grow through add.
     */
    public CommentHintAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public CommentHintAdapter(@NonNull Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    /**
     * ArrayAdapter wraps an Object[] with Arrays.asList, so the backing list has a fixed size and
     * add or remove on this adapter throws UnsupportedOperationException.
     */
    public CommentHintAdapter(@NonNull Context context, int resource, @NonNull Object[] objects) {
        super(context, resource, objects);
    }

    public CommentHintAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull Object[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public CommentHintAdapter(@NonNull Context context, int resource, @NonNull List objects) {
        super(context, resource, objects);
    }

    public CommentHintAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
