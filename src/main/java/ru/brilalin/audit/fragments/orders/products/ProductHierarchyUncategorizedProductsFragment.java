/*
 * Uncategorized-products variant of the leaf product list: it keeps the inherited cache-first load
 * and saved categoryId, and only swaps the network request for the uncategorized-products call,
 * whose callback has fromCache unset so the refresh does not trigger another one.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.support.annotation.NonNull;

public class ProductHierarchyUncategorizedProductsFragment extends ProductHierarchyLeafFragment {
    public static ProductHierarchyUncategorizedProductsFragment newInstance(@NonNull String categoryId) {
        ProductHierarchyUncategorizedProductsFragment fragment = new ProductHierarchyUncategorizedProductsFragment();
        fragment.categoryId = categoryId;
        return fragment;
    }

    @Override
    protected void getCategoryProducts(boolean showProgress) {
        if (showProgress) {
            showProgressBar();
        }
        GetHierarchyLeafCallback callback = new GetHierarchyLeafCallback(this, false);
        getDataManager().getProductsHierarchyUncategorizedProducts(categoryId, callback);
    }
}
