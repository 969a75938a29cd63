/*
 * Shows the user's orders in a swipeable list and lets the user add, open and cancel them. On
 * start the list is filled from the local cache. Each cache result then starts a network reload,
 * which shows a progress bar only when the cache gave nothing. Network results replace the list
 * and start no further reload. Swiping a row reveals a delete button, which remembers the order in
 * selectedOrder and asks for confirmation. Drafts are then deleted locally and other orders are
 * cancelled through the data manager; both paths end by reloading the cache.
 */
package ru.brilalin.audit.fragments.orders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.models.Order;
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment;
import ru.gk.commoncomponents.helpers.Reachability;

public class OrderListFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmDialogListener{

    /**
     * Passed to the confirmation dialog and checked again in onConfirmButtonClicked, so a
     * confirmation carrying any other code changes nothing.
     */
    protected final static int REQUEST_CODE_CANCEL_ORDER = 1;

    private View contentFrame;
    private View btnAddOrder;
    private TextView btnAddOrderText;
    private ListView listView;
    private TextView listEmptyView;
    private OrdersAdapter adapter;
    /**
     * Null until the first load finishes. It is handed to the adapter at creation and later
     * replaced through setOrders.
     */
    private List<Order> orders;
    /**
     * Set when a row's delete button is tapped and read when the dialog is confirmed. Either
     * dialog answer clears it, so a later confirmation cannot act on a stale order.
     */
    private Order selectedOrder;

