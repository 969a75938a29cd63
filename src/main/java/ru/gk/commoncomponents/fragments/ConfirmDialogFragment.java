/*
 * Shows a confirmation dialog and reports which button was pressed, tagged with a request code the
 * caller chose. The static showConfirmDialog overloads resolve the string resources, pack texts,
 * cancelability and the optional request code into the fragment's arguments, and show the
 * fragment. onCreate caches those arguments. onCreateDialog builds an AlertDialog from them,
 * falling back to default labels. onClick routes the pressed button to a listener found on the
 * parent fragment or, failing that, the host activity. Everything is read back from the arguments,
 * so a recreated fragment builds the same dialog.
 */
package ru.gk.commoncomponents.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * These Bundle keys are shared by the show helpers and onCreateDialog. The title and
     * neutral-button keys are read but never written by showConfirmDialog, so those options appear
     * only when callers set the arguments themselves.
     */
    public static final String KEY_DIALOG_REQUEST_CODE = "key_dialog_request_code";
    public static final String KEY_DIALOG_TITLE = "key_dialog_title";
    public static final String KEY_DIALOG_TEXT = "key_dialog_text";
    public static final String KEY_DIALOG_POSITIVE_BUTTON_TEXT = "key_positive_button_text";
    public static final String KEY_DIALOG_NEGATIVE_BUTTON_TEXT = "key_negative_button_text";
    public static final String KEY_DIALOG_NEUTRAL_BUTTON_TEXT = "key_neutral_button_text";
    public static final String KEY_DIALOG_CANCELABLE = "key_cancelable";

    /**
     * Reported when no request code was stored. A caller that explicitly passes -1 cannot be told
     * apart from one that passed none.
     */
    public static final int REQUEST_CODE_UNSPECIFIED = -1;

    /**
     * Implemented by the parent fragment or the activity. Each callback receives the request code
     * stored in the arguments.
     */
    public interface ConfirmDialogListener {
        void onConfirmButtonClicked(int requestCode);
        void onCancelButtonClicked(int requestCode);
        void onNeutralButtonClicked(int requestCode);
    }

    /**
     * Shorthand for the full overload with no request code, a null tag and a cancelable dialog.
     */
    public static void showConfirmDialog(@StringRes int message, @StringRes int positive,
                                         @StringRes int negative,
                                         @NonNull Context context, @NonNull FragmentManager fm) {
        showConfirmDialog(message, positive, negative, null, context, fm);
    }

    public static void showConfirmDialog(@StringRes int message, @StringRes int positive,
                                         @StringRes int negative,
                                         @Nullable Integer requestCode,
                                         @NonNull Context context,
                                         @NonNull FragmentManager fm) {
        showConfirmDialog(message, positive, negative, requestCode, context, fm, null, true);
    }

    /**
     * All three resource ids are resolved with the given Context now, so the fragment stores plain
     * text rather than ids.
     */
    public static void showConfirmDialog(@StringRes int messageRes, @StringRes int positive,
                                         @StringRes int negative,
                                         @Nullable Integer requestCode,
                                         @NonNull Context context,
                                         @NonNull FragmentManager fm,
                                         @Nullable String tag,
                                         boolean cancelable) {
        Bundle bundle = new Bundle();
        String message = context.getString(messageRes);
        bundle.putString(KEY_DIALOG_TEXT, message);
        bundle.putString(KEY_DIALOG_POSITIVE_BUTTON_TEXT, context.getString(positive));
        bundle.putString(KEY_DIALOG_NEGATIVE_BUTTON_TEXT, context.getString(negative));
        bundle.putBoolean(KEY_DIALOG_CANCELABLE, cancelable);

        // With a null request code the key is left absent, and onClick then falls back to
        // REQUEST_CODE_UNSPECIFIED.
        if (requestCode != null) {
            bundle.putInt(KEY_DIALOG_REQUEST_CODE, requestCode);
        }

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(bundle);
        // Cancelability is applied both to the fragment here and, through the Bundle, to the
        // builder in onCreateDialog.
        fragment.setCancelable(cancelable);
        fragment.show(fm, tag);
    }

    /**
     * Holds the arguments cached in onCreate. It is null if no arguments were set, and then
     * onCreateDialog returns a dialog with no text or buttons and onClick reports
     * REQUEST_CODE_UNSPECIFIED.
     */
    private Bundle arguments;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (arguments != null) {
            String title = arguments.getString(KEY_DIALOG_TITLE);
            if (title != null) {
                builder.setTitle(title);
            }

            // Defaults to true when the key is absent.
            boolean cancelable = arguments.getBoolean(KEY_DIALOG_CANCELABLE, true);
            builder.setCancelable(cancelable);

            String message = arguments.getString(KEY_DIALOG_TEXT);
            if (message != null) {
                builder.setMessage(message);
            }

            String positive = arguments.getString(KEY_DIALOG_POSITIVE_BUTTON_TEXT);
            // A fixed default label is used when the arguments carry no positive text.
            builder.setPositiveButton(positive != null ? positive : "Да", this);

            String negative = arguments.getString(KEY_DIALOG_NEGATIVE_BUTTON_TEXT);
            negative = (negative != null) ? negative : "Нет";
            // A non-cancelable dialog gets no negative button, so the user can only confirm or, if
            // a neutral text was supplied, pick neutral.
            if (cancelable) {
                builder.setNegativeButton(negative, this);
            }

            String neutral = arguments.getString(KEY_DIALOG_NEUTRAL_BUTTON_TEXT);
            if (neutral != null) {
                builder.setNeutralButton(neutral, this);
            }
        }

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConfirmDialogListener listener = null;
        // The parent fragment takes precedence over the activity. If neither implements the
        // listener, the click is not reported at all.
        if (getParentFragment() != null && getParentFragment() instanceof ConfirmDialogListener) {
            listener = (ConfirmDialogListener) getParentFragment();
        } else if (getActivity() instanceof ConfirmDialogListener) {
            listener = (ConfirmDialogListener) getActivity();
        }

        if (listener != null) {
            int requestCode = REQUEST_CODE_UNSPECIFIED;
            if (arguments != null) {
                requestCode = arguments.getInt(KEY_DIALOG_REQUEST_CODE, REQUEST_CODE_UNSPECIFIED);
            }

            // dismissAllowingStateLoss lets the dialog close even after the host's state has been
            // saved, where a plain dismiss would throw.
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    listener.onNeutralButtonClicked(requestCode);
                    dismissAllowingStateLoss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    listener.onCancelButtonClicked(requestCode);
                    dismissAllowingStateLoss();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    listener.onConfirmButtonClicked(requestCode);
                    dismissAllowingStateLoss();
                    break;
            }
        }
    }
}
