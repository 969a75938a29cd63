/*
 * Shows the user's wallet: balance figures in a list header and the transaction history in a list
 * below it. Every onResume reloads the wallet through the data manager, hiding the content behind
 * a progress bar until the Single result arrives, then setWallet pushes the new data into both the
 * header and the adapter. The header buttons open bonus conversion or withdrawal, but only while
 * the network is reachable. The withdrawal path also needs a user: it takes a cached one if
 * present, otherwise fetches it first. A menu action opens a transaction filter dialog.
 */
package ru.brilalin.audit.fragments.transactions;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.TimeZone;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.transactions.conversion.BonusesConversionPagerFragment;
import ru.brilalin.audit.models.PaymentAccount;
import ru.brilalin.audit.models.Transaction;
import ru.brilalin.audit.models.User;
import ru.brilalin.audit.models.Wallet;
import ru.gk.commoncomponents.adapter.ListAdapter;
import ru.gk.commoncomponents.helpers.DateHelper;
import ru.gk.commoncomponents.helpers.Reachability;

import rx.Single;

@Deprecated
public class WalletFragment extends BaseFragment {

    /**
     * Latest loaded wallet, or null before the first load completes; the header and the withdraw
     * button's enabled state are derived from it.
     */
    private Wallet wallet;
    private ListView listView;
    private View contentFrame;
    private View listEmptyView;
    private View listHeaderView;
    private TextView btnBonusConversion;
    private View btnWithdrawals;
    private TextView tvAvailableAmount;
    private TextView tvAccruedAmount;
    private TextView tvExpectedAmount;
    private TransactionsAdapter adapter;

    /**
     * Status labels indexed by a transaction's numeric status; loaded once in onCreate and used by
     * the adapter to prefix each row's date.
     */
    private String[] statuses;

    /**
     * Opening the conversion screen is refused offline, with a message instead of navigation.
     */
    private View.OnClickListener btnBonusConversionClickListener = view -> {
        if (Reachability.isNetworkingAvailable(getActivity())) {
            getActivityDelegate()
                    .displayContentFragment(new BonusesConversionPagerFragment());
        } else {
            showInfoMessage(R.string.error_message_network_unavailable_check_internet_connection);
        }
    };

