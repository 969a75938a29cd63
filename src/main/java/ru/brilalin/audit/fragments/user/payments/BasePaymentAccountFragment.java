/*
 * Shared base for the create and edit payment account screens. It owns a country spinner that
 * lists the CIS countries followed by a placeholder, and a child container that holds one input
 * fragment for the chosen account type. onViewCreated finds the spinner, and onActivityCreated
 * fills it, preselecting the country passed under KEY_COUNTRY_CODE. Subclasses call
 * showInputFragment to swap in an input fragment. Before sending, they call validateInputData,
 * getCountryCode and getPaymentAccountParams to check and collect what the user entered.
 */
package ru.brilalin.audit.fragments.user.payments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.neovisionaries.i18n.CountryCode;

import java.util.Map;

import ru.brilalin.audit.R;
import ru.brilalin.audit.fragments.user.payments.types.BasePaymentAccountInputFragment;
import ru.brilalin.audit.helpers.IsoCountryHelper;
import ru.brilalin.audit.other.HintSpinnerAdapter;
import ru.gk.commoncomponents.helpers.StringHelper;

public abstract class BasePaymentAccountFragment extends PaymentTypesFragment {

    /**
     * Argument key for an ISO country code string that preselects the country spinner; subclasses
     * put it into the arguments bundle.
     */
    protected static final String KEY_COUNTRY_CODE = "KEY_COUNTRY_CODE";

    /**
     * Null until onViewCreated, and it stays null if the layout lacks
     * spinner_payment_type_country; setupCountriesSpinner and getCountryCode then do nothing.
     */
    protected Spinner spinnerPaymentAccountCountries;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spinnerPaymentAccountCountries = view.findViewById(R.id.spinner_payment_type_country);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated has looked up the spinner, so the spinner reference is set when
        // the adapter is attached.
        setupCountriesSpinner();
    }

    private void setupCountriesSpinner() {
        if (spinnerPaymentAccountCountries == null) {
            return;
        }

        IsoCountryHelper.Country[] cisCountries = IsoCountryHelper.getCISCountries();

        // One extra slot puts the placeholder text after all countries: with 10 countries, indexes
        // 0 to 9 hold countries and index 10 holds the placeholder.
        Object[] objects = new Object[cisCountries.length + 1];

        System.arraycopy(cisCountries, 0, objects, 0, cisCountries.length);

        // Adding country placeholder
        objects[objects.length - 1] = getString(R.string.user_data_document_info_county);

        HintSpinnerAdapter hintSpinnerAdapter = new HintSpinnerAdapter(getActivity(),
                R.layout.list_item_task_question_spinner_item,
                ru.brilalin.R.id.textView, objects);
        hintSpinnerAdapter.setDropDownViewResource(R.layout.list_item_task_question_dropdown);

        spinnerPaymentAccountCountries.setAdapter(hintSpinnerAdapter);

        String countryCodeFromArgs = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            countryCodeFromArgs = arguments.getString(KEY_COUNTRY_CODE);
        }

        // A missing, empty or whitespace-only code falls through to selecting the placeholder.
        if (!StringHelper.isEmptyOrWhitespaced(countryCodeFromArgs)) {
            // CountryCode.getByCode returns null for an unknown code, which also leads to the
            // placeholder.
            CountryCode countryCode = CountryCode.getByCode(countryCodeFromArgs);

            if (countryCode != null) {
                // Only CIS countries are searched. A valid code outside them matches nothing here,
                // so the spinner keeps the placeholder selected below.
                spinnerPaymentAccountCountries.setSelection(objects.length - 1);
                for (int i = 0; i < cisCountries.length; i++) {
                    IsoCountryHelper.Country c = cisCountries[i];

                    // Compares the alpha-2 form case-insensitively with each helper country code;
                    // the first match replaces the placeholder selection made just above.
                    if (countryCode.getAlpha2().equalsIgnoreCase(c.getCode())) {
                        spinnerPaymentAccountCountries.setSelection(i);
                        break;
                    }
                }
            } else {
                spinnerPaymentAccountCountries.setSelection(objects.length - 1);
            }
        } else {
            spinnerPaymentAccountCountries.setSelection(objects.length - 1);
        }
    }

    /**
     * Checks in order that a real country is chosen and that the current input fragment accepts
     * its inputs. With no country it shows a message and returns false. With no input fragment in
     * the container it returns false without a message.
     */
    protected boolean validateInputData() {
        String countryCode = getCountryCode();

        if (countryCode == null) {
            showInfoMessage(R.string.payment_account_choose_payment_account_country);

            return false;
        }

        boolean inputsValidated = false;

        BasePaymentAccountInputFragment currentInputFragment = getCurrentInputFragment();
        if (currentInputFragment != null) {
            inputsValidated = currentInputFragment.validateInputs();
        }

        return inputsValidated;
    }

    @Nullable
    protected String getCountryCode() {
        if (spinnerPaymentAccountCountries == null) {
            return null;
        }

        String countryCode = null;

        int selectedItemPosition = spinnerPaymentAccountCountries.getSelectedItemPosition();

        if (selectedItemPosition != AdapterView.INVALID_POSITION) {
            // If the placeholder string is selected, the cast to Country throws; the exception is
            // caught and null is returned, which validateInputData reports as no country chosen. A
            // code that the case-insensitive lookup (flag false) cannot match gives a null
            // CountryCode, and the same catch returns null.
            try {
                IsoCountryHelper.Country country = (IsoCountryHelper.Country) spinnerPaymentAccountCountries.getItemAtPosition(selectedItemPosition);

                CountryCode code = CountryCode.getByCode(country.getCode(), false);

                countryCode = code.getAlpha2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return countryCode;
    }

    /**
     * Replaces any input fragment in the container. commit runs asynchronously, so
     * getCurrentInputFragment only finds the new fragment once the transaction has executed.
     */
    protected void showInputFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();

        fragmentManager.beginTransaction()
                .replace(R.id.input_fragment_container, fragment)
                .commit();
    }

    @Nullable
    protected BasePaymentAccountInputFragment getCurrentInputFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        return (BasePaymentAccountInputFragment) childFragmentManager.findFragmentById(R.id.input_fragment_container);
    }

    /**
     * Null when no input fragment is shown; otherwise it returns whatever map the input fragment
     * builds.
     */
    @Nullable
    protected Map<String, Object> getPaymentAccountParams() {
        BasePaymentAccountInputFragment currentInputFragment = getCurrentInputFragment();

        if (currentInputFragment != null) {
            return currentInputFragment.getPaymentAccountParams();
        } else {
            return null;
        }
    }
}
