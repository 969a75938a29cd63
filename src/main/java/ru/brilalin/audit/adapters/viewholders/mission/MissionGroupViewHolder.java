/*
 * Mission group header that extends the default title-and-chevron row with a subtitle holding the
 * mission's address.
 */
package ru.brilalin.audit.adapters.viewholders.mission;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.viewholders.DefaultGroupViewHolder;
import ru.brilalin.audit.models.mission.Mission;

public class MissionGroupViewHolder extends DefaultGroupViewHolder {

    @BindView(R.id.tvSubTitle)
    TextView tvSubTitle;

    public MissionGroupViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(String title, Mission m) {
        super.bind(title);

        String address = m.getAddress();
        // TextUtils.isEmpty is true for null as well as an empty string, so a mission without an
        // address collapses the subtitle instead of leaving a blank line.
        if (TextUtils.isEmpty(address)) {
            tvSubTitle.setVisibility(View.GONE);
        } else {
            tvSubTitle.setVisibility(View.VISIBLE);
            tvSubTitle.setText(address);
        }

    }
}
