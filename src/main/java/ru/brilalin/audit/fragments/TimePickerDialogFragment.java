/*
 * Shows the platform time picker, preset from the fragment arguments, and forwards the chosen time
 * to the parent fragment along with the entity identifier from the arguments. The parent must
 * implement TimePickerDialogFragmentListener, and the arguments bundle must be set before the
 * dialog is created.
 */
package ru.brilalin.audit.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Argument keys; a missing HOUR or MINUTE reads as 0 through getInt, giving 00:00.
     */
    public static final String HOUR = "Hour";
    public static final String MINUTE = "Minute";
    public static final String ENTITY_IDENTIFIER_KEY = "ENTITY_IDENTIFIER_KEY";

    private TimePickerDialog.OnTimeSetListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dialog reports to this fragment's onTimeSet, which relays the time to the parent.
        mListener = this;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int hour = bundle.getInt(HOUR);
        int minute = bundle.getInt(MINUTE);
        // The clock style follows the device's 24-hour setting.
        return new TimePickerDialog(getActivity(), mListener, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Any failure, such as a parent that does not implement the listener, is printed and the
        // selection is dropped.
        try {
            String entityIdentifier = getArguments().getString(ENTITY_IDENTIFIER_KEY);
            TimePickerDialogFragmentListener timePickerDialogFragmentListener =
                    (TimePickerDialogFragmentListener) getParentFragment();
            timePickerDialogFragmentListener.onTimeSet(hour, minute, entityIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface TimePickerDialogFragmentListener {
        void onTimeSet(int hour, int minute, String entityIdentifier);
    }
}
