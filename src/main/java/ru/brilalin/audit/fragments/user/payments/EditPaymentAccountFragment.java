/*
 * Screen for viewing, changing and deleting an existing payment account. The account arrives as a
 * Parcelable argument together with its country code, which the base class uses to preselect the
 * country spinner. The account type is fixed: it is shown as a label, and its input fragment is
 * prefilled from the account. Save validates through the base class and sends an update keyed by
 * the account identifier. Delete asks through a confirmation dialog before sending a delete
 * request, and the host activity, which must implement EditPaymentAccountFragmentListener, is told
 * when the account is deleted.
 */
package ru.brilalin.audit.fragments.user.payments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.user.payments.types.BankAccountInputFragment;
import ru.brilalin.audit.fragments.user.payments.types.BankCardInputFragment;
import ru.brilalin.audit.fragments.user.payments.types.PhoneNumberInputFragment;
import ru.brilalin.audit.fragments.user.payments.types.YandexMoneyInputFragment;
import ru.brilalin.audit.models.PaymentAccount;
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment;

public class EditPaymentAccountFragment extends BasePaymentAccountFragment implements ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Key under which the account is stored both in the arguments and in saved state.
     */
    public static final String KEY_PAYMENT_ACCOUNT = "KEY_PAYMENT_ACCOUNT";

    private EditPaymentAccountFragmentListener listener;

    private View contentFrame;

    private TextView textViewAccountType;
    private View btnLayoutSave;
    private View btnLayoutDelete;

    /**
     * Read from the arguments in onCreate, replaced by the saved copy in onActivityCreated when
     * state is restored, and written out in onSaveInstanceState. While it is null, updateUI and
     * the save click do nothing.
     */
    private PaymentAccount paymentAccount;

    private View.OnClickListener editAccountButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();

            // Without an account there is no identifier to update, so the click is ignored.
            if (paymentAccount == null) {
                return;
            }

            // This screen has no type spinner, so the base check applies: a country must be chosen
            // and the input fragment must accept its inputs.
            if (!validateInputData()) {
                return;
            }

            Map<String, Object> params = getPaymentAccountParams();
            String countryCode = getCountryCode();

            if (params != null && !params.isEmpty()) {
                editPaymentAccount(countryCode, params);
            }
        }
    };
    private View.OnClickListener deleteAccountButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();
            // Deletion itself only starts from the dialog's confirm button, in
            // onConfirmButtonClicked.
            ShowConfirmDialogFragment();
        }
    };

    public static EditPaymentAccountFragment newInstance(@NonNull PaymentAccount account) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_PAYMENT_ACCOUNT, account);
        // The account's country code is copied under the base class key so setupCountriesSpinner
        // preselects it. A missing or unknown code leaves the placeholder selected.
        args.putString(KEY_COUNTRY_CODE, account.getCountryCode());

        EditPaymentAccountFragment fragment = new EditPaymentAccountFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            paymentAccount = arguments.getParcelable(KEY_PAYMENT_ACCOUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_account, container, false);

        contentFrame = view.findViewById(ru.brilalin.R.id.content_frame);

        textViewAccountType = view.findViewById(R.id.text_view_edit_account_name);
        btnLayoutSave = view.findViewById(R.id.layout_edit_account_save_btn);
        btnLayoutDelete = view.findViewById(R.id.layout_edit_account_delete_btn);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When state is being restored, the saved copy takes priority over the one from the
        // arguments.
        if (savedInstanceState != null) {
            paymentAccount = savedInstanceState.getParcelable(KEY_PAYMENT_ACCOUNT);
        }

        btnLayoutSave.setOnClickListener(editAccountButtonClickListener);
        btnLayoutDelete.setOnClickListener(deleteAccountButtonClickListener);

        // Runs on every activity creation: it sets the type label and replaces the container's
        // input fragment with a fresh one prefilled from paymentAccount.
        updateUI();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (EditPaymentAccountFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + EditPaymentAccountFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        hideSoftKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null account is written to the bundle.
        if (paymentAccount != null) {
            outState.putParcelable(KEY_PAYMENT_ACCOUNT, paymentAccount);
        }
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();

        // While a request runs, the form is removed from layout; hideProgressBar restores it.
        if (contentFrame != null) {
            contentFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();

        if (contentFrame != null) {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.payment_account);
    }

    /**
     * Builds a ConfirmDialogFragment with the delete question under the key_dialog_text argument
     * and shows it in the child fragment manager without a tag.
     */
    private void ShowConfirmDialogFragment() {
        Bundle args = new Bundle();

        String message = getString(R.string.payment_account_delete_confirmation);

        args.putString("key_dialog_text", message);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        fragment.show(getChildFragmentManager(), null);
    }

    /**
     * Any confirm starts the delete, whatever fragmentTag holds.
     */
    @Override
    public void onConfirmButtonClicked(int fragmentTag) {
        deletePaymentAccount();
    }

    /**
     * Cancel and neutral leave the account untouched.
     */
    @Override
    public void onCancelButtonClicked(int fragmentTag) {

    }

    @Override
    public void onNeutralButtonClicked(int fragmentTag) {

    }

    /**
     * Does nothing before the fragment is attached to an activity or when there is no account. A
     * type with no case leaves the label unset and shows no input fragment.
     */
    private void updateUI() {
        if (getActivity() == null || paymentAccount == null) {
            return;
        }

        switch (paymentAccount.getType()) {
            case PaymentAccount.TYPE_YANDEX:
                textViewAccountType.setText(R.string.payment_account_yandex_money);

                showInputFragment(YandexMoneyInputFragment.newInstance(paymentAccount.getAccountNumber()));
                break;
            case PaymentAccount.TYPE_BANK_CARD:
                textViewAccountType.setText(R.string.payment_account_bank_card);

                showInputFragment(BankCardInputFragment.newInstance(paymentAccount.getAccountNumber()));
                break;
            case PaymentAccount.TYPE_BANK_ACCOUNT:
                textViewAccountType.setText(R.string.payment_account_bank_account);

                // Unlike the other types, the bank account input receives the whole account rather
                // than just its number.
                showInputFragment(BankAccountInputFragment.newInstance(paymentAccount));
                break;
            case PaymentAccount.TYPE_PHONE_NUMBER:
                textViewAccountType.setText(R.string.payment_account_phone_number);

                showInputFragment(PhoneNumberInputFragment.newInstance(paymentAccount.getAccountNumber()));
                break;
        }
    }

    /**
     * The update is keyed by the account identifier and sends the country code and params; the
     * account type is not sent.
     */
    private void editPaymentAccount(String countryCode, @NonNull Map<String, Object> params) {
        showProgressBar();

        UpdatePaymentAccountCallback callback = new UpdatePaymentAccountCallback(this);
        getDataManager().updatePaymentAccount(paymentAccount.getIdentifier(), countryCode, params, callback);
    }

    /**
     * Reached only through the confirmation dialog; progress hides the form until the callback
     * runs.
     */
    private void deletePaymentAccount() {
        showProgressBar();

        DeletePaymentAccountCallback callback = new DeletePaymentAccountCallback(this);
        getDataManager().deletePaymentAccount(paymentAccount.getIdentifier(), callback);
    }

    public interface EditPaymentAccountFragmentListener {
        void onPaymentAccountDeleted();
    }

    /**
     * On success, and only while a host is attached, shows the deleted message and calls
     * onPaymentAccountDeleted. On error, it shows the exception's localized message.
     */
    private static class DeletePaymentAccountCallback extends FragmentRequestCallback<Boolean, EditPaymentAccountFragment> {

        public DeletePaymentAccountCallback(EditPaymentAccountFragment fragment) {
            super(fragment);
        }

        @Override
        public void done(Boolean result, Exception e) {
            getReferent().hideProgressBar();

            if (e == null) {
                EditPaymentAccountFragment fragment = getReferent();

                if (fragment.listener != null) {
                    getReferent().showInfoMessage(R.string.payment_account_delete_successful);

                    fragment.listener.onPaymentAccountDeleted();
                }
            } else {
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Unlike the delete callback, a successful update only shows a message and notifies no
     * listener; that message also requires paymentAccount to be non-null.
     */
    private static class UpdatePaymentAccountCallback extends FragmentRequestCallback<Boolean, EditPaymentAccountFragment> {

        public UpdatePaymentAccountCallback(EditPaymentAccountFragment fragment) {
            super(fragment);
        }

        @Override
        public void done(Boolean result, Exception e) {
            getReferent().hideProgressBar();

            if (e == null) {
                PaymentAccount paymentAccount = getReferent().paymentAccount;

                if (paymentAccount != null) {
                    getReferent().showInfoMessage(R.string.payment_account_update_successful);
                }
            } else {
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }
}
