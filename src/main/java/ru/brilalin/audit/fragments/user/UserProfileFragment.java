/*
 * Shows the signed-in user's personal page: a header with avatar, name, agent name, rating,
 * bonuses and balance, above a list of the user's missions with execute and cancel buttons on each
 * row. On every resume, loadUser reads the cached user and then always requests it from the
 * server. Each successful result goes through setUser, which copies the missions into the adapter,
 * takes the price multiplier, restarts report-sending checks and redraws the header through
 * updateUI. The header's shown or collapsed state, userInfoShown, is shared by the collapse
 * button, the options-menu expand item and the saved instance state. Each change invalidates the
 * menu so onPrepareOptionsMenu can recompute it.
 */
package ru.brilalin.audit.fragments.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.BaseMissionAdapter;
import ru.brilalin.audit.adapters.events.IItemClickListener;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager;
import ru.brilalin.audit.datamanager.Configuration;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.mission.BaseMissionManageFragment;
import ru.brilalin.audit.fragments.mission.MissionFragmentListener;
import ru.brilalin.audit.models.EventBusEvent;
import ru.brilalin.audit.models.PushMessage;
import ru.brilalin.audit.models.User;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionListFragment;
import ru.brilalin.audit.presentation.wallet.WalletFragment;
import ru.gk.commoncomponents.helpers.StringHelper;

/**
 * Экран личного кабинета пользователя.
 */
