/*
 * Hosts the signed-in app shell: a drawer holding the side menu fragment, and one content
 * container whose fragment is tracked in currentContentFragment and mirrored into the action bar
 * title and drawer indicator. Content changes go through displayContentFragment. Every back stack
 * change, toolbar navigation tap or home press re-reads the container so the field matches what is
 * on screen. Login and push intents are routed in onNewIntent to the matching screen, and results
 * that arrive while paused are parked in pending fields and applied in onPostResume. Location
 * tracking starts in onStart behind a permission check run by MainActivityPermissionsDispatcher
 * and stops in onStop, while 401 and block events from EventBus send the user to AuthActivity.
 */
package ru.brilalin.audit.components;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.BlockException;
import ru.brilalin.audit.datamanager.networking.NetworkException;
import ru.brilalin.audit.datamanager.networking.callback.ReferenceRequestCallback;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;
import ru.brilalin.audit.extensions.RxBus;
import ru.brilalin.audit.extensions.SnackbarUtils;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.SideMenuFragment;
import ru.brilalin.audit.fragments.chat.UserChatFragment;
import ru.brilalin.audit.fragments.mission.MissionFragmentListener;
import ru.brilalin.audit.fragments.mission.MissionStatusCheckerFragment;
import ru.brilalin.audit.fragments.missions.CompletedMissionListFiltersFragment;
import ru.brilalin.audit.fragments.missions.CompletedMissionListFragment;
import ru.brilalin.audit.fragments.missions.MissionFiltersFragment;
import ru.brilalin.audit.fragments.missions.completed.CompletedMissionFragment;
import ru.brilalin.audit.fragments.orders.OrderProductFragment;
import ru.brilalin.audit.fragments.transactions.TransactionFilterFragment;
import ru.brilalin.audit.fragments.transactions.WithdrawFragment;
import ru.brilalin.audit.fragments.user.UserProfileFragment;
import ru.brilalin.audit.fragments.user.payments.CreatePaymentAccountFragment;
import ru.brilalin.audit.fragments.user.payments.EditPaymentAccountFragment;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.helpers.GcmHelper;
import ru.brilalin.audit.helpers.RxUtils;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.product.OrderProduct;
import ru.brilalin.audit.models.rx.MissionFilterChanged;
import ru.brilalin.audit.models.rx.TransactionFilterChanged;
import ru.brilalin.audit.other.InfoMessageManager;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionListFragment;
import ru.brilalin.audit.presentation.wallet.WalletFragment;

/**
 * Implements the listener interfaces of many fragments so each can report back here. Most of these
 * callbacks act only when currentContentFragment has the expected type, so a late callback cannot
 * pop an unrelated screen.
 */
