/*
 * Searches products on the server by name or barcode and offers to create a product when a barcode
 * lookup fails. Text of at least three characters starts a name search if the network is
 * reachable, and shorter text clears the list. A barcode scan clears the list and starts a barcode
 * lookup. Static callbacks reach the fragment through FragmentRequestCallback, hide the progress
 * bar and fill the list. A failed lookup opens a yes/no dialog, with scannedBarcode holding the
 * barcode until the user answers. "Yes" opens ProductDetailActivity, and its result becomes a
 * TaskProduct passed to the listener.
 */
package ru.brilalin.audit.fragments.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.ProductDetailActivity;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.product.TaskProduct;
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment;
import ru.gk.commoncomponents.helpers.Reachability;
import ru.gk.commoncomponents.helpers.StringHelper;

public class ProductSearchFragment extends ProductListSearchFragment
                                   implements ConfirmDialogFragment.ConfirmDialogListener {

  /**
   * Serves both as the activity request code and as the dialog request code, so onActivityResult
   * and the dialog callbacks each check it.
   */
  public static final int REQUEST_CODE_ADD_PRODUCT = 2002;

  /**
   * With this limit "ab" clears the list while "abc" sends a name query.
   */
  private static final int MIN_SEARCH_QUERY_LENGTH = 3;

  private View btnAddProduct;
  /**
   * Set in onProductNotFoundByBarcode when the dialog opens; confirm and cancel both clear it.
   */
  private String scannedBarcode;

  public static ProductSearchFragment newInstance(@NonNull String taskId,
                                                  @Nullable List<TaskProduct> alreadyAddedProducts) {
    ProductSearchFragment fragment = new ProductSearchFragment();
    fragment.setTaskId(taskId);
    fragment.setProducts(alreadyAddedProducts);
    return fragment;
  }

  @Override
  public @Nullable View onCreateView(LayoutInflater inflater,
                                     @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);

    View emptyView = inflater.inflate(R.layout.fragment_products_chooser_complex_empty_view, listEmptyView, false);
    listEmptyView.removeAllViews();
    listEmptyView.addView(emptyView);

    // The add button sits inside the inflated empty view; its click listener is attached later, in
    // onActivityCreated, which runs after this method.
    btnAddProduct = emptyView.findViewById(R.id.btn_add_product);

    return v;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    btnAddProduct.setOnClickListener(btnAddProductClickListener);
  }

  @Override
  public void onPause() {
    // Hides the progress bar that a request still awaiting its answer would otherwise leave
    // showing.
    hideSearchProgressBar();
    super.onPause();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if ((requestCode == REQUEST_CODE_ADD_PRODUCT) && (resultCode == Activity.RESULT_OK)) {
      // Both extras are read by fixed keys, and a result lacking either the name or the barcode is
      // ignored.
      String productName = data.getStringExtra("KEY_PRODUCT_NAME");
      String productBarcode = data.getStringExtra("KEY_PRODUCT_BARCODE");
      if (productName != null && productBarcode != null) {
        // The product built from the form gets id 0 and goes straight to the listener with this
        // fragment's task id.
        TaskProduct product = TaskProduct.createProduct(0L, productBarcode, productName);
        listener.onProductSelected(taskId, product);
      }
    }
  }

  private View.OnClickListener btnAddProductClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // A manual add opens the form with no barcode filled in.
      showAddProductActivity(null);
    }
  };

  @Override
  public void onNeutralButtonClicked(int requestCode) {

  }

  @Override
  public void onConfirmButtonClicked(int requestCode) {
    if (requestCode == REQUEST_CODE_ADD_PRODUCT) {
      // The barcode from the failed lookup fills the form; it is cleared afterwards so a later
      // dialog answer cannot reuse it.
      showAddProductActivity(scannedBarcode);
      scannedBarcode = null;
    }
  }

  @Override
  public void onCancelButtonClicked(int requestCode) {
    if (requestCode == REQUEST_CODE_ADD_PRODUCT) {
      scannedBarcode = null;
    }
  }

  /**
   * CollectionUtils.filter removes failing items from the given list itself, so the caller's list
   * loses products with blank barcodes; for a null list it changes nothing, and null is passed on.
   */
  @Override
  protected void setProducts(@Nullable List<TaskProduct> products) {
    // filter products. Products must be with barcode
    CollectionUtils.filter(products, new Predicate<TaskProduct>() {
      @Override
      public boolean evaluate(TaskProduct product) {
        return !StringHelper.isEmptyOrWhitespaced(product.getBarcode());
      }
    });

    super.setProducts(products);
  }

  private void showAddProductActivity(@Nullable String barcode) {
    // Started for a result under REQUEST_CODE_ADD_PRODUCT, which onActivityResult turns into a
    // product.
    Intent startIntent = new Intent(getActivity(), ProductDetailActivity.class);
    if (barcode != null) {
      startIntent.putExtra("KEY_PRODUCT_BARCODE", barcode);
    }
    startActivityForResult(startIntent, REQUEST_CODE_ADD_PRODUCT);
  }

  @Override
  protected void onSearchQueryChanged(String query) {
    if (query.length() >= MIN_SEARCH_QUERY_LENGTH) {
      searchProductsByName(query);
    } else {
      // Queries below the minimum clear the list instead of leaving earlier results shown.
      setProducts(null);
    }

  }

  @Override
  protected void onBarcodeScanned(@NonNull String barcode) {
    // Previous results are cleared before the lookup, so the list stays empty until the callback
    // answers.
    setProducts(null);
    searchProductByBarcode(barcode);
  }

  /*
   * Products search
   */

  private void searchProductByBarcode(@NonNull String query){
    // Unlike the name search, no reachability check is made here; a failed request goes through
    // the callback's error path, which also opens the add-product dialog.
    showSearchProgressBar();
    SearchProductCallback callback = new SearchProductCallback(this, query);
    getDataManager().searchProductByBarcode(query, callback);
  }

  private void searchProductsByName(@NonNull String query){
    // Without a network, only a message is shown; no progress bar appears and no request is sent.
    if (Reachability.isNetworkingAvailable(getActivity())) {
      showSearchProgressBar();
      SearchProductsCallback callback = new SearchProductsCallback(this);
      getDataManager().searchProductsByName(query, callback);
    } else {
      showInfoMessage(R.string.error_message_network_unavailable_check_internet_connection);
    }
  }

  private void onProductNotFoundByBarcode(String barcode) {

    Bundle args = new Bundle();
    args.putString("key_dialog_text",
        getString(R.string.fragment_products_questionnaire_product_with_specified_barcode_search_failed_format,
            barcode));
    args.putString("key_positive_button_text", getString(R.string.question_yes));
    args.putString("key_negative_button_text", getString(R.string.question_no));
    args.putInt("key_dialog_request_code", REQUEST_CODE_ADD_PRODUCT);

    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
    dialog.setArguments(args);
    dialog.show(getChildFragmentManager(), null);

    // Stored after the dialog is shown; onConfirmButtonClicked and onCancelButtonClicked read and
    // clear it.
    scannedBarcode = barcode;
  }

  /*
   * Products search callback
   */

  private static class SearchProductsCallback
      extends FragmentRequestCallback<List<TaskProduct>, ProductSearchFragment> {

    public SearchProductsCallback(ProductSearchFragment fragment) {
      super(fragment);
    }

    @Override
    public void done(List<TaskProduct> result, Exception exp) {
      ProductSearchFragment fragment = getReferent();
      getReferent().hideSearchProgressBar();
      if (exp == null) {
        fragment.setProducts(result);
      } else {
        // An error whose message is "no info" is treated as an empty result: no message is shown,
        // and the list is still cleared.
        if (!"no info".equals(exp.getLocalizedMessage())) {
          getReferent().showInfoMessage(exp.getLocalizedMessage());
        }
        fragment.setProducts(null);
      }
    }
  }

  /*
   * Product search callback
   */

  private static class SearchProductCallback
      extends FragmentRequestCallback<TaskProduct, ProductSearchFragment> {

    /**
     * Kept so the callback can put the scanned code into the search field or the not-found dialog.
     */
    private String barcode;

    public SearchProductCallback(ProductSearchFragment fragment, String barcode) {
      super(fragment);
      this.barcode = barcode;
    }

    @Override
    public void done(TaskProduct product, Exception exp) {
      ProductSearchFragment fragment = getReferent();
      fragment.hideSearchProgressBar();
      if (exp == null) {
        if (product != null) {
          // On a hit, the barcode is written into the search field with the cursor at its end, and
          // the list shows only that product.
          fragment.etProductName.setText(barcode);
          fragment.etProductName.setSelection(fragment.etProductName.getText().length());
          fragment.setProducts(Collections.singletonList(product));
        } else {
          // A null product without an error counts as not found and opens the add-product dialog.
          fragment.onProductNotFoundByBarcode(barcode);
        }
      } else {
        // On an error, both the error message and the add-product dialog are shown.
        fragment.showInfoMessage(exp.getLocalizedMessage());
        fragment.onProductNotFoundByBarcode(barcode);
      }
    }
  }

}
