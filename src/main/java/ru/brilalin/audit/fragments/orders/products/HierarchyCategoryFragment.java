/*
 * Shows the children of one product hierarchy node, identified by categoryId. It reads the node
 * from cache first and then from the server through the callback flow of the base class. The id
 * comes from newInstance and is kept across recreation in the saved instance state.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.gk.commoncomponents.helpers.Reachability;

public class HierarchyCategoryFragment extends BaseHierarchyCategoryFragment {
	/**
	 * Constants and utils
	 */

	private static final String KEY_CATEGORY_ID = "KEY_CATEGORY_ID";

	public static HierarchyCategoryFragment newInstance(@NonNull String categoryId) {
		HierarchyCategoryFragment fragment = new HierarchyCategoryFragment();
		fragment.categoryId = categoryId;

		return fragment;
	}

	/**
	 * Variables
	 */

	/**
	 * Category identifier
	 */
	private String categoryId;

	/**
	 * Lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore current category
		if (savedInstanceState != null) {
			// Restored only on recreation; a new instance keeps the id set by newInstance.
			categoryId = savedInstanceState.getString(KEY_CATEGORY_ID);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save current category
		outState.putString(KEY_CATEGORY_ID, categoryId);
	}

	/**
	 * Methods
	 */

	@Override
	protected void loadCachedCategory() {
		showProgressBar();
		GetCategoryCallback callback = new GetCategoryCallback(this, true);
		getDataManager().getCachedProductsHierarchyNode(categoryId, callback);
	}

	@Override
	protected void loadCategory() {
		// When offline, the server load is skipped without a message, and the node read from cache
		// stays on screen.
		if (Reachability.isNetworkingAvailable(getActivity())) {
			GetCategoryCallback callback = new GetCategoryCallback(this, false);
			getDataManager().getProductsHierarchyNode(categoryId, callback);
		}
	}

	@Override
	public String fragmentTitle() {
		return null;
	}
}
