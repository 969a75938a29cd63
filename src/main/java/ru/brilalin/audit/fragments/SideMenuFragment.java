/*
 * Builds the navigation drawer: a header with the user's name and agent, a list of destinations
 * ending in a non-selectable version footer, and a popup for logging out. Clicking a row builds
 * the matching screen fragment and hands it to the host activity, which must implement
 * OnMenuItemClickListener. When a session is active, the user, the balance and the filter settings
 * are fetched once the activity exists. The user and balance feed updateUI, which rebuilds the
 * whole item list and pushes it into the adapter. While the fragment is resumed, a main-thread
 * handler reruns an agreement check, which opens an accept dialog when the fetched user has not
 * accepted the agreement.
 */
package ru.brilalin.audit.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.datamanager.Configuration;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.Injection;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.chat.UserChatFragment;
import ru.brilalin.audit.fragments.goals.list.GoalListFragment;
import ru.brilalin.audit.fragments.goals.list.GoalListPresenter;
import ru.brilalin.audit.fragments.missions.CompletedMissionListFragment;
import ru.brilalin.audit.fragments.missions.incremental.IncrementalPromoProgressFragment;
import ru.brilalin.audit.fragments.orders.OrderListFragment;
import ru.brilalin.audit.fragments.user.MyDataFragment;
import ru.brilalin.audit.fragments.user.UserProfileFragment;
import ru.brilalin.audit.helpers.GcmHelper;
import ru.brilalin.audit.models.User;
import ru.brilalin.audit.presentation.leaderboard.category.LeaderboardCategoryFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionListFragment;
import ru.brilalin.audit.presentation.wallet.WalletFragment;
import ru.gk.commoncomponents.adapter.ListAdapter;
import ru.gk.commoncomponents.views.TypefacedTextView;

public class SideMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AcceptAgreementDialogFragment.AcceptAgreementDialogFragmentListener {

    /**
     * Minimum age of the last successful agreement check before the periodic task asks the server
     * again: 5 minutes, or 300000 ms.
     */
    private static final long CHECK_USER_AGREEMENT_INTERVAL = 1000 * 60 * 5;
    /**
     * Period between runs of the agreement task: 7 minutes, or 420000 ms. Because it exceeds the
     * interval above, a run that follows a successful check normally queries again.
     */
    private static final long CHECK_USER_AGREEMENT_DELAY = 1000 * 60 * 7;

    private static final String TAG_ACCEPT_AGREEMENT_FRAGMENT = "TAG_ACCEPT_AGREEMENT_FRAGMENT";

    /**
     * Bundle key that keeps the highlighted row across recreation.
     */
    private static final String KEY_SELECTED_ITEM_POSITION = "key_selected_item_position";

    private TextView usernameTextView;
    private TextView userAgentTextView;

    private ImageView logoutPopupButton;
    private ListView listView;

    private MenuAdapter adapter;

    private OnMenuItemClickListener menuListener;

    private List<MenuItem> menuItems;

    private User user;

    private View logoutButton;
    private View listViewFooter;

    /**
     * Position of the highlighted row, with -1 meaning none. It is a list position, not a menu
     * item id, so the same item sits at a different position when the build target adds or removes
     * rows.
     */
    private int selectedItemPosition = -1;

    /**
     * Set when the popup is shown and cleared by dismissLogoutPopup; the header button uses it to
     * choose between showing and dismissing.
     */
    private PopupWindow popupWindow;

    /**
     * Last known balance. It stays null until the user or balance load supplies one, and while
     * null the wallet row has no subtitle.
     */
    private Integer currentBalance = null;

