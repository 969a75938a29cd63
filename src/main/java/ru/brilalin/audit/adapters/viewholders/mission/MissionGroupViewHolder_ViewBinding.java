/*
 * Binds tvSubTitle for MissionGroupViewHolder on top of the parent binding, which sets title and
 * chevron first.
 */
package ru.brilalin.audit.adapters.viewholders.mission;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.viewholders.DefaultGroupViewHolder_ViewBinding;

public class MissionGroupViewHolder_ViewBinding extends DefaultGroupViewHolder_ViewBinding {
  private MissionGroupViewHolder target;

  @UiThread
  public MissionGroupViewHolder_ViewBinding(MissionGroupViewHolder target, View source) {
    super(target, source);

    // Kept separately from the parent's target so each level can clear its own fields and guard
    // against a repeat unbind.
    this.target = target;

    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tvSubTitle, "field 'tvSubTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    MissionGroupViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSubTitle = null;

    // The subclass field is cleared before the parent clears title and chevron.
    super.unbind();
  }
}
