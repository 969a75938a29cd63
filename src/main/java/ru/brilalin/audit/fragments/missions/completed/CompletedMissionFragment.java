/*
 * Screen for a submitted mission report. It shows the report's status as colored text and an
 * embedded report chat, and for statuses that allow it, buttons to respond in the chat or to
 * reject further rework. The report is loaded through the data manager, and setMission attaches
 * the chat child fragment, which also serves as respondCallbacks for toggling its input and
 * empty-view text. updateUI picks colors, labels and button visibility from the mission status,
 * while a main-thread handler refreshes the reply countdown every minute between onResume and
 * onPause. Rejecting goes through a confirm dialog and then a server call; its callback updates
 * the mission locally and posts a notice to the user chat.
 */
package ru.brilalin.audit.fragments.missions.completed;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import org.apache.commons.lang3.time.DurationFormatUtils;

import ru.brilalin.audit.R;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.chat.ReportChatFragment;
import ru.brilalin.audit.fragments.mission.MissionFragment;
import ru.brilalin.audit.helpers.RxUtils;
import ru.brilalin.audit.models.chat.ChatMessage;
import ru.brilalin.audit.models.mission.Mission;
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment;

public class CompletedMissionFragment extends MissionFragment
        implements ConfirmDialogFragment.ConfirmDialogListener,
        ReportChatFragment.ReportChatFragmentCallbacks {

    /**
     * One minute in milliseconds, the countdown refresh period.
     */
    private static final long UPDATE_RESPOND_TIMER_INTERVAL = 60 * 1000;

    private CompletedMissionFragmentRespondCallbacks respondCallbacks;

    private TextView statusTextView;
    private TextView respondTimerTextView;
    private View respondActionsLayout;
    private View btnRespond;
    private View btnRejectReport;
    private View conversationLayout;
    private View descriptionLayout;
    private View btnExpandDescription;
    private View btnCollapseDescription;

    /**
     * onCreate replaces this with the status labels resource; it is indexed by mission status
     * code.
     */
    private String[] missionStatuses = new String[12];
    /**
     * Opaque text colors indexed by mission status code. updateUI only reads indexes inside the
     * array, and index 11 is also used for the expired-timer display.
     */
    private int[] missionStatusesColors = {
            Color.argb(255, 204, 0, 0),
            Color.argb(255, 102, 153, 0),
            Color.argb(255, 255, 136, 0),
            Color.argb(255, 51, 181, 229),
            Color.argb(255, 255, 136, 0),
            Color.argb(255, 204, 0, 0),
            Color.argb(255, 255, 136, 0),
            Color.argb(255, 255, 136, 0),
            Color.argb(255, 102, 153, 0),
            Color.argb(255, 102, 153, 0),
            Color.argb(255, 102, 153, 0),
            Color.argb(255, 204, 0, 0),
            Color.argb(255, 204, 0, 0)
    };

    /**
     * Bound to the main looper so the posted runnable can touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling tick: each run updates the countdown and posts itself again. The chain
     * ends as soon as the fragment is not resumed or the mission has no reply timer.
     */
    private Runnable updateRespondTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isResumed() || getMission() == null || getMission().getReplyTimer() == null) {
                return;
            }

            updateRespondTimerUI();
            handler.postDelayed(updateRespondTimerRunnable, 60 * 1000);
        }
    };

    //region Life Cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // updateUI reads these labels only once a view exists, so they are loaded by then.
        missionStatuses = getResources().getStringArray(R.array.mission_statuses);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's returned view is discarded; this fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_completed_mission, container, false);
        statusTextView = view.findViewById(R.id.status_text);
        View respondControlsView = view.findViewById(R.id.respond_controls);
        // The response controls are looked up inside the respond_controls view rather than the
        // root.
        respondActionsLayout = respondControlsView.findViewById(R.id.respond_actions_layout);
        respondTimerTextView = respondControlsView.findViewById(R.id.respond_timer_text);
        btnRespond = respondControlsView.findViewById(R.id.btn_respond);
        btnRejectReport = respondControlsView.findViewById(R.id.btn_reject_report);
        conversationLayout = view.findViewById(R.id.conversation_layout);
        descriptionLayout = view.findViewById(R.id.description_layout);
        btnExpandDescription = view.findViewById(R.id.btn_expand);
        btnCollapseDescription = view.findViewById(R.id.btn_collapse);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here, after onCreateView has filled in every view field.
        btnRespond.setOnClickListener(btnRespondClickListener);
        btnRejectReport.setOnClickListener(btnRejectReportClickListener);
        btnExpandDescription.setOnClickListener(btnExpandDescriptionClickListener);
        btnCollapseDescription.setOnClickListener(btnCollapseDescriptionClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the countdown at once, then starts the one-minute chain; onPause removes it so
        // it does not run past the visible screen.
        updateRespondTimerUI();
        handler.postDelayed(updateRespondTimerRunnable, UPDATE_RESPOND_TIMER_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
        handler.removeCallbacks(updateRespondTimerRunnable);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();

        // The null check covers calls made before onCreateView has inflated the layouts.
        if (conversationLayout != null && descriptionLayout != null) {
            conversationLayout.setVisibility(View.INVISIBLE);
            descriptionLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();

        if (conversationLayout != null && descriptionLayout != null) {
            conversationLayout.setVisibility(View.VISIBLE);
            // Only the conversation comes back; the description stays hidden until the expand
            // button is tapped.
            descriptionLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConfirmButtonClicked(int s) {
        rejectReport();
    }

    @Override
    public void onNeutralButtonClicked(int s) {

    }

    @Override
    public void onCancelButtonClicked(int s) {

    }

    //endregion

    //region Data

    @Override
    protected void setMission(final Mission mission) {
        if (mission != null) {
            // Reuses the chat child fragment if one is already in the container, such as after
            // recreation, so it is not added twice.
            ReportChatFragment chatFragment = (ReportChatFragment) getChildFragmentManager().findFragmentById(R.id.chat_container);
            if (chatFragment == null) {
                chatFragment = ReportChatFragment.newInstance(mission.getIdentifier());
                getChildFragmentManager().beginTransaction().replace(R.id.chat_container, chatFragment, null).commit();
                // commit is asynchronous; running the pending transactions attaches the chat
                // fragment before its input layout is hidden below.
                getChildFragmentManager().executePendingTransactions();
            }

            // The chat fragment doubles as respondCallbacks. It is wired before super.setMission
            // so the field is already set if that call leads to updateUI.
            respondCallbacks = chatFragment;
            // The message input starts hidden and is shown only by the respond button.
            respondCallbacks.setMessageInputLayoutVisible(false);
        }

        super.setMission(mission);
    }

    /**
     * Обновление UI миссии
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        if (getActivity() == null || getMission() == null || getView() == null) {
            return;
        }

        // Removing before posting keeps a single countdown chain when updateUI runs repeatedly.
        handler.removeCallbacks(updateRespondTimerRunnable);
        handler.postDelayed(updateRespondTimerRunnable, UPDATE_RESPOND_TIMER_INTERVAL);

        // A status code outside the color or label array leaves the previous color or text in
        // place.
        if (getMission().getStatus() >= 0 && getMission().getStatus() < missionStatusesColors.length) {
            int missionColor = missionStatusesColors[getMission().getStatus()];
            statusTextView.setTextColor(missionColor);
            int backgroundColor = makeColorSemiTransparent(missionColor);
            statusTextView.setBackgroundColor(backgroundColor);
        }

        if (getMission().getStatus() >= 0 && getMission().getStatus() < missionStatuses.length) {
            statusTextView.setText(missionStatuses[getMission().getStatus()]);
        }

        // Respond is offered for partially rejected and confirmed reports, and reject only for
        // partially rejected ones; the actions row is hidden when neither button shows.
        btnRespond.setVisibility(getMission().getStatus() == Mission.STATUS_PARTIALLY_REJECTED || getMission().getStatus() == Mission.STATUS_CONFIRMED
                ? View.VISIBLE
                : View.GONE);
        btnRejectReport.setVisibility(getMission().getStatus() == Mission.STATUS_PARTIALLY_REJECTED
                ? View.VISIBLE
                : View.GONE);

        respondActionsLayout.setVisibility(btnRespond.getVisibility() == View.VISIBLE
                || btnRejectReport.getVisibility() == View.VISIBLE
                ? View.VISIBLE
                : View.GONE);

        updateRespondTimerUI();
        updateStatusDescriptionTextUI();
    }

    private void updateRespondTimerUI() {
        if (getMission() == null || !isResumed()) {
            return;
        }

        if ((getMission().getStatus() == Mission.STATUS_PARTIALLY_REJECTED || getMission().getStatus() == Mission.STATUS_CONFIRMED)
                && getMission().getReplyTimer() != null) {
            respondTimerTextView.setVisibility(View.VISIBLE);
            // Remaining milliseconds until the reply deadline; for example, 90 minutes left is
            // 5,400,000 ms, formatted with the resource pattern and no zero padding.
            Long time = getMission().getReplyTimer().getTime() - new Date().getTime();
            if (time > 0) {
                String timerString = DurationFormatUtils.formatDuration(
                        time,
                        getString(R.string.report_reply_timer_format),
                        false);
                String replyTimerText = getString(R.string.report_reply_in_full, timerString);
                respondTimerTextView.setText(replyTimerText);
            } else {
                respondTimerTextView.setVisibility(View.GONE);
                respondActionsLayout.setVisibility(View.GONE);
                setRespondInputLayoutVisible(false);

                int baseColor = missionStatusesColors[11];
                statusTextView.setTextColor(baseColor);
                int backgroundColor = makeColorSemiTransparent(baseColor);
                statusTextView.setBackgroundColor(backgroundColor);
                statusTextView.setText(missionStatuses[11]);
                btnExpandDescription.setVisibility(View.VISIBLE);
                hideSoftKeyboard();
            }
        } else {
            respondTimerTextView.setVisibility(View.GONE);
        }
    }

    private void setRespondInputLayoutVisible(boolean visible) {
        if (respondCallbacks != null) {
            respondCallbacks.setMessageInputLayoutVisible(visible);
        }
    }

    private void updateStatusDescriptionTextUI() {
        if (respondCallbacks == null) {
            return;
        }

        // Chooses the chat's empty-view text: separate texts for responded and in-review reports,
        // and a default for every other status.
        switch (getMission().getStatus()) {
            case Mission.STATUS_RESPONDED:
                respondCallbacks.setEmptyViewText(R.string.report_status_description_waiting_for_review);
                break;
            case Mission.STATUS_IN_REVIEW:
                respondCallbacks.setEmptyViewText(R.string.report_status_description_in_review);
                break;
            default:
                respondCallbacks.setEmptyViewText(R.string.report_status_description_default);
                break;
        }
    }

    @Override
    public void onMessageSent(ChatMessage message) {
        // Refreshes the status UI, then restores the controls as a back event would.
        updateUI();
        onMessageInputBackEvent();
    }

    @Override
    public void onMessageInputBackEvent() {
        // Undoes the respond button: shows the action row again, hides the chat input and brings
        // back the expand button.
        respondActionsLayout.setVisibility(View.VISIBLE);
        setRespondInputLayoutVisible(false);
        btnExpandDescription.setVisibility(View.VISIBLE);
    }

    /**
     * Загрузка миссии
     */
    @Override
    protected void loadMission(boolean refresh) {
        // refresh is not read; the report is always fetched by mission id through the data
        // manager.
        showProgressBar();
        GetMissionCallback callback = new GetMissionCallback(this);
        getDataManager().getReport(getMissionId(), callback);
    }

    private void rejectReport() {
        showProgressBar();
        final RejectReportCallback callback = new RejectReportCallback(this);
        getDataManager().rejectReport(getMissionId(), callback);
    }

    /**
     * A static nested class holds no implicit reference to the fragment; it reaches the fragment
     * only through getReferent.
     */
    private static class RejectReportCallback extends FragmentRequestCallback<Boolean, CompletedMissionFragment> {

        RejectReportCallback(CompletedMissionFragment referent) {
            super(referent);
        }

        @Override
        public void done(Boolean ok, Exception error) {
            // Progress is hidden for both outcomes before the result is checked.
            getReferent().hideProgressBar();

            if(error == null) {
                final Mission mission = getReferent().getMission();
                if (mission != null) {
                    // On success the mission is marked rejected by the agent locally and saved
                    // through the data manager, so the UI reflects it without a reload.
                    mission.setStatus(Mission.STATUS_REJECTED_BY_AGENT);
                    getReferent().getDataManager().updateMission(mission);
                    getReferent().updateUI();

                    // Then posts a notice to the user chat that rework of the report was declined.
                    // It names the report's custom identifier and title and adds the customer
                    // point name after a comma when present. Both handlers given to subscribe are
                    // empty, so the outcome of the send, errors included, is ignored.
                    DataManager.INSTANCE.getUserChat()
                            .flatMap(chat -> {
                                String message = String.format("Отказался от доработки отчета №%s по заданию %s",
                                        mission.getCustomIdentifier(), mission.getTitle());

                                if (!TextUtils.isEmpty(mission.getCustomerPointName())) {
                                    message += String.format(",%s", mission.getCustomerPointName());
                                }

                                return DataManager.INSTANCE.sendChatMessage(chat, message, null);
                            })
                            .toCompletable()
                            .compose(RxUtils.applyCompletableSchedulers())
                            .subscribe(() -> {
                            }, e -> {
                            });
                }
            } else {
                // On failure only the error's localized message is shown, and the mission is left
                // unchanged.
                getReferent().showInfoMessage(error.getLocalizedMessage());
            }
        }
    }

    //endregion

    //region Helpers

    private int makeColorSemiTransparent(int fullColor) {
        // Keeps the RGB bits and sets alpha to 0x19, which is 25 of 255 or about 10% opacity; for
        // example, 0xFFCC0000 becomes 0x19CC0000.
        return (0x19 << 24) | (fullColor & 0x00ffffff);
    }

    //endregion

    //region Click listeners

    private View.OnClickListener btnExpandDescriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expand and collapse swap which of the two panes is shown.
            conversationLayout.setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener btnCollapseDescriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            conversationLayout.setVisibility(View.VISIBLE);
            descriptionLayout.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener btnRespondClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Respond hides the action row and the expand button and opens the chat input;
            // onMessageInputBackEvent reverses this.
            respondActionsLayout.setVisibility(View.GONE);
            setRespondInputLayoutVisible(true);
            btnExpandDescription.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener btnRejectReportClickListener = v -> {
        hideSoftKeyboard();
        // The guard repeats the visibility rule, so the dialog opens only for partially rejected
        // reports; confirming it calls onConfirmButtonClicked.
        if (getMission() != null && getMission().getStatus() == Mission.STATUS_PARTIALLY_REJECTED) {
            Bundle args = new Bundle();
            // Title and text reach the dialog as arguments under these keys.
            args.putString("key_dialog_title", getString(R.string.report_user_rejection));
            args.putString("key_dialog_text", getString(R.string.report_user_rejection_warning));
            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
            dialogFragment.setArguments(args);
            dialogFragment.show(getChildFragmentManager(), null);
        }
    };

    //endregion
}
