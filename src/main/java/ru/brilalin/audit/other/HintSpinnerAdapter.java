/*
 * Spinner adapter whose last array element serves as a hint rather than a choice. getCount hides
 * that element from the drop-down. When the spinner's selected position equals the visible count,
 * getView shows the element's text as a grey hint with empty text. Drop-down rows are switched to
 * multi-line after they are laid out.
 */
package ru.brilalin.audit.other;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HintSpinnerAdapter extends ArrayAdapter<Object> {

	private int textViewResourceId;
	
	public HintSpinnerAdapter(Context context, int layoutResourceId, int textViewResourceId, Object[] data) {
		super(context, layoutResourceId, textViewResourceId, data);
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public int getCount() {
		return super.getCount() - 1; // don't display last item. It is used as hint.
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {  
		View v = super.getView(position, convertView, parent);  
		// Position equal to getCount is the hidden last element, reachable only as a selection
		// index. With data {A, B, Hint}, getCount is 2 and position 2 shows "Hint" as the hint.
		if (position == getCount()) {  
			((TextView) v.findViewById(textViewResourceId)).setText("");  
			((TextView) v.findViewById(textViewResourceId)).setHint(getItem(getCount()).toString());  
		}  
		return v;  
	}

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        final TextView textView = (TextView) v.findViewById(textViewResourceId);
        // setSingleLine(false) is posted to run after the view is attached, so long drop-down
        // entries wrap instead of being cut.
        textView.post(new Runnable() {
            @Override
            public void run() {
                textView.setSingleLine(false);
            }
        });
        return v;
    }
}
