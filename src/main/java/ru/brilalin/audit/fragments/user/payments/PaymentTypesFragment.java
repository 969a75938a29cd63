/*
 * Base for payment screens that need the list of payment types. It requests the types from the
 * data manager, keeps them across recreation through the saved-instance bundle, and looks up a
 * type by id. Subclasses call loadPaymentTypes and react in onPaymentTypesSet, which runs after
 * the field has been updated.
 */
package ru.brilalin.audit.fragments.user.payments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.models.PaymentType;

public abstract class PaymentTypesFragment extends BaseFragment {

    private static final String KEY_PAYMENT_TYPES = "KEY_PAYMENT_TYPES";

    protected List<PaymentType> paymentTypes;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (paymentTypes != null) {
            // Copied into an ArrayList because putParcelableArrayList takes one. Nothing is saved
            // while the types are unloaded, so onCreate then leaves the field null.
            outState.putParcelableArrayList(KEY_PAYMENT_TYPES, new ArrayList<>(paymentTypes));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PAYMENT_TYPES)) {
            paymentTypes = savedInstanceState.getParcelableArrayList(KEY_PAYMENT_TYPES);
        }
    }

    private void setPaymentTypes(List<PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
        // The field is set first, so subclass hooks that call findPaymentType already see the new
        // list.
        onPaymentTypesSet(paymentTypes);
    }

    @Nullable
    protected PaymentType findPaymentType(int type) {
        if (paymentTypes == null) {
            return null;
        }

        for (PaymentType paymentType : paymentTypes) {
            if (paymentType.getPaymentTypeId() == type) {
                return paymentType;
            }
        }

        return null;
    }

    protected void loadPaymentTypes(boolean showProgressBar) {
        if (showProgressBar) {
            showProgressBar();
        }
        // The callback carries whether the bar was shown, so done hides it only in that case.
        GetPaymentTypesCallback callback = new GetPaymentTypesCallback(this, showProgressBar);
        getDataManager().getPaymentTypesTaxes(callback);
    }

    /**
     * Hook that does nothing by default; it is called after each successful load.
     */
    protected void onPaymentTypesSet(List<PaymentType> paymentTypes) {

    }

    /**
     * A static nested class, so it holds no implicit reference to the fragment; it gets the
     * fragment through getReferent.
     */
    private static class GetPaymentTypesCallback extends FragmentRequestCallback<ArrayList<PaymentType>, PaymentTypesFragment> {

        private boolean progressBarShown;

        public GetPaymentTypesCallback(PaymentTypesFragment referent, boolean progressBarShown) {
            super(referent);
            this.progressBarShown = progressBarShown;
        }

        @Override
        public void done(ArrayList<PaymentType> result, Exception error) {
            if (progressBarShown) {
                getReferent().hideProgressBar();
            }
            // On failure the existing types are kept and the error text is shown.
            if (error == null) {
                getReferent().setPaymentTypes(result);
            } else {
                getReferent().showInfoMessage(error.getLocalizedMessage());
            }
        }
    }
}
