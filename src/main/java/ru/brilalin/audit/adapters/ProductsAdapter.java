/*
 * Lists products of any BaseProduct subtype, showing each name and, where the layout allows, a
 * barcode. The row layout defaults to list_item_product, and the second constructor can replace
 * it. getView inflates a row only when no recycled view is given and caches its two text views in
 * a holder kept as the view tag.
 */
package ru.brilalin.audit.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.product.BaseProduct;
import ru.gk.commoncomponents.adapter.ListAdapter;

public class ProductsAdapter<K extends BaseProduct> extends ListAdapter<K> {

    public ProductsAdapter(Context context, List<K> items) {
        this(context, items, R.layout.list_item_product);
    }

    public ProductsAdapter(Context context, List<K> items, @LayoutRes int listItemLayoutResource) {
        super(context, items);
        this.listItemLayoutResource = listItemLayoutResource;
    }

    /**
     * Assigned after super returns, so it is set before any getView call.
     */
    private int listItemLayoutResource;

    private static class ViewHolder {
        private TextView tvName;
        private TextView tvBarcode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // The layout must contain tv_product_name; tv_product_barcode is optional.
            convertView = layoutInflater.inflate(listItemLayoutResource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_product_name);
            viewHolder.tvBarcode = (TextView) convertView.findViewById(R.id.tv_product_barcode);
            convertView.setTag(viewHolder);
        }
        // The holder is read back from the tag in both cases, so new and recycled rows go through
        // the same code.
        viewHolder = (ViewHolder) convertView.getTag();

        BaseProduct product = items.get(position);

        viewHolder.tvName.setText(product.getName());

        // Layouts without a tv_product_barcode view leave this null, and the barcode is then not
        // shown.
        if (viewHolder.tvBarcode != null) {
            viewHolder.tvBarcode.setText(product.getBarcode());
        }

        return convertView;
    }
}
