/*
 * Collects a product barcode, and optionally a product name, and returns them to the launching
 * screen as the activity result under the keys defined in ProductPickerActivity. The boolean extra
 * KEY_ONLY_BARCODE switches the screen to barcode-only mode. onCreate and the add-button listener
 * each read that extra, so the layout and the validation always agree. A barcode passed in the
 * launch intent prefills the barcode field.
 */
package ru.brilalin.audit.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.brilalin.audit.R;
import ru.gk.commoncomponents.helpers.StringHelper;

public class ProductDetailActivity extends BaseActivity {

    /**
     * Intent extra flag; when true the name field is hidden and neither checked nor returned. It
     * defaults to false when absent.
     */
    public static final String KEY_ONLY_BARCODE = "KEY_ONLY_BARCODE";

    private View btnAddProduct;
    private TextView btnAddProductText;
    private TextView etProductNameTitle;
    private EditText etProductName;
    private EditText etProductBarcode;

    /**
     * Validates the fields and returns; on the first empty or whitespace-only required field it
     * shows that field's hint as a message and keeps the screen open.
     */
    private View.OnClickListener btnAddProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //checking values:

            final boolean onlyBarcode = getIntent().getBooleanExtra(KEY_ONLY_BARCODE, false);

            String productName = etProductName.getText().toString();
            // The name is required only in full mode, because in barcode-only mode its field is
            // hidden and cannot be filled.
            if (!onlyBarcode && StringHelper.isEmptyOrWhitespaced(productName)) {
                showInfoMessage(R.string.activity_product_detail_product_name_hint);
                return;
            }

            String productBarcode = etProductBarcode.getText().toString();
            // The barcode is required in both modes.
            if (StringHelper.isEmptyOrWhitespaced(productBarcode)) {
                showInfoMessage(R.string.activity_product_detail_product_barcode_hint);
                return;
            }

            Intent result = new Intent();
            // In barcode-only mode the result carries no KEY_PRODUCT_NAME extra at all, rather
            // than an empty one.
            if (!onlyBarcode) {
                result.putExtra(ProductPickerActivity.KEY_PRODUCT_NAME, productName);
            }
            result.putExtra(ProductPickerActivity.KEY_PRODUCT_BARCODE, productBarcode);

            setResult(RESULT_OK, result);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_detail);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_ab_home_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        etProductNameTitle = (TextView) findViewById(R.id.et_product_name_title);
        etProductName = (EditText) findViewById(R.id.et_product_name);
        etProductBarcode = (EditText) findViewById(R.id.et_product_barcode);

        btnAddProduct = findViewById(R.id.btn_add_product);
        btnAddProductText = (TextView) findViewById(R.id.btn_green_action_text);

        // Hides both the name label and its input so barcode-only mode shows just the barcode
        // field.
        if (getIntent().getBooleanExtra(KEY_ONLY_BARCODE, false)) {
            etProductNameTitle.setVisibility(View.GONE);
            etProductName.setVisibility(View.GONE);
            setTitle(R.string.screen_title_enter_barcode);
        }else {
            setTitle(R.string.screen_title_adding_product);
        }
        btnAddProductText.setText(R.string.activity_product_detail_add);

        btnAddProduct.setOnClickListener(btnAddProductClickListener);

        // Prefill only on a fresh start, so text restored after recreation is not overwritten; a
        // missing extra gives null, which leaves the field empty.
        if (savedInstanceState == null) {
            final String barcode = getIntent().getStringExtra(ProductPickerActivity.KEY_PRODUCT_BARCODE);
            etProductBarcode.setText(barcode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button sets an explicit cancel result before navigating back.
                setResult(RESULT_CANCELED);
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
