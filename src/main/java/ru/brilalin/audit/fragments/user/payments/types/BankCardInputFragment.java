/*
 * Card-number form on the shared simple input layout. It sets a card hint and a numeric keyboard,
 * and after the base non-blank check accepts only 12 to 19 digits.
 */
package ru.brilalin.audit.fragments.user.payments.types;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.brilalin.audit.R;

public class BankCardInputFragment extends BasePaymentAccountInputFragment {

    public BankCardInputFragment() {
        // Required empty public constructor
    }

    public static BankCardInputFragment newInstance(@Nullable String presetAccountNumber) {
        BankCardInputFragment fragment = new BankCardInputFragment();
        Bundle args = getFilledArguments(presetAccountNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_input_payment_account, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the base has preset the number; the field is null only when the layout lacks
        // the shared number field.
        if (tvAccountNumber != null) {
            tvAccountNumber.setHint(getString(R.string.payment_account_input_bank_card));
            tvAccountNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public boolean validateInputs() {
        if (!super.validateInputs() || tvAccountNumber == null) {
            return false;
        }
        // The whole string must match. A 16-digit "1234567890123456" passes; 11 digits, 20 digits,
        // or digits with spaces fail.
        if (!tvAccountNumber.getText().toString().matches("\\d{12,19}")) {
            showInfoMessage(R.string.payment_account_bank_card_incorrect_number_of_digits);
            return false;
        }

        return true;
    }
}
