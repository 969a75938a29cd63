/*
 * Lists category products in a ListView with its own empty view and reports a tapped product
 * through onProductPicked to the activity listener. The product list lives in the base class.
 * setProducts stores it and pushes it into the adapter once one exists, and onActivityCreated
 * builds the adapter from whatever list is stored at that time. While the progress bar is visible
 * the content frame is hidden. Each row shows the customer name with the barcode, and a formatted
 * price.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.product.BaseProduct;
import ru.brilalin.audit.models.product.CategoryProduct;
import ru.gk.commoncomponents.helpers.StringHelper;

public class BaseOrderProductListFragment extends BaseOrderProductPickerFragment {
	private View contentFrame;
	/**
	 * Products list
	 */
	protected ListView listView;
	protected ViewGroup listEmptyView;
	protected ProductsAdapter adapter;

	/**
	 * Products list view listener
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Items are cast to CategoryProduct, which matches the type parameter of the adapter
			// set on this list.
			CategoryProduct product = (CategoryProduct) adapterView.getItemAtPosition(position);
			onProductPicked(product);
		}
	};

	/**
	 * Lifecycle
	 */

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_orders_product_search, container, false);

		contentFrame = rootView.findViewById(ru.brilalin.R.id.content_frame);

		listView = (ListView) rootView.findViewById(android.R.id.list);
		listEmptyView = (ViewGroup) rootView.findViewById(android.R.id.empty);
		// The shared empty container is cleared before the product empty layout is added, so each
		// view creation leaves exactly one empty layout inside it.
		View emptyListRootView = inflater.inflate(R.layout.fragment_products_chooser_basic_empty_view, listEmptyView, false);
		listEmptyView.removeAllViews();
		listEmptyView.addView(emptyListRootView);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Init list view
		listView.setEmptyView(listEmptyView);
		adapter = new ProductsAdapter(getActivity(), products, R.layout.list_item_category_product);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listItemClickListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the progress state so the content frame is visible again after the pause.
		hideProgressBar();
	}

	/**
	 * Search progressBar
	 */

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

	/**
	 * Methods
	 */

	@Override
	protected void setProducts(@Nullable List<CategoryProduct> products) {
		super.setProducts(products);
		// Before onActivityCreated the adapter is null and only the field changes; the adapter is
		// later built from that stored list.
		if (adapter != null) {
			adapter.setItems(products);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public String fragmentTitle() {
		return null;
	}

	@Override
	protected void onSearchQueryChanged(String text) {}

	/**
	 * Utils
	 */

	protected static class ProductsAdapter extends ru.brilalin.audit.adapters.ProductsAdapter<CategoryProduct> {
		private NumberFormat numberFormat;

		{
			// The pattern prints at most two fraction digits and drops trailing zeros: 12.5 gives
			// "12.5", 3.456 gives "3.46" and 10.0 gives "10".
			numberFormat = new DecimalFormat("#.##");
		}

		public ProductsAdapter(Context context, List<CategoryProduct> items, @LayoutRes int resourceId) {
			super(context, items, resourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			BaseProduct product = items.get(position);
			// Update barcode
			TextView tvBarcode = (TextView) view.findViewById(R.id.tv_product_barcode);
			String barcode = product.getCustomerName();
			// Shows only the customer name when the barcode is empty or whitespace, otherwise
			// "name, barcode"; for example "A" and "4601" give "A, 4601".
			tvBarcode.setText(StringHelper.isEmptyOrWhitespaced(product.getBarcode()) ? barcode : barcode.concat(", ").concat(product.getBarcode()));

			// Update price
			TextView tvPrice = (TextView) view.findViewById(R.id.tv_product_price);
			// The formatted number is placed into the price string resource, which supplies the
			// surrounding text.
			String price = view.getResources().getString(R.string.order_product_price_format, numberFormat.format(product.getPrice()));
		    tvPrice.setText(price);

			return view;
		}
	}
}
