/*
 * Shows the category tree of one customer. It loads the tree from cache and then from the server
 * by customerId. Taps on level-4 categories open that customer's uncategorized products, and other
 * levels follow the base class routing. The customer id is set by newInstance and carried across
 * recreation through the saved instance state.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.Category;
import ru.gk.commoncomponents.helpers.Reachability;

public class CustomerHierarchyFragment extends BaseHierarchyCategoryFragment {
	/**
	 * Constants and utils
	 */

	private static final String KEY_CUSTOMER_ID = "KEY_CATEGORY_ID";

	public static CustomerHierarchyFragment newInstance(@NonNull String customerId) {
		CustomerHierarchyFragment fragment = new CustomerHierarchyFragment();
		// The id is kept in a field, not in fragment arguments, so onSaveInstanceState is what
		// preserves it.
		fragment.customerId = customerId;

		return fragment;
	}

	/**
	 * Variables
	 */

	/**
	 * Customer identifier
	 */
	private String customerId;

	/**
	 * Lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore current customer
		if (savedInstanceState != null) {
			// Restored only on recreation; a new instance keeps the id given to newInstance.
			customerId = savedInstanceState.getString(KEY_CUSTOMER_ID);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save current customer
		outState.putString(KEY_CUSTOMER_ID, customerId);
	}

	/**
	 * Methods
	 */

	@Override
	protected void onCategoryClicked(@NonNull Category category) {
		ProductHierarchyUncategorizedProductsFragment contentFragment;

		// Level 4 opens the customer's uncategorized products
		if (category.getLevel() == 4) {
			contentFragment = ProductHierarchyUncategorizedProductsFragment.newInstance(customerId);
		} else {
			contentFragment = null;
			super.onCategoryClicked(category);
		}

		// Notify parent fragment to open new child fragment
		Fragment parentFragment = getParentFragment();
		if (contentFragment != null && parentFragment != null && parentFragment instanceof OrderProductsHierarchiesFragment) {
			((OrderProductsHierarchiesFragment) parentFragment).showChildContentFragment(contentFragment, category.getName());
		}
	}

	@Override
	protected void loadCachedCategory() {
		// The cache callback shows the result and then calls loadCategory for the server copy.
		showProgressBar();
		GetCategoryCallback callback = new GetCategoryCallback(this, true);
		getDataManager().getCachedCustomerHierarchy(customerId, callback);
	}

	@Override
	protected void loadCategory() {
		if (Reachability.isNetworkingAvailable(getActivity())) {
			GetCategoryCallback callback = new GetCategoryCallback(this, false);
			getDataManager().getCustomerHierarchy(customerId, callback);
		} else {
			// When offline, the cached hierarchy stays on screen and a message asks the user to
			// check the connection.
			showInfoMessage(R.string.error_message_network_unavailable_check_internet_connection);
		}
	}

	@Override
	public String fragmentTitle() {
		return null;
	}
}
