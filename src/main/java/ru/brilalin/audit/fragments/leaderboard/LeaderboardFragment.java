/*
 * Shows one period of the main leaderboard as a list. When no leaderboard was restored from saved
 * state, the fragment asks the data manager for it and hides the content behind the progress bar
 * until the callback returns. The callback either hands the result to setLeaderboard or shows the
 * error message. The top section, a separator and the bottom section are flattened into one list
 * for an adapter with two view types. Both the period and the loaded leaderboard go through the
 * saved-instance bundle, so a recreated fragment keeps its data without a new request.
 */
package ru.brilalin.audit.fragments.leaderboard;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seppius.i18n.plurals.PluralResources;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.helpers.URLHelper;
import ru.brilalin.audit.models.Leaderboard;
import ru.brilalin.audit.models.LeaderboardItem;
import ru.brilalin.audit.models.LeaderboardStats;
import ru.brilalin.audit.models.LeaderboardType;
import ru.brilalin.audit.models.LeaderboardUser;
import ru.gk.commoncomponents.adapter.ListAdapter;
import ru.gk.commoncomponents.helpers.StringHelper;

public class LeaderboardFragment extends BaseFragment {

    /**
     * Bundle key for the period, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_PERIOD = "KEY_PERIOD";

    /**
     * Bundle key for the loaded leaderboard, which is stored as a Parcelable so a restored
     * fragment can skip the network request.
     */
    private static final String KEY_LEADERBOARD = "KEY_LEADERBOARD";

    /**
     * Period string passed to the data manager as-is. It is set only by newInstance or by
     * restoring saved state, not from fragment arguments.
     */
    private String period;

    private View contentFrame;

    private ListView listView;

    private TextView listEmptyView;

    private LeaderboardAdapter adapter;

    private Leaderboard leaderboard;

    /**
     * Assigns the period straight to the field instead of an arguments bundle, so after recreation
     * the value comes only from what onSaveInstanceState wrote.
     */
    public static LeaderboardFragment newInstance(@NonNull String period) {
        LeaderboardFragment fragment = new LeaderboardFragment();
        fragment.period = period;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            period = savedInstanceState.getString(KEY_PERIOD);
            // A non-null restored leaderboard makes onActivityCreated skip loadLeaderboard.
            leaderboard = savedInstanceState
                    .getParcelable(KEY_LEADERBOARD);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        // Kept so showProgressBar and hideProgressBar can hide and show the whole content area.
        contentFrame = fragmentView.findViewById(ru.brilalin.R.id.content_frame);
        listView = (ListView) fragmentView.findViewById(android.R.id.list);
        listEmptyView = (TextView) fragmentView.findViewById(android.R.id.empty);
        return fragmentView;
    }

