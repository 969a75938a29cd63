/*
 * Searches products by name for an order as the user types, and shows the results in the inherited
 * product list. A query of at least three characters starts a lookup. When networking is available
 * the lookup goes through the data manager's network search; otherwise it goes through the local
 * search. Both paths end in SearchProductsCallback, which stops the search indicator and passes
 * the result list to setProducts, or null on error. Shorter queries clear the list, and the
 * indicator, driven through searchListener, is also stopped in onPause.
 */
package ru.brilalin.audit.fragments.orders.products;

import android.support.annotation.NonNull;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.product.CategoryProduct;
import ru.gk.commoncomponents.helpers.Reachability;

public class OrderProductSearchFragment extends BaseOrderProductListFragment {
    /**
     * Queries shorter than this never reach the data manager; for example "ab" clears the list
     * while "abc" starts a search.
     */
    private static final int MIN_SEARCH_QUERY_LENGTH = 3;

    public static OrderProductSearchFragment newInstance() {
        return new OrderProductSearchFragment();
    }

    @Override
    public void onPause() {
        // Stopped before leaving the screen so the indicator is not left running if a search
        // callback arrives while the fragment is paused.
        hideSearchProgressBar();
        super.onPause();
    }

    private void hideSearchProgressBar() {
        if (searchListener != null) {
            searchListener.onSearchStopped();
        }
    }

    private void showSearchProgressBar() {
        if (searchListener != null) {
            searchListener.onSearchStarted();
        }
    }

    @Override
    protected void onSearchQueryChanged(String query) {
        if (query.length() >= MIN_SEARCH_QUERY_LENGTH) {
            searchProductsByName(query);
        } else {
            // Below the threshold the list is emptied rather than left showing results for an
            // older, longer query.
            setProducts(null);
        }
    }

    private void searchProductsByName(@NonNull String name) {
        showSearchProgressBar();
        SearchProductsCallback callback = new SearchProductsCallback(this);
        if (Reachability.isNetworkingAvailable(getActivity())) {
            getDataManager().searchProductsByNameForOrders(name, callback);
        } else {
            // The check is for exactly three characters, so typing "abc" shows the note once and
            // continuing to "abcd" or "abcde" does not show it again.
            if (name.length() == MIN_SEARCH_QUERY_LENGTH) { //Что бы пользователь не видел это сообщение многократно, например если он удалял/добавлял последнюю букву
                showInfoMessage(R.string.order_product_search_from_local_cache);
            }
            getDataManager().searchLocalCategoryProducts(name, callback);
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment; the fragment is reached only
     * through getReferent().
     */
    private static class SearchProductsCallback extends FragmentRequestCallback<List<CategoryProduct>, OrderProductSearchFragment> {

        public SearchProductsCallback(OrderProductSearchFragment fragment) {
            super(fragment);
        }

        @Override
        public void done(List<CategoryProduct> categoryProducts, Exception ex) {
            OrderProductSearchFragment fragment = getReferent();
            getReferent().hideSearchProgressBar();
            // On success the list is replaced with the result; on failure the error text is shown
            // and the list is cleared, so stale results never stay visible after an error.
            if (ex == null) {
                fragment.setProducts(categoryProducts);
            } else {
                getReferent().showInfoMessage(ex.getLocalizedMessage());
                fragment.setProducts(null);
            }
        }
    }
}
