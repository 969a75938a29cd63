package ru.brilalin.audit.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Arguments may hold TIMESTAMP (ms), the date the picker opens on; without it the picker opens on
 * today. The chosen day keeps the time of day of that initial moment.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String TIMESTAMP = "timestamp";
    public static final String ENTITY_IDENTIFIER_KEY = "ENTITY_IDENTIFIER_KEY";

    private DatePickerDialog.OnDateSetListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dialog reports to this fragment, which forwards the date to its parent fragment.
        mListener = this;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = getInitialCalendar();
        return new DatePickerDialog(getActivity(), mListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The parent fragment must implement DatePickerFragmentListener. A wrong parent throws
        // here, and the exception is printed and swallowed.
        try {
            Calendar calendar = getInitialCalendar();
            calendar.set(year, month, dayOfMonth);
            Bundle arguments = getArguments();
            String entityIdentifier = (arguments != null) ? arguments.getString(ENTITY_IDENTIFIER_KEY) : null;
            DatePickerFragmentListener datePickerFragmentListener =
                    (DatePickerFragmentListener) getParentFragment();
            datePickerFragmentListener.onDateSet(calendar.getTime(), entityIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Calendar getInitialCalendar() {
        Calendar calendar = Calendar.getInstance();
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(TIMESTAMP)) {
            calendar.setTimeInMillis(arguments.getLong(TIMESTAMP));
        }
        return calendar;
    }

    public interface DatePickerFragmentListener {
        void onDateSet(Date date, String entityIdentifier);
    }
}