    @Override
    public String fragmentTitle() {
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setEmptyView(listEmptyView);

        // Requests data only when nothing was restored. The request starts before the adapter
        // exists, and populateLeaderboardAdapter does nothing while adapter is null, so the call
        // after the adapter is set covers results that are already present.
        if (leaderboard == null) {
            // Если лидерборд ещё не загружен, запрашиваем его за выбранный период
            loadLeaderboard();
        }

        // Starts with no items. Rows appear only once populateLeaderboardAdapter has both a
        // leaderboard and this adapter.
        adapter = new LeaderboardAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        populateLeaderboardAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PERIOD, period);
        outState.putParcelable(KEY_LEADERBOARD, leaderboard);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // The null check lets the base class call this before the view has been inflated.
        if (contentFrame != null) {
            contentFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        if (contentFrame != null) {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the request callback. It stores the result first so a later onSaveInstanceState
     * keeps it, then refreshes the list.
     */
    private void setLeaderboard(Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
        populateLeaderboardAdapter();
    }

    /**
     * Whichever of setLeaderboard or onActivityCreated runs last does the filling. For example, 3
     * top items and 2 bottom items give [t1, t2, t3, separator, b1, b2], six rows. The separator
     * is added whenever the bottom section exists, even if the top section is null.
     */
    private void populateLeaderboardAdapter() {
        if (leaderboard != null && adapter != null) {
            // Заполняем адаптер даннными
            List<Object> objects = new ArrayList<Object>(); // Объекты разные,
            // поэтому дженерики нельзя
            // задать
            if (leaderboard.getTopSection() != null) {
                objects.addAll(leaderboard.getTopSection());
            }
            if (leaderboard.getBottomSection() != null) {
                // Добавляем разделитель секций
                Object separator = new Object();
                // A plain Object rather than a LeaderboardItem, so getItemViewType classifies this
                // entry as a separator.
                objects.add(separator);
                objects.addAll(leaderboard.getBottomSection());
            }
            adapter.setItems(objects);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadLeaderboard() {
        showProgressBar();
        GetLeaderboardCallback callback = new GetLeaderboardCallback(this);
        // Lowercases with Locale.ROOT so the type string sent with the request does not depend on
        // the device locale.
        getDataManager().getLeaderboard(LeaderboardType.MAIN.name().toLowerCase(Locale.ROOT),
                period, callback);
    }

    /**
     * Caches a row's child views in the row's tag, so reused rows skip the findViewById lookups.
     */
    private static class ViewHolder {

        ImageView ivAvatar;
        TextView tvTitle;
        TextView tvPosition;
        View vwIndicator;
        TextView tvScore;

    }

    /**
     * Holds mixed entries: LeaderboardItem rows and separator objects, told apart only by type.
     */
    private class LeaderboardAdapter extends ListAdapter<Object> {

        private static final int ITEM_TYPE_LEADERBOARD_ITEM = 0;

        private static final int ITEM_TYPE_LEADERBOARD_SEPARATOR = 1;

        /**
         * Shows at most two decimals and drops trailing zeros: 12.5 becomes "12.5", 3.0 becomes
         * "3", and 1.236 becomes "1.24".
         */
        private DecimalFormat decimalFormat = new DecimalFormat("#.##");

        private PluralResources pluralResources;

        private DisplayImageOptions displayImageOptions = null;

        LeaderboardAdapter(Context context, List<Object> items) {
            super(context, items);
            try {
                // If construction throws NoSuchMethodException, pluralResources stays null and
                // getView then never sets row titles.
                pluralResources = new PluralResources(AuditApplication.Companion.getInstance()
                        .getResources());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            // Параметры отображения аватаров
            DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder();
            // Copies the application's default image options and uses the profile placeholder for
            // load failure, loading and empty URI alike.
            displayImageOptionsBuilder
                    .cloneFrom(
                            AuditApplication.Companion.getInstance()
                                    .getDefaultDisplayImageOptions())
                    .showImageOnFail(R.drawable.profile_avatar_placeholder)
                    .showImageOnLoading(R.drawable.profile_avatar_placeholder)
                    .showImageForEmptyUri(R.drawable.profile_avatar_placeholder).build();

            displayImageOptions = displayImageOptionsBuilder.build();
        }

        @Override
        public int getViewTypeCount() {
            // Two types, matching the two constants returned by getItemViewType, so the list
            // recycles rows and separators separately.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Any entry that is not a LeaderboardItem counts as a separator.
            Object item = items.get(position);
            return (item instanceof LeaderboardItem) ? ITEM_TYPE_LEADERBOARD_ITEM
                    : ITEM_TYPE_LEADERBOARD_SEPARATOR;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Item rows reuse convertView through the ViewHolder in its tag. Separators are
            // inflated fresh on every call and ignore convertView.
            if (getItemViewType(position) == ITEM_TYPE_LEADERBOARD_ITEM) {
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.list_item_leaderboard, parent, false);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.ivAvatar = (ImageView) convertView
                            .findViewById(ru.brilalin.R.id.avatar_image_view);
                    viewHolder.tvTitle = (TextView) convertView
                            .findViewById(ru.brilalin.R.id.title_text);
                    viewHolder.tvPosition = (TextView) convertView
                            .findViewById(ru.brilalin.R.id.position_text);
                    viewHolder.vwIndicator = convertView.findViewById(ru.brilalin.R.id.current_user_indicator);
                    viewHolder.tvScore = (TextView) convertView
                            .findViewById(ru.brilalin.R.id.score_text);
                    convertView.setTag(viewHolder);
                }
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                LeaderboardItem item = (LeaderboardItem) items.get(position);
                LeaderboardUser user = item.getUser();
                LeaderboardStats stats = item.getStats();

                // A user without an avatar passes a null path to URLHelper, and the placeholder
                // options cover the result.
                ImageLoader.getInstance().displayImage(
                        URLHelper.getUserAvatarUrl(user.getAvatar() != null ? user.getAvatar().getPath() : null),
                        viewHolder.ivAvatar, displayImageOptions);

                // Marks the signed-in user's row. INVISIBLE rather than GONE keeps the indicator's
                // space, so rows stay aligned.
                if (user.getId().equals(getDataManager().getUserIdentifier())) {
                    viewHolder.vwIndicator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.vwIndicator.setVisibility(View.INVISIBLE);
                }

                // Falls back to the agent identifier when the username is empty or only
                // whitespace.
                if (pluralResources != null) {
                    if (!StringHelper.isEmptyOrWhitespaced(user.getUsername())) {
                        viewHolder.tvTitle.setText(getString(R.string.leaderboard_list_item_username_format,
                                user.getUsername()));
                    } else {
                        viewHolder.tvTitle.setText(getString(R.string.leaderboard_list_item_agent_name_format,
                                user.getAgentId()));
                    }
                }


                // The position comes from the server stats rather than the list index, so the
                // bottom section shows its own ranks.
                viewHolder.tvPosition.setText(String.valueOf(stats.getPosition()));
                // The score text is the award prefix string followed by the score formatted with
                // decimalFormat.
                viewHolder.tvScore.setText(getString(R.string.list_item_mission_award_prefix)
                        .concat(decimalFormat.format(
                                stats.getScore())));
            } else {
                convertView = layoutInflater.inflate(R.layout.list_item_leaderboard_separator, parent, false);
            }
            return convertView;
        }

    }

    /**
     * Коллбэк для получения лидерборда
     */
    private static class GetLeaderboardCallback extends FragmentRequestCallback<Leaderboard, LeaderboardFragment> {

        GetLeaderboardCallback(LeaderboardFragment referent) {
            super(referent);
        }

        @Override
        public void done(Leaderboard leaderboard, Exception e) {
            // Runs before the branch, so the content frame is shown again on both success and
            // failure.
            getReferent().hideProgressBar();
            if (e == null) {
                ((LeaderboardFragment) getReferent())
                        .setLeaderboard(leaderboard);
            } else {
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }

}
