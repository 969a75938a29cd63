/*
 * Lets the user pick a product for a task and hands the choice back to the caller as the activity
 * result. On first creation it loads the Task named by KEY_TASK_ID from DataManager and puts one
 * of three fragments into fragment_container based on the task's type and whether it has a
 * products group. Those fragments report back through the three listener interfaces. The two
 * onProductSelected overloads finish the activity with different extras, and the search start/stop
 * callbacks toggle a progress bar on the order picker fragment. Back presses go to the current
 * fragment first.
 */
package ru.brilalin.audit.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.orders.products.BaseOrderProductPickerFragment;
import ru.brilalin.audit.fragments.orders.products.BaseOrderSearchFragment;
import ru.brilalin.audit.fragments.orders.products.OrderProductPickerFragment;
import ru.brilalin.audit.fragments.product.BaseProductSearchFragment;
import ru.brilalin.audit.fragments.product.ProductListSearchFragment;
import ru.brilalin.audit.fragments.product.ProductPickerFragment;
import ru.brilalin.audit.fragments.product.ProductSearchFragment;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.models.product.BaseProduct;
import ru.brilalin.audit.models.product.CategoryProduct;
import ru.brilalin.audit.models.product.TaskProduct;

public class ProductPickerActivity extends BaseActivity implements BaseProductSearchFragment.ProductPickerFragmentListener,
        BaseOrderSearchFragment.BaseOrderSearchFragmentListener, BaseOrderProductPickerFragment.CategoryProductPickerFragmentListener {

    /**
     * Extra keys shared with callers and with ProductDetailActivity, which returns its name and
     * barcode under these same keys.
     */
    public static final String KEY_PRODUCT_BARCODE = "KEY_PRODUCT_BARCODE";
    public static final String KEY_PRODUCT_ID = "KEY_PRODUCT_ID";
    public static final String KEY_PRODUCT_NAME = "KEY_PRODUCT_NAME";
    public static final String KEY_TASK_ID = "KEY_TASK_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_ab_home_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already in the container, and replacing it would discard its state.
        if (savedInstanceState == null) {
            final String taskId = getIntent().getStringExtra(KEY_TASK_ID);
            final Task task = DataManager.INSTANCE.getTask(taskId);
            //checking tasks type:
            if (task == null || task.getType() != Task.TYPE_GOODS_QUESTIONNAIRE) {
                // Reached for a null task too, so an unknown or missing task id still opens the
                // order product picker.
                OrderProductPickerFragment fragment = OrderProductPickerFragment.newInstance();

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                        .commit();
            }else {
                // Both branches yield a ProductListSearchFragment bound to the task identifier.
                // With a products group the picker gets the unanswered products plus the full
                // product list; otherwise it gets a plain search with a null second argument.
                ProductListSearchFragment fragment;
                //checking for group "products"
                if (task.hasProductsGroup()) {
                    //search with further picking:
                    fragment = ProductPickerFragment.newInstance(task.getIdentifier(),
                            filterAlreadyChosenProducts(task),
                            task.getProducts());
                }else {
                    //simple search:
                    fragment = ProductSearchFragment.newInstance(task.getIdentifier(), null);
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The cast requires whatever sits in the container to be a BaseFragment. When the fragment
        // returns true from handleBackButtonPress, the press is consumed there; otherwise default
        // back handling runs.
        final BaseFragment fragment = (BaseFragment) getCurrentContentFragment();
        if (fragment == null || !fragment.handleBackButtonPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onProductSelected(String taskIdForUpdating, @NonNull TaskProduct taskProduct) {
        //returning product to the call method:
        Intent result = new Intent();
        // The task id is echoed back so the caller knows which task to update, together with the
        // product's id, name and barcode.
        result.putExtra(KEY_TASK_ID, taskIdForUpdating);
        result.putExtra(KEY_PRODUCT_ID, taskProduct.getIdentifier());
        result.putExtra(KEY_PRODUCT_NAME, taskProduct.getName());
        result.putExtra(KEY_PRODUCT_BARCODE, taskProduct.getBarcode());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onSearchStarted() {
        final Fragment currentFragment = getCurrentContentFragment();
        // Only the order picker fragment has a search progress bar; for any other fragment, or
        // none, the callback does nothing.
        if (currentFragment != null && currentFragment instanceof OrderProductPickerFragment) {
            ((OrderProductPickerFragment) currentFragment).showSearchProgressBar();
        }
    }

    @Override
    public void onSearchStopped() {
        final Fragment currentFragment = getCurrentContentFragment();
        if (currentFragment != null && currentFragment instanceof OrderProductPickerFragment) {
            ((OrderProductPickerFragment) currentFragment).hideSearchProgressBar();
        }
    }

    @Override
    public void onProductSelected(@NonNull CategoryProduct categoryProduct) {
        final List<BaseProduct.MeasureUnit> measureUnits = categoryProduct.getMeasureUnits();
        // A category product is accepted only with a base measure unit and a non-empty unit list.
        // Otherwise a message naming the product is shown and the activity stays open for another
        // choice.
        if (categoryProduct.getBaseMeasureUnit() == null || measureUnits == null
                || measureUnits.size() == 0) {
            showInfoMessage(getString(R.string.order_product_measure_unit_empty_format, categoryProduct.getName()));
        } else {
            Intent result = new Intent();
            // Unlike the task-product path, only the product id is returned here.
            result.putExtra(KEY_PRODUCT_ID, categoryProduct.getIdentifier());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private List<TaskProduct> filterAlreadyChosenProducts(@NonNull Task task) {
        // Candidates for picking are the task's products that have no answer yet.
        return task.getUnansweredProducts();
    }

    @Nullable
    private Fragment getCurrentContentFragment() {
        // Returns null before any fragment has been committed to the container.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

}
