/*
 * newInstance stores the title and message in the arguments and keeps the listener in a field.
 * onCreateDialog reads them back into an AlertDialog whose OK button passes this fragment to the
 * listener. The AlertDialog closes itself after the button press.
 */
package ru.brilalin.audit.fragments.barcode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import ru.brilalin.audit.R;

/**
 * A message with an optional title and a single OK button. Title and message live in the
 * arguments; the listener does not survive the fragment being recreated.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    public interface MessageDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    private MessageDialogListener listener;

    public static MessageDialogFragment newInstance(@Nullable String title, String message,
                                                    @Nullable MessageDialogListener listener) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle arguments = new Bundle();
        // A null title is stored as null, and getString later returns it as null.
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_MESSAGE, message);
        fragment.setArguments(arguments);
        // Set directly and never written to the arguments, unlike title and message.
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // A fragment built with the plain constructor has no arguments, so both values become null
        // and the dialog shows an empty message.
        String title = (arguments != null) ? arguments.getString(KEY_TITLE) : null;
        String message = (arguments != null) ? arguments.getString(KEY_MESSAGE) : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is null when none was given, and also after the system
                        // recreates the fragment. In both cases OK only closes the dialog.
                        if (listener != null) {
                            listener.onDialogPositiveClick(MessageDialogFragment.this);
                        }
                    }
                });
        // With no title the builder is not given one, so the dialog has no title area instead of
        // an empty one.
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }
}