    /**
     * The new order is stored before it is opened, because openOrderFragment passes only the
     * order's id to the detail screen.
     */
    private View.OnClickListener btnAddOrderClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            //create new empty order and open it in detail
            Order newOrder = Order.createNewOrder();
            //save to db
            getDataManager().getPersistentStorage().createOrUpdateOrder(newOrder);
            //open new order in detail
            openOrderFragment(newOrder);
        }
    };

    private AdapterView.OnItemClickListener onOrderItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition reaches OrdersAdapter.getItem, which returns the Order at that
            // index of the current items list.
            Order order = (Order)parent.getItemAtPosition(position);
            openOrderFragment(order);
        }
    };

    private View.OnClickListener btnCancelOrderClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The tag is the Order that fillValues attached to this row's delete button. The order
            // is remembered here so that the dialog callback, which gets only a request code,
            // knows what to act on.
            Order order = (Order)v.getTag();
            if(order != null){
                selectedOrder = order;
                //show confirmation dialog
                Bundle args = new Bundle();
                args.putString("key_dialog_text", getString(R.string.fragment_order_list_cancel_order_confirmation));
                args.putString("key_positive_button_text", getString(R.string.question_yes));
                args.putString("key_negative_button_text", getString(R.string.question_no));
                args.putInt("key_dialog_request_code", REQUEST_CODE_CANCEL_ORDER);
                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                dialogFragment.setArguments(args);
                dialogFragment.show(getChildFragmentManager(), null);
            }
            //close swipe layout
            ViewParent swipeLayoutParentView = v.getParent();
            // The swipe row is closed even when there is no tagged order. This works only when the
            // button sits directly inside the SwipeLayout.
            if (swipeLayoutParentView instanceof SwipeLayout) {
                ((SwipeLayout) swipeLayoutParentView).close();
            }
        }
    };

    public static OrderListFragment newInstance(){
        return new OrderListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);
        contentFrame = view.findViewById(ru.brilalin.R.id.content_frame);
        listView = view.findViewById(android.R.id.list);
        listEmptyView = view.findViewById(android.R.id.empty);
        btnAddOrder = view.findViewById(R.id.btn_add_order);
        btnAddOrderText = view.findViewById(R.id.btn_green_action_text);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the adapter count is 0, the ListView shows this text instead of the list. This
        // includes the time before any load has finished, when orders is still null.
        listEmptyView.setText(R.string.fragment_order_list_empty_view_text);
        listView.setEmptyView(listEmptyView);

        // orders is usually still null at this point; getCount treats null as an empty list, so an
        // empty list is drawn until setOrders supplies data.
        adapter = new OrdersAdapter(getActivity(), orders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onOrderItemClickListener);

        // Starts the cache-then-network chain described in GetMyOrderListCallback.done.
        loadCachedOrders();

        // Removes any icons from the shared green action button and gives it this screen's label.
        btnAddOrderText.setCompoundDrawables(null, null, null, null);
        btnAddOrderText.setText(R.string.fragment_order_list_add_order);
        btnAddOrder.setOnClickListener(btnAddOrderClickListener);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // contentFrame is null until onCreateView has run, so the check lets progress be shown or
        // hidden before the view exists. While progress is visible, the list area is hidden.
        if(contentFrame != null){
            contentFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        if(contentFrame != null){
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getString(R.string.side_menu_item_orders);
    }

    //===ConfirmDialogFragment.ConfirmDialogListener
    @Override
    public void onConfirmButtonClicked(int requestCode) {
        // Example: confirming with code 1 while a draft is selected deletes it and reloads; a
        // different code, or no selected order, only clears the selection.
        if(selectedOrder != null && requestCode == REQUEST_CODE_CANCEL_ORDER){
            // A draft exists only in local storage, so it is removed there without a server
            // request. An order in any other status needs the cancel request.
            if(selectedOrder.getStatus() == Order.STATUS_DRAFT){
                //delete local order
                getDataManager().getPersistentStorage().deleteOrder(selectedOrder);
                loadCachedOrders();
            }else{
                cancelOrder(selectedOrder);
            }
        }
        selectedOrder = null;
    }

    @Override
    public void onCancelButtonClicked(int requestCode) {
        selectedOrder = null;
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
        //do nothing
    }
    //===ConfirmDialogFragment.ConfirmDialogListener

    private void setOrders(List<Order> orders){
        // The list is stored even before the adapter exists, so onActivityCreated can hand it
        // over. Once the adapter exists, it gets the same list and redraws.
        this.orders = orders;
        if(adapter != null){
            adapter.setItems(this.orders);
            adapter.notifyDataSetChanged();
        }
    }

    private void openOrderFragment(@NonNull Order order){
        // Only the id is passed, so the detail screen works from the stored order, not this
        // instance.
        OrderFragment orderFragment = OrderFragment.newInstance(order.getId());
        getActivityDelegate().displayContentFragment(orderFragment);
    }

    private void loadCachedOrders(){
        // fromCache = true makes the callback follow up with a network load.
        GetMyOrderListCallback callback = new GetMyOrderListCallback(this, true);
        getDataManager().getCachedOrders(callback);
    }

    /**
     * When the network is unreachable, an info message is shown, no request is made, and the
     * cached list stays as it is.
     */
    private void loadOrders(boolean showProgress){
        //check networking
        if(Reachability.isNetworkingAvailable(getActivity())){
            if(showProgress){
                //show progress bar
                showProgressBar();
            }
            // fromCache = false stops the chain here, so a network result does not start another
            // load.
            GetMyOrderListCallback callback = new GetMyOrderListCallback(this, false);
            getDataManager().getOrderList(callback);
        }else{
            //show info message
            showInfoMessage(R.string.error_message_network_unavailable_check_internet_connection);
        }
    }

    /**
     * The progress bar stays up until CancelOrderCallback.done hides it.
     */
    private void cancelOrder(@NonNull Order order){
        //show progress bar
        showProgressBar();
        //perform cancel request
        CancelOrderCallback callback = new CancelOrderCallback(this);
        getDataManager().cancelOrder(order, callback);
    }

    //region Nested classes
    protected static class GetMyOrderListCallback extends FragmentRequestCallback<List<Order>, OrderListFragment> {

        /**
         * Tells done whether this result came from the cache and must therefore be followed by a
         * network load.
         */
        private boolean fromCache;

        public GetMyOrderListCallback(OrderListFragment fragment, boolean fromCache) {
            super(fragment);
            this.fromCache = fromCache;
        }

        @Override
        public void done(List<Order> list, Exception e) {
            // Called for every result, including cache results for which no progress bar was
            // shown.
            getReferent().hideProgressBar();
            if(e == null){
                getReferent().setOrders(list);
            }else{
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
            if(fromCache){
                // Example: an empty cache, or a failed cache read that gives a null list, starts
                // the network load with the progress bar. A cache of 3 orders keeps the list
                // visible while the network refresh runs in the background.
                getReferent().loadOrders(list == null || list.size() == 0);
            }
        }
    }

    protected static class CancelOrderCallback extends FragmentRequestCallback<Order, OrderListFragment>{

        public CancelOrderCallback(OrderListFragment fragment) {
            super(fragment);
        }

        @Override
        public void done(Order order, Exception e) {
            getReferent().hideProgressBar();
            if(e == null){
                //reload orders
                getReferent().loadCachedOrders();
            }else{
                //show info message
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }
    //endregion

    //region Nested classes
    protected class OrdersAdapter extends BaseSwipeAdapter {
        protected List<Order> items;
        protected LayoutInflater layoutInflater;
        private NumberFormat numberFormat;

        public OrdersAdapter(Context context, List<Order> items) {
            super();
            // Keeps at most two fractional digits and drops trailing zeros: 12.5 becomes "12.5"
            // and 7.0 becomes "7".
            this.numberFormat = new DecimalFormat("#.##");
            this.layoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<Order> items) {
            this.items = items;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Builds a row once and stores its ViewHolder in the row's tag, so that fillValues can
            // fill the row without looking the views up again.
            View itemView = layoutInflater.inflate(R.layout.list_item_order, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvOrderDate = (TextView)itemView.findViewById(R.id.tv_order_date);
            viewHolder.tvTotalPrice = (TextView)itemView.findViewById(R.id.tv_order_price);
            viewHolder.tvPositionsCount = (TextView)itemView.findViewById(R.id.tv_order_products_count);
            viewHolder.tvStatus = (TextView)itemView.findViewById(R.id.tv_order_status);

            itemView.setTag(viewHolder);
            return  itemView;
        }

        @Override
        public void fillValues(int position, View convertView) {
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            // position comes from getCount, so items is non-null whenever rows are being bound.
            Order item = items.get(position);

            viewHolder.tvOrderDate.setText(item.getDateText(convertView.getContext()));
            viewHolder.tvPositionsCount.setText(item.getTotalProductsCountText(convertView.getContext(), true));
            viewHolder.tvTotalPrice.setText(item.getTotalProductsPriceText(convertView.getContext(), numberFormat));
            viewHolder.tvStatus.setText(item.getStatusText(convertView.getContext()));

            SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe_layout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Cancelled orders cannot be swiped, so the delete button cannot be reached for them.
            boolean needUseSwipeLayout = item.getStatus() != Order.STATUS_CANCELLED;
            swipeLayout.setSwipeEnabled(needUseSwipeLayout);
            if(needUseSwipeLayout){
                swipeLayout.setClickToClose(true);

                View deleteButton = swipeLayout.findViewById(R.id.btn_delete);
                // The tag carries the row's order to btnCancelOrderClickListener, which reads it
                // back with getTag.
                deleteButton.setTag(item);
                deleteButton.setOnClickListener(btnCancelOrderClickListener);
            }
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView can be bound before any data has
            // arrived.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the base swipe adapter which child view in each row is the SwipeLayout.
            return R.id.swipe_layout;
        }
    }

    /**
     * Holds the four text views of a row, found once in generateView and reused each time
     * fillValues binds the row.
     */
    private static class ViewHolder{
        private TextView tvOrderDate;
        private TextView tvTotalPrice;
        private TextView tvPositionsCount;
        private TextView tvStatus;
    }
    //endregion
}
