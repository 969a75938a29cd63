/*
 * Reads and sends chat data through the network provider, returning each call as a Single. The
 * user chat and a report's chat use the same method name and differ only in the reportsId param.
 * Message lists are paged with skip and limit and parsed against the given chat inside one
 * database batch. Sending a message uploads attachment files next to the JSON params and parses
 * the message the server returns.
 */
package ru.brilalin.audit.datamanager.networking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.chat.Chat;
import ru.brilalin.audit.models.chat.ChatMessage;
import ru.brilalin.audit.models.mission.AttachmentFile;

import rx.Single;

public class ChatNetworkDataProvider extends NetworkDataProvider {

    public Single<Chat> getUserChat() {
        HashMap<String, Object> params = new HashMap<>();
        // Sends an empty map rather than null; getReportChat differs only by adding reportsId.
        ApiRequest request = new ApiRequest("readChatFromMobile");
        Single<Chat> single = sendRequestSingle(request, params, new ResponseProcessor<Chat>() {
            @Override
            public Chat processResponse(Object responseObject, PersistentStorage persistentStorage) {
                return parseChat(responseObject, persistentStorage);
            }
        });

        return single;
    }

    public Single<Chat> getReportChat(String reportId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("reportsId", reportId);
        ApiRequest request = new ApiRequest("readChatFromMobile");
        Single<Chat> single = sendRequestSingle(request, params, new ResponseProcessor<Chat>() {
            @Override
            public Chat processResponse(Object responseObject, PersistentStorage persistentStorage) {
                return parseChat(responseObject, persistentStorage);
            }
        });

        return single;
    }

    /**
     * Returns null when the response is JSON null or not an object, so the Single's value can be
     * null.
     */
    private Chat parseChat(Object responseObject, PersistentStorage persistentStorage) {
        Chat chat = null;
        if (!responseObject.equals(JSONObject.NULL) && (responseObject instanceof JSONObject)) {
            chat = Chat.parseFromJson((JSONObject) responseObject, true, persistentStorage);
        }

        return chat;
    }

    /**
     * Both public wrappers call getChatMessages; a null reportId leaves reportsId out of the
     * params.
     */
    public Single<List<ChatMessage>> getReportChatMessages(@Nullable Chat chat, @Nullable String reportId, long limit, long skip) {
        return getChatMessages(chat, reportId, limit, skip);
    }

    public Single<List<ChatMessage>> getUserChatMessages(@Nullable Chat chat, long limit, long skip) {
        return getChatMessages(chat, null, limit, skip);
    }

    private Single<List<ChatMessage>> getChatMessages(@Nullable Chat chat, @Nullable String reportId, long limit, long skip) {
        HashMap<String, Object> params = new HashMap<>();
        if (reportId != null) params.put("reportsId", reportId);
        // Both values are sent as given, with no bounds check, so zero or negative values reach
        // the server unchanged.
        params.put("skip", skip);
        params.put("limit", limit);

        ApiRequest request = new ApiRequest("readChatMessageListFromMobile");
        Single<List<ChatMessage>> single = sendRequestSingle(request, params, new ResponseProcessor<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> processResponse(Object responseObject, PersistentStorage persistentStorage) {
                if (!responseObject.equals(JSONObject.NULL) && (responseObject instanceof JSONObject)) {
                    JSONObject dataObj = (JSONObject) responseObject;
                    JSONArray chatMessages = dataObj.optJSONArray("list");
                    ArrayList<ChatMessage> result = new ArrayList<>();
                    try {
                        // Unlike the goal list, this batch deletes nothing before parsing; each
                        // element is parsed against the passed chat, which may be null.
                        result = persistentStorage.getDatabaseHelper().getChatMessageDao().callBatchTasks(new Callable<ArrayList<ChatMessage>>() {
                            @Override
                            public ArrayList<ChatMessage> call() throws Exception {
                                ArrayList<ChatMessage> batchResult = new ArrayList<>();
                                // Messages keep the order they have in the response.
                                for (int i = 0; i < chatMessages.length(); i++) {
                                    JSONObject chatMessageObj = chatMessages.optJSONObject(i);
                                    ChatMessage chatMessage = ChatMessage.parseFromJson(chatMessageObj, true, persistentStorage, chat);
                                    batchResult.add(chatMessage);
                                }
                                return batchResult;
                            }
                        });
                    } catch (Exception e) {
                        // On failure the error is logged and the empty list set up above is
                        // returned in place of an error.
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    return result;
                }
                else return new ArrayList<>();
            }
        });

        return single;
    }

    public Single<ChatMessage> sendChatMessage(@NonNull Chat chat, @Nullable String messageText, @Nullable List<AttachmentFile> attachments) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("chatId", chat.getId());
        // A null text is left out rather than sent as null, so a message with only attachments has
        // no text key.
        if (messageText != null) params.put("text", messageText);

        // Files are keyed by file name, so two attachments whose paths end in the same name leave
        // only the last file in the map, while both JSON entries are still sent.
        HashMap<String, File> attachmentsFiles = new HashMap<>();
        if (attachments != null) {
            JSONArray attachmentsArray = new JSONArray();
            for (AttachmentFile attachment : attachments) {
                File file = new File(attachment.getSrc());
                attachmentsFiles.put(file.getName(), file);
                attachmentsArray.put(attachment.getJsonValue());
            }

            params.put("attachments", attachmentsArray);
        } else {
            // Without attachments an empty list is sent and the files map stays empty.
            params.put("attachments", new ArrayList<>());
        }

        ApiRequest request = new ApiRequest("sendChatMessageFromMobile");
        // This overload also takes the file map for upload and receives it even when it is empty.
        Single<ChatMessage> single = sendRequestSingle(request, params, attachmentsFiles, new ResponseProcessor<ChatMessage>() {
            @Override
            public ChatMessage processResponse(Object responseObject, PersistentStorage persistentStorage) {
                // A null, JSON null or non-object response gives a null message rather than an
                // error.
                if (responseObject != null && !responseObject.equals(JSONObject.NULL) && (responseObject instanceof JSONObject)) {
                    return ChatMessage.parseFromJson((JSONObject) responseObject, true, persistentStorage, chat);
                } else {
                    return null;
                }
            }
        });

        return single;
    }
}
