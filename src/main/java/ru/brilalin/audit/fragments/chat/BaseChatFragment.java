/*
 * Shows an Android chat screen with a paged message list, lets the user compose a message with
 * photo and audio attachments, and sends it through the data manager. Subclasses supply the chat
 * and the message streams through the abstract getters. onResume loads the chat, whose arrival
 * triggers the first page, and scrolling near the top fetches older pages using the current
 * message count as the offset. The loading subscriber changes one shared messages list in place
 * and hands it back to the adapter, while attachmentFiles holds the pending attachments that
 * updateUI draws. New messages are found by a two-minute poll and by push and sticky events from
 * two event bus libraries; the poll and both buses are started in onResume and stopped in onPause.
 */
package ru.brilalin.audit.fragments.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AudioPlayerActivity;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.components.PhotoViewActivity;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;
import ru.brilalin.audit.extensions.SnackbarUtils;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.PhotoViewFragment;
import ru.brilalin.audit.helpers.RxUtils;
import ru.brilalin.audit.helpers.URLHelper;
import ru.brilalin.audit.models.PushMessage;
import ru.brilalin.audit.models.chat.Chat;
import ru.brilalin.audit.models.chat.ChatMessage;
import ru.brilalin.audit.models.helpers.FileAttachmentHelper;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.simple.User;
import ru.gk.commoncomponents.adapter.ListAdapter;
import ru.gk.commoncomponents.helpers.DateHelper;
import ru.gk.commoncomponents.helpers.StringHelper;
import ru.gk.commoncomponents.views.EditTextBackEvent;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.Subscription;

@RuntimePermissions
public abstract class BaseChatFragment extends BaseFragment implements FileAttachmentHelper.FileAttachmentHelperCallbacks<ChatMessage> {

