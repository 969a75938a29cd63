/*
 * Screen for adding a payment account. A type spinner lists the account types that are both
 * offered and enabled, with a hint item last. Each pick swaps in the matching input fragment and
 * hands over the number typed so far. The save button validates the type first, then runs the base
 * checks for country and inputs, and sends the type, country code and params through the data
 * manager. The callback hides the progress state, shows the outcome and notifies the host
 * activity, which must implement CreatePaymentAccountFragmentListener.
 */
package ru.brilalin.audit.fragments.user.payments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.user.payments.types.BankAccountInputFragment;
import ru.brilalin.audit.fragments.user.payments.types.BankCardInputFragment;
import ru.brilalin.audit.fragments.user.payments.types.BasePaymentAccountInputFragment;
import ru.brilalin.audit.fragments.user.payments.types.PhoneNumberInputFragment;
import ru.brilalin.audit.fragments.user.payments.types.YandexMoneyInputFragment;
import ru.brilalin.audit.models.PaymentAccount;
import ru.brilalin.audit.models.PaymentType;
import ru.brilalin.audit.other.HintSpinnerAdapter;

public class CreatePaymentAccountFragment extends BasePaymentAccountFragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; the callback checks it for null
     * before notifying.
     */
    private CreatePaymentAccountFragmentListener listener;

    /**
     * Built in onCreate with the hint item always last, so the hint's index is size() - 1. The
     * adapter is made from this list in order, so spinner positions equal indexes here.
     */
    private ArrayList<SpinnerItem> adapterList;

    private View contentFrame;

    private Spinner spinnerPaymentAccountTypes;
    private View btnSave;

    private AdapterView.OnItemSelectedListener spinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The save button is shown for every selection, the hint included.
            btnSave.setVisibility(View.VISIBLE);

            BasePaymentAccountInputFragment currentInputFragment = getCurrentInputFragment();

            // Any text already typed in the current input is passed on to the new input fragment,
            // for example when switching from bank card to phone number. It stays null when no
            // input fragment is shown yet.
            String currentEnteredAccountNumber = null;

            if (currentInputFragment != null) {
                currentEnteredAccountNumber = currentInputFragment.getCurrentEnteredAccountNumber();
            }

            switch (adapterList.get(position).getType()) {
                case PaymentAccount.TYPE_YANDEX:
                    showInputFragment(YandexMoneyInputFragment.newInstance(currentEnteredAccountNumber));
                    break;
                case PaymentAccount.TYPE_BANK_CARD:
                    showInputFragment(BankCardInputFragment.newInstance(currentEnteredAccountNumber));
                    break;
                case PaymentAccount.TYPE_PHONE_NUMBER:
                    showInputFragment(PhoneNumberInputFragment.newInstance(currentEnteredAccountNumber));
                    break;
                case PaymentAccount.TYPE_BANK_ACCOUNT:
                    showInputFragment(BankAccountInputFragment.newInstance(currentEnteredAccountNumber));
                    break;
                // Items whose type has no case land here: the input fragment already shown is left
                // in place, and the label in the first child view is drawn grey.
                default:
                    TextView selectedText = (TextView) parent.getChildAt(0);
                    selectedText.setTextColor(Color.GRAY);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private View.OnClickListener createAccountButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();

            // This calls the override below, so the type check runs before the base country and
            // input checks.
            if (!validateInputData()) {
                return;
            }

            SpinnerItem spinnerItem = (SpinnerItem) spinnerPaymentAccountTypes.getSelectedItem();

            int accountType = spinnerItem.getType();
            Map<String, Object> params = getPaymentAccountParams();
            String countryCode = getCountryCode();

            // A missing or empty param map means no request is sent and no message is shown.
            if (params != null && !params.isEmpty()) {
                addPaymentAccount(accountType, countryCode, params);
            }
        }
    };

    /**
     * The list is assigned straight to the inherited paymentTypes field rather than put into
     * arguments; onCreate consults it through findPaymentType.
     */
    public static CreatePaymentAccountFragment newInstance(List<PaymentType> paymentTypes) {
        CreatePaymentAccountFragment fragment = new CreatePaymentAccountFragment();

        fragment.paymentTypes = paymentTypes;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getString is usable here because onCreate runs after the fragment is attached. The hint
        // is added last, so it keeps the final index after filtering.
        adapterList = new ArrayList<SpinnerItem>() {{
            add(new SpinnerItem(PaymentAccount.TYPE_YANDEX, getString(R.string.payment_account_yandex_money), false));
            add(new SpinnerItem(PaymentAccount.TYPE_BANK_CARD, getString(R.string.payment_account_bank_card), false));
            add(new SpinnerItem(PaymentAccount.TYPE_BANK_ACCOUNT, getString(R.string.payment_account_bank_account), false));
            add(new SpinnerItem(PaymentAccount.TYPE_PHONE_NUMBER, getString(R.string.payment_account_phone_number), false));

            add(new SpinnerItem(-1, getString(R.string.payment_account_type), true));
        }};

        // Удаляем из списка типов те, которых нет среди доступных или которые не активны
        Iterator<SpinnerItem> iterator = adapterList.iterator();
        // Iterator.remove drops entries during the walk without a ConcurrentModificationException;
        // relative order of the remaining items is kept.
        while (iterator.hasNext()) {
            SpinnerItem item = iterator.next();

            // Пропускаем, если это хинт
            if (item.isHint()) {
                continue;
            }

            PaymentType paymentType = findPaymentType(item.getType());
            // Если нет такого или не активно, удаляем его из списка
            if (paymentType == null || !paymentType.isEnabled()) {
                iterator.remove();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views; the adapter and click handlers are wired in onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_create_payment_account, container, false);

        contentFrame = view.findViewById(ru.brilalin.R.id.content_frame);

        spinnerPaymentAccountTypes = view.findViewById(R.id.spinner_payments_type);
        btnSave = view.findViewById(R.id.layout_save_payments_btn);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // toArray passes the items in list order, which keeps spinner positions aligned with the
        // adapterList indexes used by the selection listener.
        HintSpinnerAdapter hintSpinnerAdapter = new HintSpinnerAdapter(getActivity(),
                R.layout.list_item_task_question_spinner_item,
                ru.brilalin.R.id.textView, adapterList.toArray());
        hintSpinnerAdapter.setDropDownViewResource(R.layout.list_item_task_question_dropdown);

        spinnerPaymentAccountTypes.setAdapter(hintSpinnerAdapter);
        spinnerPaymentAccountTypes.setOnItemSelectedListener(spinnerOnItemSelectedListener);
        // Starts on the hint, the last item, so no account type counts as chosen until the user
        // picks one.
        spinnerPaymentAccountTypes.setSelection(adapterList.size() - 1);

        btnSave.setOnClickListener(createAccountButtonClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener makes attaching fail with a
            // ClassCastException that names the required interface.
            listener = (CreatePaymentAccountFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + CreatePaymentAccountFragmentListener.class.getName());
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
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_new_payment_account);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();

        // While a request runs, the form is removed from layout (GONE); hideProgressBar brings it
        // back.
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
    protected boolean validateInputData() {
        // An invalid position, a null item and the hint item all count as no type chosen. Only a
        // real type lets the base country and input checks run.
        int typePosition = spinnerPaymentAccountTypes.getSelectedItemPosition();
        SpinnerItem spinnerItem = (SpinnerItem) spinnerPaymentAccountTypes.getSelectedItem();

        if (typePosition == AdapterView.INVALID_POSITION || spinnerItem == null || spinnerItem.isHint) {
            showInfoMessage(R.string.payment_account_choose_payment_account_type);

            return false;
        } else {
            return super.validateInputData();
        }
    }

    private void addPaymentAccount(int accountType, String countryCode, @NonNull Map<String, Object> params) {
        // Progress is shown before the request; the callback hides it on both success and error.
        showProgressBar();

        CreatePaymentAccountCallback callback = new CreatePaymentAccountCallback(this);
        getDataManager().addPaymentAccount(accountType, countryCode, params, callback);
    }

    public interface CreatePaymentAccountFragmentListener {
        void onPaymentAccountCreated();
    }

    /**
     * Spinner entry that pairs an account type constant with its label; the hint entry uses type
     * -1 with isHint true.
     */
    private static class SpinnerItem {

        private final String text;
        private final boolean isHint;
        private final int type;

        private SpinnerItem(int type, String text, boolean isHint) {
            this.type = type;
            this.text = text;
            this.isHint = isHint;
        }

        public String getItemString() {
            return text;
        }

        public boolean isHint() {
            return isHint;
        }

        public int getType() {
            return type;
        }

        /**
         * Returns the label, the same text as getItemString.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Handles the result of the add request and reaches the fragment through getReferent.
     */
    private static class CreatePaymentAccountCallback extends FragmentRequestCallback<Boolean, CreatePaymentAccountFragment> {

        public CreatePaymentAccountCallback(CreatePaymentAccountFragment fragment) {
            super(fragment);
        }

        @Override
        public void done(Boolean result, Exception e) {
            getReferent().hideProgressBar();

            // On success, the message and the listener notice are only given while a host is
            // attached. On failure, the exception's localized message is shown.
            if (e == null) {
                CreatePaymentAccountFragment fragment = getReferent();

                if (fragment.listener != null) {
                    getReferent().showInfoMessage(R.string.payment_account_create_successful);

                    fragment.listener.onPaymentAccountCreated();
                }
            } else {
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }
}
