/*
 * Shows the user's saved payment accounts in a list, with an add button as the list footer, and
 * opens the create or edit screen from it. Accounts are fetched on every resume through the data
 * manager's observable. Payment types come from the PaymentTypesFragment parent: they are either
 * restored from saved state or requested once when the activity is created. Both results go
 * through updatePaymentAccountsList, so the adapter is refreshed whichever arrives last. Each row
 * is enabled or greyed out by its matching type's enabled flag, and tapping a row opens the edit
 * screen only when that type is known and enabled.
 */
package ru.brilalin.audit.fragments.user.payments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.models.PaymentAccount;
import ru.brilalin.audit.models.PaymentType;
import ru.gk.commoncomponents.adapter.ListAdapter;
import ru.gk.commoncomponents.helpers.StringHelper;

public class PaymentAccountsFragment extends PaymentTypesFragment {

    /**
     * Latest list from loadPaymentAccounts; it is null until the first load succeeds, and both the
     * adapter and the click listener read it.
     */
    private List<PaymentAccount> paymentAccounts;
    private PaymentAccountsAdapter adapter;
    private ListView listView;

    public PaymentAccountsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_my_accounts, container, false);
        listView = (ListView) result.findViewById(android.R.id.list);
        // The add cell is inflated against the list so its layout params fit, but it is not
        // attached here; addFooterView attaches it.
        View googleCodeCell = inflater.inflate(R.layout.list_item_my_account_btn_add, listView, false);
        googleCodeCell.findViewById(R.id.btn_add_account).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the currently loaded payment types, which may still be null if the types
                // request has not finished.
                getActivityDelegate().displayContentFragment(CreatePaymentAccountFragment.newInstance(paymentTypes));
            }
        });

        // On first creation paymentAccounts is usually still null here; the adapter receives the
        // real items later through setItems.
        adapter = new PaymentAccountsAdapter(getActivity(), paymentAccounts);
        // Added before setAdapter. The false flag makes the footer unselectable, so only its own
        // button reacts to taps.
        listView.addFooterView(googleCodeCell, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listItemClickListener);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Types restored in onCreate are reused. Otherwise they are requested without a progress
        // bar, because loadPaymentAccounts in onResume already shows one.
        if (paymentTypes == null) {
            loadPaymentTypes(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list reloads when the user returns from the create or edit
        // screen.
        loadPaymentAccounts();
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // Guards against calls made before onCreateView has assigned the list.
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_payment_accounts);
    }

    private void setPaymentAccounts(List<PaymentAccount> paymentAccounts) {
        this.paymentAccounts = paymentAccounts;
        updatePaymentAccountsList();
    }

    @Override
    protected void onPaymentTypesSet(List<PaymentType> paymentTypes) {
        super.onPaymentTypesSet(paymentTypes);
        // Re-binds the rows so their enabled state reflects newly arrived types, even when the
        // accounts were already shown.
        updatePaymentAccountsList();
    }

    private void updatePaymentAccountsList() {
        // Does nothing before the view exists; the adapter then picks up the current list when
        // onCreateView creates it.
        if (adapter != null) {
            adapter.setItems(paymentAccounts);
            adapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is checked against the account list because the footer's position
            // equals size(); with 3 accounts the footer sits at position 3 and is rejected.
            if (paymentAccounts != null && position >= 0 && position < paymentAccounts.size()) {
                PaymentAccount paymentAccount = paymentAccounts.get(position);
                PaymentType paymentType = findPaymentType(paymentAccount.getType());
                // Tapping an account does nothing when its type is unknown, not yet loaded, or
                // disabled.
                if (paymentType != null && paymentType.isEnabled()) {
                    EditPaymentAccountFragment fragment = EditPaymentAccountFragment.newInstance(paymentAccount);
                    getActivityDelegate().displayContentFragment(fragment);
                }
            }

        }
    };

    private void loadPaymentAccounts() {
        showProgressBar();
        // Both callbacks hide the progress bar first, so the list becomes visible again on success
        // and on failure. On failure the previous list stays in place.
        getDataManager().getPaymentAccounts().subscribe(
                paymentAccounts -> {
                    hideProgressBar();
                    setPaymentAccounts(paymentAccounts);
                },
                error -> {
                    hideProgressBar();
                    showInfoMessage(error.getLocalizedMessage());
                });
    }


    private class PaymentAccountsAdapter extends ListAdapter<PaymentAccount> {

        public PaymentAccountsAdapter(Context context, List<PaymentAccount> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row the list offers and inflates a layout only for new rows.
            View v = convertView;

            if (convertView == null) {
                v = layoutInflater.inflate(R.layout.list_item_payment_account, parent, false);
            }

            PaymentAccount paymentAccount = items.get(position);
            TextView tvAccountType = (TextView) v.findViewById(R.id.text_view_payment_account_account_type);
            // 0 - Yandex.Money, 1 - bank card, 2 - phone number, 3 - bank account
            switch (paymentAccount.getType()) {
                case PaymentAccount.TYPE_YANDEX: {
                    tvAccountType.setText(R.string.payment_account_yandex_money);
                    break;
                }
                case PaymentAccount.TYPE_BANK_CARD: {
                    tvAccountType.setText(R.string.payment_account_bank_card);
                    break;
                }
                case PaymentAccount.TYPE_PHONE_NUMBER: {
                    tvAccountType.setText(R.string.payment_account_phone_number);
                    break;
                }
                case PaymentAccount.TYPE_BANK_ACCOUNT: {
                    tvAccountType.setText(R.string.payment_account_bank_account);
                    break;
                }
            }

            TextView tvAccountNumber = (TextView) v.findViewById(R.id.text_view_payment_account_account_number);
            tvAccountNumber.setText(paymentAccount.getAccountNumber());

            TextView tvBankCode = (TextView) v.findViewById(R.id.text_view_payment_account_bank_identification_code);
            // The identification code line shows only on bank account rows that have a non-blank
            // code. Every other row hides it, which also clears what a recycled row showed before.
            if (paymentAccount.getType() == PaymentAccount.TYPE_BANK_ACCOUNT
                && !StringHelper.isEmptyOrWhitespaced(paymentAccount.getBankIdentificationCode())) {

                tvBankCode.setVisibility(View.VISIBLE);
                tvBankCode.setText(String.format(getString(R.string.payment_account_bank_identification_code_format),
                                                 paymentAccount.getBankIdentificationCode()));
            } else {
                tvBankCode.setVisibility(View.GONE);
            }

            // While types are not loaded, the row keeps whatever enabled state it had. A type
            // missing from the loaded list counts as enabled.
            if (paymentTypes != null) {
                PaymentType paymentType = findPaymentType(paymentAccount.getType());
                if (paymentType != null) {
                    v.setEnabled(paymentType.isEnabled());
                } else {
                    v.setEnabled(true);
                }
            }

            return v;
        }

    }
}
