/*
 * Shows categories as a RecyclerView grid, each cell with the category name and an avatar image
 * loaded by Universal Image Loader. onBindViewHolder stores the bound Category as the cell's tag.
 * The click listener, set once per holder, reads that tag back, so a recycled holder reports the
 * category it currently shows. Clicks are passed to the listener given to the constructor.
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
import ru.brilalin.audit.models.Category;

public class CategoriesRecyclerAdapter extends RecyclerListAdapter<Category, CategoriesRecyclerAdapter.CategoryViewHolder> {
    /**
     * May be null, in which case clicks are ignored.
     */
    private CategoriesRecyclerAdapterListener listener;

    public CategoriesRecyclerAdapter(@NonNull Context context, @Nullable List<Category> items, CategoriesRecyclerAdapterListener listener) {
        super(context, items);
        this.listener = listener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params only; attachToRoot is false because RecyclerView
        // attaches the view itself.
        View view = layoutInflater.inflate(R.layout.recycler_view_grid_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder catsViewHolder, int position) {
        Category category = items.get(position);

        catsViewHolder.tvName.setText(category.getName());

        ImageLoader.getInstance().displayImage(category.getAvatarUrl(), catsViewHolder.imageView);

        // The tag must be refreshed on every bind, because the click handler below reads the
        // category from it rather than from the position.
        catsViewHolder.rootView.setTag(category);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView imageView;
        public TextView tvName;

        CategoryViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            imageView = (ImageView) rootView.findViewById(R.id.recycler_img);
            tvName = (TextView) rootView.findViewById(R.id.recycler_text);

            // One listener per holder serves every later bind, since it looks up the current item
            // through the tag.
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Category category = (Category) v.getTag();
                    // The tag is null before the first bind, so a click at that point is dropped.
                    if (category != null && listener != null) {
                        listener.onCategoriesAdapterCategoryClicked(category);
                    }
                }
            });
        }
    }

    public interface CategoriesRecyclerAdapterListener {
        void onCategoriesAdapterCategoryClicked(@NonNull Category category);
    }
}
