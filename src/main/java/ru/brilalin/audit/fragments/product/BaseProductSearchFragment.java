/*
 * Base for product search screens: it wires a name field and a barcode scan button and passes
 * their events to subclasses through two abstract hooks. Every edit of the field calls
 * onSearchQueryChanged with the full current text. The scan button starts BarcodeScannerActivity
 * for a result, and a successful, non-null barcode goes to onBarcodeScanned. The hosting activity
 * must implement ProductPickerFragmentListener, which is checked in onAttach and cleared in
 * onDetach. Views are looked up in onViewCreated and listeners attached in onActivityCreated, so a
 * subclass layout must contain these view ids.
 */
package ru.brilalin.audit.fragments.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.BarcodeScannerActivity;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.models.product.TaskProduct;

public abstract class BaseProductSearchFragment extends BaseFragment {
    /**
     * Identifies the scanner result in onActivityResult; other request codes are passed over.
     */
    public static final int REQUEST_CODE_SCAN_BARCODE = 2001;
    protected EditText etProductName;
    protected View btnScanBarcode;
    /**
     * Null while detached, so callers check it before use.
     */
    protected ProductPickerFragmentListener listener;
    private View searchProgressBar;

    private View.OnClickListener btnScanBarcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent barcodeScannerIntent = new Intent(getActivity(), BarcodeScannerActivity.class);
            startActivityForResult(barcodeScannerIntent, REQUEST_CODE_SCAN_BARCODE);
        }
    };

    private TextWatcher etGoodsNameChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires after every change, including deletions, so clearing the field delivers an
            // empty string.
            onSearchQueryChanged(s.toString());
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchProgressBar = view.findViewById(R.id.search_progress_bar);
        etProductName = (EditText) view.findViewById(R.id.et_goods_name);
        btnScanBarcode = view.findViewById(R.id.btn_scan_barcode);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        etProductName.addTextChangedListener(etGoodsNameChangeListener);
        btnScanBarcode.setOnClickListener(btnScanBarcodeClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ProductPickerFragmentListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity, so a missing interface fails at attach
            // time rather than on first use.
            throw new ClassCastException(activity.toString() + " must implement " + ProductPickerFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other requests are ignored; the barcode is read from the
        // "KEY_BARCODE_RESULT" extra, and a missing extra gives null and stops here.
        if (requestCode == REQUEST_CODE_SCAN_BARCODE && resultCode == Activity.RESULT_OK) {
            String resultBarcode = data.getStringExtra("KEY_BARCODE_RESULT");
            if (resultBarcode == null) return;
            onBarcodeScanned(resultBarcode);
        }
    }

    protected abstract void onBarcodeScanned(@NonNull String resultBarcode);

    public void showSearchProgressBar() {
        // Shown only while resumed, so a search started in the background does not show the
        // indicator.
        if (getActivity() != null && isResumed() && searchProgressBar != null) {
            searchProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideSearchProgressBar() {
        // Hiding does not require the resumed state, so the indicator can still be cleared while
        // the fragment is pausing; INVISIBLE keeps the layout space.
        if (getActivity() != null && searchProgressBar != null) {
            searchProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public interface ProductPickerFragmentListener {
        void onProductSelected(String taskId, @NonNull TaskProduct product);
    }

    protected abstract void onSearchQueryChanged(String query);
}
