/*
 * Shows the products of one hierarchy category, loading the cache first and then the network. On
 * activity creation it asks the data manager for the cached node. The callback created with
 * fromCache set fills the list and then, if networking is available, requests fresh products,
 * showing progress only when the cache gave nothing. That second request uses a callback without
 * fromCache, so it does not chain again. categoryId comes from newInstance and, after recreation,
 * from saved state.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.Category;
import ru.brilalin.audit.models.product.CategoryProduct;
import ru.gk.commoncomponents.helpers.Reachability;

public class ProductHierarchyLeafFragment extends BaseOrderProductListFragment {
    private static final String KEY_CATEGORY_ID = "KEY_CATEGORY_ID";
    /**
     * Set by the factory methods of this class and its subclass rather than stored in arguments,
     * so it survives recreation only through onSaveInstanceState.
     */
    protected String categoryId;

    public static ProductHierarchyLeafFragment newInstance(@NonNull String categoryId) {
        ProductHierarchyLeafFragment fragment = new ProductHierarchyLeafFragment();
        fragment.categoryId = categoryId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation newInstance is not called, so the id must come back from the saved
        // state.
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getString(KEY_CATEGORY_ID);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCachedProducts();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CATEGORY_ID, categoryId);
    }

    private void setCategory(Category category) {
        // A null category or product collection leaves the current list untouched; otherwise the
        // collection is copied into a new ArrayList before being handed to setProducts.
        if (category != null && category.getProducts() != null) {
            CategoryProduct[] arr = new CategoryProduct[0];
            setProducts(new ArrayList<>(Arrays.asList(category.getProducts().toArray(arr))));
        }

    }

    protected void getCachedProducts() {
        showProgressBar();
        GetHierarchyLeafCallback callback = new GetHierarchyLeafCallback(this, true);
        getDataManager().getCachedProductsHierarchyNode(categoryId, callback);
    }

    /**
     * The flag is passed on as showProgress; offline, nothing is requested and the cached list
     * stays as it is.
     */
    private void getProducts(boolean syncCategories) {
        if (Reachability.isNetworkingAvailable(getActivity())) {
            getCategoryProducts(syncCategories);
        }
    }

    protected void getCategoryProducts(boolean showProgress) {
        if (showProgress) {
            showProgressBar();
        }
        GetHierarchyLeafCallback callback = new GetHierarchyLeafCallback(this, false);
        getDataManager().getProductsHierarchyLeafProducts(categoryId, callback);
    }

    @Override
    protected void onSearchQueryChanged(String query) {

    }

    @Override
    public String fragmentTitle() {
        return null;
    }

    protected static class GetHierarchyLeafCallback extends FragmentRequestCallback<Category, ProductHierarchyLeafFragment> {
        /**
         * True only for the cache lookup; it decides whether this result triggers the network
         * refresh.
         */
        private boolean fromCache;

        public GetHierarchyLeafCallback(ProductHierarchyLeafFragment fragment, boolean fromCache) {
            super(fragment);
            this.fromCache = fromCache;
        }

        @Override
        public void done(Category category, Exception ex) {
            ProductHierarchyLeafFragment fragment = getReferent();
            fragment.hideProgressBar();
            if (ex == null) {
                getReferent().setCategory(category);
            } else {
                getReferent().showInfoMessage(ex.getLocalizedMessage());
                fragment.setProducts(null);
            }
            if (fromCache) {
                // The progress bar is shown for the refresh only when the cache result is null,
                // has no products or is empty. For example, an empty cached category shows
                // progress while loading, whereas a cached list of five products is refreshed
                // without it.
                fragment.getProducts(category == null || category.getProducts() == null || category.getProducts().size() == 0);
            }
        }
    }
}