public class UserProfileFragment extends BaseMissionManageFragment
    implements IItemClickListener<Mission>
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_PRICE_MULTIPLIER = "KEY_PRICE_MULTIPLIER";
    private static final String KEY_SELECTED_MISSION_IDENTIFIER = "KEY_SELECTED_MISSION_IDENTIFIER";
    private static final String KEY_USER_INFO_SHOWN = "KEY_USER_INFO_SHOWN";

    /**
     * Passed to fillViewHolderWithMission for every row. It stays 1.0 until a user is loaded or a
     * saved value is restored.
     */
    private double priceMultiplier = 1.0;

    private User user;
    /**
     * Copy of the user's missions, or null before the first load. listItemClickListener indexes
     * into it by list position.
     */
    private List<Mission> missions;

    private View contentFrame;

    private View userInfoContainer;
    private View userInfoSeparator;
    private ImageView ivProfileImage;
    private ImageView ivAvatar;
    private TextView usernameTextView;
    private TextView userAgentTextView;
    private TextView ratingTextView;
    private TextView bonusesTextView;
    private View wallet;
    private TextView currentBalanceTextView;
    private View btnCollapseUserInfo;
    /**
     * Defaults to shown. It is always written to the saved state, so after recreation it reflects
     * the last collapse or expand.
     */
    private boolean userInfoShown = true;

    private View btnChooseMission;
    private ListView listView;
    private View listEmptyView;

    private MissionFragmentListener missionListener;
    private MissionAdapter missionAdapter;

    /**
     * Wallet counters and the empty-list button replace the content with the wallet screen and the
     * mission list respectively.
     */
    private View.OnClickListener btnWalletClickListener = view -> getActivityDelegate().displayContentFragment(new WalletFragment());
    private View.OnClickListener chooseMissionBtnClicked = view -> getActivityDelegate().displayContentFragment(new MissionListFragment());

    private View.OnClickListener infoButtonClickedListener = view -> {
        // The tag is set on the info button by fillViewHolderWithMission, which receives this
        // listener.
        String aboutIdentifier = (String) view.getTag();

        /* Если не передан идентификатор информации о миссии, то ничего не делаем. */
        if (aboutIdentifier == null || StringHelper.isEmptyOrWhitespaced(aboutIdentifier)) {
            return;
        }

        showInfoPopupDialog(aboutIdentifier);
    };

    /**
     * Hides the header and its separator. The menu is invalidated so onPrepareOptionsMenu can show
     * the expand item that brings the header back.
     */
    private View.OnClickListener collapseUserInfoButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            userInfoContainer.setVisibility(View.GONE);
            userInfoSeparator.setVisibility(View.GONE);

            userInfoShown = false;

            getActivity().supportInvalidateOptionsMenu();
        }
    };

    private View.OnClickListener executeMissionButtonClickListener = view -> {
        // getView stores the row's Mission as the button tag on every bind, so the click always
        // acts on the mission currently shown in that recycled row.
        Mission mission = (Mission) view.getTag();
        onMissionExecutionButtonClicked(mission);
    };

    private View.OnClickListener cancelMissionButtonClickListener = view -> {
        Mission mission = (Mission) view.getTag();
        onMissionCancelButtonClicked(mission);
    };

    /**
     * Tapping the "report is sending" label shows the sending status of that row's mission.
     */
    private View.OnClickListener btnMissionSendingStatusClickListener = view -> {
        Mission mission = (Mission) view.getTag();
        showMissionSendingStatusText(mission);
    };

    private ListView.OnItemClickListener listItemClickListener = new ListView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The position is used against the fragment's missions field, which setMissions keeps
            // in step with the adapter's items.
            Mission mission = missions.get(position);
            openMissionFragment(mission, false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Options menu is enabled so the expand-header item can appear when the header is
        // collapsed.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            priceMultiplier = savedInstanceState.getDouble(KEY_PRICE_MULTIPLIER, 1.0);

            if (savedInstanceState.containsKey(KEY_SELECTED_MISSION_IDENTIFIER)) {
                String selectedMissionIdentifier = savedInstanceState.getString(KEY_SELECTED_MISSION_IDENTIFIER);
                // Only the identifier is saved, so the selected mission is looked up again through
                // the data manager.
                setSelectedMission(getDataManager().getMission(selectedMissionIdentifier));
            }

            // getBoolean would give false for a missing key, but onSaveInstanceState always writes
            // this key.
            userInfoShown = savedInstanceState.getBoolean(KEY_USER_INFO_SHOWN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only looks up views here. Adapter, listeners and header visibility are applied in
        // onActivityCreated, after the saved state has been read in onCreate.
        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);

        contentFrame = rootView.findViewById(ru.brilalin.R.id.content_frame);

        userInfoContainer = rootView.findViewById(R.id.user_info_container);

        ivProfileImage = (ImageView) rootView.findViewById(R.id.profile_image_view);
        ivAvatar = (ImageView) rootView.findViewById(ru.brilalin.R.id.avatar_image_view);

        usernameTextView = (TextView) rootView.findViewById(R.id.username_text_view);
        userAgentTextView = (TextView) rootView.findViewById(R.id.user_agent_text_view);
        ratingTextView = (TextView) rootView.findViewById(ru.brilalin.R.id.rating_text);
        bonusesTextView = (TextView) rootView.findViewById(ru.brilalin.R.id.bonuses_text);

        wallet = rootView.findViewById(R.id.fragment_user_profile_wallet_counters_container);
        currentBalanceTextView = (TextView) rootView.findViewById(ru.brilalin.R.id.current_balance_text);

        btnCollapseUserInfo = rootView.findViewById(R.id.btn_collapse_user_info);
        userInfoSeparator = rootView.findViewById(R.id.user_info_separator);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listEmptyView = rootView.findViewById(R.id.no_mission_layout);
        btnChooseMission = rootView.findViewById(R.id.btn_choose_mission);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // When the adapter has no rows, the list shows the no-mission layout with the
        // choose-mission button.
        listView.setEmptyView(listEmptyView);

        // Built with whatever missions holds now, possibly null before the first load. setMissions
        // later pushes new items into this same adapter.
        missionAdapter = new MissionAdapter(getActivity(), missions, this);
        listView.setAdapter(missionAdapter);
        listView.setOnItemClickListener(listItemClickListener);

        wallet.setOnClickListener(btnWalletClickListener);
        btnChooseMission.setOnClickListener(chooseMissionBtnClicked);

        /* Первоначальная загрузка вью в зависимости от состояния. */
        userInfoContainer.setVisibility(userInfoShown ? View.VISIBLE : View.GONE);
        userInfoSeparator.setVisibility(userInfoShown ? View.VISIBLE : View.GONE);

        btnCollapseUserInfo.setOnClickListener(collapseUserInfoButtonClickListener);

        // Refreshes the menu so the expand item matches the restored header state.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registration is paired with the unregister in onPause, so both onEventMainThread
        // handlers only run while the fragment is resumed.
        EventBus.getDefault().register(this);

        loadUser();
        // Re-checks pending report sending for the missions already held, before fresh data
        // arrives.
        checkMissionsReportsCreation();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The host activity must implement MissionFragmentListener; otherwise attaching fails with
        // a ClassCastException naming the activity.
        super.onAttach(activity);

        try {
            missionListener = (MissionFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                activity.toString() + " must implement " + MissionFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared so push and report handlers, which test it for null, do nothing once the
        // fragment is detached.
        missionListener = null;
    }

    @Override
    public void showProgressBar()
    {
        super.showProgressBar();

        // contentFrame is null before onCreateView, so the progress state can be toggled before
        // the view exists.
        if (contentFrame != null) {
            contentFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar()
    {
        super.hideProgressBar();

        if (contentFrame != null) {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putDouble(KEY_PRICE_MULTIPLIER, priceMultiplier);

        if (getSelectedMission() != null) {
            // Written only when a mission is selected; onCreate checks containsKey before reading
            // it back.
            outState.putString(KEY_SELECTED_MISSION_IDENTIFIER, getSelectedMission().getIdentifier());
        }

        outState.putBoolean(KEY_USER_INFO_SHOWN, userInfoShown);
    }

    @NonNull
    @Override
    public String fragmentTitle()
    {
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_my_page);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_user_profile, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The expand item is shown and enabled only while the header container is not visible. Its
        // actual visibility is read, not the userInfoShown flag.
        MenuItem expandUserInfoMenuItem = menu.findItem(R.id.action_expand_user_info);

        if (expandUserInfoMenuItem != null && userInfoContainer != null) {
            boolean isUserInfoExpanded = userInfoContainer.getVisibility() == View.VISIBLE;
            expandUserInfoMenuItem.setVisible(!isUserInfoExpanded);
            expandUserInfoMenuItem.setEnabled(!isUserInfoExpanded);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_expand_user_info: {
                // Ignored while views are absent, so the flag and the menu only change together
                // with the visible header.
                if (userInfoContainer != null && userInfoSeparator != null) {
                    userInfoContainer.setVisibility(View.VISIBLE);
                    userInfoSeparator.setVisibility(View.VISIBLE);

                    userInfoShown = true;

                    getActivity().supportInvalidateOptionsMenu();
                }

                break;
            }

            default: {
                // Items other than expand go to the base class, which decides whether they are
                // consumed.
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    public void onEventMainThread(PushMessage pushMessage)
    {
        // Only types 6 and 7 are handled; any other push type is ignored.
        int type = pushMessage.getType();

        /* Завершение отправки отчета о миссии. */
        if (type == 6 || type == 7) {
            // Type 7 needs an object id. The screen is refreshed and a report-creation-failed
            // message is shown.
            if (type == 7 && pushMessage.getObjectId() != null) {
                updateUI();
                showInfoMessage(R.string.mission_report_creation_failed);
            }
            else if (type == 6 && pushMessage.getMissionId() != null) {
                updateUI();

                String missionIdentifier = pushMessage.getObjectId();
                if (missionIdentifier != null && missionListener != null) {
                    missionListener.onMissionCompleted(missionIdentifier);
                }
            }
        }
    }

    public void onEventMainThread(EventBusEvent event)
    {
        // Matched by event name. After reports finish sending, the user is reloaded so mission
        // states and balance refresh.
        if (event.getEvent() != null && event.getEvent().equals("EVENT_MISSION_REPORTS_SENDING_FINISHED")) {
            showInfoMessage(R.string.mission_report_sent_for_processing);
            loadUser();
        }
    }

    @Override
    protected void onMissionReportCreated(Long missionId, Mission mission)
    {
        // Forwards the completed mission's identifier to the host activity, provided the listener
        // is still attached.
        if (mission != null) {
            String missionIdentifier = mission.getIdentifier();
            if (missionIdentifier != null && missionListener != null) {
                missionListener.onMissionCompleted(missionIdentifier);
            }
        }
    }

    public void setUser(User user)
    {
        this.user = user;

        // A null user leaves the previous missions and multiplier unchanged. The updateUI call
        // then draws nothing, because it requires a user.
        if (user != null) {
            // Copies the list, so the adapter and the missions field do not hold the User's own
            // list. A null list stays null.
            setMissions(user.getMissions() != null ? new ArrayList<>(user.getMissions()) : null);

            priceMultiplier = user.getMissionPriceMultiplier();
        }

        updateUI();
    }

    private void setMissions(List<Mission> missions)
    {
        this.missions = missions;

        // Before onActivityCreated there is no adapter. The field alone is updated, and the
        // adapter is built from it later.
        if (missionAdapter != null) {
            missionAdapter.setItems(missions);
            missionAdapter.notifyDataSetChanged();
        }

        // Each new mission list restarts the pending-report checks so they match the new set.
        checkMissionsReportsCreation();
    }

    private void openMissionFragment(Mission mission, boolean startExecution)
    {
        MissionFragment missionFragment = MissionFragment.Companion.newInstance(mission);
        // The tag "MissionFragment" names the fragment in the delegate's content display.
        getActivityDelegate().displayContentFragment(missionFragment, "MissionFragment");
    }

    @Override
    protected void updateUI()
    {
        // Skips drawing when detached, before any user is loaded, or when the view is gone, so
        // setUser may be called at any time.
        if (getActivity() != null && user != null && getView() != null) {
            /* Удаленный аватар отображаем только для целевой сборки MS. */
            if (Configuration.isBuildTargetMS() && user.getAvatarUrl() != null) {
                ivProfileImage.setVisibility(View.GONE);
                ivAvatar.setVisibility(View.VISIBLE);

                // Copies the app's default image options and uses the user placeholder icon for
                // loading, failure and empty URI.
                DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                        .cloneFrom(AuditApplication.Companion.getInstance().getDefaultDisplayImageOptions())
                        .showImageOnFail(R.drawable.ic_user_profile_user)
                        .showImageOnLoading(R.drawable.ic_user_profile_user)
                        .showImageForEmptyUri(R.drawable.ic_user_profile_user)
                        .build();

                ImageLoader.getInstance().displayImage(user.getAvatarUrl(), ivAvatar, displayImageOptions);
            }
            else {
                ivProfileImage.setVisibility(View.VISIBLE);
                ivAvatar.setVisibility(View.GONE);
            }

            usernameTextView.setText(user.getUsername());
            userAgentTextView.setText(user.getAgentName());
            // Null rating or bonuses are shown as "0".
            ratingTextView.setText(user.getRating() != null ? String.valueOf(user.getRating()) : "0");
            bonusesTextView.setText(user.getBonuses() != null ? String.valueOf(user.getBonuses()) : "0");

            // Balance text is the number followed by the currency acronym string. For example, a
            // balance of 150.5 gives "150.5" plus the acronym, and a null balance gives "0" plus
            // the acronym.
            String balance = (user.getBalance() != null ? String.valueOf(user.getBalance()) : "0")
                + getString(R.string.transaction_rub_acronym);
            currentBalanceTextView.setText(balance);

            // Rows depend on the multiplier and on mission state, so they are redrawn along with
            // the header.
            if (missionAdapter != null) {
                missionAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loadUser()
    {
        // The cache callback always goes on to request the server copy, even when the cache read
        // fails. A cached user is therefore shown first and then replaced.
        GetUserFromCacheCallback getUserFromCacheCallback = new GetUserFromCacheCallback(this);
        getDataManager().getMyUserFromCache(getUserFromCacheCallback);
    }

    private void loadUserFromServer()
    {
        GetUserCallback getUserCallback = new GetUserCallback(this);
        getDataManager().getMyUser(true, getUserCallback);
    }

    private void checkMissionsReportsCreation()
    {
        // Clears any running checks first, so checks for missions no longer listed do not keep
        // running.
        stopCheckingMissionReportCreation();

        if (missions != null) {
            for (Mission mission : missions) {
                // Pending status is looked up by identifier, but the check is started with the
                // custom identifier. With three missions of which one is pending, exactly one
                // check starts.
                if (ReportsSyncManager.isMissionReportSendPending(mission.getIdentifier())) {
                    startCheckingMissionReportCreation(mission.getCustomIdentifier());
                }
            }
        }
    }

    @Override
    protected void onMissionCancelled(String missionIdentifier)
    {
        // After a cancellation the user is reloaded from cache and server, refreshing the whole
        // list.
        loadUser();
    }

    @Override
    protected void startMissionExecutionIfPossible(Mission mission)
    {
        super.startMissionExecutionIfPossible(mission);

        // The base class may move the mission into execution. Only when its status is then
        // on-execute is the mission screen opened.
        if (mission.getStatus() == Mission.STATUS_ON_EXECUTE) {
            openMissionFragment(mission, true);
        }
    }

    @Override
    public void onItemClick(Mission item)
    {
        // Row click callbacks from BaseMissionAdapter open the mission screen without starting
        // execution.
        openMissionFragment(item, false);
    }


    /**
     * Non-static, so rows can read priceMultiplier, the click listeners, the data manager and the
     * adapter field of the fragment.
     */
    private class MissionAdapter extends BaseMissionAdapter
    {

        MissionAdapter(Context context, List<Mission> missions, IItemClickListener<Mission> missionClickListener)
        {
            super(context, missions, missionClickListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // View type 0 uses the plain row layout; any other type uses the layout with an image.
            int viewType = getItemViewType(position);

            if (convertView == null) {
                int missionListItemLayoutId = viewType == 0
                    ? R.layout.list_item_mission_for_listview
                    : R.layout.list_item_mission_with_image_for_listview;

                convertView = layoutInflater.inflate(missionListItemLayoutId, parent, false);

                UserMissionViewHolder userMissionViewHolder = new UserMissionViewHolder(convertView);
                // Base fields are initialised first, then the lazily inflated button block is
                // added and its views stored in the holder.
                BaseMissionAdapter.Companion.initializeViewHolder(userMissionViewHolder, convertView);

                /* Отложенная загрузка кнопок. */
                ViewStub buttonsViewStub = (ViewStub) convertView.findViewById(R.id.stub_buttons);
                // Buttons live in a ViewStub, so they exist only after inflate(). The lookups
                // below depend on this call.
                buttonsViewStub.inflate();

                userMissionViewHolder.btnExecuteMission = convertView.findViewById(R.id.btn_execute_mission);
                userMissionViewHolder.btnExecuteMissionTextView = (TextView) convertView.findViewById(R.id.btn_execute_mission_text);
                userMissionViewHolder.missionExpiredView = convertView.findViewById(ru.brilalin.R.id.mission_expired_text);
                userMissionViewHolder.missionReportIsSendingView = convertView.findViewById(ru.brilalin.R.id.mission_report_is_sending_text);
                userMissionViewHolder.btnCancelMission = convertView.findViewById(ru.brilalin.R.id.btn_cancel_mission);
                userMissionViewHolder.btnCancelMissionTextView = (TextView) convertView.findViewById(ru.brilalin.R.id.btn_cancel_mission_text);

                userMissionViewHolder.btnExecuteMission.setVisibility(View.VISIBLE);
                userMissionViewHolder.btnCancelMission.setVisibility(View.VISIBLE);

                convertView.setTag(userMissionViewHolder);
            }

            UserMissionViewHolder viewHolder = (UserMissionViewHolder) convertView.getTag();
            // Reads the adapter's items, not the fragment's missions field.
            Mission mission = items.get(position);

            String imageUrl = mission.getImageUrl();
            if (!StringHelper.isEmptyOrWhitespaced(imageUrl)) {
                // When the image is not cached yet, or the row has no image view, it is only
                // loaded. On completion the whole adapter is redrawn, so this branch runs again
                // and takes the display path once the image is cached.
                if (!BaseMissionAdapter.Companion.hasCachedImageForMission(mission)
                    || viewHolder.getImageView() == null) {
                    ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener()
                    {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            super.onLoadingComplete(imageUri, view, loadedImage);

                            if (missionAdapter != null) {
                                missionAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                else {
                    ImageLoader.getInstance().displayImage(imageUrl, viewHolder.getImageView(), getDisplayImageOptions());
                }
            }

            // Base fields, prices scaled by priceMultiplier, and the info and row click listeners
            // are bound by the shared helper.
            BaseMissionAdapter.Companion.fillViewHolderWithMission(
                viewHolder,
                mission,
                priceMultiplier,
                infoButtonClickedListener,
                getMissionClickListener());

            // The execution interval is rendered with the white colour resource and always shown
            // in the row's top text.
            viewHolder.getTopExecutionTimeTextView()
                .setText(mission.getExecutionTimeIntervalString(false, R.color.white_color).toString());
            viewHolder.getTopExecutionTimeTextView().setVisibility(View.VISIBLE);

            // Recycled rows keep the previous mission's state, so both buttons, the sending label
            // and progress are reset before this mission's rules apply.
            viewHolder.btnExecuteMission.setVisibility(View.VISIBLE);
            viewHolder.btnCancelMission.setVisibility(View.VISIBLE);

            // Runs before the pending-report branch. That branch may hide the execute button again
            // regardless of expiry.
            updateExpireStatusUI(viewHolder, mission);

            viewHolder.missionReportIsSendingView.setVisibility(View.GONE);
            viewHolder.getProgressView().setVisibility(View.GONE);

            // While a report is sending, both buttons are hidden and only the sending label
            // remains, which opens the sending status when tapped.
            if (ReportsSyncManager.isMissionReportSendPending(mission.getIdentifier())) {
                viewHolder.btnExecuteMissionTextView.setText(R.string.mission_report_is_sending);
                viewHolder.missionReportIsSendingView.setVisibility(View.VISIBLE);
                viewHolder.btnExecuteMission.setVisibility(View.GONE);
                viewHolder.btnExecuteMission.setEnabled(true);
                viewHolder.btnExecuteMissionTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_complete_checkmark, 0);

                viewHolder.btnCancelMission.setVisibility(View.GONE);
            }
            else {
                viewHolder.btnExecuteMission.setEnabled(true);
                viewHolder.btnCancelMissionTextView.setText(R.string.mission_cancel_execution);
                viewHolder.btnCancelMission.setEnabled(true);

                // Button text and icon follow status: fixed offers start, on-execute offers finish
                // or send, and every other status clears the text.
                switch (mission.getStatus()) {
                    case Mission.STATUS_FIXED: {
                        viewHolder.btnExecuteMissionTextView.setText(R.string.mission_start_execution);
                        viewHolder.btnExecuteMissionTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_pick_arrow, 0);

                        viewHolder.getProgressView().setVisibility(View.GONE);

                        break;
                    }

                    case Mission.STATUS_ON_EXECUTE: {
                        viewHolder.btnExecuteMissionTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_complete_checkmark, 0);

                        // A recorded finish time means execution has ended and only the report
                        // remains to send.
                        if (mission.getFinishTimestamp() != null) {
                            viewHolder.btnExecuteMissionTextView.setText(R.string.mission_send_report);
                        }
                        else {
                            viewHolder.btnExecuteMissionTextView.setText(R.string.mission_end_execution);
                        }

                        // Only on-execute rows show the progress view, bound to this mission.
                        viewHolder.getProgressView().setVisibility(View.VISIBLE);
                        viewHolder.getProgressView().setMission(mission);

                        break;
                    }

                    default: {
                        viewHolder.btnExecuteMissionTextView.setText(null);
                        break;
                    }
                }
            }

            // Tags must be set on every bind, because the shared listeners read the mission from
            // the tag and views are reused for other positions.
            viewHolder.btnExecuteMission.setTag(mission);
            viewHolder.btnExecuteMission.setOnClickListener(executeMissionButtonClickListener);

            viewHolder.btnCancelMission.setTag(mission);
            viewHolder.btnCancelMission.setOnClickListener(cancelMissionButtonClickListener);

            viewHolder.missionReportIsSendingView.setTag(mission);
            viewHolder.missionReportIsSendingView.setOnClickListener(btnMissionSendingStatusClickListener);

            return convertView;
        }

        /**
         * Expired status or flag shows the expired label and hides execute. Fixed or on-execute
         * missions that are overdue now are also marked expired and saved through the data manager
         * while binding. Otherwise the label is hidden and execute shown.
         */
        private void updateExpireStatusUI(UserMissionViewHolder viewHolder, Mission mission)
        {
            if (mission.getStatus() == Mission.STATUS_EXPIRED || mission.isExpired()) {
                viewHolder.missionExpiredView.setVisibility(View.VISIBLE);
                viewHolder.btnExecuteMission.setVisibility(View.GONE);
            }
            else if (mission.getStatus() == Mission.STATUS_FIXED || mission.getStatus() == Mission.STATUS_ON_EXECUTE) {
                if (mission.isMissionOverdueNow()) {
                    mission.setExpired(true);
                    getDataManager().updateMission(mission);

                    viewHolder.missionExpiredView.setVisibility(View.VISIBLE);
                    viewHolder.btnExecuteMission.setVisibility(View.GONE);
                }
                else {
                    viewHolder.missionExpiredView.setVisibility(View.GONE);
                    viewHolder.btnExecuteMission.setVisibility(View.VISIBLE);
                }
            }
            else {
                viewHolder.missionExpiredView.setVisibility(View.GONE);
                viewHolder.btnExecuteMission.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds the execute, cancel, expired and report-sending views that getView finds after
     * inflating the button stub.
     */
    public static class UserMissionViewHolder extends BaseMissionAdapter.ViewHolder
    {
        View btnExecuteMission;
        TextView btnExecuteMissionTextView;
        View missionExpiredView;
        View missionReportIsSendingView;

        View btnCancelMission;
        TextView btnCancelMissionTextView;

        UserMissionViewHolder(@NotNull View itemRootView)
        {
            super(itemRootView);
        }
    }

    /**
     * Static, holding the fragment only through FragmentRequestCallback's referent. A cache error
     * skips setUser, and the server request follows in every case.
     */
    private static class GetUserFromCacheCallback extends FragmentRequestCallback<User, UserProfileFragment>
    {

        GetUserFromCacheCallback(UserProfileFragment referent)
        {
            super(referent);
        }

        @Override
        public void done(User user, Exception error)
        {
            UserProfileFragment referent = getReferent();

            if (error == null) {
                referent.setUser(user);
            }

            referent.loadUserFromServer();
        }
    }

    /**
     * Ends the loading state, then either applies the server user or shows the error's localized
     * message.
     */
    private static class GetUserCallback extends FragmentRequestCallback<User, UserProfileFragment>
    {

        GetUserCallback(UserProfileFragment referent)
        {
            super(referent);
        }

        @Override
        public void done(User user, Exception error)
        {
            UserProfileFragment referent = getReferent();

            referent.hideProgressBar();

            if (error == null) {
                referent.setUser(user);
            }
            else {
                referent.showInfoMessage(error.getLocalizedMessage());
            }
        }
    }
}
