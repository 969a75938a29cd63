/*
 * Base fragment that follows a mission's status, derives editing and display flags from it, and
 * slides up a popup button that either binds a new mission or offers to end execution.
 * checkMissionStatusAndShowPopupButtonIfNeeded reads the mission from cache, and onMissionFetched
 * picks the button and then recomputes the flags through setDisplayFlags. Binding calls
 * startAgentMission, whose callback starts execution or marks the mission fixed and then reloads
 * the user. Ending goes through a confirm dialog with request code 3 and then to the host
 * activity's listener, which onAttach requires the activity to implement.
 */
package ru.brilalin.audit.fragments.mission;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.User;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.other.PrefetchMissionPhotosTask;
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment;

public abstract class MissionStatusCheckerFragment extends BaseMissionManageFragment implements ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Bundle key for the mission id in saved state; it is written in onSaveInstanceState and read
     * back in onCreate.
     */
    public static final String KEY_MISSION_ID = "KEY_CURRENT_MISSION_ID";

    /* {@link Mission} identifier to load data for */
    private String missionId;

    /* Current mission status */
    private int missionStatus = -1;

    /**
     * Set to true if an agent is allowed to modify data
     */
    protected boolean isEditingEnabled = false;

    /**
     * Set to true if mission completion status should be shown
     */
    protected boolean isShowCompletionStatus = true;

    /**
     * Set to true to show an 'accepted' status to a {@link ru.brilalin.audit.models.mission.MissionReport}
     */
    protected boolean isShowAcceptedStatus = false;

    /**
     * Mission basepoint timezone offset
     */
    private Integer missionBasePointTimezoneOffset = null;

    /**
     * The host activity, set in onAttach and cleared in onDetach. It is null while detached, so
     * every use checks it first.
     */
    private MissionCompletionCheckerFragmentListener listener;

    /**
     * Opens a yes/no confirm dialog through the child fragment manager. Only a confirm carrying
     * code 3 leads to onCompleteMissionButtonClicked.
     */
    private View.OnClickListener btnCompleteMissionClickListener = view -> {
        Bundle extras = new Bundle();
        extras.putString("key_dialog_text", getString(R.string.mission_do_you_really_want_to_send_mission_report));
        extras.putString("key_positive_button_text", getString(R.string.question_yes));
        extras.putString("key_negative_button_text", getString(R.string.question_no));
        // Must match the value 3 checked in onConfirmButtonClicked; change both together.
        extras.putInt("key_dialog_request_code", 3);

        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(extras);
        dialog.show(getChildFragmentManager(), null);
    };

    private View.OnClickListener btnBindMissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Binding runs only while an activity is attached, although bindMission itself never
            // uses the listener.
            if (listener != null) {
                bindMission(missionId);
            }
        }
    };

    //region Boilerplate methods

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the id is restored. missionStatus starts again at -1, so the next setDisplayFlags
        // with any status other than -1 recomputes the flags and the UI.
        if (savedInstanceState != null) {
            // Restoring stuff
            missionId = savedInstanceState.getString(KEY_MISSION_ID);
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_MISSION_ID, missionId);
    }

    @CallSuper
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time with a clear message rather than later at a click.
            listener = (MissionCompletionCheckerFragmentListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement " + MissionCompletionCheckerFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    //endregion

    //region ConfirmDialogFragment
    @CallSuper
    @Override
    public void onConfirmButtonClicked(int dialogRequestCode) {
        super.onConfirmButtonClicked(dialogRequestCode);

        // Code 3 is the completion dialog; any other code reaches only the superclass.
        if (dialogRequestCode == 3) {
            // Without an id there is nothing to complete, and without a listener the fragment is
            // detached.
            if (missionId != null && listener != null) {
                listener.onCompleteMissionButtonClicked(missionId);
            }
        }
    }

    @CallSuper
    @Override
    public void onCancelButtonClicked(int dialogRequestCode) {
        super.onConfirmButtonClicked(dialogRequestCode);
    }

    @CallSuper
    @Override
    public void onNeutralButtonClicked(int dialogRequestCode) {
        super.onConfirmButtonClicked(dialogRequestCode);
    }

    //endregion

    //region Setters & getters

    /**
     * Set a new mission identifier to load data for
     * Complete methods chain for setting can be found at {@link #setDisplayFlags(String missionIdentifier, int missionStatus)}
     * @param missionIdentifier new mission identifier
     */
    protected void setMissionIdentifier(@NonNull String missionIdentifier) {
        // Only stores the id; the flags stay as they are until setDisplayFlags runs.
        missionId = missionIdentifier;
    }

    protected String getCurrentMissionId() {
        return missionId;
    }

    /**
     * Getter for {@link #missionStatus}
     *
     * @return mission status for {@link #missionId}
     */
    public int getMissionStatus() {
        return missionStatus;
    }

    /**
     * Enable/disable editing
     */
    public void setEditingEnabled(boolean editingEnabled) {
        isEditingEnabled = editingEnabled;
    }

    /**
     * Enable/disable execution completion status showing
     */
    public void setShowCompletionStatus(boolean showCompletionStatus) {
        isShowCompletionStatus = showCompletionStatus;
    }

    private void setShowAcceptedStatus(boolean showAcceptedStatus) {
        isShowAcceptedStatus = showAcceptedStatus;
    }

    /**
     * Setter for {@link #isEditingEnabled} and {@link #isShowCompletionStatus}
     *
     * @param missionIdentifier consider setting a new mission identifier before calling
     * @param missionStatus     new missionID status;
     */
    protected void setDisplayFlags(@NonNull String missionIdentifier, int missionStatus) {
        // If the status equals the stored one, nothing is recomputed and updateUI is not called,
        // even if the mission's send-pending state has changed since.
        if (missionStatus == this.missionStatus) {
            // Do nothing
        } else {
            this.missionStatus = missionStatus;
            // Editing is allowed only while the mission is executing and no report for it is
            // waiting to be sent.
            setEditingEnabled(missionStatus == Mission.STATUS_ON_EXECUTE && !ReportsSyncManager.isMissionReportSendPending(missionIdentifier));
            // Both flags depend on the numeric order of the status constants: completion is shown
            // for any status above STATUS_FIXED, and accepted for any status above
            // STATUS_ON_EXECUTE.
            setShowCompletionStatus(missionStatus > Mission.STATUS_FIXED);
            setShowAcceptedStatus(missionStatus > Mission.STATUS_ON_EXECUTE);

            updateUI();
        }
    }

    //endregion

    //region Data loading
    private static class FetchMissionCallback extends FragmentRequestCallback<Mission, MissionStatusCheckerFragment> {

        public FetchMissionCallback(MissionStatusCheckerFragment referent) {
            super(referent);
        }

        /**
         * Called with either a mission or an exception. The progress bar is hidden first, so it is
         * hidden on both outcomes.
         */
        @Override
        public void done(Mission mission, Exception exception) {
            MissionStatusCheckerFragment referent = getReferent();

            referent.hideProgressBar();

            if (exception == null) {
                referent.onMissionFetched(mission);
            } else {
                // On failure, only a message is shown; the flags and the popup button stay
                // unchanged.
                referent.showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }

    /**
     * The Boolean result is ignored, so the mission id is kept here and the mission is reread from
     * DataManager after a success.
     */
    private static class StartMissionExecutionCallback extends FragmentRequestCallback<Boolean, MissionStatusCheckerFragment> {
        private String missionId;

        public StartMissionExecutionCallback(MissionStatusCheckerFragment referent, String missionId) {
            super(referent);
            this.missionId = missionId;
        }

        @Override
        public void done(Boolean ignored, Exception exception) {
            MissionStatusCheckerFragment referent = getReferent();
            referent.hideProgressBar();

            if (exception == null) {
                // Mission execution initiated

                Mission mission = DataManager.INSTANCE.getMission(missionId);
                // If the mission is not in DataManager, the prefetch and status steps are skipped,
                // but the user is still reloaded below.
                if (mission != null) {
                    // Prefetching mission photos
                    new PrefetchMissionPhotosTask().execute(mission);

                    int distributionRule = mission.getDistributionRule();
                    // Mobile-retail missions go to startMissionExecutionIfPossible. Every other
                    // rule marks the mission STATUS_FIXED locally, saves it and refreshes the UI.
                    switch (distributionRule) {
                        case Mission.DISTRIBUTION_RULE_MOBILE_RETAIL:
                            referent.startMissionExecutionIfPossible(mission);
                            break;
                        default:
                            mission.setStatus(Mission.STATUS_FIXED);
                            DataManager.INSTANCE.updateMission(mission);
                            referent.updateUI();
                    }
                }

                // Runs after every successful start, whether or not the mission was found.
                referent.loadUser();

            } else {
                referent.showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }

    private static class GetUserCallback extends FragmentRequestCallback<User, MissionStatusCheckerFragment> {

        public GetUserCallback(MissionStatusCheckerFragment referent) {
            super(referent);
        }

        @Override
        public void done(User user, Exception exception) {
        }
    }
    //endregion

    protected void checkMissionStatusAndShowPopupButtonIfNeeded() {
        // A fetch needs both an id and the popup container or its stub in the current view. If
        // either is missing, only a warning is logged.
        if (missionId == null || (!isCompletionButtonContainerStubExists() && !isCompletionButtonContainerExists())) {
            Log.w(AuditApplication.Companion.getInstance().getString(R.string.app_name), "Can't display mission completion popup button");
        } else {
            fetchMission();
        }
    }

    private boolean isCompletionButtonContainerExists() {
        return getView() != null && getView().findViewById(R.id.btn_complete_mission_popup_container) != null;
    }

    private boolean isCompletionButtonContainerStubExists() {
        return getView() != null && getView().findViewById(R.id.btn_complete_mission_popup_container_stub) != null;
    }

    private void fetchMission() {
        FetchMissionCallback callback = new FetchMissionCallback(this);
        // The result arrives in FetchMissionCallback, which passes the mission to
        // onMissionFetched.
        getDataManager().getMissionFromCache(missionId, callback);
    }

    private void onMissionFetched(Mission mission) {
        // A null mission is ignored, leaving the flags and the button as they were.
        if (mission == null) return;

        // Kept for a later bindMission. It stays null until a mission has been fetched.
        missionBasePointTimezoneOffset = mission.getBasepointTimezone();

        // New missions get the bind button. Fixed or executing missions with no pending report
        // send and no finish time get a background completeness check. Any other status leaves the
        // button as it is.
        if (mission.getStatus() == Mission.STATUS_NEW) {
            showCompletionButton(R.string.mission_bind_mission, btnBindMissionClickListener);
        } else if (
                (mission.getStatus() == Mission.STATUS_FIXED || mission.getStatus() == Mission.STATUS_ON_EXECUTE)
                        && !ReportsSyncManager.isMissionReportSendPending(mission.getIdentifier())
                        && mission.getFinishTimestamp() == null) {
            // Check mission completion status
            //   Only if mission status is ok
            //   Only if mission report is not currently waiting for upload
            //   Only if mission is not ended
            new CheckMissionCompletionStatusTask().execute(mission);
        }

        // Runs for every non-null mission, after the button choice above.
        setDisplayFlags(mission.getIdentifier(), mission.getStatus());
    }

    private void onMissionCompletionStatusCalculated(boolean completed) {
        // The background check can finish after the fragment has paused; its result is then
        // dropped and the button is left untouched.
        if (!isResumed()) return;

        if (completed) {
            showCompletionButton(R.string.mission_end_execution, btnCompleteMissionClickListener);
        } else {
            hideCompletionButton();
        }
    }

    /**
     * Finds the popup container, inflating the stub on first use. A freshly inflated container
     * starts pushed down by the button height so it can slide in. Every call rebinds the click
     * listener and the label, so passing a null listener clears the click handling.
     */
    @Nullable
    private View getCompletionButtonContainer(@StringRes int resourceText, View.OnClickListener listener) {
        View parentView = getView();
        if (parentView == null) return null;

        View completeMissionPopupButtonContainer = parentView.findViewById(R.id.btn_complete_mission_popup_container);
        if (completeMissionPopupButtonContainer == null) {
            ViewStub viewStub = (ViewStub) parentView.findViewById(R.id.btn_complete_mission_popup_container_stub);
            if (viewStub != null) {
                completeMissionPopupButtonContainer = viewStub.inflate();
                completeMissionPopupButtonContainer.setVisibility(View.VISIBLE);
                ViewCompat.setTranslationY(completeMissionPopupButtonContainer, completeMissionPopupButtonContainer.getResources().getDimensionPixelSize(R.dimen.mission_complete_mission_popup_button_height));
            }
        }
        if (completeMissionPopupButtonContainer != null) {
            // The inner green action button receives the given listener, and its text view, if
            // present, receives the given label.
            View btnCompleteMissionPopup = completeMissionPopupButtonContainer.findViewById(R.id.btn_green_action);
            btnCompleteMissionPopup.setOnClickListener(listener);

            TextView btnCompleteMissionPopupText = (TextView) btnCompleteMissionPopup.findViewById(R.id.btn_green_action_text);
            if (btnCompleteMissionPopupText != null) {
                btnCompleteMissionPopupText.setText(resourceText);
            }
        }

        return completeMissionPopupButtonContainer;
    }

    @Nullable
    private RecyclerView getScrollingView() {
        View parentView = getView();
        if (parentView == null) return null;
        return (RecyclerView) parentView.findViewById(ru.brilalin.R.id.recycler_view);
    }

    /**
     * Slides the container back to zero offset and pads the list bottom by the button height so
     * its last rows are not covered. The padding is applied even when no container was found.
     */
    private void showCompletionButton(@StringRes int resourceText, View.OnClickListener listener) {
        View completeMissionPopupButtonContainer = getCompletionButtonContainer(resourceText, listener);
        if (completeMissionPopupButtonContainer != null) {
            ViewCompat
                    .animate(completeMissionPopupButtonContainer)
                    .translationY(0); // Show button
        }
        int value = AuditApplication.Companion.getInstance().getResources().getDimensionPixelSize(R.dimen.mission_complete_mission_popup_button_height);
        RecyclerView scrollingContent = getScrollingView();
        if (scrollingContent != null) scrollingContent.setPadding(0, 0, 0, value);
    }

    private void hideCompletionButton() {
        // A null listener leaves the hidden button with no click handling; the label is reset to
        // the end-execution text.
        View completeMissionPopupButtonContainer = getCompletionButtonContainer(R.string.mission_end_execution, null);
        if (completeMissionPopupButtonContainer != null) {
            ViewCompat
                    .animate(completeMissionPopupButtonContainer)
                    .translationY(completeMissionPopupButtonContainer.getResources().getDimensionPixelSize(R.dimen.mission_complete_mission_popup_button_height)); // Hide button
        }
        RecyclerView scrollingContent = getScrollingView();
        // Removes the bottom padding added by showCompletionButton.
        if (scrollingContent != null) scrollingContent.setPadding(0, 0, 0, 0);
    }

    /**
     * Uses custom AsyncTask for heavy Mission object operation to not block UI
     */
    private class CheckMissionCompletionStatusTask extends AsyncTask<Mission, Void, Boolean> {

        /**
         * Only the first mission is checked; isFullyCompleted runs off the main thread.
         */
        @Override
        protected Boolean doInBackground(Mission... missions) {
            return missions[0].isFullyCompleted();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread, where the result is turned into showing or hiding the
            // button.
            onMissionCompletionStatusCalculated(result);
        }
    }

    private void bindMission(String missionId) {

        // Hidden again by StartMissionExecutionCallback on both outcomes.
        showProgressBar();

        StartMissionExecutionCallback requestCallback = new StartMissionExecutionCallback(this, missionId);
        // Sends the timezone offset stored by onMissionFetched, which is null if no mission has
        // been fetched yet.
        getDataManager().startAgentMission(missionId, missionBasePointTimezoneOffset, requestCallback);
    }

    private void loadUser(){
        GetUserCallback getUserCallback = new GetUserCallback(this);
        getDataManager().getMyUser(true, getUserCallback);
    }

    /**
     * The host activity must implement this; it receives the mission id once the user confirms
     * ending execution.
     */
    public interface MissionCompletionCheckerFragmentListener {
        void onCompleteMissionButtonClicked(String missionIdentifier);
    }
}
