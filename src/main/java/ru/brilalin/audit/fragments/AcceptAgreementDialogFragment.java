/*
 * Builds the agreement dialog from the shared dialog_layout, using its title, text and two
 * buttons. The mode passed to setMode sets whether the dialog can be dismissed and how the left
 * button is labelled. Each button first dismisses the dialog and then notifies the parent
 * fragment. The mode is written to the saved state and read back in onCreate, so a recreated
 * dialog keeps its behaviour.
 */
package ru.brilalin.audit.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.brilalin.audit.R;

/**
 * Shows the user agreement. Accept and cancel are reported to the parent fragment, which must
 * implement AcceptAgreementDialogFragmentListener (the dialog is shown on its child fragment
 * manager).
 * Mode 0: opened from the agreement link (registration, personal data), can be dismissed.
 * Mode 1: the server says the agreement is not accepted; the dialog stays until a button is
 * pressed.
 */
public class AcceptAgreementDialogFragment extends DialogFragment {

    private static final String KEY_MODE = "key_mode";

    private static final int MODE_ACCEPT_REQUIRED = 1;

    /**
     * 0 is the dismissible mode. Only MODE_ACCEPT_REQUIRED changes behaviour, so any other value
     * acts like 0.
     */
    private int mode = 0;

    /**
     * Must be called before the fragment's onCreate. Later calls still change the left button's
     * label when the view is rebuilt, but not whether the dialog can be dismissed.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system comes back with the default mode, so the saved value
        // overrides it here.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(KEY_MODE, mode);
        }
        // In mode 1 neither the back key nor a touch outside closes the dialog, so the user must
        // press one of the two buttons.
        setCancelable(mode != MODE_ACCEPT_REQUIRED);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout has its own title view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layout, container, false);

        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.accept_agreement_dialog_title);
        ((TextView) view.findViewById(R.id.dialog_text)).setText(R.string.accept_agreement_dialog_text);

        Button cancelButton = view.findViewById(R.id.dialog_layout_button_left);
        cancelButton.setVisibility(View.VISIBLE);
        // Mode 1 labels the left button as closing rather than cancelling. It still reports
        // onUserAgreementCanceled.
        cancelButton.setText(mode == MODE_ACCEPT_REQUIRED
                ? R.string.accept_agreement_dialog_close
                : R.string.accept_agreement_dialog_cancel);
        cancelButton.setOnClickListener(v -> {
            // Dismiss comes first, so the listener runs with the dialog already on its way out and
            // can show another screen without it in the way.
            dismiss();
            AcceptAgreementDialogFragmentListener listener = getListener();
            if (listener != null) {
                listener.onUserAgreementCanceled();
            }
        });

        Button acceptButton = view.findViewById(R.id.dialog_layout_button_right);
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setText(R.string.accept_agreement_dialog_accept);
        acceptButton.setOnClickListener(v -> {
            dismiss();
            AcceptAgreementDialogFragmentListener listener = getListener();
            if (listener != null) {
                listener.onUserAgreementAccepted();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MODE, mode);
    }

    /**
     * Looked up at each click, not stored, so a parent recreated with the dialog is still reached.
     * Any other host gets null, and the buttons then only dismiss.
     */
    private AcceptAgreementDialogFragmentListener getListener() {
        return getParentFragment() instanceof AcceptAgreementDialogFragmentListener
                ? (AcceptAgreementDialogFragmentListener) getParentFragment()
                : null;
    }

    public interface AcceptAgreementDialogFragmentListener {

        void onUserAgreementAccepted();

        void onUserAgreementCanceled();
    }
}
