/*
 * Phone-number form on the shared simple input layout. It sets a phone hint and the phone input
 * type. After the base non-blank check, it requires the whole text to match the platform's
 * Patterns.PHONE expression.
 */
package ru.brilalin.audit.fragments.user.payments.types;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.brilalin.audit.R;

public class PhoneNumberInputFragment extends BasePaymentAccountInputFragment {

    public PhoneNumberInputFragment() {
        // Required empty public constructor
    }

    public static PhoneNumberInputFragment newInstance(@Nullable String presetAccountNumber) {
        PhoneNumberInputFragment fragment = new PhoneNumberInputFragment();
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

        if (tvAccountNumber != null) {
            tvAccountNumber.setHint(getString(R.string.payment_account_input_phone_number));
            // The phone input type asks the keyboard for a dial-pad style layout instead of a
            // plain digit or text keyboard.
            tvAccountNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    @Override
    public boolean validateInputs() {
        // The extra null check returns false without showing any message when the field is
        // missing.
        if (!super.validateInputs() || tvAccountNumber == null) {
            return false;
        }
        String phone = tvAccountNumber.getText().toString();
        // matcher().matches() needs the entire text to fit the pattern, not just part of it.
        if (!Patterns.PHONE.matcher(phone).matches()) {
            showInfoMessage(R.string.payment_account_phone_number_incorrect_input);
            return false;
        }
        return true;
    }
}
