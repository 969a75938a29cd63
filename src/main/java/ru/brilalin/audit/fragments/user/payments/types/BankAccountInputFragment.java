/*
 * Input form for a bank account payment method. Besides the shared account number field, it has
 * fields for bank name, city, identification code and correspondent account. newInstance either
 * presets only the number, or copies all four bank fields from an existing account into the
 * arguments; onActivityCreated then moves them into the fields. validateInputs checks the base
 * rule and then each field in order, stopping at the first failure with a message.
 * getPaymentAccountParams adds the four fields to the base map.
 */
package ru.brilalin.audit.fragments.user.payments.types;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Map;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.PaymentAccount;
import ru.gk.commoncomponents.helpers.StringHelper;

public class BankAccountInputFragment extends BasePaymentAccountInputFragment {

    /**
     * Each name serves both as an argument key and as a request parameter name, so renaming one
     * changes both the bundle and the request.
     */
    private static final String KEY_REQUEST_BANK_NAME_PARAM_NAME = "bankName";
    private static final String KEY_REQUEST_BANK_CITY_PARAM_NAME = "bankCity";
    private static final String KEY_REQUEST_BANK_IDENTIFICATION_CODE_PARAM_NAME = "bankIdentificationCode";
    private static final String KEY_REQUEST_BANK_CORRESPONDENT_ACCOUNT_PARAM_NAME = "bankCorAccount";

    private EditText etBankName;
    private EditText etBankCity;
    private EditText etBankIdentificationCode;
    private EditText etBankCorrespondentAccount;

    public BankAccountInputFragment() {
        // Required empty public constructor
    }

    /**
     * Presets only the account number; the bank fields start empty because their keys are absent
     * from the arguments.
     */
    public static BankAccountInputFragment newInstance(@Nullable String presetAccountNumber) {
        BankAccountInputFragment fragment = new BankAccountInputFragment();
        Bundle args = getFilledArguments(presetAccountNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for editing: copies the account number and all four bank fields into the arguments.
     */
    public static BankAccountInputFragment newInstance(@NonNull PaymentAccount paymentAccount) {
        BankAccountInputFragment fragment = new BankAccountInputFragment();
        Bundle args = getFilledArguments(paymentAccount.getAccountNumber());
        args.putString(KEY_REQUEST_BANK_NAME_PARAM_NAME, paymentAccount.getBankName());
        args.putString(KEY_REQUEST_BANK_CITY_PARAM_NAME, paymentAccount.getBankCity());
        args.putString(KEY_REQUEST_BANK_IDENTIFICATION_CODE_PARAM_NAME, paymentAccount.getBankIdentificationCode());
        args.putString(KEY_REQUEST_BANK_CORRESPONDENT_ACCOUNT_PARAM_NAME, paymentAccount.getBankCorrespondentAccount());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_bank_account_input, container, false);
        etBankName = (EditText) result.findViewById(R.id.edit_text_bank_name);
        etBankCity = (EditText) result.findViewById(R.id.edit_text_bank_city);
        etBankIdentificationCode = (EditText) result.findViewById(R.id.edit_text_bank_identification_code);
        etBankCorrespondentAccount = (EditText) result.findViewById(R.id.edit_text_bank_correspondent_account);
        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The base finds tvAccountNumber in onViewCreated, which runs before this method; the null
        // check covers a layout without that field.
        if (tvAccountNumber != null) {
            tvAccountNumber.setHint(getString(R.string.payment_account_input_bank_account));
            tvAccountNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        Bundle arguments = getArguments();
        // Bank fields are filled from the arguments; a key not set by newInstance yields null.
        if (arguments != null) {
            etBankName.setText(arguments.getString(KEY_REQUEST_BANK_NAME_PARAM_NAME));
            etBankCity.setText(arguments.getString(KEY_REQUEST_BANK_CITY_PARAM_NAME));
            etBankIdentificationCode.setText(arguments.getString(KEY_REQUEST_BANK_IDENTIFICATION_CODE_PARAM_NAME));
            etBankCorrespondentAccount.setText(arguments.getString(KEY_REQUEST_BANK_CORRESPONDENT_ACCOUNT_PARAM_NAME));
        }
    }

    @Override
    public boolean validateInputs() {
        if (!super.validateInputs()) {
            return false;
        }
        // The account number must be exactly 20 digits and nothing else, because matches tests the
        // whole string. "12345678901234567890" passes; 19 digits, or a space anywhere, fails.
        String accountNumber = getCurrentEnteredAccountNumber();
        if (StringHelper.isEmptyOrWhitespaced(accountNumber) || !accountNumber.matches("\\d{20}")) {
            showInfoMessage(R.string.payment_account_bank_account_incorrect_number_of_digits);
            return false;
        }
        // Name and city only need some non-blank text.
        if (StringHelper.isEmptyOrWhitespaced(etBankName.getText().toString())) {
            showInfoMessage(R.string.payment_account_enter_bank_name);
            return false;
        }
        if (StringHelper.isEmptyOrWhitespaced(etBankCity.getText().toString())) {
            showInfoMessage(R.string.payment_account_enter_bank_city);
            return false;
        }
        // The identification code must be exactly 9 digits: "123456789" passes, "12345678" fails.
        // The correspondent account, like the account number, must be exactly 20 digits.
        if (!etBankIdentificationCode.getText().toString().matches("\\d{9}")) {
            showInfoMessage(R.string.payment_account_bank_identification_code_incorrect_number_of_digits);
            return false;
        }
        if (!etBankCorrespondentAccount.getText().toString().matches("\\d{20}")) {
            showInfoMessage(R.string.payment_account_incorrect_bank_correspondent_account);
            return false;
        }
        return true;
    }

    @CallSuper
    @NonNull
    @Override
    public Map<String, Object> getPaymentAccountParams() {
        // Starts from the base map, which holds accountNumber when the field exists. Text is sent
        // as typed, without trimming.
        Map<String, Object> params = super.getPaymentAccountParams();
        params.put(KEY_REQUEST_BANK_NAME_PARAM_NAME, etBankName.getText().toString());
        params.put(KEY_REQUEST_BANK_CITY_PARAM_NAME, etBankCity.getText().toString());
        params.put(KEY_REQUEST_BANK_IDENTIFICATION_CODE_PARAM_NAME, etBankIdentificationCode.getText().toString());
        params.put(KEY_REQUEST_BANK_CORRESPONDENT_ACCOUNT_PARAM_NAME, etBankCorrespondentAccount.getText().toString());
        return params;
    }
}
