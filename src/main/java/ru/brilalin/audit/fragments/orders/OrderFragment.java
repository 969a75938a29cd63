/*
 * Shows one order with its products and lets the user add, delete, create and edit them. The order
 * is read through the data manager by orderId on each onActivityCreated and after each deletion.
 * GetCachedOrderCallback and CreateOrderCallback both end in setOrder, which stores the order,
 * copies its products and calls updateUI to refresh the header, the swipe list and the options
 * menu. The menu sends a draft or an edited order to the data manager, or switches a new or
 * processed order into editing and saves it locally. Products are added through
 * ProductPickerActivity and onActivityResult, and opened in OrderProductFragment.
 */
package ru.brilalin.audit.fragments.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.components.ProductPickerActivity;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.models.Order;
import ru.brilalin.audit.models.product.CategoryProduct;
import ru.brilalin.audit.models.product.OrderProduct;
import ru.gk.commoncomponents.helpers.StringHelper;

public class OrderFragment extends BaseFragment {

    /**
     * This is the Bundle key under which onSaveInstanceState keeps orderId, read back in onCreate.
     */
    public static final String KEY_ORDER_ID = "KEY_ORDER_ID";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_order, container, false);

        contentFrame = content.findViewById(ru.brilalin.R.id.content_frame);
        tvOrderDate = (TextView) content.findViewById(R.id.tv_order_date);
        tvOrderProductsCount = (TextView) content.findViewById(R.id.tv_order_products_count_text);
        tvOrderTotalPrice = (TextView) content.findViewById(R.id.tv_order_total_sum);
        tvOrderStatus = (TextView) content.findViewById(R.id.tv_order_status);

        listView = (ListView) content.findViewById(android.R.id.list);
        // The footer is inflated against the list for its layout parameters but not attached here;
        // onActivityCreated adds it. The add-product button inside it is kept so updateUI can show
        // or hide it.
        listFooterView = inflater.inflate(R.layout.fragment_products_questionnaire_footer, listView, false);

        btnAddProduct = listFooterView.findViewById(R.id.btn_add_product);

        return content;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The footer is added before setAdapter, which older platform versions require, and as not
        // selectable, so tapping the footer outside its button fires no item click.
        listView.addFooterView(listFooterView, null, false);

        // The load is requested before the adapter exists. Products may still be null here, which
        // the adapter's getCount treats as an empty list.
        loadCachedOrder();

        adapter = new ProductsAdapter(getActivity(), products);
        // Single mode lets only one row's swipe menu stay open at a time.
        adapter.setMode(Attributes.Mode.Single);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onProductItemClickListener);

        btnAddProduct.setOnClickListener(btnAddProductClickListener);

        // This returns at once while order is still null; the load callback calls it again through
        // setOrder.
        updateUI();
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();

        if (contentFrame != null) {
            contentFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();

        if (contentFrame != null) {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getString(R.string.screen_title_order);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.fragment_order, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem;

        menuItem = menu.findItem(R.id.action_create_order);
        if (menuItem != null) {
            // Create is offered whenever the order can be edited, and the click handler then
            // chooses between creating and updating by status.
            menuItem.setVisible(order != null && order.isEditingEnabled());
        }

        menuItem = menu.findItem(R.id.action_edit_order);
        if (menuItem != null) {
            // Edit is offered only for new or processed orders. Both items are evaluated again
            // each time updateUI invalidates the menu.
            menuItem.setVisible(order != null && (order.getStatus() == Order.STATUS_NEW || order.getStatus() == Order.STATUS_PROCESSED));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_create_order: {
                if (order != null) {
                    // An order without products is not sent from here, yet the click is still
                    // reported as handled.
                    if (order.getProducts() != null && order.getProducts().size() > 0) {
                        // -1: not yet created on the server, -2: edited and awaiting update
                        if (order.getStatus() == Order.STATUS_DRAFT) {
                            createOrder();
                        }
                        else if (order.getStatus() == Order.STATUS_EDITING) {
                            updateOrder();
                        }
                    }
                }

                return true;
            }

            case R.id.action_edit_order: {
                if (order != null) {
                    // The order is switched to editing, saved to local storage and passed through
                    // setOrder, so the footer button, swipe and menu items follow the new state.
                    order.beginEditing();

                    getDataManager().getPersistentStorage().updateOrder(order);

                    setOrder(order);
                }

                return true;
            }

            default:
                return super.onOptionsItemSelected(menuItem);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves the current id, which setOrder may have replaced, so a recreated fragment loads
        // the same order.
        savedInstanceState.putString(KEY_ORDER_ID, this.orderId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // A saved id overrides the one given to newInstance; without a saved state, the
        // newInstance value stays.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString(KEY_ORDER_ID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PRODUCT_PICKER: {
                if (resultCode == Activity.RESULT_OK) {
                    // 0 is the default when no id came back and counts as no selection, as does an
                    // id with no stored category product.
                    long productId = data.getLongExtra("KEY_PRODUCT_ID", 0);
                    if (productId == 0) {
                        return;
                    }
                    CategoryProduct categoryProduct = getDataManager().getPersistentStorage().getCategoryProduct(productId);
                    if (categoryProduct == null) {
                        return;
                    }

                    // The product is looked up by its remote id within this order. If it is
                    // already there the user is told so and nothing is added; otherwise a new
                    // order product is saved and its screen opened.
                    OrderProduct orderProduct = getDataManager().getPersistentStorage().getOrderProduct(categoryProduct.getRemoteId(), orderId);
                    if (orderProduct != null) {
                        showInfoMessage("Этот товар уже добавлен в заказ");
                    }
                    else {
                        orderProduct = OrderProduct.createFromCategoryProduct(categoryProduct, order);
                        getDataManager().getPersistentStorage().createOrUpdateOrderProduct(orderProduct);

                        showOrderProductScreen(orderProduct);
                    }
                }

                break;
            }
        }
    }

    /**
     * Both callbacks hide the progress bar first, then either hand the order to setOrder or show
     * the error's localized message.
     */
    protected static class GetCachedOrderCallback extends FragmentRequestCallback<Order, OrderFragment> {

        public GetCachedOrderCallback(OrderFragment referent) {
            super(referent);
        }

        public void done(Order order, Exception error) {
            getReferent().hideProgressBar();

            if (error == null) {
                getReferent().setOrder(order);
            }
            else {
                getReferent().showInfoMessage(error.getLocalizedMessage());
            }
        }
    }

    /**
     * Serves both createOrder and updateOrder, since either reply is the order to display.
     */
    protected static class CreateOrderCallback extends FragmentRequestCallback<Order, OrderFragment> {

        public CreateOrderCallback(OrderFragment referent) {
            super(referent);
        }

        public void done(Order order, Exception error) {
            getReferent().hideProgressBar();

            if (error == null) {
                getReferent().setOrder(order);
            }
            else {
                getReferent().showInfoMessage(error.getLocalizedMessage());
            }
        }
    }

    private void setOrder(Order order) {
        this.order = order;
        if (order != null) {
            // A sent draft comes back under the server's id; later reloads read that one.
            orderId = order.getId();
        }

        // Copies the products into a fresh ArrayList, so the adapter works on a list of its own
        // rather than on the order's collection.
        if (order != null && order.getProducts() != null) {
            OrderProduct[] array = new OrderProduct[0];
            array = order.getProducts().toArray(array);

            setProducts(new ArrayList<>(Arrays.asList(array)));
        }

        updateUI();
    }

    private View.OnClickListener btnAddProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProductPicker();
        }
    };

    private View.OnClickListener btnDeleteOrderProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row's OrderProduct travels in the delete button's tag. After it is deleted from
            // storage, the whole order is reloaded so the header totals and the list match
            // storage.
            OrderProduct orderProduct = (OrderProduct) view.getTag();
            if (orderProduct != null) {
                getDataManager().getPersistentStorage().deleteOrderProduct(orderProduct);

                loadCachedOrder();
            }
        }
    };

    private AdapterView.OnItemClickListener onProductItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Object object = adapterView.getItemAtPosition(position);

            // The instanceof check skips anything that is not an OrderProduct, such as the null
            // data given to the footer.
            if (object != null && object instanceof OrderProduct) {
                OrderProduct orderProduct = (OrderProduct) object;
                showOrderProductScreen(orderProduct);
            }
        }
    };

    public void setProducts(List<OrderProduct> products) {
        this.products = products;
    }

    private void updateUI() {
        // Returns early while detached from an activity or before an order has loaded, since every
        // step below needs both.
        if (getActivity() == null || order == null) {
            return;
        }

        btnAddProduct.setVisibility(order.isEditingEnabled() ? View.VISIBLE : View.GONE);

        tvOrderDate.setText(order.getDateText(getActivity()));
        tvOrderProductsCount.setText(order.getTotalProductsCountText(getActivity(), false));
        // The total shows up to two fraction digits; for example 1234.5 stays 1234.5 and 99.999
        // becomes 100.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        tvOrderTotalPrice.setText(order.getTotalProductsPriceText(getActivity(), decimalFormat));
        tvOrderStatus.setText(order.getStatusText(getActivity()));

        if (adapter != null) {
            adapter.setItems(products);
            adapter.notifyDataSetChanged();
        }

        // Invalidating makes onPrepareOptionsMenu run again, so the create and edit items follow
        // the order's current status.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void showProductPicker() {
        Intent productPickerIntent = new Intent(getActivity(), ProductPickerActivity.class);
        startActivityForResult(productPickerIntent, REQUEST_PRODUCT_PICKER);
    }

    private void showOrderProductScreen(OrderProduct orderProduct) {
        if (order != null) {
            // The order's editing flag is passed along with the product identifier.
            OrderProductFragment orderProductFragment = OrderProductFragment.newInstance(orderProduct.getIdentifier(),
                                                                                         order.isEditingEnabled());
            getActivityDelegate().displayContentFragment(orderProductFragment);
        }
    }

    /**
     * Swipe-to-delete list of the order's products. generateView only inflates a row, and
     * fillValues binds data each time a row is shown.
     */
    protected class ProductsAdapter extends BaseSwipeAdapter {

        protected LayoutInflater layoutInflater;

        protected List<OrderProduct> items;

        private NumberFormat numberFormat = new DecimalFormat("#.##");

        public ProductsAdapter(Context context, List<OrderProduct> items) {
            this.layoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        //region SwipeAdapter methods

        public View generateView(int position, ViewGroup parent) {
            return this.layoutInflater.inflate(R.layout.list_item_order_product, parent, false);
        }

        public void fillValues(int position, View convertView) {
            OrderProduct orderProduct = items.get(position);

            TextView tvProductName = (TextView) convertView.findViewById(R.id.tv_product_name);
            tvProductName.setText(orderProduct.getName());

            TextView tvProductBarcode = (TextView) convertView.findViewById(R.id.tv_product_barcode);

            // Joins the customer name and the barcode, so name Shop A with barcode 123 gives Shop
            // A, 123; a blank or whitespace-only barcode leaves just the name.
            String barcodeText = orderProduct.getCustomerName();
            if (!StringHelper.isEmptyOrWhitespaced(orderProduct.getBarcode())) {
                barcodeText = barcodeText.concat(", ").concat(orderProduct.getBarcode());
            }
            tvProductBarcode.setText(barcodeText);

            TextView tvProductCount = (TextView) convertView.findViewById(R.id.tv_product_count);
            tvProductCount.setText(String.valueOf(orderProduct.getCount()));

            TextView tvProductPrice = (TextView) convertView.findViewById(R.id.tv_product_price);
            tvProductPrice.setText(convertView.getResources()
                                              .getString(R.string.order_product_price_format, numberFormat.format(orderProduct.getPrice())));

            SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe_layout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Swipe and the delete listener are enabled only while the order can be edited, so the
            // delete button of a non-editable order cannot be swiped into view.
            boolean editingEnabled = (order != null && order.isEditingEnabled());
            swipeLayout.setSwipeEnabled(editingEnabled);

            if (editingEnabled) {
                View btnDelete = swipeLayout.findViewById(R.id.btn_delete);
                btnDelete.setTag(orderProduct);
                btnDelete.setOnClickListener(btnDeleteOrderProductClickListener);
            }
        }

        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        //endregion

        //region Adapter methods

        @Override
        public int getCount() {
            // items stays null until the first order load sets products, so a null list counts as
            // empty.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        //endregion

        public void setItems(List<OrderProduct> items) {
            this.items = items;
        }
    }

    /**
     * This is the request code that onActivityResult matches to the product picker's result.
     */
    private static final int REQUEST_PRODUCT_PICKER = 101;

    /**
     * Set by newInstance or restored state, and replaced by the order's own id in setOrder;
     * loadCachedOrder reads by this value.
     */
    private String orderId;
    private Order order;

    private View contentFrame;
    private ListView listView;
    private View listFooterView;
    private View btnAddProduct;

    private TextView tvOrderDate;
    private TextView tvOrderProductsCount;
    private TextView tvOrderTotalPrice;
    private TextView tvOrderStatus;

    private List<OrderProduct> products;

    protected ProductsAdapter adapter;

    /**
     * orderId must be set before the fragment is shown, since onActivityCreated loads by it.
     */
    public static OrderFragment newInstance(@NonNull String orderId) {
        OrderFragment fragment = new OrderFragment();
        fragment.orderId = orderId;

        return fragment;
    }

    private void loadCachedOrder() {
        // Each of the three requests shows the progress bar first and relies on its callback to
        // hide it again.
        showProgressBar();

        GetCachedOrderCallback callback = new GetCachedOrderCallback(this);
        getDataManager().getCachedOrder(orderId, callback);
    }

    private void createOrder() {
        showProgressBar();

        CreateOrderCallback callback = new CreateOrderCallback(this);
        // This request is sent for orders in draft status, while updateOrder below serves orders
        // in editing status. Both replies go through CreateOrderCallback.
        getDataManager().crateOrder(order, callback);
    }

    private void updateOrder() {
        showProgressBar();

        CreateOrderCallback callback = new CreateOrderCallback(this);
        getDataManager().updateOrder(order, callback);
    }
}