    /**
     * Uses the synchronously cached user when there is one; otherwise loadUser fetches it and
     * continues to withdrawMoney once it arrives, so both paths end in the same check.
     */
    private View.OnClickListener withdrawMoneyClickListener = view -> {
        if (Reachability.isNetworkingAvailable(getActivity())) {
            User myUser = getDataManager().getMyUserSynchronous();
            if (myUser != null) {
                withdrawMoney(myUser);
            } else {
                loadUser();
            }
        } else {
            showInfoMessage(R.string.error_message_network_unavailable_check_internet_connection);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and the filter action appears.
        setHasOptionsMenu(true);
        statuses = getResources().getStringArray(R.array.transaction_statuses);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        contentFrame = view.findViewById(ru.brilalin.R.id.content_frame);
        btnBonusConversion = view.findViewById(R.id.btn_bonus_conversion);
        listView = view.findViewById(android.R.id.list);
        listEmptyView = view.findViewById(android.R.id.empty);
        // Inflated with the list as parent only for layout params; attachToRoot is false because
        // it is attached later through addHeaderView.
        listHeaderView = inflater.inflate(R.layout.fragment_wallet_header, listView, false);
        tvAvailableAmount = listHeaderView.findViewById(R.id.available_amount_text);
        tvAccruedAmount = listHeaderView.findViewById(R.id.accrued_amount_text);
        tvExpectedAmount = listHeaderView.findViewById(R.id.expected_amount_text);
        btnWithdrawals = listHeaderView.findViewById(R.id.btn_wallet_withdrawals);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is added before setAdapter, which older ListView versions require; passing
        // false makes it non-selectable.
        listView.addHeaderView(listHeaderView, null, false);
        listView.setEmptyView(listEmptyView);
        // No wallet has usually loaded yet, so the adapter starts with null items and is filled
        // later by setWallet.
        adapter = new TransactionsAdapter(getActivity(), wallet != null ? wallet.getTransactions() : null);
        listView.setAdapter(adapter);
        btnBonusConversion.setOnClickListener(btnBonusConversionClickListener);
        btnWithdrawals.setOnClickListener(withdrawMoneyClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume always uses the unfiltered request, so a filtered result is
        // replaced when the fragment resumes again.
        loadWallet();
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // contentFrame is null before onCreateView, so the progress bar can be toggled earlier
        // without crashing.
        if (contentFrame != null) contentFrame.setVisibility(View.GONE);
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        if (contentFrame != null) contentFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_my_wallet);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.fragment_wallet, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_transaction_filters:
                // The dialog is shown without a tag.
                new TransactionFilterFragment().show(getFragmentManager(), null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Single entry point for new data: stores the wallet, refreshes the adapter if views exist,
     * then redraws the header; a null wallet clears both.
     */
    private void setWallet(Wallet wallet) {
        this.wallet = wallet;
        if (adapter != null) {
            adapter.setItems(wallet != null ? wallet.getTransactions() : null);
            adapter.notifyDataSetChanged();
        }
        updateHeaderUI();
    }

    /**
     * Skipped when the fragment is not attached, because getString would throw once a late result
     * arrives after detach.
     */
    private void updateHeaderUI() {
        if (getActivity() != null) {
            if (wallet != null) {
                // The bonus count is converted to a string before being inserted into the
                // localized format.
                btnBonusConversion.setText(String.format(getString(R.string.transaction_bonuses_count_format), String.valueOf(wallet.getCurrentBonus())));
                btnBonusConversion.setVisibility(View.VISIBLE);
                // Balances are printed with String.valueOf plus the currency suffix, without the
                // adapter's decimal formatting.
                tvAvailableAmount.setText(String.valueOf(wallet.getCurrentBalance()).concat(getString(R.string.transaction_rub_acronym)));
                tvAccruedAmount.setText(String.valueOf(wallet.getAccruedBalance()).concat(getString(R.string.transaction_rub_acronym)));
                tvExpectedAmount.setText(String.valueOf(wallet.getExpectedBalance()).concat(getString(R.string.transaction_rub_acronym)));
            } else {
                btnBonusConversion.setText(null);
                btnBonusConversion.setVisibility(View.GONE);
                tvAvailableAmount.setText(null);
                tvAccruedAmount.setText(null);
                tvExpectedAmount.setText(null);
            }
            // Withdrawal is only possible once a wallet has loaded.
            btnWithdrawals.setEnabled(wallet != null);
        }
    }

    /**
     * A null user is ignored silently; a user with incomplete info gets a message instead of the
     * withdraw screen.
     */
    private void withdrawMoney(User user) {
        if (user != null) {
            if (user.isUserInfoFilled()) {
                getActivityDelegate().displayContentFragment(new WithdrawFragment());
            } else {
                showInfoMessage(R.string.error_message_fill_user_data_to_withdraw_money);
            }
        }
    }

    private void loadWallet() {
        // Unfiltered load; the public overload below takes filter values, and both delegate to the
        // Single-based version.
        loadWallet(getDataManager().getWallet());
    }

    public void loadWallet(List<Integer> types, Long dateStart, Long dateFinal) {
        loadWallet(getDataManager().getWallet(types, dateStart, dateFinal));
    }

    /**
     * Shows progress, subscribes, and on success or failure hides progress first; on error the
     * wallet is left unchanged and only the message is shown.
     */
    private void loadWallet(Single<Wallet> singleRequest) {
        showProgressBar();
        singleRequest.subscribe(wallet -> {
            hideProgressBar();
            setWallet(wallet);
        }, error -> {
            hideProgressBar();
            showInfoMessage(error.getLocalizedMessage());
        });
    }

    /**
     * Used only when no cached user exists; the fetched user continues the withdrawal flow.
     */
    private void loadUser() {
        showProgressBar();
        getDataManager().getMyUser().subscribe(user -> {
            hideProgressBar();
            withdrawMoney(user);
        }, error -> {
            hideProgressBar();
            showInfoMessage(error.getLocalizedMessage());
        });
    }

    // VIEW HOLDER
    private static class ViewHolder {
        private TextView tvTransactionTitle;
        private TextView tvDescription;
        private TextView tvAmount;
        private TextView tvStatusDate;
        private TextView tvAmountApproveDate;
    }

    private class TransactionsAdapter extends ListAdapter<Transaction> {

        /**
         * Pattern "#.##" drops trailing zeros and keeps at most two decimals, so 100.0 prints as
         * 100 and 2.5 as 2.5.
         */
        private NumberFormat numberFormat;

        public TransactionsAdapter(Context context, List<Transaction> items) {
            super(context, items);
            numberFormat = new DecimalFormat("#.##");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            TextView tvTransactionTitle;
            TextView tvDescription;
            TextView tvAmount;
            TextView tvStatusDate;
            TextView tvAmountApproveDate;

            // A fresh row is inflated and its holder attached only when there is no recycled view;
            // a recycled row already carries its holder in the tag.
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.list_item_transaction_old, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tvTransactionTitle = itemView.findViewById(R.id.text_view_transaction_text_action);
                viewHolder.tvDescription = itemView.findViewById(R.id.text_view_transaction_account);
                viewHolder.tvAmount = itemView.findViewById(R.id.text_view_transaction_amount);
                viewHolder.tvStatusDate = itemView.findViewById(R.id.text_view_transaction_status_date);
                viewHolder.tvAmountApproveDate = itemView.findViewById(R.id.text_view_transaction_amount_approve_date);

                itemView.setTag(viewHolder);
            }
            ViewHolder itemHolder = (ViewHolder) itemView.getTag();
            tvTransactionTitle = itemHolder.tvTransactionTitle;
            tvDescription = itemHolder.tvDescription;
            tvAmount = itemHolder.tvAmount;
            tvStatusDate = itemHolder.tvStatusDate;
            tvAmountApproveDate = itemHolder.tvAmountApproveDate;

            // items is the list held by the base adapter, replaced through setItems.
            Transaction transaction = items.get(position);
            // type 0: payment, type 1: write-off or tax
            switch (transaction.getType()) {
                case Transaction.TYPE_PAYMENT: {
                    tvTransactionTitle.setText(R.string.transaction_type_payment);
                    tvDescription.setText(transaction.getMissionTitle());
                    break;
                }
                case Transaction.TYPE_WRITE_OFF: {
                    // A tax write-off shows the tax value in its title and names the payout method
                    // by account type; an unknown type clears the description so recycled text
                    // does not remain.
                    if (transaction.isTax()) {
                        tvTransactionTitle.setText(getString(R.string.transaction_type_tax_format, numberFormat.format(transaction.getTax())));
                        switch (transaction.getAccountType()) {
                            case PaymentAccount.TYPE_YANDEX: {
                                tvDescription.setText(R.string.transaction_tax_type_yandex);
                                break;
                            }
                            case PaymentAccount.TYPE_BANK_CARD: {
                                tvDescription.setText(R.string.transaction_tax_type_bank_card);
                                break;
                            }
                            case PaymentAccount.TYPE_PHONE_NUMBER: {
                                tvDescription.setText(R.string.transaction_tax_type_phone);
                                break;
                            }
                            case PaymentAccount.TYPE_BANK_ACCOUNT: {
                                tvDescription.setText(R.string.transaction_tax_type_bank_account);
                                break;
                            }
                            default: {
                                tvDescription.setText(null);
                            }
                        }
                        break;
                    } else {
                        // A plain write-off names the destination account number.
                        tvTransactionTitle.setText(R.string.transaction_type_write_off);
                        tvDescription.setText(getString(R.string.transaction_writeoff_to_account, transaction.getAccountNumber()));
                    }
                    break;
                }
            }
            // Amounts use the same two-decimal format plus the currency suffix; color depends on
            // status and type.
            tvAmount.setText(numberFormat.format(transaction.getAmount()).concat(getString(R.string.transaction_rub_acronym)));
            tvAmount.setTextColor(getAmountColor(itemView.getResources(), transaction));

            // The status label is prefixed only when the status is a valid index; for example with
            // three labels, status 1 gives the second label plus the date, while -1 or 3 gives the
            // date alone.
            String status = "";
            if (transaction.getStatus() >= 0 && transaction.getStatus() < statuses.length) {
                status = status.concat(statuses[transaction.getStatus()]);
            }
            // The start date is rendered in the device's default time zone.
            status = status.concat(DateHelper.humanReadableDateTime(transaction.getDateStart(),
                    TimeZone.getDefault().getID()));
            tvStatusDate.setText(status);

            // The approve-date line is shown only when a date exists, and hidden otherwise so
            // recycled rows do not keep an old value.
            if (transaction.getTransactionApproveDate() != null) {
                tvAmountApproveDate.setText(getString(R.string.transaction_amount_approve_date,
                        DateHelper.humanReadableDateTime(transaction.getTransactionApproveDate())));
                tvAmountApproveDate.setVisibility(View.VISIBLE);
            } else {
                tvAmountApproveDate.setVisibility(View.GONE);
            }

            return itemView;
        }

        /**
         * An error status takes priority over type: a failed write-off gets the error color, not
         * the write-off color; any non-write-off type gets the payment color.
         */
        private int getAmountColor(Resources resources, Transaction transaction) {
            if (transaction.getStatus() == Transaction.STATUS_ERROR) {
                return resources.getColor(R.color.wallet_error_text_color);
            } else {
                if (transaction.getType() == Transaction.TYPE_WRITE_OFF) {
                    return resources.getColor(R.color.wallet_type_write_off_text_color);
                } else {
                    return resources.getColor(R.color.wallet_type_payment_text_color);
                }
            }
        }
    }
}
