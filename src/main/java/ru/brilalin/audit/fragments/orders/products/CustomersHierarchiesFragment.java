/*
 * Lists the customers whose hierarchies can be browsed, in a two-column grid, and opens a
 * CustomerHierarchyFragment for the tapped customer inside the enclosing
 * OrderProductsHierarchiesFragment. On first activity creation it reads customers from cache.
 * GetCustomersCallback stores them through setCustomers and, after the cache pass, starts one
 * server load whose result replaces the list. The adapter is created after the cache load has
 * started and from the current list, and setCustomers updates it only once it exists.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.CustomersRecyclerAdapter;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.Customer;
import ru.gk.commoncomponents.helpers.Reachability;

public class CustomersHierarchiesFragment extends BaseOrderSearchFragment {
	public static CustomersHierarchiesFragment newInstance() {
		return new CustomersHierarchiesFragment();
	}

	/**
	 * View
	 */

	private RecyclerView recyclerView;
	private CustomersRecyclerAdapter adapter;

	/**
	 * Variables
	 */

	/**
	 * Customers list
	 */
	private List<Customer> customers;

	/**
	 * Customers recycler view listener
	 */
	private CustomersRecyclerAdapter.CustomersRecyclerAdapterListener customerClickListener = new CustomersRecyclerAdapter.CustomersRecyclerAdapterListener() {
		@Override
		public void onCustomerClicked(@NonNull Customer customer) {
			// Notify parent fragment to open new child fragment
			Fragment parentFragment = getParentFragment();
			// Without that parent, the tap does nothing.
			if (parentFragment != null && parentFragment instanceof OrderProductsHierarchiesFragment) {
				// The customer's id identifies the new fragment, and the customer's name becomes
				// its title.
				CustomerHierarchyFragment hierarchyFragment = CustomerHierarchyFragment.newInstance(customer.getId());
				((OrderProductsHierarchiesFragment) parentFragment).showChildContentFragment(hierarchyFragment, customer.getName());
			}
		}
	};

	/**
	 * Lifecycle
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(ru.brilalin.R.id.recycler_view);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Load customers at first
		if (customers == null) {
			// When the fragment instance still holds its list while the view is recreated, the
			// list is reused without reloading.
			loadCachedCustomers();
		}

		// Init adapter
		adapter = new CustomersRecyclerAdapter(getActivity(), customers, customerClickListener);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
	}

	/**
	 * Methods
	 */

	private void setCustomers(List<Customer> customers) {
		this.customers = customers;

		// Before the adapter exists only the field changes, and onActivityCreated then builds the
		// adapter from it.
		if (adapter != null) {
			adapter.setItems(customers);
			adapter.notifyDataSetChanged();
		}
	}

	private void loadCachedCustomers() {
		// Progress is hidden by the cache callback, which then starts the server load.
		showProgressBar();
		GetCustomersCallback callback = new GetCustomersCallback(this, true);
		getDataManager().getCachedCustomersForHierarchies(callback);
	}

	private void loadCustomers() {
		if (Reachability.isNetworkingAvailable(getActivity())) {
			GetCustomersCallback callback = new GetCustomersCallback(this, false);
			getDataManager().getCustomersForHierarchies(callback);
		} else {
			// When offline, the cached customers stay on screen and the message names the local
			// cache as their source.
			showInfoMessage(R.string.order_product_search_from_local_cache);
		}
	}

	@Override
	public String fragmentTitle() {
		return null;
	}

	@Override
	protected void onSearchQueryChanged(String text) {}

	/**
	 * Callbacks
	 */

	private static class GetCustomersCallback extends FragmentRequestCallback<List<Customer>, CustomersHierarchiesFragment> {
		/**
		 * True only for the cache pass, which leads to exactly one server load; the server pass is
		 * created with false.
		 */
		private boolean fromCache;

		public GetCustomersCallback(CustomersHierarchiesFragment fragment, boolean fromCache) {
			super(fragment);
			this.fromCache = fromCache;
		}

		@Override
		public void done(List<Customer> customers, Exception e) {
			CustomersHierarchiesFragment fragment = getReferent();
			// Hidden on both outcomes; on failure the previous list stays and the exception's
			// localized message is shown.
			getReferent().hideProgressBar();
			if (e == null) {
				fragment.setCustomers(customers);
			} else {
				getReferent().showInfoMessage(e.getLocalizedMessage());
			}

			// Load customers from server if needed
			if (fromCache) {
				// Runs whether or not the cache read succeeded.
				fragment.loadCustomers();
			}
		}
	}
}
