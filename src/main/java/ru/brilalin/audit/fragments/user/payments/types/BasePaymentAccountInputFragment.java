/*
 * Shared base for the payment account input forms. It stores an optional preset number in the
 * arguments and finds the common number field when the view is created. It fills that field only
 * on first creation, and supplies the non-blank check and the accountNumber request parameter that
 * subclasses extend.
 */
package ru.brilalin.audit.fragments.user.payments.types;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.brilalin.audit.R;
import ru.brilalin.audit.fragments.BaseFragment;

public abstract class BasePaymentAccountInputFragment extends BaseFragment {

    protected static final String KEY_ACCOUNT_NUMBER = "KEY_ACCOUNT_NUMBER";

    protected static final String KEY_REQUEST_ACCOUNT_NUMBER_PARAM_NAME = "accountNumber";

    protected TextView tvAccountNumber;

    public BasePaymentAccountInputFragment() {
        // Required empty public constructor
    }

    /**
     * A null number is stored as is, and getPresetAccountNumber then returns null.
     */
    public static Bundle getFilledArguments(@Nullable String accountNumber) {
        Bundle args = new Bundle();
        args.putString(KEY_ACCOUNT_NUMBER, accountNumber);
        return args;
    }

    @Override
    public String fragmentTitle() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAccountNumber = (TextView) view.findViewById(R.id.edit_text_number);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on first creation; after recreation the field keeps its restored text rather than
        // the preset.
        if (tvAccountNumber != null && savedInstanceState == null) {
            tvAccountNumber.setText(getPresetAccountNumber());
        }
    }

    /**
     * Subclasses run this first and stop if it returns false.
     */
    @CallSuper
    public boolean validateInputs() {
        if (tvAccountNumber == null) {
            return false;
        }
        // "\\s*" matches empty or whitespace-only text, so "" and "   " are rejected, while " 1"
        // passes this check.
        if (tvAccountNumber.getText().toString().matches("\\s*")) {
            showInfoMessage(R.string.payment_account_incorrect_account_number);
            return false;
        }
        return true;
    }

    @CallSuper
    @NonNull
    public Map<String, Object> getPaymentAccountParams() {
        // A new map on every call; subclasses add their own fields to it.
        Map<String, Object> params = new HashMap<>();

        String accountNumber = getCurrentEnteredAccountNumber();
        if (accountNumber != null) {
            params.put(KEY_REQUEST_ACCOUNT_NUMBER_PARAM_NAME, accountNumber);
        }

        return params;
    }

    @Nullable
    protected String getPresetAccountNumber() {
        Bundle args = getArguments();
        return args != null ? args.getString(KEY_ACCOUNT_NUMBER) : null;
    }

    @Nullable
    public String getCurrentEnteredAccountNumber() {
        // Null only before onViewCreated has found the field, or when the layout lacks it.
        return tvAccountNumber != null ? tvAccountNumber.getText().toString() : null;
    }
}
