/*
 * Wires DefaultGroupViewHolder's title and chevron fields to views in the row layout and clears
 * them on unbind.
 */
package ru.brilalin.audit.adapters.viewholders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.brilalin.audit.R;

public class DefaultGroupViewHolder_ViewBinding implements Unbinder {
  private DefaultGroupViewHolder target;

  @UiThread
  public DefaultGroupViewHolder_ViewBinding(DefaultGroupViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception if the id is missing from the layout or the view is of
    // another type.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.ivChevron = Utils.findRequiredViewAsType(source, R.id.ivChevron, "field 'ivChevron'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DefaultGroupViewHolder target = this.target;
    // Nulling target makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.ivChevron = null;
  }
}