    /**
     * Polling period for checkForNewMessages: 2 * 60 * 1000 = 120000 ms.
     */
    private static final long MESSAGES_UPDATE_INTERVAL = 2 * 60 * 1000; // 2 min
    /**
     * Page size for each message list request made by loadChatMessagesList and
     * reloadChatMessagesList.
     */
    protected static final int MESSAGES_REQUEST_LIMIT = 20;
    /**
     * onScroll asks for an older page once the first visible row index is at most this, that is,
     * within the top six rows.
     */
    private static final int MESSAGE_LIST_PREFETCH_THRESHOLD = 5;
    /**
     * A gap in pixels between the root view height and the visible window height above this value
     * counts as the soft keyboard being open.
     */
    private static final int KEYBOARD_HEIGHT_DETECT_THRESHOLD = 250;
    protected View messageInputLayout;
    protected EditTextBackEvent messageInputEditText;
    private View btnTakePhoto;
    private View btnSendMessage;
    /**
     * The adapter holds this same list by reference; loaders change it in place and then call
     * setMessages to refresh the list.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Attachments that were picked, shot or recorded but not yet sent; updateUI draws them and
     * each send request gets a copy.
     */
    private List<AttachmentFile> attachmentFiles = new ArrayList<>();
    private ListView listView;
    protected TextView listEmptyView;
    private ChatMessagesAdapter adapter;
    private FileAttachmentHelper<ChatMessage> fileAttachmentHelper;
    ViewGroup vgAttachmentsContainer;
    /**
     * Drives the periodic update runnable on the thread that created the fragment.
     */
    private Handler handler;
    /**
     * The latest list load; areMessagesLoadingNow reads it so that scrolling and chat loading
     * don't start another page request while one is running.
     */
    private Subscription messagesLoadingSubscription = null;
    /**
     * Set to false when a page comes back empty, which stops further paging on scroll.
     */
    private boolean hasMoreElements = false;
    private Chat chat;
    /**
     * Hidden while the progress bar shows and made visible again when it hides.
     */
    private View contentFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the auto-update runnable can be posted from onResume, which runs after
        // onCreate.
        handler = new Handler();
        fileAttachmentHelper = new FileAttachmentHelper<>(this);
        // Pairs with saveState in onSaveInstanceState so the helper's state survives the fragment
        // being recreated.
        fileAttachmentHelper.restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are looked up here, but listeners and the adapter are wired later in
        // onActivityCreated, once the activity exists to serve as the adapter context.
        final View view = inflater.inflate(R.layout.fragment_messages_list, container, false);
        contentFrame = view.findViewById(R.id.content_frame);
        listView = (ListView) view.findViewById(R.id.listViewMessages);
        listEmptyView = (TextView) view.findViewById(android.R.id.empty);
        messageInputLayout = view.findViewById(R.id.chat_message_input_layout);
        vgAttachmentsContainer = (ViewGroup) view.findViewById(R.id.attachments_container);
        messageInputEditText = (EditTextBackEvent) view.findViewById(R.id.message_edit_chat_text);
        btnSendMessage = view.findViewById(R.id.btn_send_chat_message);
        btnTakePhoto = view.findViewById(R.id.btn_chat_take_photo);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removing the listener before adding it keeps it registered at most once on this view's
        // observer.
        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this.screenOnGlobalLayoutListener);
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this.screenOnGlobalLayoutListener);
        // The empty text view shows whenever the adapter has no messages.
        listView.setEmptyView(listEmptyView);
        // The adapter gets the same list object as the messages field, so in-place changes appear
        // after notifyDataSetChanged.
        adapter = new ChatMessagesAdapter(getActivity(), messages);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(listOnScrollListener);
        btnTakePhoto.setOnClickListener(takePhotoButtonClickListener);
        btnSendMessage.setOnClickListener(btnSendMessageClickListener);
        // Draws any attachments that were restored or received before the view existed.
        updateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper finish picture or recording requests; it reports back through callbacks
        // such as onPhotoAttachmentTaken.
        fileAttachmentHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; onChatLoaded fetches messages only while the list is still empty,
        // so returning to the screen reloads the chat but not the pages.
        loadChat();
        startMessagesAutoUpdate();
        // The fragment registers with both the de.greenrobot bus, which finds onEventMainThread by
        // name, and the org.greenrobot bus, which uses @Subscribe; registering with the second one
        // replays a sticky AttachmentFile if one is pending.
        EventBus.getDefault().register(this);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling chain and unregisters from both buses, mirroring onResume.
        stopMessagesAutoUpdate();
        EventBus.getDefault().unregister(this);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fileAttachmentHelper.saveState(outState);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // contentFrame is null until onCreateView runs, so an earlier call only toggles the base
        // progress bar.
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

    @Override
    public String fragmentTitle() {
        // Resolved through the application instance, so the title is available even when the
        // fragment is detached.
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_chat);
    }

    /**
     * The de.greenrobot bus finds this handler by its name and runs it on the main thread for each
     * PushMessage.
     */
    public void onEventMainThread(PushMessage message) {
        // Type 5: new chat message push
        if (message.getType() == 5) {
            // Reloads the newest page from offset 0; if the list changed, the subscriber shows a
            // notice and scrolls to the bottom.
            reloadChatMessagesList();
        }
    }

    /**
     * Because the delivery is sticky, an AttachmentFile posted before registration still arrives
     * when onResume registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AttachmentFile audioAttachmentFile) {
        // Only mp4 audio is accepted and a file that is already pending is ignored; the sticky
        // event is then removed so later registrations don't deliver it again.
        if ("audio/mp4".equals(audioAttachmentFile.getMimeType()) && !attachmentFiles.contains(audioAttachmentFile)) {
            org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(audioAttachmentFile);
            attachmentFiles.add(audioAttachmentFile);
            updateUI();
        }
    }

    protected void setMessages(List<ChatMessage> messages) {
        // Replaces the field and pushes the same list into the adapter; if this runs before
        // onActivityCreated, the adapter picks the list up when it is created.
        this.messages = messages;
        if (adapter != null) {
            adapter.setItems(this.messages);
            adapter.notifyDataSetChanged();
        }
    }

    @NonNull
    public List<ChatMessage> getMessages() {
        // Never returns null; when the field is null the caller gets a fresh empty list that the
        // field does not keep.
        return this.messages != null ? this.messages : new ArrayList<>();
    }

    @Nullable
    protected Chat getChat() {
        // Null until loadChat succeeds, and also when the subclass's chat stream emits null.
        return chat;
    }

    protected void setChat(Chat chat) {
        this.chat = chat;
    }

    //region ---- FileAttachmentHelperCallbacks ----
    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void showToastMessage(@StringRes int messageId) {
        showInfoMessage(messageId);
    }

    @Nullable
    @Override
    public ChatMessage getFileAttachmentEntity(@NonNull String tag, Bundle parameters) {
        // The chat has no stored entity for the helper; pending attachments are kept in
        // attachmentFiles instead.
        return null;
    }

    @Override
    public void onFileAttachmentEntityUpdated(@NonNull ChatMessage entity, Bundle parameters) {
    }

    @Override
    public void onPhotoAttachmentTaken(AttachmentFile attachmentFile) {
        // Each captured photo joins the pending list and the attachment strip is redrawn.
        attachmentFiles.add(attachmentFile);
        updateUI();
    }

    @Override
    public void onEntityPhotosChanged(@NonNull String tag, Bundle parameters) {
    }

    @Override
    public void onTakePictureProcessFinished() {
    }

    @Override
    public int getImageCompressRatio() {
        return 100;
    }

    @Override
    public void startGetAttachmentActivity(Intent intent, Integer requestCode) {
        // A null request code means no result is expected, so the plain start is used and
        // onActivityResult never sees this launch.
        if (requestCode != null) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }
    //endregion

    protected abstract Observable<List<ChatMessage>> getChatMessageListObservable(long limit, long offset);

    /**
     * Emits the chat; loadChat applies the shared schedulers and onChatLoaded handles the result,
     * including null.
     */
    protected abstract Single<Chat> getLoadChatObservable();

    /**
     * The poll calls this with limit 1 to fetch only the newest message for comparison.
     */
    protected abstract Single<List<ChatMessage>> getLastChatMessageListObservable(long limit);

    /**
     * Pages come newest first (server and local storage alike), while the message list keeps the
     * newest message at the bottom, so the chats turn each page around before it is added.
     */
    protected static List<ChatMessage> oldestFirst(List<ChatMessage> page) {
        // The page is copied before reversing, so the caller's list keeps its order; [c, b, a]
        // becomes [a, b, c].
        List<ChatMessage> messages = new ArrayList<>(page);
        Collections.reverse(messages);
        return messages;
    }

    /**
     * Caches child view lookups per row; a field stays null when the inflated layout lacks that
     * id, as can happen with usernameTextView.
     */
    private static class MessageViewHolder {

        TextView usernameTextView;
        TextView dateTextView;
        TextView messageTextView;
        ViewGroup vgPhotoAttachments;
        ViewGroup vgAudioAttachments;

    }

    //region Message list
    private class ChatMessagesAdapter extends ListAdapter<ChatMessage> {

        /**
         * Four row layouts (current user, moderator, system, other user) that correspond to view
         * types 0 to 3.
         */
        private static final int MESSAGES_TYPE_COUNT = 4;

        ChatMessagesAdapter(Context context, List<ChatMessage> messages) {
            super(context, messages);
        }

        @Override
        public int getViewTypeCount() {
            return MESSAGES_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(final int position) {
            // Types 0, 1 and 3 map to their own view type, while 2 and anything from 4 up share
            // view type 2; getView's default branch also inflates the system layout, so a recycled
            // row handed back for a type fits its layout.
            final Integer messageType = items.get(position).getType();
            // Types beyond the known range reuse view type 2, the system layout
            return messageType >= 4 ? 2 : messageType;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Rows can't be selected or clicked as a whole; only the attachment views inside them
            // take clicks.
            return false;
        }

        @Override
        public View getView(final int position, View contentView, final ViewGroup parent) {
            final ChatMessage item = items.get(position);
            View view = contentView;

            // A view is inflated only when none is passed in; ListView hands back a recycled view
            // of the same view type, so its holder already fits.
            if (view == null) {
                switch (item.getType()) {
                    case 0: // current user
                        view = this.layoutInflater.inflate(R.layout.list_item_conversation_right, parent, false);
                        break;
                    case 1: // moderator
                        view = this.layoutInflater.inflate(R.layout.list_item_conversation_left, parent, false);
                        break;
                    case 3: // other user
                        view = this.layoutInflater.inflate(R.layout.list_item_conversation_left, parent, false);
                        break;
                    default:
                        view = this.layoutInflater.inflate(R.layout.list_item_conversation_system, parent, false);
                        break;
                }
                MessageViewHolder viewHolder = new MessageViewHolder();
                viewHolder.dateTextView = (TextView) view.findViewById(R.id.date_text);
                viewHolder.usernameTextView = (TextView) view.findViewById(R.id.username_text_view);
                viewHolder.messageTextView = (TextView) view.findViewById(R.id.message_text);
                viewHolder.vgPhotoAttachments = (ViewGroup) view.findViewById(R.id.photo_attachments_container);
                viewHolder.vgAudioAttachments = (ViewGroup) view.findViewById(R.id.audio_attachments_container);
                view.setTag(viewHolder);
            }

            MessageViewHolder viewHolder = (MessageViewHolder) view.getTag();

            // Messages from today show only a time; older ones show the time followed by day,
            // month name and year in the device's time zone.
            boolean isMessageDateToday = DateUtils.isToday(item.getDate().getTime());
            viewHolder.dateTextView.setText(isMessageDateToday ?
                    DateHelper.humanReadableTime(item.getDate()) :
                    DateHelper.formatDateWithPattern(item.getDate(), "HH:mm, dd MMMM yyyy", TimeZone.getDefault().getID()));

            // Only moderator rows get a name line: the sender's name, or a placeholder when it is
            // blank, formatted together with the moderator id; other rows leave this view
            // untouched.
            if (item.getType() == 1 && viewHolder.usernameTextView != null) {
                final User moderator = item.getSender();
                if (moderator != null) {
                    String name = !StringHelper.isEmptyOrWhitespaced(moderator.getName()) ? moderator.getName()
                            : getString(R.string.chat_messages_message_format_moderator_name_empty_text);
                    viewHolder.usernameTextView.setText(getString(R.string.chat_messages_message_format_moderator_name, name, moderator.getId()));
                } else {
                    viewHolder.usernameTextView.setText(null);
                }
            }

            final String message = item.getMessage();
            if (!StringHelper.isEmptyOrWhitespaced(message)) {
                viewHolder.messageTextView.setVisibility(View.VISIBLE);
                viewHolder.messageTextView.setText(item.getMessage());
                // Turns web addresses, emails, phone numbers and map addresses in the text into
                // tappable links.
                Linkify.addLinks(viewHolder.messageTextView, Linkify.ALL);
            } else {
                // Cleared and hidden so that a recycled row doesn't show the previous message's
                // text.
                viewHolder.messageTextView.setText(null);
                viewHolder.messageTextView.setVisibility(View.GONE);
            }

            //region Message attachments
            viewHolder.vgPhotoAttachments.removeAllViews();
            // The container was just emptied because a recycled row still holds the previous
            // message's thumbnails; each image then loads from the chat file URL built from the
            // chat id.
            final List<AttachmentFile> imageFiles = item.getImageResponseFiles();
            if (imageFiles.size() > 0) {
                final String chatIdentifier = item.getChat().getId();
                for (int i = 0; i < imageFiles.size(); ++i) {
                    AttachmentFile imageFile = imageFiles.get(i);
                    ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.list_item_chat_message_photo_attachment, viewHolder.vgPhotoAttachments, false);
                    ImageLoader.getInstance().displayImage(URLHelper.getChatFileUrl(chatIdentifier, imageFile.getSrc()), imageView);
                    // messagePhotoButtonClickListener reads these tags back: the chat id, the
                    // server photo type, the index within this message, and the full image list as
                    // the plain tag.
                    imageView.setTag(R.id.tag_identifier, item.getChat().getId());
                    imageView.setTag(R.id.tag_type, PhotoViewFragment.Companion.getTYPE_SERVER_CHAT_MESSAGE_PHOTO());
                    imageView.setTag(R.id.tag_index, i);
                    imageView.setTag(item.getImageResponseFiles());
                    imageView.setOnClickListener(messagePhotoButtonClickListener);
                    viewHolder.vgPhotoAttachments.addView(imageView);
                }
            }

            // Reset the same way as the photos; remote audio rows hide the remove button, since
            // removal is only offered for pending attachments.
            viewHolder.vgAudioAttachments.removeAllViews();
            final List<AttachmentFile> audioFiles = item.getAudioResponseFiles();
            if (audioFiles.size() > 0) {
                final String chatIdentifier = item.getChat().getId();
                for (int i = 0; i < audioFiles.size(); ++i) {
                    AttachmentFile audioFile = audioFiles.get(i);
                    View audioAttachmentView = layoutInflater.inflate(R.layout.chat_audio_attachment, viewHolder.vgAudioAttachments, false);
                    View attachmentButton = audioAttachmentView.findViewById(R.id.image_view);
                    // The tags carry the chat id and the file so
                    // remoteAudioAttachmentButtonClickListener can build the download URL.
                    attachmentButton.setTag(R.id.tag_identifier, item.getChat().getId());
                    attachmentButton.setTag(R.id.tag_audio_attachment_file, audioFile);
                    attachmentButton.setOnClickListener(remoteAudioAttachmentButtonClickListener);
                    audioAttachmentView.findViewById(R.id.btn_remove_attachment).setVisibility(View.GONE);
                    viewHolder.vgAudioAttachments.addView(audioAttachmentView);
                }
            }
            //endregion

            return view;
        }
    }

    /**
     * Each item's id and order equal its list index, which is how dispatchSelectPictureIntent
     * tells the options apart.
     */
    public void showPopupMenu(Context context, View anchorView, List<String> items, PopupMenu.OnMenuItemClickListener itemClickListener) {
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
        for (int i = 0; i < items.size(); ++i) {
            popupMenu.getMenu().add(0, i, i, items.get(i));
        }
        popupMenu.setOnMenuItemClickListener(itemClickListener);
        popupMenu.show();
    }

    private void updateUI() {
        // Returns early when the fragment is detached or has no view yet, because it touches views
        // and needs the activity for inflation.
        if (getActivity() == null || getView() == null) return;
        // photosList holds only the JPEG attachments, so the index tag counts photos alone: with
        // [audio, photoA, photoB], photoB gets index 1 and the viewer opens the second photo.
        List<AttachmentFile> photosList = new ArrayList<>(CollectionUtils.select(
                attachmentFiles,
                (file) -> file.getMimeType().startsWith("image/jpeg")));
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The whole strip is rebuilt on each call rather than updated piece by piece.
        vgAttachmentsContainer.removeAllViews();
        for (AttachmentFile attachmentFile : attachmentFiles) {
            if ("image/jpeg".equals(attachmentFile.getMimeType())) {
                View photoAttachmentView = inflater.inflate(R.layout.chat_unsent_photo_attachment, vgAttachmentsContainer, false);

                //noinspection ConstantConditions
                ImageView imageView = (ImageView) photoAttachmentView.findViewById(R.id.image_view);
                File file = new File(attachmentFile.getSrc());
                // The file path becomes a decoded URI string for the image loader.
                String uri = Uri.decode(AndroidDeviceUtils.INSTANCE.getUriFromFile(file).toString());
                ImageLoader.getInstance().displayImage(uri, imageView);
                // No chat identifier tag is set here, so openPhotoViewScreen leaves the chat key
                // out for local photos.
                imageView.setTag(R.id.tag_type, PhotoViewFragment.Companion.getTYPE_LOCAL_FILE_PHOTO());
                imageView.setTag(R.id.tag_index, photosList.indexOf(attachmentFile));
                imageView.setTag(photosList);
                imageView.setOnClickListener(messagePhotoButtonClickListener);
                // The remove button carries the attachment as its tag for
                // removeAttachmentButtonClickListener.
                configureRemoveAttachmentButton((View) photoAttachmentView.findViewById(R.id.btn_remove_attachment), attachmentFile);
                vgAttachmentsContainer.addView(photoAttachmentView);
            } else if ("audio/mp4".equals(attachmentFile.getMimeType())) {
                View audioAttachmentView = inflater.inflate(R.layout.chat_audio_attachment, vgAttachmentsContainer, false);
                View attachmentButton = audioAttachmentView.findViewById(R.id.image_view);
                attachmentButton.setTag(R.id.tag_audio_attachment_file, attachmentFile);
                attachmentButton.setOnClickListener(audioAttachmentButtonClickListener);
                configureRemoveAttachmentButton((View) audioAttachmentView.findViewById(R.id.btn_remove_attachment), attachmentFile);
                vgAttachmentsContainer.addView(audioAttachmentView);
            }
        }
        if (attachmentFiles.size() > 0) {
            // Keeps the newest messages visible after the strip is redrawn; after the 200 ms delay
            // the scroll itself is posted once more.
            scrollMessageListToBottom(200);
        }
    }

    private void configureRemoveAttachmentButton(View removeButton, AttachmentFile attachmentFile) {
        removeButton.setTag(attachmentFile);
        removeButton.setOnClickListener(removeAttachmentButtonClickListener);
    }

    private void scrollMessageListToBottom() {
        // Posted so that the selection runs after pending layout; the target is the last index,
        // size - 1.
        listView.post(() -> listView.setSelection(getMessages().size() - 1));
    }

    private void scrollMessageListToBottom(long delayMillis) {
        // Waits delayMillis and then goes through the posted variant above.
        listView.postDelayed(this::scrollMessageListToBottom, delayMillis);
    }
    //endregion

    //region Messages auto update
    Runnable messagesUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run checks for messages and then schedules the next run, so the chain continues
            // until stopMessagesAutoUpdate removes the pending post.
            checkForNewMessages();
            handler.postDelayed(messagesUpdateRunnable, MESSAGES_UPDATE_INTERVAL);
        }
    };

    void startMessagesAutoUpdate() {
        // The first check happens one full interval after resume rather than at once; loadChat
        // covers the immediate load.
        handler.postDelayed(messagesUpdateRunnable, MESSAGES_UPDATE_INTERVAL);
    }

    void stopMessagesAutoUpdate() {
        // Removes the pending run, which ends the self-rescheduling chain.
        handler.removeCallbacks(messagesUpdateRunnable);
    }
    //endregion

    private ViewTreeObserver.OnGlobalLayoutListener screenOnGlobalLayoutListener = () -> {
        View view = getView();
        if (view != null) {
            final Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            // This is the height hidden from the window, mostly by the keyboard: a 1920 px root
            // with a 1100 px visible frame gives 820, which is above the 250 threshold, so the
            // list jumps to the newest message.
            final int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
            if (heightDiff > KEYBOARD_HEIGHT_DETECT_THRESHOLD) {
                this.scrollMessageListToBottom();
            }
        }
    };

    private AbsListView.OnScrollListener listOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount > 0 keeps an empty list from triggering loads; the guards in
            // onMessageListScrolledToTop stop repeated requests while the user scrolls near the
            // top.
            if (totalItemCount > 0 && firstVisibleItem <= MESSAGE_LIST_PREFETCH_THRESHOLD) {
                BaseChatFragment.this.onMessageListScrolledToTop();
            }
        }
    };

    //region Button listeners
    private View.OnClickListener takePhotoButtonClickListener = view -> dispatchSelectPictureIntent();

    private View.OnClickListener btnSendMessageClickListener = view -> {
        String text = messageInputEditText.getText().toString();
        // Text counts as blank when it is empty or whitespace only, and it is refused only when no
        // attachments are pending either.
        if (text.matches("\\s*") && attachmentFiles.size() == 0) {
            showInfoMessage(getString(R.string.report_comment_cant_be_empty));
        } else {
            hideSoftKeyboard();
            // Stays disabled until onChatMessageSent or onChatMessageSendingFailed enables it
            // again, which blocks repeat taps while the request runs.
            btnSendMessage.setEnabled(false);
            // An empty field is sent as null text; whitespace-only text sent with attachments goes
            // out unchanged.
            sendChatMessage(text.isEmpty() ? null : text);
        }
    };

    private View.OnClickListener messagePhotoButtonClickListener = (view) -> {
        // These tags were written in getView or updateUI; the chat identifier is null for local
        // photos, and both places set the type tag.
        List<AttachmentFile> messageAttachments = (List<AttachmentFile>) view.getTag();
        Integer position = (Integer) view.getTag(R.id.tag_index);
        String chatIdentifier = (String) view.getTag(R.id.tag_identifier);
        Integer type = (Integer) view.getTag(R.id.tag_type);
        if (messageAttachments != null && position != null) {
            openPhotoViewScreen(messageAttachments, type, chatIdentifier, position, false);
        }
    };

    private View.OnClickListener audioAttachmentButtonClickListener = (view) -> {
        AttachmentFile attachmentFile = (AttachmentFile) view.getTag(R.id.tag_audio_attachment_file);
        if (attachmentFile != null) {
            startPlayerActivity(attachmentFile, false);
        }
    };

    private View.OnClickListener remoteAudioAttachmentButtonClickListener = (view) -> {
        String chatIdentifier = (String) view.getTag(R.id.tag_identifier);
        AttachmentFile attachmentFile = (AttachmentFile) view.getTag(R.id.tag_audio_attachment_file);
        if (attachmentFile != null) {
            // Writes the chat file URL built from the chat id into the attachment's src, then
            // opens the player in report mode.
            attachmentFile.setSrc(URLHelper.getChatFileUrl(chatIdentifier, attachmentFile.getSrc()));
            startPlayerActivity(attachmentFile, true);
        }
    };

    private View.OnClickListener removeAttachmentButtonClickListener = (view) -> {
        AttachmentFile attachmentFile = (AttachmentFile) view.getTag();
        if (attachmentFile != null) {
            // Removal matches by equals on AttachmentFile, and then the strip is redrawn.
            attachmentFiles.remove(attachmentFile);
            updateUI();
        }
    };
    //endregion

    //region Server interaction
    private boolean areMessagesLoadingNow() {
        // True while a list request is running; RxJava's subscribe wrapper unsubscribes once the
        // stream completes or fails, which makes this false.
        return messagesLoadingSubscription != null && !messagesLoadingSubscription.isUnsubscribed();
    }

    protected void loadChatMessagesList(boolean showProgressDialog) {
        if (showProgressDialog) {
            showProgressBar();
        }
        // The current count serves as the offset, so each call asks for the next older page: with
        // 40 messages loaded it requests 20 from offset 40.
        final long offset = getMessages().size();
        messagesLoadingSubscription = getChatMessageListObservable(MESSAGES_REQUEST_LIMIT, offset)
                .subscribe(new LoadMessagesSubscriber(offset, false));
    }

    private void reloadChatMessagesList() {
        // Offset 0 fetches the newest page again; this path skips the in-flight check and replaces
        // the tracked subscription.
        messagesLoadingSubscription = getChatMessageListObservable(MESSAGES_REQUEST_LIMIT, 0)
                .subscribe(new LoadMessagesSubscriber(0, true));
    }

    private void checkForNewMessages() {
        // Only the single newest message is fetched and checked against the loaded list.
        getLastChatMessageListObservable(1)
                .subscribe(lastMessagesList -> {
                    // A null or empty result leaves nothing to compare, so no reload happens.
                    if (lastMessagesList == null || lastMessagesList.size() <= 0) return;
                    List<ChatMessage> messages = getMessages();
                    // With a one-element sublist, lastIndexOfSubList returns -1 only when no
                    // loaded message equals the newest one, and that triggers a reload of the
                    // first page.
                    boolean newMessagesAvailable = Collections.lastIndexOfSubList(messages, lastMessagesList) == -1;
                    if (newMessagesAvailable) {
                        reloadChatMessagesList();
                    }
                }, Throwable::printStackTrace);
    }

    protected void loadChat() {
        // Hides the content until the chat arrives; both the success and the error path hide the
        // progress bar again.
        showProgressBar();
        getLoadChatObservable()
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(chat -> {
                            hideProgressBar();
                            onChatLoaded(chat);
                        },
                        e -> {
                            hideProgressBar();
                            // An error only shows a message; the chat field stays as it was and no
                            // pages load.
                            showInfoMessage(e.getLocalizedMessage());
                        });
    }

    @CallSuper
    protected void onChatLoaded(Chat chat) {
        // Subclasses must call this through super. The chat is stored even when null, in which
        // case sending later fails with the chat-missing error. The first page loads with the
        // progress bar only when nothing is loaded yet and no request is running.
        setChat(chat);
        // Load messages, if chat exists
        if (chat != null && getMessages().size() == 0 && !areMessagesLoadingNow()) {
            loadChatMessagesList(true);
        }
    }

    private Single<ChatMessage> getSendChatMessageObservable(String text, List<AttachmentFile> attachmentFiles) {
        Chat chat = getChat();
        if (chat != null) {
            // Sends the possibly null text and attachment list through the data manager.
            return getDataManager().sendChatMessage(chat, text, attachmentFiles);
        } else {
            // Without a loaded chat, sending fails at once with a localized message that reaches
            // onChatMessageSendingFailed.
            return Single.error(new Throwable(getString(R.string.chat_messages_sending_chat_message_failed)));
        }
    }

    protected void sendChatMessage(String text) {
        showProgressBar();
        // The attachments are copied so that clearing the pending list later leaves the request's
        // list alone; with no attachments, null is sent.
        getSendChatMessageObservable(text, attachmentFiles.isEmpty() ? null : new ArrayList<>(attachmentFiles))
                .subscribe(answer -> {
                            hideProgressBar();
                            onChatMessageSent(answer);
                        },
                        e -> {
                            hideProgressBar();
                            onChatMessageSendingFailed(e);
                        });
    }

    @CallSuper
    protected void onChatMessageSent(ChatMessage chatMessage) {
        // Enables sending again, clears the input and the pending attachments, appends the
        // returned message at the bottom and scrolls there.
        btnSendMessage.setEnabled(true);
        messageInputEditText.setText(null);

        attachmentFiles.clear();
        updateUI();

        // The message is added to the shared list in place; calling setMessages with that same
        // list then just notifies the adapter.
        getMessages().add(chatMessage);
        setMessages(getMessages());
        scrollMessageListToBottom();
    }

    @CallSuper
    protected void onChatMessageSendingFailed(Throwable e) {
        // Enables sending again and leaves the text and attachments in place so the user can
        // retry.
        this.btnSendMessage.setEnabled(true);
        showInfoMessage(e.getLocalizedMessage());
    }

    private void onMessageListScrolledToTop() {
        // Loads older messages only when no request is running and the last page was not empty.
        if (!this.areMessagesLoadingNow() && this.hasMoreElements) {
            loadChatMessagesList(false);
        }
    }

    /**
     * Merges a returned page into the front of the shared list, then either keeps the scroll
     * position (older pages) or jumps to the bottom (reloads).
     */
    private class LoadMessagesSubscriber extends Subscriber<List<ChatMessage>> {

        /**
         * The number of messages at the end of the list to keep; everything before them is
         * replaced by the page.
         */
        private long offset = 0;
        private boolean shouldScrollToBottom = false;

        LoadMessagesSubscriber(long offset, boolean scrollToBottom) {
            this.offset = offset;
            this.shouldScrollToBottom = scrollToBottom;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // Hides the progress bar and shows the error; hasMoreElements and the list stay as
            // they were.
            BaseChatFragment.this.hideProgressBar();
            BaseChatFragment.this.showInfoMessage(e.getLocalizedMessage());
        }

        @Override
        public void onNext(@NonNull List<ChatMessage> incomingMessages) {
            BaseChatFragment.this.hideProgressBar();
            List<ChatMessage> messages = BaseChatFragment.this.getMessages();
            boolean messageListChanged = false;
            // The list counts as unchanged when the page size plus the offset equals the list size
            // and the list already starts with the page, compared by equals; for example, a reload
            // that returns the same 20 messages already shown.
            if (incomingMessages.size() + offset == messages.size() && Collections.indexOfSubList(messages, incomingMessages) == 0) {
                messageListChanged = false;
            } else {
                // Drops the first size - offset items and then prepends the page: 20 loaded with
                // offset 20 keeps all 20 and grows to 40, while a reload at offset 0 on 25
                // messages clears all 25 and leaves the 20 new ones.
                if (messages.size() > offset) {
                    messages.subList(0, (int) (messages.size() - offset)).clear();
                }
                messages.addAll(0, incomingMessages);
                messageListChanged = true;
            }

            // Set before the early return, so an empty older page stops paging even though the
            // list did not change.
            BaseChatFragment.this.hasMoreElements = incomingMessages.size() > 0;
            if (!messageListChanged) return;

            if (!shouldScrollToBottom) {
                //region Keeping scroll position
                int firstVisibleItem = listView.getFirstVisiblePosition();
                View firstVisibleItemView = BaseChatFragment.this.listView.getChildAt(0);
                int topOffsetValue = (firstVisibleItemView != null) ? firstVisibleItemView.getTop() - BaseChatFragment.this.listView.getPaddingTop() : 0;
                //endregion
                setMessages(messages);

                // Shifts the selection by the number of rows inserted above: row 3 at -12 px with
                // 20 new rows becomes row 23 at -12 px, so the same message stays in place.
                listView.post(() -> listView.setSelectionFromTop(firstVisibleItem + incomingMessages.size(), topOffsetValue));
            } else {
                // On the reload path, announces new messages and shows the newest one.
                showInfoMessage(R.string.chat_messages_new_chat_messages);
                setMessages(messages);
                scrollMessageListToBottom();
            }
        }

    }
    //endregion

    //region Opening other screens
    private void startPlayerActivity(AttachmentFile attachmentFile, boolean isDisplayingReport) {
        // Passes the file, the report-mode flag and the linked question text (empty when the
        // attachment has none); restarting the recorder after deletion is always off here.
        Intent intent = new Intent(getActivity(), AudioPlayerActivity.class);
        intent.putExtra("KEY_AUDIO_ATTACHMENT_FILE", attachmentFile);
        intent.putExtra("KEY_SHOULD_START_RECORDER_AFTER_FILE_DELETION", false);
        intent.putExtra("KEY_IS_DISPLAYING_REPORT", isDisplayingReport);
        final Question questionAnswer = attachmentFile.getQuestion();
        intent.putExtra("KEY_QUESTION_TEXT", questionAnswer != null ? questionAnswer.getQuestion() : "");
        getActivity().startActivity(intent);
    }

    private void openPhotoViewScreen(List<AttachmentFile> photos, int type, @Nullable String chatIdentifier, final int position, final boolean showDeleteButton) {
        Bundle bundle = new Bundle();
        bundle.putInt(PhotoViewFragment.Companion.getKEY_TYPE(), type);
        // The chat key is present only for server photos.
        if (chatIdentifier != null) {
            bundle.putString(PhotoViewFragment.Companion.getKEY_CHAT_IDENTIFIER(), chatIdentifier);
        }
        // Copied into an ArrayList because putParcelableArrayList accepts only that type.
        bundle.putParcelableArrayList(PhotoViewFragment.Companion.getKEY_PHOTOS(), new ArrayList<>(photos));
        bundle.putInt(PhotoViewFragment.Companion.getKEY_PHOTO_INDEX(), position);
        bundle.putBoolean(PhotoViewFragment.Companion.getKEY_ENABLE_DELETE(), showDeleteButton);
        Intent photoViewIntent = new Intent(getContext(), PhotoViewActivity.class);
        photoViewIntent.putExtras(bundle);
        startActivity(photoViewIntent);
    }
    //endregion

    private void dispatchSelectPictureIntent() {
        // The option order in the string array must match the ids 0 to 2 handled below, because
        // showPopupMenu uses each title's index as its item id.
        final List<String> optionTitles = Arrays.asList(getResources().getStringArray(R.array.chat_messages_image_selection_variants));
        showPopupMenu(getActivity(), btnTakePhoto, optionTitles, item -> {
            switch (item.getItemId()) {
                case 0: // Select image
                    fileAttachmentHelper.dispatchGetPictureIntent(null, null);
                    break;
                case 1: // Take picture
                    // Goes through the generated dispatcher, which requests camera and storage
                    // access first and then calls dispatchTakePictureIntent.
                    BaseChatFragmentPermissionsDispatcher.dispatchTakePictureIntentWithPermissionCheck(BaseChatFragment.this);
                    break;
                case 2: // Record audio message
                    fileAttachmentHelper.dispatchAudioRecordingIntent(FileAttachmentHelper.ENTITY_TYPE_NEW_CHAT_MESSAGE_AUDIO_ATTACHMENT, null, null);
                    break;
            }
            // Returning false tells the popup the click was not consumed.
            return false;
        });
    }

    //#region Permissions
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void dispatchTakePictureIntent() {
        // Checked again here so the helper runs only when both permissions are granted; otherwise
        // the method returns without any message.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.fileAttachmentHelper.dispatchTakePictureIntent(null, null);
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showDeniedForLocation() {
        SnackbarUtils.INSTANCE.showSnackbar(getActivity(), getString(R.string.permission_never_ask_again_for_camera_and_storage));
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showNeverAskForLocation() {
        SnackbarUtils.INSTANCE.showSnackbar(
                getActivity(),
                getString(R.string.permission_never_ask_again_for_camera_and_storage),
                getString(R.string.settings),
                () -> {
                    AndroidDeviceUtils.INSTANCE.startApplicationDetailsSettingsActivity(getActivity());
                    return null;
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the generated dispatcher, which then calls
        // dispatchTakePictureIntent or one of the two handlers above.
        BaseChatFragmentPermissionsDispatcher.onRequestPermissionsResult(BaseChatFragment.this, requestCode, grantResults);
    }
    //#endregion
}
