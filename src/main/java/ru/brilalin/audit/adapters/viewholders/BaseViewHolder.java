/*
 * Base view holder whose constructor binds the subclass's annotated view fields, so they are
 * usable once super returns.
 */
package ru.brilalin.audit.adapters.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public abstract class BaseViewHolder<M> extends RecyclerView.ViewHolder{

    public BaseViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
