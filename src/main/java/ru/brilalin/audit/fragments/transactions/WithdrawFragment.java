/*
 * Runs a money withdrawal screen: it loads payment types through the parent class, then the user's
 * payment accounts, and shows them in a spinner with a trailing hint entry. The balance is fetched
 * on every resume. Typing an amount or picking an account recomputes a tax preview. The withdraw
 * button checks the amount, the account, its country and the balance before it sends the request
 * through the data manager and notifies the host activity. Account loading waits for payment
 * types, because accounts are filtered by their type's enabled flag; leaving for account editing
 * clears the cached accounts so they are reloaded on return.
 */
package ru.brilalin.audit.fragments.transactions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.fragments.user.payments.EditPaymentAccountFragment;
import ru.brilalin.audit.fragments.user.payments.PaymentAccountsFragment;
import ru.brilalin.audit.fragments.user.payments.PaymentTypesFragment;
import ru.brilalin.audit.models.PaymentAccount;
import ru.brilalin.audit.models.PaymentType;
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment;
import ru.gk.commoncomponents.helpers.StringHelper;

public class WithdrawFragment extends PaymentTypesFragment implements ConfirmDialogFragment.ConfirmDialogListener {

	/**
	 * Request codes passed to the confirm dialogs so onConfirmButtonClicked can tell which
	 * question the user answered.
	 */
	public static final int REQUEST_CODE_ADD_PAYMENT_ACCOUNT = 1001;
	public static final int REQUEST_CODE_EDIT_PAYMENT_ACCOUNT = 1002;

	private TextView currentBalanceTextView;
	private EditText editTextAmount;
	private Spinner spinnerAccount;
	private View btnWithdraw;
	private TextView tvPaymentTypeInfo;
	private View taxLayout;
	private TextView tvPaymentAmount;
	private TextView tvTaxAmount;

	/**
	 * Rebuilt whenever adapterList changes; its item list always ends with a hint SpinnerItem.
	 */
	private MySpinnerAdapter adapter;
	private ArrayList<SpinnerItem> adapterList;

	/**
	 * Null means not loaded yet; an empty list means loaded but the user has none, which the
	 * spinner touch listener turns into an offer to add one.
	 */
	private List<PaymentAccount> paymentAccounts;

	public interface WithdrawFragmentListener {
		void onTransactionCreated();
	}

	private WithdrawFragmentListener listener;

