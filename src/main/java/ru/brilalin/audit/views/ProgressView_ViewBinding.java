/*
 * Assigns ProgressView's bar and label fields by looking up their ids in a source view, and clears
 * them again on unbind.
 */
package ru.brilalin.audit.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.brilalin.audit.R;

public class ProgressView_ViewBinding implements Unbinder {
  private ProgressView target;

  @UiThread
  public ProgressView_ViewBinding(ProgressView target) {
    // The single-argument form searches the target view itself for the bound ids.
    this(target, target);
  }

  @UiThread
  public ProgressView_ViewBinding(ProgressView target, View source) {
    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pbProgress, "field 'progressBar'", ProgressBar.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tvProgress, "field 'tvProgress'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProgressView target = this.target;
    // Because the target reference is cleared on the first unbind, any later call throws instead
    // of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.tvProgress = null;
  }
}
