/*
 * Lets the user pick a product for a task from lists the caller supplies. While the search field
 * is empty, the list shows the products passed as chooseProducts. Once text is typed, the list
 * switches to allProducts and filters them by the query. A scanned barcode is looked up in
 * allProducts: a match puts the barcode into the search field and shows only that product, and no
 * match shows an info message.
 */
package ru.brilalin.audit.fragments.product;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.product.TaskProduct;

public class ProductPickerFragment extends ProductListSearchFragment {

  /**
   * Full product set used for text search and barcode lookup; when null or empty, a barcode scan
   * is ignored without any message.
   */
  private List<TaskProduct>  allProducts  = null;

  public static ProductPickerFragment newInstance(@NonNull String taskId,
                                                  @NonNull List<TaskProduct> chooseProducts,
                                                  final @Nullable List<TaskProduct> allProducts) {
    ProductPickerFragment fragment = new ProductPickerFragment();
    fragment.setTaskId(taskId);
    fragment.setProducts(chooseProducts);
    fragment.allProducts = allProducts;
    return fragment;
  }

  @Override
  public @Nullable View onCreateView(LayoutInflater inflater,
                                     @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);

    View emptyView = inflater.inflate(R.layout.fragment_products_chooser_basic_empty_view, listEmptyView, false);
    // Drops whatever the parent placed in listEmptyView, so only this basic placeholder is shown.
    listEmptyView.removeAllViews();
    listEmptyView.addView(emptyView);

    return v;
  }

  @Override
  public List<TaskProduct> getProducts() {
    // Reports the same list that onSearchQueryChanged puts into the adapter: the base products for
    // an empty field, allProducts once any text is present.
    return etProductName.getText().length() == 0 ? super.getProducts() : allProducts;
  }

  @Override
  protected void onSearchQueryChanged(String query) {
    if (query.length() > 0) {
      if (adapter != null) {
        // The items are swapped before filtering so the filter runs over the full set; typing "ab"
        // filters allProducts, and clearing back to "" filters the chosen products again.
        adapter.setItems(allProducts);
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(query);
      }
    } else {
      adapter.setItems(products);
      adapter.notifyDataSetChanged();
      adapter.getFilter().filter(query);
    }
  }

  @Override
  protected void onBarcodeScanned(final @NonNull String barcode) {
    if (allProducts != null && allProducts.size() > 0) {
      final TaskProduct product = IterableUtils.find(allProducts,
          new Predicate<TaskProduct>() {
            @Override
            public boolean evaluate(TaskProduct product) {
              return product.getBarcode() != null && product.getBarcode().equals(barcode);
            }
          }
      );

      if (product != null) {

        // The update is posted to a Handler created on the current thread, so it runs on a later
        // pass of that thread's looper rather than inside this call.
        Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (etProductName != null) {
              etProductName.setText(barcode);
              // Moves the cursor to the end of the inserted barcode.
              etProductName.setSelection(etProductName.getText().length());
            }

            if (adapter != null) {
              // Shows only the matched product, and the filter then runs with the barcode as query
              // over that one item.
              adapter.setItems(Collections.singletonList(product));
              adapter.notifyDataSetChanged();
              adapter.getFilter().filter(barcode);
            }
          }
        });

      } else {
        showInfoMessage(R.string.fragment_products_questionnaire_product_with_specified_barcode_not_found);
      }
    }
  }

}
