/*
 * Group header row for an expandable list, showing a title and a chevron that points up when
 * expanded and down when collapsed. The expandable-list library calls expand and collapse when the
 * group is toggled. Each of them swaps the chevron and records the state in isExpanded, which bind
 * reads so that a row rebound after scrolling shows the matching arrow.
 */
package ru.brilalin.audit.adapters.viewholders;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import ru.brilalin.audit.R;

public class DefaultGroupViewHolder extends GroupViewHolder {

    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.ivChevron)
    ImageView ivChevron;

    /**
     * Starts collapsed, so a fresh holder shows the down chevron until expand runs.
     */
    private boolean isExpanded = false;

    public DefaultGroupViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(String title) {
        tvTitle.setText(title);
        Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), isExpanded ?
                R.drawable.ic_keyboard_arrow_up_black_48dp : R.drawable.ic_keyboard_arrow_down_black_48dp);
        ivChevron.setImageDrawable(drawable);
    }

    @Override
    public void expand() {
        super.expand();
        Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_keyboard_arrow_up_black_48dp);
        ivChevron.setImageDrawable(drawable);
        isExpanded = true;
    }

    @Override
    public void collapse() {
        super.collapse();
        Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_keyboard_arrow_down_black_48dp);
        ivChevron.setImageDrawable(drawable);
        isExpanded = false;
    }
}
