package ru.brilalin.audit.fragments.chat;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.View;

import java.util.List;

import ru.brilalin.audit.fragments.missions.completed.CompletedMissionFragmentRespondCallbacks;
import ru.brilalin.audit.helpers.RxUtils;
import ru.brilalin.audit.models.chat.Chat;
import ru.brilalin.audit.models.chat.ChatMessage;

import rx.Observable;
import rx.Single;

/**
 * The chat of one report, shown inside the report screen (CompletedMissionFragment), which is
 * told through ReportChatFragmentCallbacks when a reply was sent or the input was left with the
 * back key.
 */
public class ReportChatFragment extends BaseChatFragment implements CompletedMissionFragmentRespondCallbacks {

    private static final String KEY_REPORT_ID = "key_report_id";

    private String reportId;

    /**
     * Kept so values set before the view exists are applied once it is created.
     */
    private boolean messageInputLayoutVisible = true;
    @StringRes
    private int emptyViewTextResId = 0;

    public static ReportChatFragment newInstance(String missionId) {
        Bundle args = new Bundle();
        args.putString(KEY_REPORT_ID, missionId);
        ReportChatFragment fragment = new ReportChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportId = getArguments() != null ? getArguments().getString(KEY_REPORT_ID) : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messageInputLayout.setVisibility(messageInputLayoutVisible ? View.VISIBLE : View.GONE);
        if (emptyViewTextResId != 0) {
            listEmptyView.setText(emptyViewTextResId);
        }
        // The back key that closes the keyboard also ends the reply on the report screen.
        messageInputEditText.setOnEditTextImeBackListener((editText, text) -> {
            ReportChatFragmentCallbacks callbacks = getCallbacks();
            if (callbacks != null) {
                callbacks.onMessageInputBackEvent();
            }
        });
    }

    //region CompletedMissionFragmentRespondCallbacks
    @Override
    public void setMessageInputLayoutVisible(boolean visible) {
        messageInputLayoutVisible = visible;
        if (messageInputLayout == null) return;
        messageInputLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // The reply starts with the keyboard up on the message input.
            messageInputEditText.requestFocus();
            showSoftKeyboard(messageInputEditText);
        }
    }

    @Override
    public void setEmptyViewText(@StringRes int resId) {
        emptyViewTextResId = resId;
        if (listEmptyView != null) {
            listEmptyView.setText(resId);
        }
    }
    //endregion

    @Override
    protected void onChatMessageSent(ChatMessage chatMessage) {
        super.onChatMessageSent(chatMessage);
        ReportChatFragmentCallbacks callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.onMessageSent(chatMessage);
        }
    }

    @Override
    protected Single<Chat> getLoadChatObservable() {
        return getDataManager().getReportChat(reportId);
    }

    @Override
    protected Observable<List<ChatMessage>> getChatMessageListObservable(long limit, long offset) {
        return getDataManager().getReportChatMessages(getChat(), reportId, limit, offset)
                .map(ReportChatFragment::oldestFirst)
                .compose(RxUtils.applySchedulers());
    }

    @Override
    protected Single<List<ChatMessage>> getLastChatMessageListObservable(long limit) {
        return getDataManager().getReportChatLastMessages(getChat(), reportId, limit)
                .compose(RxUtils.applySingleSchedulers());
    }

    /**
     * The report screen hosts this fragment as a child, so it is the parent fragment.
     */
    private ReportChatFragmentCallbacks getCallbacks() {
        return getParentFragment() instanceof ReportChatFragmentCallbacks
                ? (ReportChatFragmentCallbacks) getParentFragment()
                : null;
    }

    public interface ReportChatFragmentCallbacks {

        void onMessageSent(ChatMessage message);

        void onMessageInputBackEvent();
    }
}