	/**
	 * Stays null until the first balance response, so the balance label and the over-balance check
	 * are skipped until then.
	 */
	private Integer balance = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_withdraw, container, false);
		currentBalanceTextView = (TextView) view.findViewById(R.id.text_view_withdraw_available_amount);
		editTextAmount = (EditText) view.findViewById(R.id.edit_text_withdraw_amount);
		spinnerAccount = (Spinner) view.findViewById(R.id.spinner_withdraw_account);
		btnWithdraw = view.findViewById(R.id.btn_withdraw);
		tvPaymentTypeInfo = (TextView) view.findViewById(R.id.payment_type_info);
		taxLayout = view.findViewById(R.id.tax_layout);
		tvPaymentAmount = (TextView)view.findViewById(R.id.payment_amount_with_tax);
		tvTaxAmount = (TextView)view.findViewById(R.id.payment_tax_amount);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Accounts are loaded only once types exist, since setPaymentAccounts needs
		// findPaymentType; when types are still missing, onPaymentTypesSet starts the account load
		// after they arrive.
		if (paymentTypes == null) {
			loadPaymentTypes(true);
		}
		else {
			if(paymentAccounts == null || paymentAccounts.size() == 0) {
				loadPaymentAccounts();
			}
		}

		// Reuses an item list kept from an earlier view of this fragment, so the spinner can be
		// filled without waiting for a reload.
		if (adapterList != null) {
			adapter = new MySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, adapterList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		else {
			adapter = null;
		}

		if (adapter != null) {
			spinnerAccount.setAdapter(adapter);
			// Index size - 1 is the hint item, so no real account starts out selected.
			spinnerAccount.setSelection(adapterList.size() - 1);
		}

		btnWithdraw.setOnClickListener(withdrawButtonClickListener);
		editTextAmount.addTextChangedListener(amountEditTextWatcher);
		spinnerAccount.setOnItemSelectedListener(spinnerOnItemSelectedListener);
		spinnerAccount.setOnTouchListener(spinnerOnTouchListener);

		updateCurrentBalanceText();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, so the balance is refreshed after returning from other screens,
		// such as after a withdrawal.
		getBalance();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideSoftKeyboard();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement WithdrawFragmentListener; otherwise attaching fails
			// at once with a message naming the required interface.
			listener = (WithdrawFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() +
					" must implement " + WithdrawFragmentListener.class.getName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a result that arrives after detaching does not call back into the old
		// activity.
		listener = null;
	}

	@Override
	public String fragmentTitle() {
		// Reads the title from the application's resources, so it does not depend on the fragment
		// being attached.
		return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_withdraw_money);
	}

	@Override
	public void onConfirmButtonClicked(int requestCode) {
		if (requestCode == REQUEST_CODE_ADD_PAYMENT_ACCOUNT){
			getActivityDelegate().displayContentFragment(new PaymentAccountsFragment());
		}

		else if (requestCode == REQUEST_CODE_EDIT_PAYMENT_ACCOUNT) {
			// Reached from the missing-country dialog; nothing opens if no account is selected or
			// its payment type is unknown or disabled.
			PaymentAccount account = ((SpinnerItem) spinnerAccount.getSelectedItem()).getPaymentAccount();

			if (account == null) return;

			PaymentType type = findPaymentType(account.getType());

			if (type == null || !type.isEnabled()) return;

			// Dropping the cached accounts and items makes onActivityCreated load them again when
			// this screen is shown after editing, so the edited account is picked up.
			paymentAccounts = null;
			adapterList = null;

			EditPaymentAccountFragment fragment = EditPaymentAccountFragment.newInstance(account);
			getActivityDelegate().displayContentFragment(fragment);
		}
	}

	@Override
	public void onCancelButtonClicked(int requestCode) {
		// Nothing to do here
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {
		// Nothing to do here
	}

	/**
	 * Keeps only accounts whose payment type is known and enabled, then appends the hint. Example:
	 * three accounts, one of a disabled type, give two account items plus the hint, so the adapter
	 * reports two entries and index 2 is selected. With null input, the previous adapterList, if
	 * any, is reused.
	 */
	private void setPaymentAccounts(List<PaymentAccount> accounts) {
		paymentAccounts = accounts;

		if (paymentAccounts != null) {
			adapterList = new ArrayList<>();

			for (PaymentAccount account: accounts) {
				PaymentType type = findPaymentType(account.getType());

				if (type != null && type.isEnabled()) {
					adapterList.add(new SpinnerItem(account, false));
				}
			}

			adapterList.add(new SpinnerItem(null, true));
		}

		if (adapterList != null) {
			adapter = new MySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, adapterList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAccount.setAdapter(adapter);
			spinnerAccount.setSelection(adapterList.size() - 1);
		}
	}

	@Override
	protected void onPaymentTypesSet(List<PaymentType> types) {
		super.onPaymentTypesSet(types);

		// Avoids a second request when accounts are already loaded.
		if(paymentAccounts == null || paymentAccounts.size() == 0) {
			loadPaymentAccounts();
		}
	}

	private void updateCurrentBalanceText() {
		// getString needs an attached fragment, and the balance is unknown before the first
		// response.
		if (balance != null && getActivity() != null) {
			currentBalanceTextView.setText(getString(R.string.my_purse_available)
					+ " " + balance + getString(R.string.transaction_rub_acronym));
		}
	}

	private void updatePaymentAmountUI() {

		// Only a position that falls inside the loaded accounts is read, so the hint position and
		// an empty spinner both hide the tax block.
		int position = spinnerAccount.getSelectedItemPosition();
		PaymentAccount account = null;

		if (position != Spinner.INVALID_POSITION &&
				paymentAccounts != null && position < paymentAccounts.size()) {
			account = adapterList.get(position).getPaymentAccount();
		}

		if (account != null) {
			PaymentType type = findPaymentType(account.getType());

			try {
				// Empty or non-numeric text, or a number too large for int, throws here; the catch
				// logs it to Crashlytics and hides the tax block.
				int amount = Integer.valueOf(editTextAmount.getText().toString());

				if (amount > 0 && type != null) {
					taxLayout.setVisibility(View.VISIBLE);
					// Tax is a percentage of the amount. Example: amount 1000 and tax 2.5 give
					// 25.0, shown as "25", with "975" as the payout; "#.##" drops trailing zeros
					// and keeps at most two decimals.
					double tax = (double) amount * type.getTax() / 100d;

					NumberFormat formatter = new DecimalFormat("#.##");

					tvPaymentAmount.setText(getString(R.string.wallet_payment_amount_format,
							formatter.format(amount - tax)));

					tvTaxAmount.setText(getString(R.string.wallet_tax_amount_format,
							formatter.format(tax)));
				}

				else {
					taxLayout.setVisibility(View.GONE);
				}
			}

			catch (Exception e) {
				Crashlytics.logException(e);
				taxLayout.setVisibility(View.GONE);
			}
		}

		else {
			taxLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only for a non-null account with a non-blank country code. For a blank code it
	 * also opens a confirm dialog tagged REQUEST_CODE_EDIT_PAYMENT_ACCOUNT, so a positive answer
	 * leads into account editing through onConfirmButtonClicked.
	 */
	private boolean checkPaymentAccountCountry(@Nullable PaymentAccount account) {
		if (account != null) {
			if (StringHelper.isEmptyOrWhitespaced(account.getCountryCode())) {
				Bundle args = new Bundle();
				args.putInt("key_dialog_request_code", REQUEST_CODE_EDIT_PAYMENT_ACCOUNT);
				args.putString("key_dialog_text",
						getString(R.string.wallet_payment_account_country_not_specified_message));

				ConfirmDialogFragment dialog = new ConfirmDialogFragment();
				dialog.setArguments(args);
				dialog.show(getChildFragmentManager(), null);
				return false;
			}

			else {
				return true;
			}
		}

		else {
			return false;
		}
	}

	private void loadPaymentAccounts() {
		showProgressBar();

		getDataManager().getPaymentAccounts()
				.subscribe(accounts -> {
					hideProgressBar();
					// The response can arrive after the fragment is detached, and
					// setPaymentAccounts needs the activity to build the adapter.
					if (getActivity() == null) return;
					setPaymentAccounts(accounts);
				}, e -> {
					hideProgressBar();
					showInfoMessage(e.getLocalizedMessage());
				});
	}

	private void getBalance() {
		showProgressBar();

		getDataManager().getAgentBalance()
				.subscribe(agentBalance -> {
					hideProgressBar();
					balance = agentBalance;
					updateCurrentBalanceText();
				}, e -> {
					hideProgressBar();
					showInfoMessage(e.getLocalizedMessage());
				});
	}

	/**
	 * The success path leaves the withdraw button disabled and hands control to the listener; only
	 * the error path enables it again.
	 */
	private void withdrawMoney(int amount, int accountId) {
		showProgressBar();

		getDataManager().withdrawMoney(amount, accountId)
				.subscribe(b -> {
					hideProgressBar();
					showInfoMessage(R.string.transaction_successful);

					if (listener != null) {
						listener.onTransactionCreated();
					}

				}, e -> {
					hideProgressBar();
					showInfoMessage(e.getLocalizedMessage());
					btnWithdraw.setEnabled(true);
				});
	}

	private View.OnTouchListener spinnerOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only when accounts have loaded and the list is empty. Returning true consumes
			// the touch, so an empty drop-down does not open and the add-account question is shown
			// instead. While accounts are still null the touch passes through.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (paymentAccounts != null && paymentAccounts.size() == 0) {
					ConfirmDialogFragment.showConfirmDialog(R.string.wallet_payment_accounts_empty_message,
							R.string.question_yes, R.string.question_no, REQUEST_CODE_ADD_PAYMENT_ACCOUNT,
							getActivity(), getChildFragmentManager());
					return true;
				}
			}

			return false;
		}
	};

	private AdapterView.OnItemSelectedListener spinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The selected view is grey for the hint and black for a real account.
			if(adapterList.get(position).isHint()) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.GRAY);
			}

			else {
				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);

				PaymentAccount account = adapterList.get(position).getPaymentAccount();
				// Called for its dialog side effect, so a missing country is flagged as soon as
				// the account is picked; the result is ignored here and checked again on withdraw.
				checkPaymentAccountCountry(account);
				PaymentType paymentType = null;

				if (account != null && paymentTypes != null) {
					paymentType = findPaymentType(account.getType());
				}

				if (paymentType != null) {
					tvPaymentTypeInfo.setVisibility(View.VISIBLE);

					// The "#" pattern rounds the tax percentage to a whole number for the info
					// line, unlike the two-decimal preview.
					DecimalFormat f = new DecimalFormat("#");

					tvPaymentTypeInfo.setText(getString(
							R.string.wallet_payment_type_info_format,
							f.format(paymentType.getTax()),
							String.valueOf(paymentType.getMinBalanceForWithdraw())));
				}

				else {
					tvPaymentTypeInfo.setVisibility(View.GONE);
				}

				// Refreshes the tax preview for the newly selected account's rate.
				updatePaymentAmountUI();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			tvPaymentTypeInfo.setVisibility(View.GONE);
		}
	};

	private TextWatcher amountEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Every edit to the amount recomputes the tax preview.
			updatePaymentAmountUI();
		}
	};

	private View.OnClickListener withdrawButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabled at once so repeated taps cannot send duplicate requests; each early return
			// below enables it again.
			v.setEnabled(false);
			hideSoftKeyboard();

			if (StringHelper.isEmptyOrWhitespaced(editTextAmount.getText().toString())){
				showInfoMessage(R.string.transaction_enter_withdraw_amount);
				v.setEnabled(true);
				return;
			}

			// Accepts digits only, so "12a", "-5" and "1.5" are rejected here; "0" passes and is
			// caught by the zero check below.
			if (!editTextAmount.getText().toString().matches("\\d+")){
				showInfoMessage(R.string.transaction_withdraw_summ_is_incorrect);
				v.setEnabled(true);
				return;
			}

			// The item list always holds the hint, so size 1 means no usable account, and the last
			// position means the hint is selected.
			if (spinnerAccount.getSelectedItemPosition() == AdapterView.INVALID_POSITION ||
					adapterList == null ||
					adapterList.size() <= 1 ||
					spinnerAccount.getSelectedItemPosition() == adapterList.size() - 1) {
				showInfoMessage(R.string.transaction_select_payment_account);
				v.setEnabled(true);
				return;
			}

			PaymentAccount account = ((SpinnerItem)spinnerAccount.getSelectedItem()).getPaymentAccount();

			if (!checkPaymentAccountCountry(account)) {
				v.setEnabled(true);
				return;
			}

			try {
				// A digit string too large for int, such as "99999999999", throws and is reported
				// as an incorrect amount.
				int amount = Integer.valueOf(editTextAmount.getText().toString());

				// The balance limit applies only once the balance has loaded; with balance 500, an
				// amount of 600 stops here.
				if (balance != null && amount > balance) {
					showInfoMessage(R.string.transaction_withdraw_amount_is_greater_than_balance);
					v.setEnabled(true);
					return;
				}

				if (amount <= 0) {
					showInfoMessage(R.string.transaction_withdraw_amount_should_be_greater_than_zero);
					v.setEnabled(true);
					return;
				}

				withdrawMoney(amount, account.getIdentifier());
			}

			catch (Exception e) {
				Crashlytics.logException(e);
				showInfoMessage(R.string.transaction_withdraw_summ_is_incorrect);
				v.setEnabled(true);
			}
		}
	};

	/**
	 * Wraps the item list so the final hint item is never offered as a choice.
	 */
	private static class MySpinnerAdapter extends ArrayAdapter<SpinnerItem> {

		public MySpinnerAdapter(Context context, int resource, List<SpinnerItem> objects) {
			super(context, resource, objects);
		}

		// The last item is the hint, so it is hidden from the drop-down list
		@Override
		public int getCount() {
			// Reporting one fewer item hides the trailing hint from the drop-down; with a list of
			// three items, only positions 0 and 1 are offered.
			return super.getCount() - 1;
		}

		@Override
		public SpinnerItem getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}
	}

	private static class SpinnerItem {
		/**
		 * Marks the placeholder entry, which carries a null account.
		 */
		private final boolean isHint;
		private final PaymentAccount paymentAccount;

		private SpinnerItem(PaymentAccount paymentAccount,
							boolean isHint) {
			this.paymentAccount = paymentAccount;
			this.isHint = isHint;
		}

		public boolean isHint() {
			return isHint;
		}

		public PaymentAccount getPaymentAccount() {
			return paymentAccount;
		}

		@Override
		public String toString() {
			// The text shown by the spinner: the hint text, or a type label followed by ": " and
			// the account number.
			if (isHint) {
				return AuditApplication.Companion.getInstance().getString(R.string.payment_account_hint);
			}

			else {
				if (paymentAccount != null) {
					switch (paymentAccount.getType()) {
						case PaymentAccount.TYPE_BANK_ACCOUNT: {
							return AuditApplication.Companion.getInstance().getResources()
									.getString(R.string.payment_account_bank_account)
									.concat(": ").concat(paymentAccount.getAccountNumber());
						}

						case PaymentAccount.TYPE_BANK_CARD: {
							return AuditApplication.Companion.getInstance().getResources()
									.getString(R.string.payment_account_bank_card)
									.concat(": ").concat(paymentAccount.getAccountNumber());
						}

						case PaymentAccount.TYPE_YANDEX: {
							return AuditApplication.Companion.getInstance().getResources()
									.getString(R.string.payment_account_yandex_money)
									.concat(": ").concat(paymentAccount.getAccountNumber());
						}

						case PaymentAccount.TYPE_PHONE_NUMBER: {
							return AuditApplication.Companion.getInstance().getResources()
									.getString(R.string.payment_account_phone_number)
									.concat(": ").concat(paymentAccount.getAccountNumber());
						}
					}
				}

				// A non-hint item with a null account or an unlisted type shows as empty text.
				return "";
			}
		}
	}

}