@RuntimePermissions
public class MainActivity extends BaseActivity
    implements BaseFragment.ActivityCallbacksDelegate, SideMenuFragment.OnMenuItemClickListener,
    CompletedMissionListFiltersFragment.CompletedMissionListFiltersFragmentListener,
    MissionFiltersFragment.MissionFiltersFragmentListener,
    EditPaymentAccountFragment.EditPaymentAccountFragmentListener,
    CreatePaymentAccountFragment.CreatePaymentAccountFragmentListener, MissionFragmentListener,
    TransactionFilterFragment.TransactionFilterFragmentListener,
    WithdrawFragment.WithdrawFragmentListener,
    MissionStatusCheckerFragment.MissionCompletionCheckerFragmentListener,
    OrderProductFragment.OrderProductFragmentListener {

    /**
     * Boolean extra; when true, onNewIntent calls userAuthorized, and onCreate forwards the intent
     * there for a logged-in user.
     */
    public final static String INTENT_EXTRA_LOGIN = "intent_extra_login";

    //region Bindings

    private DrawerLayout drawerLayout;
    private View contentFrame;

    //endregion

    protected AuditApplication mAuditApplication;

    /**
     * Fragment shown in fragment_container. displayContentFragment sets it as soon as the
     * transaction is committed, before the commit has run, so reads right after a commit already
     * see the new fragment; after pops it is re-read from the FragmentManager.
     */
    public Fragment currentContentFragment;

    private ActionBarDrawerToggle drawerToggle;
    private SideMenuFragment sideMenuFragment;
    private FrameLayout menuFrame;
    private View mainPreloaderView;

    /**
     * True only between onResume and onPause. The availability callback uses it so it touches the
     * progress bar and the fragments only while resumed.
     */
    private boolean isResumed = false;

    /**
     * An availability result that arrived while paused. It is applied in onPostResume.
     */
    private List<Mission> pendingAvailableMissions;
    /**
     * Kept separate from the list so that a null list that arrived while paused is still delivered
     * on resume, where it is reported as not available.
     */
    private boolean hasPendingAvailableMissions = false;

    /**
     * A mission screen that push 7 asked for while paused. It is shown in onPostResume.
     */
    private Fragment pendingMissionFragment;

    /**
     * Receives the result of checkIfMissionStillAvailable and reaches the activity only through
     * getReferent(), as set up by ReferenceRequestCallback.
     */
    private static class GetAvailableMissionsCallback
        extends ReferenceRequestCallback<List<Mission>, MainActivity> {

        GetAvailableMissionsCallback(MainActivity reference) {
            super(reference);
        }

        @Override
        public void done(List<Mission> list, Exception e) {
            // onPause already hides the preloader, so a paused activity needs no view change here.
            if (getReferent().isResumed) {
                getReferent().hideProgressBar();
            }
            if (e == null) {
                if (getReferent().isResumed) {
                    getReferent().onMissionAvailabilityChecked(list);
                } else {
                    // While paused the result is stored instead of opening a fragment, because a
                    // fragment transaction committed after the state is saved can throw;
                    // onPostResume applies it.
                    getReferent().pendingAvailableMissions = list;
                    getReferent().hasPendingAvailableMissions = true;
                }
            } else {
                // Errors are shown whether or not the activity is resumed and leave no pending
                // result behind.
                InfoMessageManager.showInfoMessage(e.getLocalizedMessage());
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Notification channels exist only from Android O; older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = getString(R.string.notification_chanel);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("NOTIF_CHANEL_ID", name, importance);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(mChannel);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The cast holds only while AuditApplication is the application class.
        mAuditApplication = (AuditApplication) getApplicationContext();

        // Automatic report sync and alarm-based syncing are requested on every creation of this
        // activity, including recreation.
        ReportsSyncManager.setSyncAutomatically();
        ReportsSyncManager.requestAlarmManagerSyncing();

        getSupportActionBar().setIcon(R.drawable.ic_ab_home_icon);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);

        contentFrame = findViewById(R.id.fragment_container);
        mainPreloaderView = findViewById(R.id.main_activity_progress_bar);
        drawerLayout = findViewById(R.id.drawer_layout);

        // Opening the menu drawer refreshes the cached user and the balance, and any slide of it
        // dismisses the logout popup; other drawer views are ignored.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
            R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                supportInvalidateOptionsMenu();

                if (view == menuFrame) {
                    if (sideMenuFragment != null) {
                        sideMenuFragment.updateUserFromCache();
                        sideMenuFragment.loadBalance();
                    }
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (drawerView == menuFrame) {
                    if (sideMenuFragment != null) {
                        sideMenuFragment.dismissLogoutPopup();
                    }
                }
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        menuFrame = findViewById(R.id.menu_frame);

        // After recreation the fragment manager restores the menu fragment, so a new one is added
        // only when none is found.
        sideMenuFragment = (SideMenuFragment) getSupportFragmentManager()
                                                   .findFragmentById(R.id.menu_frame);

        if (sideMenuFragment == null) {
            sideMenuFragment = new SideMenuFragment();

            getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, sideMenuFragment).commit();
        }

        // A non-null fragment here means state was restored; the login check and the default
        // screen run only on a fresh start.
        currentContentFragment = getSupportFragmentManager()
                                     .findFragmentById(R.id.fragment_container);

        if (currentContentFragment == null) {
            // showAuthActivity starts the auth screen and finishes this activity, but the rest of
            // onCreate still runs.
            if (!DataManager.INSTANCE.isLoggedIn()) {
                showAuthActivity();
            } else {
                // The profile screen is the root content: it is added without a back stack entry,
                // and menu position 0 is selected to match it.
                currentContentFragment = new UserProfileFragment();

                getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, currentContentFragment).commit();

                sideMenuFragment.setSelectedItemPosition(0);
            }
        }

        updateActionBar();

        // Keeps currentContentFragment and the action bar in step with every push and pop.
        getSupportFragmentManager().addOnBackStackChangedListener(onBackStackListener);

        Intent intent = getIntent();

        // A login or push launch takes the same path as a later intent, but only for a logged-in
        // user.
        boolean userJustLoggedIn = intent.getBooleanExtra(INTENT_EXTRA_LOGIN, false);
        boolean push = intent.getBooleanExtra("key_push_message", false);

        if ((userJustLoggedIn || push) && DataManager.INSTANCE.isLoggedIn()) {
            onNewIntent(intent);
        }

        GcmIntentService.Companion.clearNotifications(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a back stack the navigation icon acts as Up; at the root it toggles the
                // drawer. For example, with one entry on the stack a tap pops it and the container
                // is re-read.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    onBackPressed();
                    currentContentFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
                } else {
                    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }

                updateActionBar();
            }
        });
    }

    //region Location

    @Override
    protected void onStart() {
        super.onStart();
        // Starts tracking at once if location is granted, otherwise asks the user; the answer
        // returns through onRequestPermissionsResult.
        MainActivityPermissionsDispatcher.startTrackingWithPermissionCheck(this);
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void startTracking() {
        // Tracking errors are only printed, and the activity keeps working without location.
        LocationManager.INSTANCE.startTracking(null)
            .subscribe(
            () -> {
                //success
            }, e -> {
                e.printStackTrace();
            }
            );
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void onNearMissionAvailable() {
        // Nothing happens without the object id extra. The fetched location value is not passed
        // on; only a successful fetch leads to the availability check.
        String objId = getIntent().getStringExtra("key_push_message_object_id");

        if (objId != null) {
            LocationManager.INSTANCE.getLastKnowLocation()
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(
                    location -> checkIfMissionStillAvailable(objId),
                    e -> e.printStackTrace());
        }
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showDeniedForLocation() {
        showSnackbar(getString(R.string.permission_denied_for_location));
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showNeverAskForLocation() {
        // The snackbar action opens the app's system settings page, where the permission can still
        // be granted after never-ask-again; the lambda returns null because the callback type has
        // a return value.
        SnackbarUtils.INSTANCE.showSnackbar(this,
            getString(R.string.permission_never_ask_again_for_location),
            getString(R.string.settings), () -> {
                AndroidDeviceUtils.INSTANCE.startApplicationDetailsSettingsActivity(this);
                return null;
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which runs the matching method again or calls one
        // of the two denial handlers.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    //endregion

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // GCM setup is checked on every resume of a logged-in user.
        if (DataManager.INSTANCE.isLoggedIn()) {
            GcmHelper.checkAndSetupGcm();
        }

        // Pairs with the unregister in onPause, so 401 and block events are handled only while the
        // activity is in the foreground.
        EventBus.getDefault().register(this);

        // Applies a result parked while paused. The flag and the list are cleared before use, so
        // each parked result is applied only once.
        if (hasPendingAvailableMissions) {
            hasPendingAvailableMissions = false;
            List<Mission> missions = pendingAvailableMissions;
            pendingAvailableMissions = null;
            onMissionAvailabilityChecked(missions);
        }
        // Shows a mission screen that finished loading while paused, with the same tag as when it
        // is shown at once.
        if (pendingMissionFragment != null) {
            Fragment fragment = pendingMissionFragment;
            pendingMissionFragment = null;
            displayContentFragment(fragment, "MissionFragment");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // clearReferences undoes this on pause and on destroy.
        mAuditApplication.setCurrentActivity(this);

        // isResumed becomes true here, but parked results wait for onPostResume, after the
        // fragments have resumed.
        isResumed = true;
    }

    @Override
    protected void onDestroy() {
        clearReferences();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The current-activity reference is cleared and the preloader hidden before the pause
        // completes; isResumed turns false only after EventBus is unregistered.
        clearReferences();

        hideProgressBar();

        super.onPause();

        EventBus.getDefault().unregister(this);

        isResumed = false;
    }

    private void clearReferences() {
        Activity currentActivity = mAuditApplication.getCurrentActivity();

        // Clears the reference only while it still points to this instance, so another activity
        // that has become current keeps its entry.
        if (currentActivity != null && currentActivity.equals(this)) {
            mAuditApplication.setCurrentActivity(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with onStart, so tracking runs only while the activity is visible.
        LocationManager.INSTANCE.stopTracking();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon with the drawer state once restoration is done.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home press only while its drawer indicator is enabled, which
        // updateActionBar allows only at the back stack root; deeper, home acts as back.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                currentContentFragment = getSupportFragmentManager()
                                             .findFragmentById(R.id.fragment_container);

                updateActionBar();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any exception from launching, such as no app handling the intent, becomes an info
        // message instead of a crash.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            InfoMessageManager.showInfoMessage(
                R.string.error_message_cannot_launch_application);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra(INTENT_EXTRA_LOGIN, false)) {
            userAuthorized();
        }

        // Push routing needs a logged-in user. The type extra defaults to -1, and -1, 4 or any
        // other unlisted type matches no case and opens nothing.
        if (intent.getBooleanExtra("key_push_message", false)
            && DataManager.INSTANCE.isLoggedIn()) {
            GcmIntentService.Companion.clearNotifications(this);
            // open the screen that matches the push message type
            switch (intent.getIntExtra("key_push_message_type", -1)) {
                // Types 1, 2 and 6 open the completed mission screen for the object id.
                case 1:
                case 2:
                case 6: {
                    String missionId =
                        intent.getStringExtra("key_push_message_object_id");
                    if (missionId != null) {
                        CompletedMissionFragment fragment = new CompletedMissionFragment();
                        fragment.setMissionId(missionId);
                        displayContentFragment(fragment);
                    }
                    break;
                }
                // Type 3 re-checks availability before opening the mission; the result arrives in
                // GetAvailableMissionsCallback.
                case 3:
                    String missionId =
                        intent.getStringExtra("key_push_message_object_id");
                    if (missionId != null) {
                        checkIfMissionStillAvailable(missionId);
                    }
                    break;
                case 5:
                    // This reuses the missionId declared in case 3, since all switch cases share
                    // one scope.
                    missionId =
                        intent.getStringExtra("key_push_message_object_id");
                    // The chat screen opens only when an object id is present, though the id
                    // itself is not passed on.
                    if (missionId != null) {
                        displayContentFragment(
                            UserChatFragment.newInstance());
                    }
                    break;

                case 7:
                    missionId =
                        intent.getStringExtra("key_push_message_object_id");
                    if (missionId != null) {
                        // The mission load may finish after onPause; then the fragment is parked
                        // in pendingMissionFragment for onPostResume. The MissionFragment tag lets
                        // onCompleteMissionButtonClicked pop back to it.
                        DataManager.INSTANCE.getMission(false, missionId)
                            .subscribe(
                                mission -> {
                                    Fragment fragment = MissionFragment.Companion.newInstance(mission);
                                    if (isResumed) {
                                        displayContentFragment(fragment, "MissionFragment");
                                    } else {
                                        pendingMissionFragment = fragment;
                                    }
                                },
                                e -> showInfoMessage(e.getLocalizedMessage()));
                    }

                    break;
                case 8:
                    MissionListFragment fragmentMission = new MissionListFragment();
                    displayContentFragment(fragmentMission);
                    break;
                // Types 9, 10 and 11 all open the wallet.
                case 9:
                case 10:
                case 11:
                    WalletFragment fragment = new WalletFragment();
                    displayContentFragment(fragment);
                    break;
            }
        }
    }

    @Subscribe
    public void onEventMainThread(NetworkException networkException) {
        // Only status 401 logs the user out; other status codes are ignored here.
        if (networkException.getStatusCode() == 401) {
            showAuthActivity();
        }
    }

    @Subscribe
    public void onEventMainThread(BlockException blockException) {
        showAuthActivity();
    }

    public void updateActionBar() {
        if (currentContentFragment != null) {
            // The current fragment must be a BaseFragment, or this cast throws ClassCastException.
            getSupportActionBar().setTitle(((BaseFragment) currentContentFragment).fragmentTitle());
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The drawer icon shows only at the back stack root; on deeper screens it becomes the Up
        // arrow.
        drawerToggle.setDrawerIndicatorEnabled(fragmentManager.getBackStackEntryCount() == 0);

        supportInvalidateOptionsMenu();
    }

    /**
     * Set content fragment
     *
     * @param fragment fragment to display in the content container
     */
    public void displayContentFragment(Fragment fragment, boolean addToBackStack,
                                       boolean popDetailsBackStack, @Nullable String backStackTag) {
        if (popDetailsBackStack) {
            popDetailsBackStack();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop enter and pop exit, so going back plays the
        // reverse pair.
        transaction.setCustomAnimations(R.anim.fragment_transition_enter,
            R.anim.fragment_transition_exit,
            R.anim.fragment_transition_pop_enter,
            R.anim.fragment_transition_pop_exit);
        transaction.replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(backStackTag);
        }

        transaction.commit();

        currentContentFragment = fragment;

        // With a back stack entry, the back stack listener updates the action bar once the commit
        // runs. Without one no listener fires, so the action bar is updated here.
        if (!addToBackStack) {
            updateActionBar();
        }
    }

    // called from a particular fragment, the fragment is pushed on to the back stack and we can come back to it
    @Override
    public void displayContentFragment(@NonNull Fragment fragment) {
        // Fragment-initiated navigation always pushes, so back returns to the calling screen.
        displayContentFragment(fragment, true, false, null);
    }

    @Override
    public void displayContentFragment(@NonNull Fragment fragment, @Nullable String backStackTag) {
        displayContentFragment(fragment, true, false, backStackTag);
    }

    @Override
    public ActionBar getActivityActionBar() {
        return getSupportActionBar();
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public Fragment getCurrentContentFragment() {
        return currentContentFragment;
    }

    // called from side menu fragment
    @Override
    public void onMenuItemClicked(Fragment fragment) {
        // Menu choices become new roots: detail screens are popped first and no back stack entry
        // is added.
        displayContentFragment(fragment, false, true, null);
        drawerLayout.closeDrawer(menuFrame);
    }

    private void showAuthActivity() {
        Intent loginIntent = new Intent(this, AuthActivity.class);
        startActivity(loginIntent);
        // Finishing keeps the user from coming back here with back from the auth screen.
        finish();
    }

    private void userAuthorized() {
        getSupportActionBar().show();

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        sideMenuFragment.setSelectedItemPosition(0);

        sideMenuFragment.loadUser();

        if (DataManager.INSTANCE.isLoggedIn()) {
            // Crash reports are tagged with the user identifier only for a logged-in user.
            Crashlytics.setUserIdentifier(DataManager.INSTANCE.getUserIdentifier());
        }
    }

    /**
     * Declared as a field but only registered in onCreate, so the lambda first runs after the
     * activity exists.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackListener =
        () -> {
            currentContentFragment = getSupportFragmentManager()
                                         .findFragmentById(R.id.fragment_container);

            updateActionBar();
        };

    @Override
    public void onUserLogout() {
        popDetailsBackStack();
        showAuthActivity();
    }

    // CompletedMissionListFiltersFragmentListener
    @Override
    public void onCompletedMissionsFiltersChanged(List<Integer> filterStatuses,
                                                  Long filterFromDate, Long filterToDate) {
        // Filters apply only while the completed mission list is on screen; otherwise the change
        // is dropped.
        if (currentContentFragment instanceof CompletedMissionListFragment) {
            ((CompletedMissionListFragment) currentContentFragment)
                .loadMissions(filterStatuses, filterFromDate, filterToDate);
        }
    }

    //MissionFiltersFragmentListener
    @Override
    public void onMissionFiltersChanged(Boolean isCheapFirst, Integer paymentQuantity,
                                        Integer maxDistance, boolean isNearest) {
        // Published on RxBus instead of handed to a fragment, so any subscriber to
        // MissionFilterChanged receives it.
        RxBus.INSTANCE.publish(
            new MissionFilterChanged(isCheapFirst, paymentQuantity, maxDistance, isNearest));
    }

    //EditPaymentAccountFragmentListener
    @Override
    public void onPaymentAccountDeleted() {
        if (currentContentFragment instanceof EditPaymentAccountFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }

    //CreatePaymentAccountFragmentListener
    @Override
    public void onPaymentAccountCreated() {
        if (currentContentFragment instanceof CreatePaymentAccountFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }

    // region MissionFragmentListener

    @Override
    public void onMissionCompleted(@NonNull String missionId) {
        // Accepts both MissionFragment classes and the profile screen. From a mission screen the
        // mission is popped, then CompletedMissionFragment is pushed; from the profile nothing is
        // popped, so the completed screen stacks on top of it.
        if (currentContentFragment instanceof MissionFragment
            || currentContentFragment instanceof ru.brilalin.audit.fragments.mission.MissionFragment
            || currentContentFragment instanceof UserProfileFragment) {
            // leave the mission screen and show the completed mission with the given id
            if (!(currentContentFragment instanceof UserProfileFragment)) {
                getSupportFragmentManager().popBackStack();
            }
            CompletedMissionFragment fragment = new CompletedMissionFragment();
            fragment.setMissionId(missionId);
            displayContentFragment(fragment);
        }
    }

    @Override
    public void onMissionCanceled(@NonNull String missionId) {
        if (currentContentFragment instanceof MissionFragment
            || currentContentFragment instanceof ru.brilalin.audit.fragments.mission.MissionFragment
            || currentContentFragment instanceof UserProfileFragment) {
            // leave the mission screen and show the completed mission with the given id
            if (!(currentContentFragment instanceof UserProfileFragment)) {
                getSupportFragmentManager().popBackStack();
            }
            CompletedMissionFragment fragment = new CompletedMissionFragment();
            fragment.setMissionId(missionId);
            displayContentFragment(fragment);
        }
    }
    //endregion

    // TransactionFilterFragmentListener
    @Override
    public void onTransactionFiltersChanged(List<Integer> statuses, Long filterFromDate,
                                            Long filterToDate) {
        RxBus.INSTANCE.publish(
            new TransactionFilterChanged(statuses, filterFromDate, filterToDate));
    }

    //WithdrawFragmentListener
    @Override
    public void onTransactionCreated() {
        // After the withdraw screen closes, the side menu reloads the user and the balance so the
        // new transaction shows there.
        if (currentContentFragment instanceof WithdrawFragment) {
            getSupportFragmentManager().popBackStack();

            if (sideMenuFragment != null) {
                sideMenuFragment.updateUserFromCache();
                sideMenuFragment.loadBalance();
            }
        }
    }

    private void showProgressBar() {
        mainPreloaderView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the content's layout size while the preloader covers it.
        contentFrame.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar() {
        mainPreloaderView.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
    }

    /**
     * The preloader stays up until GetAvailableMissionsCallback reports back.
     */
    private void checkIfMissionStillAvailable(String missionId) {
        showProgressBar();
        GetAvailableMissionsCallback callback = new GetAvailableMissionsCallback(this);
        DataManager.INSTANCE.checkIfMissionIsAvailable(missionId, callback);
    }

    private void onMissionAvailabilityChecked(List<Mission> mission) {
        // Only exactly one mission counts as available: [m] opens MissionFragment for m, tagged
        // MissionFragment, while null, an empty list or two or more missions show
        // mission_not_available.
        if (mission != null && mission.size() == 1) {
            Mission currentMission = mission.get(0);

            displayContentFragment(MissionFragment.Companion.newInstance(currentMission),
                "MissionFragment");
        } else {
            InfoMessageManager.showInfoMessage(R.string.mission_not_available);
        }
    }

    //MissionCompletionCheckerFragmentListener
    @Override
    public void onCompleteMissionButtonClicked(String missionId) {
        // Pops back to the newest entry tagged MissionFragment and keeps that entry, since the
        // flags are 0. It runs at once so the container can be read right after; if no entry has
        // that tag, nothing is popped.
        getSupportFragmentManager()
            .popBackStackImmediate("MissionFragment", 0);

        currentContentFragment = getSupportFragmentManager()
                                     .findFragmentById(R.id.fragment_container);

        // The popped-to screen gets the click only if it is the presentation MissionFragment.
        if (currentContentFragment instanceof MissionFragment) {
            ((MissionFragment) currentContentFragment).onCompleteMissionPopupButtonClicked(
                missionId);
        }
    }

    @Override
    public void onOrderProductModified(@NonNull OrderProduct orderProduct) {
        // Pops only while the product screen is still current.
        if (currentContentFragment instanceof OrderProductFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }
}
