package ru.brilalin.audit.fragments.chat;

import java.util.List;

import ru.brilalin.audit.helpers.RxUtils;
import ru.brilalin.audit.models.chat.Chat;
import ru.brilalin.audit.models.chat.ChatMessage;

import rx.Observable;
import rx.Single;

/**
 * The agent's own chat with support (the side menu chat item, and push type 5).
 */
public class UserChatFragment extends BaseChatFragment {

    public static UserChatFragment newInstance() {
        return new UserChatFragment();
    }

    @Override
    protected Single<Chat> getLoadChatObservable() {
        return getDataManager().getUserChat();
    }

    @Override
    protected Observable<List<ChatMessage>> getChatMessageListObservable(long limit, long offset) {
        return getDataManager().getUserChatMessages(getChat(), limit, offset)
                .map(UserChatFragment::oldestFirst)
                .compose(RxUtils.applySchedulers());
    }

    @Override
    protected Single<List<ChatMessage>> getLastChatMessageListObservable(long limit) {
        return getDataManager().getUserChatLastMessages(getChat(), limit)
                .compose(RxUtils.applySingleSchedulers());
    }
}
