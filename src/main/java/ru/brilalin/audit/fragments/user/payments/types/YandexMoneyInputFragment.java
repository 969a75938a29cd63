/*
 * Account-number form for the TYPE_YANDEX payment type on the shared simple input layout. It sets
 * a number hint and a numeric keyboard. After the base non-blank check, it accepts digits only, at
 * least twelve of them.
 */
package ru.brilalin.audit.fragments.user.payments.types;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.brilalin.audit.R;

public class YandexMoneyInputFragment extends BasePaymentAccountInputFragment {

    public YandexMoneyInputFragment() {
        // Required empty public constructor
    }

    public static YandexMoneyInputFragment newInstance(@Nullable String presetAccountNumber) {
        YandexMoneyInputFragment fragment = new YandexMoneyInputFragment();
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
            tvAccountNumber.setHint(getString(R.string.payment_account_input_account_number));
            tvAccountNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public boolean validateInputs() {
        if (!super.validateInputs() || tvAccountNumber == null) {
            return false;
        }
        // There is no upper bound: 12 digits pass and 30 digits pass, while 11 digits or any
        // non-digit character fail.
        if (!tvAccountNumber.getText().toString().matches("\\d{12,}")) {
            showInfoMessage(R.string.payment_account_bank_card_incorrect_number_of_digits);
            return false;
        }

        return true;
    }
}
