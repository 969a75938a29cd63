/*
 * Shows one product of an order and, when editing is enabled, lets the user change its count and
 * measure unit. The product is loaded asynchronously by id; setProduct then picks a default unit
 * and fills the views through updateUI. Confirming from the menu checks the count and the unit,
 * writes both into the product, saves it and reports it to the hosting activity. The product id,
 * the chosen unit and the editing flag survive recreation through the saved state.
 */
package ru.brilalin.audit.fragments.orders;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.product.MeasureUnitSelectorDialogFragment;
import ru.brilalin.audit.models.product.BaseProduct;
import ru.brilalin.audit.models.product.OrderProduct;
import ru.gk.commoncomponents.helpers.StringHelper;

public class OrderProductFragment extends BaseFragment implements MeasureUnitSelectorDialogFragment.MeasureUnitSelectorDialogFragmentListener{

    /**
     * Bundle key for the product id in the saved state.
     */
    public static final String KEY_ORDER_PRODUCT_ID = "KEY_ORDER_PRODUCT_ID";
    public static final String KEY_SELECTED_MEASURE_UNIT = "KEY_SELECTED_MEASURE_UNIT";
    private static final String KEY_EDITING_ENABLED = "KEY_EDITING_ENABLED";

    /**
     * The hosting activity, set in onAttach and cleared in onDetach, which is why it is checked
     * before use.
     */
    private OrderProductFragmentListener listener;
    private long orderProductId;
    private OrderProduct product;
    /**
     * The unit the user has picked. It can differ from the product's stored unit until the edit is
     * confirmed.
     */
    private BaseProduct.MeasureUnit selectedMeasureUnit;
    private ImageView ivProduct;
    private TextView tvProductName;
    private TextView tvCustomerAndBarcode;
    private EditText etProductCount;
    private TextView tvMeasureUnit;
    /**
     * Off by default. When false, the count field is disabled, no listeners are attached and the
     * confirm menu item is hidden.
     */
    private boolean editingEnabled = false;

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener(){
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                // Moves the cursor to the end of the count, so typing appends to it.
                etProductCount.setSelection(etProductCount.getText().length());
            }
        }
    };

    private View.OnClickListener btnMeasureUnitClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(product != null) {
                List<BaseProduct.MeasureUnit> measureUnits = product.getMeasureUnits();
                if(measureUnits != null){
                    // Gives -1 when the current unit is null or not in the list. The dialog is
                    // then opened with that index.
                    int selectedItemIndex = measureUnits.indexOf(selectedMeasureUnit);
                    // The dialog gets its own ArrayList, built from the product's units.
                    MeasureUnitSelectorDialogFragment measureUnitSelectorDialogFragment = MeasureUnitSelectorDialogFragment.newInstance(new ArrayList<>(measureUnits), selectedItemIndex);
                    measureUnitSelectorDialogFragment.show(getChildFragmentManager(), null);
                }
            }
        }
    };

    /**
     * Values are put straight into fields, not into arguments. orderProductId,
     * selectedMeasureUnit and editingEnabled are written to the saved state and restored after
     * recreation.
     */
    public static OrderProductFragment newInstance(long productId, boolean editingEnabled){
        OrderProductFragment fragment = new OrderProductFragment();
        fragment.orderProductId = productId;
        fragment.editingEnabled = editingEnabled;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);

        //restore state
        if(savedInstanceState != null){
            orderProductId = savedInstanceState.getLong(KEY_ORDER_PRODUCT_ID);
            // setProduct keeps this selection once loading finishes.
            selectedMeasureUnit = savedInstanceState.getParcelable(KEY_SELECTED_MEASURE_UNIT);
            editingEnabled = savedInstanceState.getBoolean(KEY_EDITING_ENABLED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_product, container, false);
        ivProduct = (ImageView)view.findViewById(ru.brilalin.R.id.image_view);
        tvProductName = (TextView)view.findViewById(R.id.tv_product_name);
        tvCustomerAndBarcode = (TextView)view.findViewById(R.id.tv_product_barcode);
        etProductCount = (EditText)view.findViewById(R.id.et_product_count);
        tvMeasureUnit = (TextView)view.findViewById(R.id.tv_measure_unit);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading is asynchronous; the views are filled when GetOrderProductCallback delivers the
        // product.
        loadOrderProduct();

        etProductCount.setEnabled(editingEnabled);
        if(editingEnabled){
            etProductCount.setOnFocusChangeListener(onFocusChangeListener);
            tvMeasureUnit.setOnClickListener(btnMeasureUnitClickListener);
        }

        // Fills the views now only if a product is already held; otherwise it does nothing until
        // setProduct runs.
        updateUI();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // An activity that does not implement the listener fails at once with a message naming
            // the interface.
            listener = (OrderProductFragmentListener)activity;
        }catch (ClassCastException ex){
            throw new ClassCastException(activity.toString() + " must implement " + OrderProductFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written so that onCreate can restore these three values after the fragment is recreated.
        outState.putLong(KEY_ORDER_PRODUCT_ID, orderProductId);
        outState.putParcelable(KEY_SELECTED_MEASURE_UNIT, selectedMeasureUnit);
        outState.putBoolean(KEY_EDITING_ENABLED, editingEnabled);
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getString(R.string.screen_title_order_product);
    }

    //region Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_order_product, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_confirm_order_product);
        if(item != null){
            // Hidden and disabled together, so a read-only screen offers no confirm action.
            item.setVisible(editingEnabled);
            item.setEnabled(editingEnabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_confirm_order_product:{
                // Confirming before the product has loaded does nothing.
                if(product != null){
                    updateOrderProduct();
                }
            }break;
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
        // The confirm item counts as handled even when nothing was saved.
        return true;
    }
    //endregion

    private void setProduct(OrderProduct product){
        this.product = product;

        if(product != null){
            // Falls back to the base unit when the product has none. If both are null the
            // selection stays null, and confirming is then rejected. A restored selection is kept.
            if(selectedMeasureUnit == null){
                selectedMeasureUnit = product.getMeasureUnit();
            }
            if(selectedMeasureUnit == null){
                BaseProduct.MeasureUnit baseMeasureUnit = product.getBaseMeasureUnit();
                if(baseMeasureUnit != null){
                    selectedMeasureUnit = baseMeasureUnit;
                }
            }
        }

        updateUI();
    }

    private void updateUI(){
        // The load callback can arrive after the fragment has left its activity; the check then
        // skips all view updates.
        if(getActivity() != null) {
            if (product != null) {
                String productImageUrl = product.getProductImageUrl();
                if (!StringHelper.isEmptyOrWhitespaced(productImageUrl)) {
                    ivProduct.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(productImageUrl, ivProduct);
                } else {
                    ivProduct.setVisibility(View.GONE);
                }

                tvProductName.setText(product.getName());

                String customerAndBarcode = product.getCustomerName();
                if (!StringHelper.isEmptyOrWhitespaced(product.getBarcode())) {
                    // Example: customer "Shop A" with barcode "123" is shown as "Shop A, 123". A
                    // blank barcode shows the customer name alone.
                    customerAndBarcode = customerAndBarcode.concat(", ").concat(product.getBarcode());
                }
                tvCustomerAndBarcode.setText(customerAndBarcode);
                // The field is reset to the stored count each time updateUI runs. The cursor then
                // moves to the end.
                etProductCount.setText(String.valueOf(product.getCount()));
                etProductCount.setSelection(etProductCount.getText().length());

                // With no unit, the measure unit label keeps whatever text it had before.
                if(selectedMeasureUnit != null){
                    tvMeasureUnit.setText(selectedMeasureUnit.getName());
                }
            }
        }
    }

    @Override
    public void onMeasureUnitSelected(BaseProduct.MeasureUnit measureUnit) {
        // The choice is stored even when it is null. It is written to the product only when the
        // edit is confirmed.
        selectedMeasureUnit = measureUnit;
        if(getActivity() != null && selectedMeasureUnit != null){
            tvMeasureUnit.setText(selectedMeasureUnit.getName());
        }
    }

    private void updateOrderProduct(){
        //check product count
        int productCount = 0;
        try{
            // Example: "5" gives 5. "0" or "-3" is rejected by the check below. "" or "abc" throws
            // and is rejected in the catch block. The count is checked before the unit, so only
            // one message is shown.
            productCount = Integer.valueOf(etProductCount.getText().toString());
            if(productCount <= 0){
                showInfoMessage(R.string.fragment_order_product_incorrect_product_count);
                return;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            showInfoMessage(R.string.fragment_order_product_incorrect_product_count);
            return;
        }
        //check if product has measure unit
        if(selectedMeasureUnit == null){
            showInfoMessage(R.string.fragment_order_product_select_measure_unit);
            return;
        }
        //update count and selected measure unit
        product.setCount(productCount);
        product.setMeasureUnit(selectedMeasureUnit);
        //save product to database
        getDataManager().getPersistentStorage().updateOrderProduct(product);

        //notify listener
        if(listener != null){
            // Reports the product only after it has been saved.
            listener.onOrderProductModified(product);
        }
    }

    private void loadOrderProduct(){
        //show progress bar
        showProgressBar();
        //load order product
        GetOrderProductCallback callback = new GetOrderProductCallback(OrderProductFragment.this);
        // The result goes to GetOrderProductCallback, which hides the progress bar this method
        // showed.
        getDataManager().getOrderProduct(orderProductId, callback);
    }

    //region Public interface
    public interface OrderProductFragmentListener {
        /**
         * Implemented by the hosting activity and called with the saved product after each
         * confirmed edit.
         */
        void onOrderProductModified(@NonNull OrderProduct product);
    }
    //endregion

    //region Nested classes
    protected static class GetOrderProductCallback extends FragmentRequestCallback<OrderProduct, OrderProductFragment> {

        public GetOrderProductCallback(OrderProductFragment fragment) {
            super(fragment);
        }

        @Override
        public void done(OrderProduct product, Exception e) {
            // On success, setProduct also fills the views. On failure, only a message is shown and
            // product keeps its earlier value.
            getReferent().hideProgressBar();
            if(e == null){
                getReferent().setProduct(product);
            }else{
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }
    //endregion
}