    /**
     * Bound to the main looper, so the agreement task runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Self-rescheduling task: onResume starts the chain and onPause cuts it.
     */
    private Runnable checkUserAgreementRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: a last check 6 minutes ago gives 360000 ms, which passes the 300000 ms
            // threshold and triggers a fetch; a check 2 minutes ago only reschedules.
            long timeSinceLastCheck = new Date().getTime() - DataManager.INSTANCE.getUserAgreementLastCheckTime().getTime();
            if( getDataManager().isLoggedIn() && timeSinceLastCheck >= CHECK_USER_AGREEMENT_INTERVAL ) {
                CheckUserAgreementCallback callback = new CheckUserAgreementCallback(SideMenuFragment.this);
                getDataManager().getMyUser(callback);
            }
            // Rescheduled whether or not a request was sent, so the chain continues until onPause
            // removes it.
            handler.postDelayed(checkUserAgreementRunnable, CHECK_USER_AGREEMENT_DELAY);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_side_menu, container, false);

        usernameTextView = (TextView) view.findViewById(R.id.username_text_view);
        userAgentTextView = (TextView) view.findViewById(R.id.user_agent_text_view);
        logoutPopupButton = (ImageView) view.findViewById(R.id.logout_popup_button);
        listView = (ListView) view.findViewById(android.R.id.list);
        // Inflated without a parent because it becomes the content of the PopupWindow, not part of
        // this layout.
        logoutButton = inflater.inflate(R.layout.fragment_side_menu_logout_popup, null);
        // Inflated against the list for its layout params but not attached; it is added as a
        // footer in onActivityCreated.
        listViewFooter = inflater.inflate(R.layout.fragment_side_menu_footer, listView, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the highlight after recreation; the adapter reads it when drawing rows.
        if (savedInstanceState != null) {
            selectedItemPosition = savedInstanceState.getInt(KEY_SELECTED_ITEM_POSITION, -1);
        }

        logoutPopupButton.setOnClickListener(logoutPopupButtonClickListener);

        TextView applicationVersionNameTextView =
                (TextView) listViewFooter.findViewById(R.id.application_version_name_text);
        // The version text combines a fixed version name with the build's version code.
        applicationVersionNameTextView.setText(
                getString(R.string.side_menu_app_version_format, "1.3.10",
                        Configuration.VERSION_CODE.toString()));
        // Added before setAdapter. Passing isSelectable false keeps the footer from taking clicks,
        // so onItemClick positions index into menuItems.
        listView.addFooterView(listViewFooter, null, false);
        // The adapter gets whatever updateUI last built; the updateUI call below replaces the
        // items via setItems.
        adapter = new MenuAdapter(getActivity(), menuItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Remote loads run only with an active session; without one, only the local item list is
        // built.
        if (getDataManager().isLoggedIn()) {
            loadUser();
            loadBalance();
            loadFilterSettings();
        }
        // Builds the rows before any load returns; the wallet row lacks its balance until one
        // arrives.
        updateUI();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // message naming the activity.
            menuListener = (OnMenuItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMenuItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the click and logout handlers skip notification once the fragment is
        // detached.
        menuListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header and balance from the cached user each time the fragment returns to
        // the foreground.
        updateUserFromCache();
        // Removing first keeps a single chain of the task, even if onResume runs twice without
        // onPause.
        handler.removeCallbacks(checkUserAgreementRunnable);
        handler.post(checkUserAgreementRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic check while the fragment is not in the foreground.
        handler.removeCallbacks(checkUserAgreementRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_SELECTED_ITEM_POSITION, selectedItemPosition);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        BaseFragment newFragment;

        // Dispatches on the item id, not the position, so the mapping holds whichever rows the
        // build target includes.
        switch (menuItems.get(position).getMenuItem()) {
            case MENU_ITEM_PROFILE:

                newFragment = new UserProfileFragment();
                break;

            case MENU_ITEM_AVAILABLE_MISSIONS:

                newFragment = MissionListFragment.Companion.newInstance();
                break;

            case MENU_ITEM_COMPLETED_MISSIONS:

                newFragment = new CompletedMissionListFragment();
                break;

            case MENU_ITEM_GOALS:
                GoalListFragment goalListFragment = GoalListFragment.newInstance();
                newFragment = goalListFragment;
                // The presenter is given the new fragment and the goals repository; this class
                // keeps no reference to it.
                new GoalListPresenter(goalListFragment, Injection.provideGoalsRepository());
                break;

            case MENU_ITEM_INCREMENTAL_PROMO_PROGRESS:

                newFragment = new IncrementalPromoProgressFragment();
                break;

            case MENU_ITEM_ORDERS:

                newFragment = new OrderListFragment();
                break;

            case MENU_ITEM_WALLET:

                newFragment = new WalletFragment();
                break;

            case MENU_ITEM_PERSONAL_DATA:

                newFragment = new MyDataFragment();
                break;

            case MENU_ITEM_CHAT:

                newFragment = UserChatFragment.newInstance();
                break;

            case MENU_ITEM_ACHIEVEMENTS:

                newFragment = new LeaderboardCategoryFragment();
                break;

            default:

                // Fallback for an id without its own case.
                newFragment = new StubFragment();
        }
        if (menuListener != null) {
            menuListener.onMenuItemClicked(newFragment);
        }

        // The highlight follows the clicked position, and notifyDataSetChanged redraws the rows so
        // the typeface changes.
        selectedItemPosition = position;
        adapter.notifyDataSetChanged();
    }

    @Override
    public String fragmentTitle() {
        return null;
    }

    @Override
    public void onUserAgreementAccepted() {
        // An acceptance in the dialog is sent to the server; cancelling does nothing.
        acceptUserAgreement();
    }

    @Override
    public void onUserAgreementCanceled() {

    }

    /**
     * Only stores the position; the rows show it the next time the list redraws.
     */
    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
    }

    /**
     * GetUserCallback calls this with a fetched or cached user. A null user keeps the previous
     * balance and header text.
     */
    public void setUser(User user) {
        this.user = user;
        if (user != null) {
            currentBalance = user.getBalance();
        }
        updateUI();
    }

    private void updateUI() {

        // getString needs an attached fragment, so nothing is built before attachment or after
        // detachment.
        if (getActivity() == null) {
            return;
        }

        updateMenuHeaderUI();

        // Builds a fresh list on every call; the adapter receives it through setItems.
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(MENU_ITEM_PROFILE, R.drawable.side_menu_item_profile, getString(R.string.side_menu_item_profile)));
        menuItems.add(new MenuItem(MENU_ITEM_AVAILABLE_MISSIONS, R.drawable.side_menu_item_new_tasks, getString(R.string.side_menu_item_new_tasks)));
        menuItems.add(new MenuItem(MENU_ITEM_COMPLETED_MISSIONS, R.drawable.side_menu_item_completed_tasks, getString(R.string.side_menu_item_completed_tasks)));
        // The goals, incremental progress and orders rows appear only for the MS build target,
        // which shifts the position of each later row by three.
        if( Configuration.isBuildTargetMS() ) {
            menuItems.add(new MenuItem(MENU_ITEM_GOALS, R.drawable.side_menu_item_goals, getString(R.string.side_menu_item_goals)));
            menuItems.add(new MenuItem(MENU_ITEM_INCREMENTAL_PROMO_PROGRESS, R.drawable.side_menu_item_incremental_progress, getString(R.string.side_menu_item_incremental_promo_progress)));
            menuItems.add(new MenuItem(MENU_ITEM_ORDERS, R.drawable.side_menu_item_orders, getString(R.string.side_menu_item_orders)));
        }
        // The subtitle is the balance followed by the currency acronym, e.g. 150 gives "150" plus
        // that string. A null balance gives no subtitle.
        menuItems.add(new MenuItem(MENU_ITEM_WALLET, R.drawable.side_menu_item_wallet,
                getString(R.string.side_menu_item_wallet),
                (currentBalance != null ? currentBalance + getString(R.string.transaction_rub_acronym) : null)));
        menuItems.add(new MenuItem(MENU_ITEM_PERSONAL_DATA, R.drawable.side_menu_item_my_data, getString(R.string.side_menu_item_my_data)));
        menuItems.add(new MenuItem(MENU_ITEM_CHAT, R.drawable.side_menu_item_chat, getString(R.string.side_menu_item_chat)));
        menuItems.add(new MenuItem(MENU_ITEM_ACHIEVEMENTS, R.drawable.side_menu_item_leaderboard, getString(R.string.side_menu_item_leaderboard)));

        // adapter is null until onActivityCreated, which passes the list to the adapter's
        // constructor instead.
        if (adapter != null) {
            adapter.setItems(menuItems);
            adapter.notifyDataSetChanged();
        }
    }

    private void updateMenuHeaderUI() {

        if (getActivity() == null) {
            return;
        }

        // The text views exist only while the fragment has a view, hence the getView check.
        if (user != null && getView() != null) {

            usernameTextView.setText(user.getUsername());
            String agentName = user.getAgentName();
            userAgentTextView.setText(agentName);
        }
    }

    public void showLogoutPopup(android.view.View view) {

        // Skipped when the fragment is not resumed, so the popup is opened only while it is in the
        // foreground.
        if (isResumed()) {

            // A new window is made on each show, but it always holds the same inflated logout
            // layout.
            popupWindow = new PopupWindow(logoutButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(logoutButton);
            Rect viewLocation = locateView(view);
            int logoutPopupWindowWidth = getResources().getDimensionPixelSize(R.dimen.logout_popup_window_width);
            int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.content_horizontal_padding);

            // Places the popup directly below the button, right-aligned to it and shifted right by
            // the horizontal padding. E.g. a button right edge of 1000 px, a popup width of 400 px
            // and 32 px padding give x = 632.
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, viewLocation.right - logoutPopupWindowWidth + horizontalMargin, viewLocation.bottom);
            logoutButton.setOnClickListener(logoutButtonClickListener);

            // The arrow points up while the popup is open; dismissLogoutPopup flips it back.
            logoutPopupButton.setImageResource(R.drawable.side_menu_user_profile_header_expand_up);
        }
    }

    public void dismissLogoutPopup() {
        // Does nothing when no popup is showing, so repeated calls are harmless.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;

            logoutPopupButton.setImageResource(R.drawable.side_menu_user_profile_header_expand_down);
        }
    }

    /**
     * Returns the view's on-screen bounds, or null for a null view or when getLocationOnScreen
     * throws NullPointerException.
     */
    private static Rect locateView(android.view.View view) {

        int[] location = new int[2];
        Rect locationRect;

        if (view == null) {
            return null;
        }
        try {
            view.getLocationOnScreen(location);
        } catch (NullPointerException npe) {
            return null;
        }

        locationRect = new Rect();
        locationRect.left = location[0];
        locationRect.top = location[1];
        // Right and bottom are left and top plus the view's size, e.g. a 48 px wide view at x 952
        // gives right 1000.
        locationRect.right = locationRect.left + view.getWidth();
        locationRect.bottom = locationRect.top + view.getHeight();

        return locationRect;
    }

    private View.OnClickListener logoutPopupButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggle: the first tap shows the popup and the next tap dismisses it, based on
            // whether popupWindow is null.
            if (popupWindow == null) {
                showLogoutPopup(view);
            } else {
                dismissLogoutPopup();
            }
        }
    };

    private View.OnClickListener logoutButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the popup first so it is not left on screen after logout.
            dismissLogoutPopup();

            // Push unregistration runs only when the device is registered, and it is started
            // before the local logout. Its result is ignored.
            if (GcmHelper.isRegisteredToGCM()) {
                RemovePushDeviceCallback callback = new RemovePushDeviceCallback(SideMenuFragment.this);

                GcmHelper.removePushDevice(callback);
            }

            DataManager.INSTANCE.logout();

            // After the session is cleared, the activity is told through onUserLogout.
            if (menuListener != null) {
                menuListener.onUserLogout();
            }
        }
    };

    /* Call backs */

    private static class GetUserCallback extends FragmentRequestCallback<User, SideMenuFragment> {

        GetUserCallback(SideMenuFragment referent) {
            super(referent);
        }

        /**
         * Hides the progress bar on both success and failure. Only a successful result replaces
         * the user, so an error keeps the data already shown.
         */
        @Override
        public void done(User user, Exception e) {
            getReferent().hideProgressBar();

            if (e == null) {
                getReferent().setUser(user);
            }
        }
    }

    /**
     * These callbacks are static nested classes, so they hold no implicit reference to the
     * fragment; they reach it only through getReferent.
     */
    private static class CheckUserAgreementCallback extends FragmentRequestCallback<User, SideMenuFragment> {

        CheckUserAgreementCallback(SideMenuFragment referent) {
            super(referent);
        }

        @Override
        public void done(User user, Exception e) {
            getReferent().hideProgressBar();

            if (e == null) {
                // The check time is written only on success, so a failed check is repeated on the
                // next run of the task.
                DataManager.INSTANCE.setUserAgreementLastCheckTime(new Date());

                // A null user, or one who has already accepted, opens no dialog.
                if (user != null && !user.isAgreementAccepted()) {
                    ((SideMenuFragment) getReferent()).showAcceptAgreementDialog();
                }
            }
        }
    }

    private void showAcceptAgreementDialog() {
        // The tag lookup stops a second dialog from stacking when repeated checks fire while one
        // is open.
        Fragment oldFragment = getChildFragmentManager()
                .findFragmentByTag(TAG_ACCEPT_AGREEMENT_FRAGMENT);

        if (oldFragment == null) {
            AcceptAgreementDialogFragment dialogFragment = new AcceptAgreementDialogFragment();
            dialogFragment.setMode(1);
            dialogFragment.show(getChildFragmentManager(), TAG_ACCEPT_AGREEMENT_FRAGMENT);
        }
    }

    /**
     * The outcome of the accept request is not acted on here.
     */
    private static class AcceptUserAgreementCallback extends FragmentRequestCallback<Boolean, SideMenuFragment> {

        AcceptUserAgreementCallback(SideMenuFragment referent) {
            super(referent);
        }
        @Override
        public void done(Boolean result, Exception e) {

        }
    }

    private static class RemovePushDeviceCallback extends FragmentRequestCallback<Boolean, SideMenuFragment> {

        RemovePushDeviceCallback(SideMenuFragment referent) {
            super(referent);
        }

        @Override
        public void done(Boolean result, Exception e) {
            /** No need to do anything here. **/
        }
    }

    /**
     * Guarded by the login check, unlike updateUserFromCache, which reads the cache
     * unconditionally.
     */
    public void loadUser() {
        if (getDataManager().isLoggedIn()) {
            GetUserCallback callback = new GetUserCallback(this);
            getDataManager().getMyUser(callback);
        }
    }

    public void updateUserFromCache() {
        GetUserCallback callback = new GetUserCallback(this);
        getDataManager().getMyUserFromCache(callback);
    }

    public void acceptUserAgreement() {
        AcceptUserAgreementCallback callback = new AcceptUserAgreementCallback(this);
        getDataManager().acceptUserAgreement(callback);
    }

    public void loadBalance() {
        if( !getDataManager().isLoggedIn() ) return;

        // The progress bar stays up until the balance stream emits or fails. On success the rows
        // are rebuilt with the new balance; on error the previous balance stays.
        showProgressBar();
        getDataManager().getAgentBalance()
                .subscribe(
                        balance -> {
                            hideProgressBar();
                            currentBalance = balance;
                            updateUI();
                        },
                        e -> {
                            hideProgressBar();
                        });
    }

    /**
     * Requests filter settings while logged in; the callback ignores the result.
     */
    public void loadFilterSettings() {
        if( getDataManager().isLoggedIn() ) {
            GetFilterSettingsCallback callback = new GetFilterSettingsCallback(this);
            getDataManager().getFilterSettings(callback);
        }
    }

    private static class GetFilterSettingsCallback extends FragmentRequestCallback<Boolean, SideMenuFragment> {

        GetFilterSettingsCallback(SideMenuFragment referent) {
            super(referent);
        }

        @Override
        public void done(Boolean aBoolean, Exception e) {

        }
    }

    /**
     * Implemented by the host activity: onMenuItemClicked receives the fragment to show for a
     * clicked row, and onUserLogout is called after logout.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClicked(Fragment fragment);

        void onUserLogout();
    }

    /**
     * Row model. menuItem is the id matched in onItemClick, and a null or empty subtitleText hides
     * the subtitle line.
     */
    private static class MenuItem {

        private int imageResourceId;
        private String titleText;
        private String subtitleText;
        private int menuItem;

        MenuItem(int menuItem, int imageResourceId, String titleText, String subtitleText) {
            this.menuItem = menuItem;
            this.imageResourceId = imageResourceId;
            this.titleText = titleText;
            this.subtitleText = subtitleText;
        }

        MenuItem(int menuItem, int imageResourceId, String titleText) {
            this(menuItem, imageResourceId, titleText, null);
        }

        int getMenuItem() {
            return menuItem;
        }
    }

    /**
     * Holds a row's views in its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView imageView;
        TypefacedTextView titleTextView;
        TextView subtitleTextView;
    }

    /**
     * Ids are fixed identifiers, independent of list order; updateUI decides the order.
     */
    private static final int MENU_ITEM_PROFILE = 0;
    private static final int MENU_ITEM_AVAILABLE_MISSIONS = 1;
    private static final int MENU_ITEM_COMPLETED_MISSIONS = 2;
    private static final int MENU_ITEM_WALLET = 3;
    private static final int MENU_ITEM_PERSONAL_DATA = 4;
    private static final int MENU_ITEM_CHAT = 5;
    private static final int MENU_ITEM_ACHIEVEMENTS = 6;
    private static final int MENU_ITEM_INCREMENTAL_PROMO_PROGRESS = 7;
    private static final int MENU_ITEM_ORDERS = 8;
    private static final int MENU_ITEM_GOALS = 9;

    /**
     * An inner class rather than a static one, because rows read selectedItemPosition to pick the
     * title weight.
     */
    private class MenuAdapter extends ListAdapter<MenuItem> {

        MenuAdapter(Context context, List<MenuItem> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only new rows are inflated and tagged; recycled rows reuse their holder.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_side_menu, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(ru.brilalin.R.id.image_view);
                viewHolder.titleTextView = (TypefacedTextView) convertView.findViewById(ru.brilalin.R.id.title_text);
                viewHolder.subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle_text);

                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            MenuItem item = items.get(position);

            viewHolder.imageView.setImageResource(item.imageResourceId);
            viewHolder.titleTextView.setText(item.titleText);

            // Visibility is set in both branches because a recycled row may still show an earlier
            // subtitle.
            if (item.subtitleText != null && item.subtitleText.length() > 0) {

                viewHolder.subtitleTextView.setVisibility(View.VISIBLE);
                viewHolder.subtitleTextView.setText(item.subtitleText);
            } else {
                viewHolder.subtitleTextView.setVisibility(View.GONE);
            }

            // The highlighted row uses the medium weight and the others the light one. Both are
            // set on every call because rows are recycled.
            if (selectedItemPosition != -1 && selectedItemPosition == position) {
                viewHolder.titleTextView.setTypeface("Roboto-Medium");
            } else {
                viewHolder.titleTextView.setTypeface("Roboto-Light");
            }

            return convertView;
        }
    }
}
