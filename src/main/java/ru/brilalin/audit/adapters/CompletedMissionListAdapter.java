/*
 * Renders missions that were already carried out as ListView rows. getItemViewType picks either a
 * plain layout or an image layout, and rows are reused through a ViewHolder kept as the view tag.
 * Each row is first filled by the shared Companion helpers. It then gets a status label: the text
 * comes from the caller's statuses array and the color from a fixed table, both indexed by the
 * mission's status number. Partially rejected or confirmed missions that have a reply timer show a
 * countdown; once the deadline has passed, the row is labelled with status 11 instead. Uncached
 * images are fetched, and the whole list is redrawn when loading finishes.
 */
package ru.brilalin.audit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DurationFormatUtils;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.events.IItemClickListener;
import ru.brilalin.audit.models.mission.Mission;
import ru.gk.commoncomponents.helpers.StringHelper;

/**
 * Адаптер для вывода уже проведённого списка заданий.
 */
public class CompletedMissionListAdapter extends BaseMissionAdapter {
    /**
     * The constructor replaces this array with the caller's statuses array, whose length then
     * limits which status texts are shown.
     */
    private String missionStatuses[] = new String[12];
    /**
     * Twelve ARGB colors indexed by status number, 0 to 11. Index 11 is also used when a reply
     * timer has run out.
     */
    private int missionStatusesColors[] = new int[] {0xffcc0000,
                                                     0xff669900,
                                                     0xffff8800,
                                                     0xff33b5e5,
                                                     0xffff8800,
                                                     0xffcc0000,
                                                     0xffff8800,
                                                     0xffff8800,
                                                     0xff669900,
                                                     0xff669900,
                                                     0xff669900,
                                                     0xffcc0000,
                                                    };

    public CompletedMissionListAdapter(Context context, List<Mission> items, String statuses[], IItemClickListener<Mission> missionClickListener) {
        super(context, items, missionClickListener);

        // Kept by reference. The expired-timer branch reads index 11 directly, so the array needs
        // at least 12 entries.
        this.missionStatuses = statuses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Mission mission = items.get(position);

        int viewType = getItemViewType(position);

        View rowView;
        // A recycled row is reused as it is, together with the holder created when that row was
        // first inflated.
        if (convertView == null) {
            // create view
            rowView = layoutInflater.inflate(viewType == 0 ?
                    R.layout.list_item_mission_for_listview :
                    R.layout.list_item_mission_with_image_for_listview,
                    parent, false);

            // create view holder
            ViewHolder holder = new ViewHolder(rowView);

            // init view holder
            Companion.initializeViewHolder(holder, rowView);

            // set view holder as tag
            rowView.setTag(holder);
        } else {
            rowView = convertView;
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        String imgUrl = mission.getImageUrl();
        if (!StringHelper.isEmptyOrWhitespaced(imgUrl)) {
            // The image is drawn directly only when it is already cached and the layout has an
            // image view. Otherwise it is loaded in the background, and the row is drawn later.
            if (Companion.hasCachedImageForMission(mission) && holder.getImageView() != null) {
                ImageLoader.getInstance().displayImage(imgUrl, holder.getImageView(), getDisplayImageOptions());
            } else {
                // the image is not cached: load it and refresh the list view when done
                ImageLoader.getInstance().loadImage(imgUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // Redrawing the whole list runs getView again, and on that pass the
                        // cached-image check can take the direct displayImage branch.
                        notifyDataSetChanged();
                    }
                });
            }
        }

        // The shared filling runs first, and the completed-list fields set below are applied after
        // it.
        Companion.fillViewHolderWithMission(holder, mission, 0.0D, null, getMissionClickListener());

        // For completed missions, the top time interval is always shown.
        holder.getTopExecutionTimeTextView().setText(mission.getExecutionTimeIntervalString(false, R.color.white_color).toString());
        holder.getTopExecutionTimeTextView().setVisibility(View.VISIBLE);

        // These three views are looked up on every bind rather than cached in the holder.
        TextView typeCompleteStatus = (TextView) rowView.findViewById(R.id.typeCompleteTask);
        View typeCompleteStatusDivider = rowView.findViewById(R.id.typeCompleteTaskDivider);
        TextView timerCompleteTask = (TextView) rowView.findViewById(R.id.timerCompleteTask);
        // Out-of-range statuses skip this step, so the label keeps what was inflated or what the
        // last bind of a recycled row set.
        if(mission.getStatus() >= 0 && mission.getStatus() < missionStatuses.length) {
            typeCompleteStatus.setVisibility(View.VISIBLE);
            typeCompleteStatus.setText(missionStatuses[mission.getStatus()]);
            typeCompleteStatusDivider.setVisibility(View.VISIBLE);
        }

        // The color is checked against its own 12-entry table. A status that is valid for a longer
        // statuses array but is 12 or above gets text and no color.
        if(mission.getStatus() >= 0 && mission.getStatus() < missionStatusesColors.length) {
            int color = missionStatusesColors[mission.getStatus()];
            typeCompleteStatus.setVisibility(View.VISIBLE);
            typeCompleteStatusDivider.setVisibility(View.VISIBLE);
            typeCompleteStatus.setTextColor(color);
        }

        holder.getAddressTextView().setText(mission.getPlaceAddress());

        //Если задание отправлено, но еще нет ответа
        if((mission.getStatus() == Mission.STATUS_PARTIALLY_REJECTED || mission.getStatus() == Mission.STATUS_CONFIRMED)
                && mission.getReplyTimer() != null) {
            timerCompleteTask.setVisibility(View.VISIBLE);
            // Milliseconds left until the reply deadline. For example, a deadline at 15:00 read at
            // 13:30 gives 5,400,000.
            long timeLeft = mission.getReplyTimer().getTime() - new Date().getTime(); //таймер обратного отчсета на сколько времени истек?
            // A value of exactly zero counts as expired.
            if(timeLeft > 0) {

                // The pattern comes from a string resource, and the false argument turns off
                // zero-padding of the duration fields.
                String timer = DurationFormatUtils.formatDuration ( timeLeft , rowView.getContext().getString(R.string.report_reply_timer_format), false);
                timerCompleteTask.setText(rowView.getContext().getString(R.string.report_reply_in) + " " + timer);
            } else {
                //если timer уже истек, то статус задания меняем
                timerCompleteTask.setVisibility(View.GONE);
                // An expired timer always shows status slot 11 in both text and color, whatever
                // the mission's own status is.
                int color = missionStatusesColors[11];
                typeCompleteStatusDivider.setVisibility(View.VISIBLE);
                typeCompleteStatus.setVisibility(View.VISIBLE);
                typeCompleteStatus.setTextColor(color);
                typeCompleteStatus.setText(missionStatuses[11]);
            }
        } else {
            // Hidden explicitly, so a row recycled from a timed mission does not keep showing its
            // countdown.
            timerCompleteTask.setVisibility(View.GONE);
        }

        return rowView;
    }
}
