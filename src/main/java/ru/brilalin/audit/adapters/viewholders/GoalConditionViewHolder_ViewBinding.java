/*
 * Binds three views of a goal condition item to the holder's fields when constructed, and nulls
 * them and the holder reference on unbind, so the holder keeps no views after it is released.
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
import ru.brilalin.audit.views.ProgressView;

/**
 * Looks up title, progressView and ivGoto in the item view, and clears them on unbind.
 */
public class GoalConditionViewHolder_ViewBinding implements Unbinder {
  private GoalConditionViewHolder target;

  @UiThread
  public GoalConditionViewHolder_ViewBinding(GoalConditionViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the item view or the view has
    // another type; the quoted field name goes into that error message.
    target.title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'title'", TextView.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progressView, "field 'progressView'", ProgressView.class);
    target.ivGoto = Utils.findRequiredViewAsType(source, R.id.ivGoto, "field 'ivGoto'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GoalConditionViewHolder target = this.target;
    // A second unbind throws instead of silently passing, because the first one already cleared
    // target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.progressView = null;
    target.ivGoto = null;
  }
}
