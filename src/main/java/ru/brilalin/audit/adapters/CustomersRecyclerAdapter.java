/*
 * Shows customers as a RecyclerView grid, each cell with the customer name and an avatar loaded
 * through Universal Image Loader. onBindViewHolder stores the bound Customer as the cell's tag.
 * The single click listener created with each holder reads that tag, so clicks report the customer
 * the cell currently shows, even after recycling. Clicks are passed to the constructor's listener.
 */
package ru.brilalin.audit.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.Customer;

public class CustomersRecyclerAdapter extends RecyclerListAdapter<Customer, CustomersRecyclerAdapter.CustomerViewHolder> {
    /**
     * May be null; clicks are then ignored.
     */
    private CustomersRecyclerAdapterListener listener;

    public CustomersRecyclerAdapter(@NonNull Context context, @Nullable List<Customer> items, CustomersRecyclerAdapterListener listener) {
        super(context, items);
        this.listener = listener;
    }

    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same grid cell layout as the category grid. attachToRoot is false because
        // RecyclerView adds the view itself.
        View view = layoutInflater.inflate(R.layout.recycler_view_grid_item, parent, false);
        return new CustomerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomerViewHolder catsViewHolder, int position) {
        Customer customer = items.get(position);

        catsViewHolder.tvName.setText(customer.getName());

        ImageLoader.getInstance().displayImage(customer.getAvatarUrl(), catsViewHolder.imageView);

        // Set on every bind; the click handler reads the customer from this tag, not from a
        // position.
        catsViewHolder.rootView.setTag(customer);
    }

    public class CustomerViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView imageView;
        public TextView tvName;

        CustomerViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            imageView = (ImageView) rootView.findViewById(R.id.recycler_img);
            tvName = (TextView) rootView.findViewById(R.id.recycler_text);

            // One listener per holder serves all later binds through the tag lookup.
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Customer customer = (Customer) v.getTag();
                    // Before the first bind the tag is null, so that click is dropped.
                    if (customer != null && listener != null) {
                        listener.onCustomerClicked(customer);
                    }
                }
            });
        }
    }

    public interface CustomersRecyclerAdapterListener {
        void onCustomerClicked(@NonNull Customer customer);
    }
}
