/*
 * Shows the child categories of one category node as a two-column grid and sends taps to the next
 * level of the hierarchy. On first activity creation it asks the subclass to load the node from
 * cache. GetCategoryCallback then installs the result through setCategory and, after the cache
 * pass, asks the subclass for a server load of the same node, whose callback installs it again
 * without asking for another reload. Tapping a tile picks the next fragment by the category's
 * level and hands it to an enclosing OrderProductsHierarchiesFragment. The content frame is hidden
 * while the progress bar is shown.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.CategoriesRecyclerAdapter;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.Category;

public abstract class BaseHierarchyCategoryFragment extends BaseOrderSearchFragment {
	protected List<Category> categories;
	protected CategoriesRecyclerAdapter adapter;
	protected Category category;
	protected RecyclerView recyclerView;

	private View contentFrame;

	/**
	 * Categories recycler view adapter listener
	 */
	private CategoriesRecyclerAdapter.CategoriesRecyclerAdapterListener categoryClickListener = new CategoriesRecyclerAdapter.CategoriesRecyclerAdapterListener() {
		@Override
		public void onCategoriesAdapterCategoryClicked(@NonNull Category category) {
			onCategoryClicked(category);
		}
	};

	/**
	 * Lifecycle
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

		contentFrame = rootView.findViewById(ru.brilalin.R.id.content_frame);

		recyclerView = (RecyclerView) rootView.findViewById(ru.brilalin.R.id.recycler_view);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Load categories at first
		if (category == null) {
			// The load starts before the adapter is built, so a result that arrives while the
			// adapter is still null is only stored in categories, and the adapter below is then
			// created from that stored list.
			loadCachedCategory();
		}

		// Init adapter
		adapter = new CategoriesRecyclerAdapter(getActivity(), categories, categoryClickListener);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides progress on pause so the content frame is visible again when the fragment comes
		// back.
		hideProgressBar();
	}

	/**
	 * Search progressBar
	 */

	@Override
	public void showProgressBar() {
		super.showProgressBar();
		// contentFrame is null until onCreateView has run, so progress calls made earlier only
		// affect the base class indicator.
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

	protected void setCategory(Category category) {
		// A null category is stored, but the list and adapter keep their previous contents.
		this.category = category;

		if (category != null) {
			// Refresh data at first
			if (category.getChildCategories() != null) {
				try {
					// Reloads the child collection before it is copied; a failing refresh is only
					// logged, and the copy then uses whatever the collection already held.
					category.getChildCategories().refreshCollection();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// The children are copied into a new ArrayList, and a node without a child collection
			// yields an empty list rather than null.
			this.categories = category.getChildCategories() != null
					? new ArrayList<Category>(category.getChildCategories()) : new ArrayList<Category>();
			if (adapter != null) {
				adapter.setItems(categories);
				adapter.notifyDataSetChanged();
			}
		}
	}

	protected void onCategoryClicked(@NonNull Category category) {
		BaseOrderSearchFragment contentFragment;
		// The level picks the target: 1 opens another HierarchyCategoryFragment for the tapped id,
		// 2 opens ProductHierarchyLeafFragment for it, 3 shows the empty-category message and
		// falls through to default, and any other level leaves contentFragment null so nothing
		// opens. For example, a level-2 category opens the leaf fragment with its id and uses its
		// name as the title.
		switch (category.getLevel()) {
			case 1: contentFragment = HierarchyCategoryFragment.newInstance(category.getId());
				break;

			case 2: contentFragment = ProductHierarchyLeafFragment.newInstance(category.getId());
				break;

			case 3: showInfoMessage(R.string.order_product_category_empty);

			default: contentFragment = null;
		}

		// Notify parent fragment to open new child fragment
		Fragment parentFragment = getParentFragment();
		// The new fragment is shown only when this fragment sits inside
		// OrderProductsHierarchiesFragment; with any other parent, or none, the tap does not
		// navigate.
		if (contentFragment != null && parentFragment != null && parentFragment instanceof OrderProductsHierarchiesFragment) {
			((OrderProductsHierarchiesFragment) parentFragment).showChildContentFragment(contentFragment, category.getName());
		}
	}

	@Override
	public String fragmentTitle() {
		return null;
	}

	/**
	 * Abstract
	 */

	/**
	 * Loads category from cache
	 */
	protected abstract void loadCachedCategory();

	/**
	 * Loads category from server
	 */
	protected abstract void loadCategory();

	@Override
	protected void onSearchQueryChanged(String text) {}

	/**
	 * Callbacks
	 */

	protected static class GetCategoryCallback extends FragmentRequestCallback<Category, BaseHierarchyCategoryFragment> {
		/**
		 * True for the cache pass, which triggers one follow-up server load; the server pass is
		 * created with false, so the chain stops there.
		 */
		private boolean fromCache;

		public GetCategoryCallback(BaseHierarchyCategoryFragment fragment, boolean fromCache) {
			super(fragment);
			this.fromCache = fromCache;
		}

		@Override
		public void done(Category category, Exception e) {
			BaseHierarchyCategoryFragment fragment = getReferent();
			// Progress is hidden on success and failure alike; on failure the previous category
			// stays and the exception's localized message is shown.
			getReferent().hideProgressBar();
			if (e == null) {
				fragment.setCategory(category);
			} else {
				getReferent().showInfoMessage(e.getLocalizedMessage());
			}

			// Load category from server if needed
			if (fromCache) {
				// The server load starts even when the cache read failed.
				fragment.loadCategory();
			}
		}
	}
}
