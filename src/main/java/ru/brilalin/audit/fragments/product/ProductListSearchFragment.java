/*
 * Lists task products with a filter and reports a tapped product, together with the current
 * taskId, to the host listener. Subclasses supply taskId through setTaskId and the data through
 * setProducts, which updates the adapter only once it exists. The list is otherwise picked up when
 * onActivityCreated builds the adapter from getProducts(). The nested adapter exposes GoodsFilter,
 * which matches by name substring or barcode prefix, ignoring case, and writes its result into the
 * adapter without changing products. taskId survives recreation through saved state; products do
 * not.
 */
package ru.brilalin.audit.fragments.product;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.product.TaskProduct;
import ru.gk.commoncomponents.helpers.StringHelper;

public abstract class ProductListSearchFragment extends BaseProductSearchFragment {
    private static final String KEY_TASK_ID = "KEY_TASK_ID";
    protected ViewGroup listEmptyView;
    protected ListView listView;
    protected ProductsAdapter adapter;
    /**
     * Full, unfiltered list; filtering only changes what the adapter shows, never this field.
     */
    protected List<TaskProduct> products;
    protected String taskId;

    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Read through the adapter view, so the position refers to the currently shown,
            // possibly filtered, items.
            TaskProduct task = (TaskProduct) parent.getItemAtPosition(position);
            if (listener != null) {
                listener.onProductSelected(taskId, task);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getString(KEY_TASK_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products_chooser, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listEmptyView = (ViewGroup) view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty view is shown by ListView itself whenever the adapter has no items, including
        // a null product list.
        listView.setEmptyView(listEmptyView);
        // Built with whatever list is set at this point, possibly null; later setProducts calls
        // update it in place.
        adapter = new ProductsAdapter(getActivity(), getProducts());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listItemClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TASK_ID, taskId);
    }

    protected void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Null is allowed and passed on to the adapter as is; before the adapter exists only the field
     * is stored.
     */
    protected void setProducts(@Nullable List<TaskProduct> products) {
        this.products = products;
        if (adapter != null) {
            adapter.setItems(products);
            adapter.notifyDataSetChanged();
        }
    }

    public List<TaskProduct> getProducts() {
        return products;
    }


    @Override
    public String fragmentTitle() {
        return null;
    }

    /**
     * Android runs performFiltering off the main thread and publishResults on it, so only
     * publishResults touches the adapter.
     */
    private class GoodsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or blank constraint returns the full list unchanged.
            if (constraint != null && !StringHelper.isEmptyOrWhitespaced(constraint.toString())) {
                final String lowercaseConstraint = constraint.toString().toLowerCase();
                // Filters a copy so that products keeps every item for the next, wider query.
                List<TaskProduct> filteredProducts = new ArrayList<>(getProducts());
                CollectionUtils.filter(filteredProducts, new Predicate<TaskProduct>() {
                    @Override
                    public boolean evaluate(TaskProduct object) {
                        // Example: constraint "Milk" becomes "milk"; a product named "Whole milk"
                        // matches by name, and barcode "4601234" matches "460" but not "123",
                        // since barcodes match only as a prefix.
                        return object.getName().toLowerCase().contains(lowercaseConstraint)
                                || object.getBarcode().toLowerCase().startsWith(lowercaseConstraint);
                    }
                });
                results.values = filteredProducts;
                results.count = filteredProducts.size();

            } else {
                results.values = getProducts();
                // Count is 0 when no list has been set yet.
                results.count = getProducts() != null ? getProducts().size() : 0;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (adapter != null) {
                // The values are always a List of TaskProduct, either the filtered copy or the
                // full list.
                adapter.setItems((List<TaskProduct>) results.values);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Non-static inner class, so its filter can read the fragment's products and adapter.
     */
    protected class ProductsAdapter extends ru.brilalin.audit.adapters.ProductsAdapter<TaskProduct> implements Filterable {
        private GoodsFilter filter = new GoodsFilter();

        public ProductsAdapter(Context context, List<TaskProduct> objects) {
            super(context, objects);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}
