package com.norrerex.uisdk.conversation;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Location;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.response.UserBlockStatusResponse;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.Constants;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.GetCallback;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.conversation.adapter.ConversationMessageAdapter;
import com.norrerex.uisdk.conversation.model.TagUser;
import com.norrerex.uisdk.conversation.presenter.ConversationPresenter;
import com.norrerex.uisdk.conversation.presenter.ConversationPresenterImpl;
import com.norrerex.uisdk.conversation.view.ConversationMessageView;
import com.norrerex.uisdk.conversation.view.ConversationView;
import com.norrerex.uisdk.groups.GroupDetails;
import com.norrerex.uisdk.interfaces.MemberListListener;
import com.norrerex.uisdk.interfaces.OnDownloadClickListener;
import com.norrerex.uisdk.interfaces.OnFileDownloadProgressListener;
import com.norrerex.uisdk.interfaces.OnGifPlayListener;
import com.norrerex.uisdk.interfaces.OnMessageRetryClickListener;
import com.norrerex.uisdk.interfaces.OnQuoteMessageClickListener;
import com.norrerex.uisdk.interfaces.OnRecordAudioListener;
import com.norrerex.uisdk.interfaces.OnRequestPermissionListener;
import com.norrerex.uisdk.interfaces.OnSearchClickListener;
import com.norrerex.uisdk.interfaces.OnSongPlay;
import com.norrerex.uisdk.interfaces.OnStickerGifClickListener;
import com.norrerex.uisdk.interfaces.OnUserSelectedListener;
import com.norrerex.uisdk.interfaces.OnVideoVoiceCardListner;
import com.norrerex.uisdk.mediaPicker.MediaPickerActivity;
import com.norrerex.uisdk.placePicker.PlacePicker;
import com.norrerex.uisdk.placePicker.model.Place;
import com.norrerex.uisdk.search.SearchContactsActivity;
import com.norrerex.uisdk.settings.UserProfile;
import com.norrerex.uisdk.spyGlass.PersonMentionAdapter;
import com.norrerex.uisdk.spyGlass.ui.MentionsEditText;
import com.norrerex.uisdk.stickersGif.BottomViewUtil;
import com.norrerex.uisdk.ui.BadgeLayout;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.CustomEditText;
import com.norrerex.uisdk.ui.RecyclerViewTouchListener;
import com.norrerex.uisdk.ui.WrapContentLinearLayoutManager;
import com.norrerex.uisdk.utils.AlertDialogWithAction;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.GutterMenuUtils;
import com.norrerex.uisdk.utils.ImageLoader;
import com.norrerex.uisdk.utils.MediaPickerUtils;
import com.norrerex.uisdk.utils.NorrerexCompressor;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.PermissionsUtils;
import com.norrerex.uisdk.utils.SnackbarUtils;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.giphy.sdk.core.models.Media;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

/**
 * The chat screen of one conversation, or of one user before a conversation with them exists.
 * Extras (all written by ConversationUtils): "chatId", "isGroup", "chat_room_title", "sender",
 * "is_redirected_from_push_notification", "user_model", "profile_color", "destination",
 * "is_loaded_from_send_message_option" and "conversation_model". Messages, members and live events
 * come through ConversationPresenterImpl; the message rows are ConversationMessageViews drawn by
 * ConversationMessageAdapter, which passes this activity as their listeners.
 * <p>
 * The message list always starts with a header entry, Message(false), and is the same list the
 * presenter changes in place, so every change to it is followed by a notify on the adapter.
 */
public class ConversationActivity extends AppCompatActivity implements ConversationView, OnSongPlay,
        OnMessageRetryClickListener, OnRequestPermissionListener, OnGifPlayListener, OnQuoteMessageClickListener,
        MemberListListener, OnDownloadClickListener, OnVideoVoiceCardListner, OnStickerGifClickListener,
        OnSearchClickListener, OnRecordAudioListener, OnUserSelectedListener<TagUser>,
        OnFileDownloadProgressListener, RecyclerViewTouchListener.OnItemClickListener {

    /**
     * Read by ConversationMessageView through ConversationUtils: while messages are being selected
     * taps on message content are ignored; IS_VISIBLE pauses audio of rows that scroll away only
     * while the chat is on screen; IS_CACHE_DATA_SHOWING keeps rows from loading media while the
     * cached copy of the chat is shown (the presenter clears it when the server page arrives).
     */
    public static boolean isMultiSelect = false, IS_VISIBLE = false, IS_CACHE_DATA_SHOWING = false;

    // Request codes of this screen; the media picker ones (9, 10, 12, 13) are fixed in MediaPickerUtils.
    private static final int REQUEST_STORAGE = 3, REQUEST_PLACE = 16, REQUEST_RECORD_AUDIO = 17;
    // Id of the "unread messages" separator row the presenter inserts.
    private static final String UNREAD_MESSAGE_ID = "unread_message_id";

    // Bound by the hand-kept ConversationActivity_ViewBinding.
    @BindView(R.id.headerView) View headerView;
    @BindView(R.id.sendMessageBlock) View sendMessageBlock;
    @BindView(R.id.message_layout) View errorView;
    @BindView(R.id.gif_sticker_suggestion_divider) View gifStickerSuggestionDivider;
    @BindView(R.id.member_suggestion_divider) View memberSuggestionDivider;
    @BindView(R.id.bottomsheet) View persistentBottomSheet;
    @BindView(R.id.call_options) View callOptionsView;
    @BindView(R.id.typing_indicator) View typingIndicator;
    @BindView(R.id.bottom_sheet_layout) CoordinatorLayout clBottom;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.messageRecyclerView) RecyclerView messageRecyclerView;
    @BindView(R.id.sticker_gif_suggestion_recycler_view) RecyclerView gifStickerRecyclerView;
    @BindView(R.id.member_suggestion_recycler_view) RecyclerView memberSuggestionRecyclerView;
    @BindView(R.id.update_progress) ProgressBar pbUpdate;
    @BindView(R.id.sendButton) ImageButton ibSendMessage;
    @BindView(R.id.attachmentButton) LinearLayout ibAttachmentOption;
    @BindView(R.id.messageView) LinearLayout llMessageView;
    @BindView(R.id.quoteView) RelativeLayout rlQuoteView;
    @BindView(R.id.quoteHeader) TextView tvQuoteTitle;
    @BindView(R.id.quoteDescription) TextView tvQuoteDescription;
    @BindView(R.id.quoteImage) ImageView ivQuoteImage;
    @BindView(R.id.cancelQuote) ImageView ivQuoteCancel;
    @BindView(R.id.badge_bg) ImageView ivBadge;
    @BindView(R.id.messageEditText) MentionsEditText etMessage;
    @BindView(R.id.searchEditText) CustomEditText etSearch;
    @BindView(R.id.title) TextView tvTitle;
    @BindView(R.id.sub_title) TextView tvSubTitle;
    @BindView(R.id.floatingDateTextView) TextView tvFloatingDate;
    @BindView(R.id.error_view) TextView tvError;
    @BindView(R.id.retry) TextView tvRetry;
    @BindView(R.id.error_message) TextView tvErrorMessage;
    @BindView(R.id.profile_image) CircularImageView ivProfile;
    @BindView(R.id.voice_call_icon) AppCompatImageView ivVoiceCall;
    @BindView(R.id.video_call_icon) AppCompatImageView ivVideoCall;
    @BindView(R.id.message_icon) AppCompatImageView ivMessage;
    @BindView(R.id.error_icon) ImageView ivErrorIcon;
    @BindView(R.id.newMessageUi) RelativeLayout rlNewMessage;
    @BindView(R.id.newMessageCount) BadgeLayout blNewMessage;
    @BindView(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.shimmer_view_container) ShimmerFrameLayout shimmerViewContainer;

    private Context mContext;
    private ConversationPresenter presenter;
    private ConversationMessageAdapter messageAdapter;
    private LinearLayoutManager layoutManager;
    private PersonMentionAdapter mentionAdapter;
    private ImageLoader mImageLoader;
    private CacheManager cacheManager;
    private GutterMenuUtils mGutterMenuUtils;
    private AlertDialogWithAction mAlertDialogWithAction;
    private ProgressDialog progressDialog;
    // Created on first use: one for the sticker/GIF keyboard, one for the voice recorder.
    private BottomViewUtil stickerGifViewUtil, recorderViewUtil;
    private final Handler handler = new Handler();

    // The live list handed to the adapter; ArrayList because ConversationMessageView casts it.
    private final ArrayList<Message> messageList = new ArrayList<>();
    // Own and pushed messages kept while the first page is loading, merged by the presenter.
    private final List<Message> realTimeMessageList = new ArrayList<>();
    // Ids of messages deleted while their thumbnail was still being made, so they are not uploaded.
    private final List<String> queuedDeletedMsgList = Collections.synchronizedList(new ArrayList<String>());
    // Active members: user id -> display name; its key set addresses typing and sent messages.
    private final Map<String, String> chatMembers = new HashMap<>();
    // Keys of the toolbar menu shown now; an item's id is its index here.
    private List<String> menuOptions = new ArrayList<>();

    private String chatId, chatTitle, selfUid, destination;
    private boolean isGroup, isResponseDataShowing, isMoreMessagesExist, isLoading, isUnreadViewShowing, isSearchMode;
    private int profileColor, lastMessagePosition, newMessageCount, playingGifPosition = -1;
    private User user;
    private Conversation conversation;
    private Message quotedMessage;

    // Withdraws the outgoing typing status once the user has not typed for the configured time.
    private final Runnable stopTypingRunnable = () -> presenter.setTyping("0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_conversation);
        // Must follow setContentView: the binding looks the views up under the decor view.
        ButterKnife.bind(this);
        mContext = this;

        Intent intent = getIntent();
        chatId = intent.getStringExtra("chatId");
        isGroup = intent.getBooleanExtra("isGroup", false);
        chatTitle = intent.getStringExtra("chat_room_title");
        selfUid = intent.getStringExtra("sender") != null ? intent.getStringExtra("sender") : Norrerex.getInstance().getCurrentUserId();
        user = intent.getParcelableExtra("user_model");
        conversation = intent.getParcelableExtra("conversation_model");
        destination = intent.getStringExtra("destination");
        profileColor = intent.getIntExtra("profile_color", 0);
        // As in UserProfile, a missing color becomes a random opaque one for the text avatar.
        if (profileColor == 0) {
            Random rand = new Random();
            profileColor = Color.argb(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
        }

        // A new screen starts with nothing selected.
        isMultiSelect = false;
        ConversationMessageAdapter.selectedMessages.clear();
        messageList.add(new Message(false));

        mImageLoader = new ImageLoader(mContext);
        cacheManager = NorrerexUtils.getInstance().getCacheManagerInstance();
        mGutterMenuUtils = new GutterMenuUtils(mContext, true);
        mAlertDialogWithAction = new AlertDialogWithAction(mContext, true);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getResources().getString(R.string.pm_please_wait) + "...");
        progressDialog.setCancelable(false);

        presenter = new ConversationPresenterImpl(this);
        presenter.enableGroupChat(isGroup);
        presenter.setIsRedirectedFromPushNotification(intent.getBooleanExtra("is_redirected_from_push_notification", false));
        presenter.setDestinationUserId(destination);

        initViews();
        if (conversation != null) updateMemberList();
        else updateHeader();

        if (chatId != null && !chatId.isEmpty()) {
            presenter.setChatRoomId(chatId);
            showCacheData();
        }
        showHideShimmerEffect(true);
        loadConversation();
        // A one-to-one chat follows the other user's presence and block state.
        if (!isGroup && destination != null) {
            presenter.checkForBlockList(destination);
            presenter.setSubscribersOnUserId(destination);
        }
        // Opened from a profile's "send message": the user wants to type at once.
        if (intent.getBooleanExtra("is_loaded_from_send_message_option", false)) {
            etMessage.requestFocus();
            GlobalFunctionsUtil.showKeyboard(mContext);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IS_VISIBLE = true;
        setOpenChatId(chatId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IS_VISIBLE = false;
        handler.removeCallbacks(stopTypingRunnable);
        presenter.setTyping("0");
        // The push utils show notifications of every chat that is not on screen.
        setOpenChatId("");
    }

    @Override
    protected void onDestroy() {
        saveCacheData();
        presenter.removeCallBack();
        messageAdapter.releaseMediaPlayers();
        handler.removeCallbacksAndMessages(null);
        if (stickerGifViewUtil != null) stickerGifViewUtil.dismissBottomViewPopup();
        if (recorderViewUtil != null) recorderViewUtil.dismissBottomViewPopup();
        hideProgressDialog();
        isMultiSelect = false;
        IS_CACHE_DATA_SHOWING = false;
        ConversationMessageAdapter.selectedMessages.clear();
        super.onDestroy();
    }

    /**
     * Back first leaves message selection, then the sticker search, and only then the screen.
     */
    @Override
    public void onBackPressed() {
        if (isMultiSelect) {
            exitMultiSelect();
        } else if (isSearchMode) {
            closeStickerGifSearch();
        } else {
            super.onBackPressed();
        }
    }

    void onVoiceCallClick() {
        GlobalFunctionsUtil.startVoiceVideoCall("voice", user);
    }

    void onVideoCallClick() {
        GlobalFunctionsUtil.startVoiceVideoCall("video", user);
    }

    /* Toolbar menu */

    /**
     * Rebuilt each time it opens, so it follows block, mute and selection changes. While messages
     * are selected it holds the selection actions, otherwise the chat options.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (isMultiSelect) {
            menuOptions = new ArrayList<>(Collections.singletonList("delete"));
            if (NorrerexUI.getInstance().isEnableForward()) menuOptions.add("forward");
            if (NorrerexUI.getInstance().isEnableQuoteMessage() && ConversationMessageAdapter.selectedMessages.size() == 1)
                menuOptions.add("quote");
            for (int i = 0; i < menuOptions.size(); i++) {
                int label = menuOptions.get(i).equals("delete") ? R.string.pm_delete : menuOptions.get(i).equals("forward")
                        ? R.string.pm_conversation_forward : R.string.pm_conversation_quote;
                menu.add(Menu.NONE, i, Menu.NONE, label).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        } else {
            menuOptions = getChatOptions();
            mGutterMenuUtils.showOptionMenus(menu, menuOptions);
            // GutterMenuUtils has no label for these two keys.
            int muteIndex = Math.max(menuOptions.indexOf("mute"), menuOptions.indexOf("unmute"));
            if (muteIndex >= 0) menu.findItem(muteIndex).setTitle(menuOptions.get(muteIndex).equals("mute")
                    ? R.string.pm_mute_conversation : R.string.pm_unmute_conversation);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        String option = menuOptions.get(item.getItemId());
        Logcat.d(ConversationActivity.class, "option: " + option);
        switch (option) {
            case "view_profile":
                openProfile();
                break;
            case "delete":
                showDeleteOptions();
                break;
            case "forward":
                forwardSelectedMessages();
                break;
            case "quote":
                setQuotedMessage(ConversationMessageAdapter.selectedMessages.get(0));
                exitMultiSelect();
                break;
            default:
                // clear_chat, delete_chat, left_group, block, unblock, mute, unmute: the result
                // comes back as a live event through the presenter.
                mAlertDialogWithAction.showDialogForChatOptions(option, conversation, user);
        }
        return true;
    }

    /* Results and permissions */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case 9:
            case 10:
            case 12:
                // Images come as "select_result", videos as "video_result"; either may be absent.
                List<String> images = data.getStringArrayListExtra(MediaPickerActivity.EXTRA_RESULT);
                List<String> videos = data.getStringArrayListExtra(MediaPickerActivity.VIDEO_RESULT);
                if (images != null) for (String path : images) sendMediaMessage(false, path);
                if (videos != null) for (String path : videos) sendMediaMessage(true, path);
                break;
            case 13:
                presenter.sendMessageWithMusic(data.getStringExtra(MediaPickerActivity.AUDIO_RESULT));
                break;
            case REQUEST_PLACE:
                Place place = data.getParcelableExtra("place");
                if (place != null) {
                    Location location = new Location(place.getPlaceTitle(), place.getPlaceIcon(),
                            place.getPlaceDescription(), place.getLatitude(), place.getLongitude());
                    presenter.sendMessage(null, "location", null, location, null);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Once storage is granted the user taps the download button again.
        if (requestCode == REQUEST_STORAGE && !isGranted) {
            SnackbarUtils.displaySnackbarOnPermissionResult(mContext, clBottom, requestCode);
        } else if (requestCode == REQUEST_RECORD_AUDIO) {
            if (isGranted) showVoiceRecorder();
            else SnackbarUtils.displaySnackbar(clBottom, getResources().getString(R.string.pm_allow_microphone));
        }
    }

    /* ConversationView */

    @Override
    public void showMessages(List<Message> messages) {
        runOnUiThread(() -> {
            isResponseDataShowing = true;
            showLoadedState();
            errorView.setVisibility(View.GONE);
            messageAdapter.notifyDataSetChanged();
            // The presenter set this to the unread separator, or else to the last message.
            messageRecyclerView.scrollToPosition(lastMessagePosition);
        });
    }

    @Override
    public void checkOneToOneChatError() {
        // No chat with this user yet: the first message sent creates it (see checkChatExist).
        showNoMessageExistError();
    }

    @Override
    public void onConnectionComplete() {
        runOnUiThread(() -> {
            // Retries only while the retry bar is visible, i.e. after a failed load.
            if (tvRetry.getVisibility() == View.VISIBLE) {
                tvRetry.setText(getResources().getString(R.string.pm_connecting) + "...");
                tvRetry.setBackgroundResource(R.color.pm_connected);
                performRetry(true);
            }
        });
    }

    @Override
    public void checkUserBlockStatus(final UserBlockStatusResponse response) {
        if (response == null || user == null) return;
        user.setBlockedBySender(response.isBlockedBySender());
        user.setBlockedByReceiver(response.isBlockedByReceiver());
        runOnUiThread(() -> updateHeader());
    }

    /**
     * Called for a user without a conversation yet. The presenter passes whether the other user
     * did it first and whether it is a block or an unblock second.
     */
    @Override
    public void updateForUserBlockUnBlock(final boolean isByReceiver, final boolean isBlocked) {
        if (user == null) return;
        if (isByReceiver) user.setBlockedByReceiver(isBlocked);
        else user.setBlockedBySender(isBlocked);
        runOnUiThread(() -> updateHeader());
    }

    @Override
    public void resetConversationList() {
        realTimeMessageList.clear();
        runOnUiThread(() -> {
            messageAdapter.notifyDataSetChanged();
            showEmptyViewIfNoMessage();
        });
    }

    /**
     * The flag is true when the last message of the chat was among the deleted ones; the screen
     * stays open and shows the empty view once no message is left.
     */
    @Override
    public void onMessageDelete(boolean shouldCloseConversation) {
        runOnUiThread(() -> {
            hideProgressDialog();
            showEmptyViewIfNoMessage();
        });
    }

    @Override
    public void notifyAdapterUponDeleteEveryOne() {
        notifyAdapter();
    }

    @Override
    public void enableUnreadViewShowing() {
        isUnreadViewShowing = true;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Map<String, String> getChatMembers() {
        return chatMembers;
    }

    @Override
    public User getOtherUser() {
        return user;
    }

    @Override
    public List<Message> getMessageList() {
        return messageList;
    }

    @Override
    public List<Message> getRealTimeMessageList() {
        return realTimeMessageList;
    }

    @Override
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Every new copy of the conversation also refreshes the header, members and compose bar,
     * since some events (member joined or left, chat updated) only set it.
     */
    @Override
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        updateMemberList();
    }

    @Override
    public void setUser(User user) {
        this.user = user;
        runOnUiThread(() -> updateHeader());
    }

    @Override
    public List<String> getQueuedDeletedMsgList() {
        return queuedDeletedMsgList;
    }

    @Override
    public void updateQueuedDeletedMsgList(String messageId) {
        queuedDeletedMsgList.add(messageId);
    }

    @Override
    public void showLoadMoreMessages(final List<Message> messages) {
        runOnUiThread(() -> {
            stopLoadingMore();
            // The page comes newest first; it goes, oldest first, right after the header.
            Collections.reverse(messages);
            messageList.addAll(1, messages);
            messageAdapter.notifyItemRangeInserted(1, messages.size());
            // The row that was first is bound again: its day may now stand above an older message.
            messageAdapter.notifyItemChanged(messages.size() + 1);
        });
    }

    @Override
    public void setIsMoreMessagesExist(boolean isExists) {
        isMoreMessagesExist = isExists;
    }

    @Override
    public void onErrorInOneToOneChatMembers() {
        // Shown like a failed message load: the retry bar loads the chat again.
        onErrorInMessageResponse(null);
    }

    /**
     * The chat with this user exists: its messages are loaded now.
     */
    @Override
    public void updateOneToOneChatMembersList(Conversation conversation) {
        chatId = conversation.getConversationId();
        setOpenChatId(chatId);
        presenter.getChatMessages(chatId);
    }

    /**
     * Rebuilds the member map from the conversation and refreshes everything that depends on the
     * members: the other user of a one-to-one chat, the header and the compose bar.
     */
    @Override
    public void updateMemberList() {
        if (conversation == null) return;
        if (chatId == null || chatId.isEmpty()) chatId = conversation.getConversationId();
        chatMembers.clear();
        for (Member member : conversation.getMembersList()) {
            if (member.isActive())
                chatMembers.put(member.getUserId(), member.getUser() != null ? member.getUser().getDisplayName() : "");
        }
        if (!isGroup && conversation.getReceiverUserModel() != null) {
            user = conversation.getReceiverUserModel();
            // The chat's block flags are the current ones (live block events set only these).
            user.setBlockedByReceiver(conversation.isBlockedByReceiver());
            user.setBlockedBySender(conversation.isBlockedBySender());
            if (destination == null) {
                // Opened by chat id only (push): the other user is known from the members now.
                destination = user.getId();
                presenter.setDestinationUserId(destination);
                presenter.setSubscribersOnUserId(destination);
            }
        }
        runOnUiThread(() -> updateHeader());
    }

    @Override
    public void removeUnreadMessageView(boolean createGroup) {
        if (!isUnreadViewShowing) return;
        runOnUiThread(() -> {
            int index = messageList.indexOf(new Message(UNREAD_MESSAGE_ID));
            if (index >= 0) {
                messageList.remove(index);
                messageAdapter.notifyItemRemoved(index);
            }
            isUnreadViewShowing = false;
        });
    }

    @Override
    public String getChatTitle() {
        return tvTitle.getText().toString();
    }

    /**
     * The first message sent to a user without a chat creates it: its id is taken from the reply.
     */
    @Override
    public void checkChatExist(Message message) {
        if ((chatId == null || chatId.isEmpty()) && message.getConversationId() != null && !message.getConversationId().isEmpty()) {
            chatId = message.getConversationId();
            presenter.setChatRoomId(chatId);
            setOpenChatId(chatId);
            presenter.fetchMembersList();
        }
    }

    /**
     * A message that is not in the list yet (pushed or answered). While the user reads older
     * messages it is counted on the new-message badge instead of scrolling down.
     */
    @Override
    public void addMessageToList(final Message message) {
        runOnUiThread(() -> {
            if (messageList.contains(message)) return;
            boolean isAtBottom = layoutManager.findLastVisibleItemPosition() >= messageList.size() - 2;
            messageList.add(message);
            messageAdapter.notifyItemInserted(messageList.size() - 1);
            errorView.setVisibility(View.GONE);
            presenter.updateSentMessageList(message);
            if (isAtBottom || selfUid.equals(message.getOwnerId())) {
                messageRecyclerView.scrollToPosition(messageList.size() - 1);
            } else {
                newMessageCount++;
                blNewMessage.setText(String.valueOf(newMessageCount));
                rlNewMessage.setVisibility(View.VISIBLE);
            }
            if (IS_VISIBLE) presenter.markReceivedMessageRead(message);
        });
    }

    @Override
    public boolean isResponseDataShowing() {
        return isResponseDataShowing;
    }

    @Override
    public void updateTypingIndicator() {
        runOnUiThread(() -> {
            String typingText = conversation != null ? conversation.getTypingText() : null;
            boolean isTyping = NorrerexUI.getInstance().isShowTypingIndicator() && typingText != null && !typingText.isEmpty();
            ((TextView) typingIndicator).setText(isTyping ? typingText : "");
            typingIndicator.setVisibility(isTyping ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Group: the member count; one-to-one: "Online" or the last seen time, each only when the
     * configuration allows it and neither side has blocked the other.
     */
    @Override
    public void updateToolBarSubTitle() {
        String subTitle = "";
        NorrerexUI norrerexUI = NorrerexUI.getInstance();
        if (isGroup) {
            if (conversation != null && norrerexUI.isShowGroupMembersCountInHeader())
                subTitle = String.format(getResources().getString(R.string.pm_members_count_text), conversation.getMemberCount());
        } else if (user != null && user.canShowOnlineStatus() && !user.isDeletedUser()) {
            if (user.isOnline() && norrerexUI.isEnableUserOnlineIndicator())
                subTitle = getResources().getString(R.string.pm_online);
            else if (!user.isOnline() && norrerexUI.isEnableUserLastSeen() && user.getLastSeen() != null)
                subTitle = user.getLastSeen();
        }
        tvSubTitle.setText(subTitle);
        tvSubTitle.setVisibility(subTitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The presenter has just added a message of the user's own to the end of the list.
     */
    @Override
    public void updateInstantMessage() {
        runOnUiThread(() -> {
            messageAdapter.notifyItemInserted(messageList.size() - 1);
            messageRecyclerView.scrollToPosition(messageList.size() - 1);
            errorView.setVisibility(View.GONE);
            // The quote was attached to this message, so it is done with.
            cancelQuote();
        });
    }

    @Override
    public void setLastMessagePosition(int lastMessagePosition) {
        this.lastMessagePosition = lastMessagePosition;
    }

    @Override
    public void onErrorInLoadMore(String errorMessage) {
        runOnUiThread(() -> stopLoadingMore());
    }

    @Override
    public void onErrorInMessageResponse(String errorMessage) {
        runOnUiThread(() -> {
            pbUpdate.setVisibility(View.GONE);
            showHideShimmerEffect(false);
            tvRetry.setBackgroundResource(R.color.pm_black_translucent);
            tvRetry.setText(getResources().getString(R.string.pm_tap_retry));
            tvRetry.bringToFront();
            tvRetry.setClickable(true);
            // The visible retry bar is what onConnectionComplete checks before retrying.
            setSwipeRefreshing(false, true);
        });
    }

    @Override
    public Message getQuotedMessage() {
        return quotedMessage;
    }

    @Override
    public void notifyAdapter() {
        runOnUiThread(() -> {
            // Deletes pushed by the server show the progress dialog first.
            hideProgressDialog();
            messageAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void notifyAdapter(final int position, Message message) {
        runOnUiThread(() -> messageAdapter.notifyItemChanged(position));
    }

    @Override
    public void showNoMessageExistError() {
        runOnUiThread(() -> {
            isResponseDataShowing = true;
            IS_CACHE_DATA_SHOWING = false;
            showLoadedState();
            messageAdapter.notifyDataSetChanged();
            showEmptyViewIfNoMessage();
        });
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void showProgressDialog() {
        runOnUiThread(() -> {
            if (!isFinishing() && !progressDialog.isShowing()) progressDialog.show();
        });
    }

    @Override
    public void deleteConversation() {
        finish();
    }

    @Override
    public boolean isActivityFinishing() {
        return isFinishing();
    }

    @Override
    public void noMoreResultsFound() {
        runOnUiThread(() -> stopLoadingMore());
    }

    /* Listeners of the message rows (passed on by ConversationMessageAdapter) */

    /**
     * Only one audio message plays at a time: a row still playing is paused through its own play
     * button handler.
     */
    @Override
    public void onPlayButtonClicked(int position) {
        for (int i = 1; i < messageList.size(); i++) {
            if (i != position && messageList.get(i).isSongPlaying()) {
                RecyclerView.ViewHolder holder = messageRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null && holder.itemView instanceof ConversationMessageView)
                    ((ConversationMessageView) holder.itemView).onClick(holder.itemView);
            }
        }
        // Pausing the other row reset the shared position.
        ConversationMessageAdapter.PLAYING_PLAYER_POSITION = position;
    }

    @Override
    public void onRetryClicked(Message message) {
        int index = messageList.indexOf(message);
        if (index >= 0) presenter.retryMessageRequest(index, message);
    }

    /**
     * A row's image download needs the storage permission first.
     */
    @Override
    public void onRequestPermission(int position) {
        new AlertDialogWithAction(mContext).showDialogForAccessPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE);
    }

    /**
     * Only one GIF animates at a time: the one playing before goes back to its still image.
     */
    @Override
    public void onGifPlay(int position) {
        if (playingGifPosition != position && playingGifPosition > 0 && playingGifPosition < messageList.size()) {
            messageList.get(playingGifPosition).setGifAnimationShowing(false);
            messageAdapter.notifyItemChanged(playingGifPosition);
        }
        playingGifPosition = position;
    }

    @Override
    public void onQuoteMessageClick(String messageId) {
        // Messages are equal by id, so this finds the quoted message if it is loaded.
        int index = messageList.indexOf(new Message(messageId));
        if (index >= 0) messageRecyclerView.scrollToPosition(index);
    }

    @Override
    public Map<String, Member> getMemberListMap() {
        return conversation != null ? conversation.getMembersListMap() : null;
    }

    @Override
    public void onClickDownload(int position) {
        GlobalFunctionsUtil.downloadImageFromDownloadManager(mContext, position, messageList.get(position), this);
    }

    @Override
    public void onProgressUpdate(final int position, final int progress) {
        // Reported from the download thread, many times per percent.
        final Message message = messageList.get(position);
        if (message.getDownloadProgress() == progress) return;
        message.setDownloadProgress(progress);
        runOnUiThread(() -> messageAdapter.notifyItemChanged(position));
    }

    @Override
    public void onComplete(final int position) {
        runOnUiThread(() -> {
            Message message = messageList.get(position);
            message.setDownloading(false);
            // Finds the saved file, so the row hides its download button.
            message.getFileFromLocalStorage();
            messageAdapter.notifyItemChanged(position);
            NorrerexUtils.getInstance().onFileDownloaded(position, message.getSavedFile());
        });
    }

    /**
     * "Call back" on a missed-call card calls the other user with the same kind of call.
     */
    @Override
    public void onVideoVoiceCardClick(Message message) {
        GlobalFunctionsUtil.startVoiceVideoCall("meta_call_video_missed".equals(message.getMetaMessageType()) ? "video" : "voice", user);
    }

    /* Stickers / GIFs, voice notes and mentions */

    @Override
    public void onStickerGifClick(Media media, boolean isGif) {
        presenter.sendMessage(null, isGif ? "gif" : "sticker", media, null, null);
        if (isSearchMode) closeStickerGifSearch();
    }

    /**
     * The sticker keyboard closed for a search: the compose box becomes the search box and the
     * send button runs the search; results show in the suggestion strip.
     */
    @Override
    public void onSearchClicked() {
        isSearchMode = true;
        etMessage.setVisibility(View.GONE);
        etSearch.setVisibility(View.VISIBLE);
        etSearch.requestFocus();
        gifStickerSuggestionDivider.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRecordAudio(String fileUrl) {
        presenter.sendMessageWithMusic(fileUrl);
    }

    @Override
    public void onUserSelected(TagUser user) {
        etMessage.insertMention(user);
        showMentionSuggestions(new ArrayList<TagUser>());
    }

    /* Message selection (RecyclerViewTouchListener) */

    @Override
    public void onItemClick(View view, int position) {
        // A tap only changes the selection once selecting has started with a long press.
        if (isMultiSelect) toggleSelection(position);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        toggleSelection(position);
    }

    @Override
    public void onTouchMove(View view, int position) {
    }

    @Override
    public void onTouchRelease() {
    }

    /* Private helpers */

    private void initViews() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        tvSubTitle.setSelected(true);
        ivErrorIcon.setImageResource(R.drawable.pm_ic_no_recent_chat);
        tvErrorMessage.setText(getResources().getString(R.string.pm_conversation_no_messages));
        swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);
        setSwipeRefreshing(false, false);

        layoutManager = new WrapContentLinearLayoutManager(mContext);
        // Chats fill from the bottom, newest message last.
        layoutManager.setStackFromEnd(true);
        messageRecyclerView.setLayoutManager(layoutManager);
        messageAdapter = new ConversationMessageAdapter(this, messageList);
        messageRecyclerView.setAdapter(messageAdapter);
        messageRecyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(mContext, messageRecyclerView, this));
        messageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling up to the first message loads the next older page (the header row
                // above it has no height, so it never counts as visible).
                if (dy < 0 && layoutManager.findFirstVisibleItemPosition() <= 1 && isMoreMessagesExist && !isLoading
                        && isResponseDataShowing && !IS_CACHE_DATA_SHOWING) {
                    isLoading = true;
                    setSwipeRefreshing(true, false);
                    presenter.loadMoreMessages(getLoadedMessageCount());
                }
                if (layoutManager.findLastVisibleItemPosition() >= messageList.size() - 1) hideNewMessageBadge();
            }
        });

        memberSuggestionRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mentionAdapter = new PersonMentionAdapter(mContext, new ArrayList<TagUser>(), this);
        memberSuggestionRecyclerView.setAdapter(mentionAdapter);
        gifStickerRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));

        NorrerexUI norrerexUI = NorrerexUI.getInstance();
        ibAttachmentOption.setVisibility(norrerexUI.isEnableMessageAttachment() || norrerexUI.isEnableVoiceRecorder() ? View.VISIBLE : View.GONE);
        ibAttachmentOption.setOnClickListener(v -> showAttachmentOptions());
        ibSendMessage.setOnClickListener(v -> onSendClick());
        ivQuoteCancel.setOnClickListener(v -> cancelQuote());
        tvRetry.setOnClickListener(v -> performRetry(false));
        rlNewMessage.setOnClickListener(v -> {
            messageRecyclerView.scrollToPosition(messageList.size() - 1);
            hideNewMessageBadge();
        });
        headerView.setOnClickListener(v -> {
            if (!isMultiSelect) openProfile();
        });
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing is reported on the first key and withdrawn after the configured pause.
                if (s.length() > 0) {
                    presenter.setTyping("1");
                    handler.removeCallbacks(stopTypingRunnable);
                    handler.postDelayed(stopTypingRunnable, NorrerexUI.getInstance().getTypingIndicationTimeMS());
                }
                showMentionSuggestions(findMentionCandidates(s));
            }
        });
    }

    /**
     * Loads what the extras allow: the chat's messages and members by id, or, for a user without
     * a chat id, whether a chat with them exists.
     */
    private void loadConversation() {
        if (chatId != null && !chatId.isEmpty()) {
            presenter.getChatMessages(chatId);
            presenter.fetchMembersList();
        } else if (destination != null) {
            presenter.getOneToOneChatMembersList(destination);
        }
    }

    private void performRetry(boolean toShowRetryBar) {
        if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
            tvRetry.setClickable(false);
            setSwipeRefreshing(true, toShowRetryBar);
            loadConversation();
        }
    }

    /**
     * Title, avatar and subtitle of the toolbar, the call buttons and the compose bar, from the
     * conversation, the other user or the push title, whichever is known.
     */
    private void updateHeader() {
        if (isMultiSelect) {
            tvTitle.setText(getResources().getQuantityString(R.plurals.pm_message_count,
                    ConversationMessageAdapter.selectedMessages.size(), ConversationMessageAdapter.selectedMessages.size()));
            tvSubTitle.setVisibility(View.GONE);
            callOptionsView.setVisibility(View.GONE);
            invalidateOptionsMenu();
            return;
        }
        String title = chatTitle, imageUrl = null;
        if (isGroup && conversation != null) {
            title = conversation.getTitle();
            imageUrl = conversation.getProfileImage();
        } else if (user != null) {
            title = user.getDisplayName();
            imageUrl = user.getProfileImageUrl();
        }
        tvTitle.setText(title);
        boolean isBlockedByMe = conversation != null ? conversation.isBlockedBySender() : user != null && user.isBlockedBySender();
        boolean isBlockedByOther = conversation != null ? conversation.isBlockedByReceiver() : user != null && user.isBlockedByReceiver();
        // The literal "null" counts as no image, as elsewhere; a user who blocked me shows no picture.
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null") && !isBlockedByOther) {
            ivProfile.hideText();
            if (isGroup) mImageLoader.setGroupImage(imageUrl, ivProfile);
            else mImageLoader.setUserImage(imageUrl, ivProfile);
        } else {
            ivProfile.showText(title, profileColor);
        }
        updateToolBarSubTitle();

        boolean isActive = conversation != null ? conversation.isChatActive() && !conversation.isDeletedUser()
                : user == null || !user.isDeletedUser();
        boolean canSend = isActive && !isBlockedByMe && !isBlockedByOther;
        sendMessageBlock.setVisibility(canSend ? View.VISIBLE : View.GONE);
        tvError.setVisibility(canSend ? View.GONE : View.VISIBLE);
        tvError.setText(isBlockedByMe ? R.string.pm_conversation_blocked_by_me : R.string.pm_conversation_inactive);
        if (!canSend) cancelQuote();
        callOptionsView.setVisibility(!isGroup && canSend && user != null && NorrerexUI.getInstance().isVideoVoiceCallEnabled()
                ? View.VISIBLE : View.GONE);
        // The chat options depend on the block and active state shown here.
        invalidateOptionsMenu();
    }

    /**
     * Options of the toolbar menu: view profile, then the chat options the recent chat list offers
     * for the same kind of chat (RecentConversationListFragment.showOptionsOnChat).
     */
    private List<String> getChatOptions() {
        List<String> options = new ArrayList<>(Collections.singletonList("view_profile"));
        if (conversation == null) {
            if (user != null) options.add(user.isBlockedBySender() ? "unblock" : "block");
        } else if (conversation.isGroupChat() && conversation.isChatActive()) {
            options.addAll(conversation.isChatMuted() ? Constants.GROUP_CHAT_WITH_UNMUTE_OPTIONS : Constants.GROUP_CHAT_WITH_MUTE_OPTIONS);
        } else if (conversation.isGroupChat()) {
            options.addAll(Constants.GROUP_CHAT_OPTIONS);
        } else if (conversation.isBlockedBySender()) {
            options.addAll(conversation.isChatMuted() ? Constants.ONE_TO_ONE_CHAT_BLOCKED_WITH_UNMUTE : Constants.ONE_TO_ONE_CHAT_BLOCKED_WITH_MUTE);
        } else if (conversation.getMembersList().size() > 1 && !conversation.isDeletedUser()) {
            options.addAll(conversation.isChatMuted() ? Constants.ONE_TO_ONE_CHAT_WITH_UNMUTE : Constants.ONE_TO_ONE_CHAT_WITH_MUTE);
        } else {
            options.addAll(Constants.GROUP_CHAT_OPTIONS);
        }
        return options;
    }

    /**
     * A group opens GroupDetails, a one-to-one chat the other user's profile, with the extras
     * ProfileDialog uses.
     */
    private void openProfile() {
        if (isGroup && conversation != null) {
            Intent groupDetails = new Intent(mContext, GroupDetails.class);
            groupDetails.putExtra("chatId", conversation.getConversationId());
            groupDetails.putExtra("conversation_model", conversation);
            groupDetails.putExtra("isGroup", true);
            groupDetails.putExtra("chat_room_title", conversation.getTitle());
            groupDetails.putExtra("sender", selfUid);
            groupDetails.putExtra("profile_color", conversation.getProfileColor());
            startActivity(groupDetails);
        } else if (!isGroup && user != null) {
            // The user carries the chat's block flags (see updateMemberList), as in ProfileDialog.
            Intent userProfile = new Intent(mContext, UserProfile.class);
            userProfile.putExtra("user_id", user.getId());
            userProfile.putExtra("profile_color", profileColor);
            userProfile.putExtra("user_model", user);
            startActivity(userProfile);
        }
    }

    /**
     * Empty text is ignored. In sticker search mode the button runs the search instead, and an
     * empty search shows the current tab's items again.
     */
    private void onSendClick() {
        if (isSearchMode) {
            if (etSearch.getText().length() == 0) stickerGifViewUtil.clearSuggestions();
            else stickerGifViewUtil.performSearch(etSearch.getText());
            return;
        }
        String body = etMessage.getText().toString();
        if (body.trim().isEmpty()) return;
        presenter.sendMessage(body, "text", null, null, etMessage.getMentionSpans());
        etMessage.setText("");
        handler.removeCallbacks(stopTypingRunnable);
        presenter.setTyping("0");
    }

    /**
     * Adds the local image or video row at once, makes its thumbnail off the main thread and then
     * uploads, unless the row was deleted meanwhile (as ConversationPresenterImpl's retry does).
     */
    private void sendMediaMessage(final boolean isVideo, String path) {
        String messageId = isVideo ? presenter.sendMessageWithVideo(path) : presenter.sendMessageWithPhoto(path);
        final NorrerexCompressor compressor = new NorrerexCompressor(mContext);
        compressor.setMessageId(messageId).setFileName(path).createThumbnailAsFlowable(isVideo, path)
                .subscribeOn(Schedulers.io())
                .subscribe(thumbnailUrl -> {
                    if (queuedDeletedMsgList.contains(compressor.getMessageId())) return;
                    if (isVideo)
                        presenter.uploadVideoWithThumbnail(compressor.getMessageId(), compressor.getFileName(), thumbnailUrl);
                    else
                        presenter.uploadImageAfterCompression(compressor.getMessageId(), compressor.getFileName(), thumbnailUrl);
                });
    }

    /**
     * The attachment chooser, holding only what the configuration enables.
     */
    private void showAttachmentOptions() {
        final List<String> options = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (NorrerexUI.getInstance().isEnableMessageAttachment()) {
            options.addAll(Arrays.asList("photo", "video", "audio", "location", "sticker", "gif"));
            labels.addAll(Arrays.asList(getString(R.string.pm_take_photo), getString(R.string.pm_take_video),
                    getString(R.string.pm_audio), getString(R.string.pm_conversation_location),
                    getString(R.string.pm_sticker), getString(R.string.pm_gif)));
        }
        if (NorrerexUI.getInstance().isEnableVoiceRecorder()) {
            options.add("voice");
            labels.add(getString(R.string.pm_conversation_voice_note));
        }
        new AlertDialog.Builder(mContext)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> onAttachmentOptionClick(options.get(which)))
                .show();
    }

    private void onAttachmentOptionClick(String option) {
        switch (option) {
            case "photo":
                MediaPickerUtils.openPhotoUploadingActivity(mContext, MediaPickerActivity.MODE_MULTI, true, 10, false);
                break;
            case "video":
                MediaPickerUtils.openVideoUploadingActivity(mContext, true);
                break;
            case "audio":
                MediaPickerUtils.openAudioUploadingActivity(mContext);
                break;
            case "location":
                startActivityForResult(new Intent(mContext, PlacePicker.class), REQUEST_PLACE);
                break;
            case "sticker":
            case "gif":
                if (stickerGifViewUtil == null) {
                    stickerGifViewUtil = new BottomViewUtil();
                    stickerGifViewUtil.createBottomViewPopup(mContext, clBottom, etMessage, gifStickerRecyclerView, this, this);
                }
                stickerGifViewUtil.showBottomView(mContext, etMessage, option.equals("gif"));
                break;
            case "voice":
                // The recorder itself does not check the microphone permission.
                if (PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.RECORD_AUDIO)) showVoiceRecorder();
                else new AlertDialogWithAction(mContext).showDialogForAccessPermission(Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO);
                break;
        }
    }

    private void showVoiceRecorder() {
        if (recorderViewUtil == null) {
            recorderViewUtil = new BottomViewUtil();
            recorderViewUtil.createRecorderBottomViewPopup(mContext, clBottom, etMessage, this);
        }
        recorderViewUtil.showBottomView(mContext, etMessage);
    }

    private void closeStickerGifSearch() {
        isSearchMode = false;
        etSearch.setText("");
        etSearch.setVisibility(View.GONE);
        etMessage.setVisibility(View.VISIBLE);
        gifStickerRecyclerView.setVisibility(View.GONE);
        gifStickerSuggestionDivider.setVisibility(View.GONE);
    }

    /**
     * Members of a group matching the word after an '@' the user is typing, other than the user.
     */
    private List<TagUser> findMentionCandidates(CharSequence text) {
        List<TagUser> candidates = new ArrayList<>();
        int cursor = etMessage.getSelectionStart();
        int at = cursor > 0 ? text.toString().lastIndexOf('@', cursor - 1) : -1;
        if (!isGroup || conversation == null || at < 0 || (at > 0 && !Character.isWhitespace(text.charAt(at - 1))))
            return candidates;
        String query = text.subSequence(at + 1, cursor).toString().toLowerCase();
        if (query.matches("(?s).*\\s.*")) return candidates;
        for (Member member : conversation.getMembersList()) {
            User memberUser = member.getUser();
            if (member.isActive() && !member.getUserId().equals(selfUid) && memberUser != null
                    && memberUser.getDisplayName().toLowerCase().contains(query)) {
                TagUser tagUser = new TagUser();
                tagUser.setId(memberUser.getId());
                tagUser.setDisplayName(memberUser.getDisplayName());
                tagUser.setProfileImageUrl(memberUser.getProfileImageUrl());
                tagUser.setProfileColor(memberUser.getProfileColor());
                tagUser.setBlockedByReceiver(memberUser.isBlockedByReceiver());
                candidates.add(tagUser);
            }
        }
        return candidates;
    }

    private void showMentionSuggestions(List<TagUser> suggestions) {
        mentionAdapter.updateList(suggestions);
        int visibility = suggestions.isEmpty() ? View.GONE : View.VISIBLE;
        memberSuggestionRecyclerView.setVisibility(visibility);
        memberSuggestionDivider.setVisibility(visibility);
    }

    /**
     * Shows the message to be quoted above the compose bar; the next message sent carries it.
     */
    private void setQuotedMessage(Message message) {
        quotedMessage = message;
        // The preview reads what a reply would show of the message.
        Message preview = new Message();
        preview.quoteMessage(message, getMemberListMap());
        tvQuoteTitle.setText(preview.getQuotedMessageOwner());
        tvQuoteDescription.setText(Html.fromHtml(preview.getQuotedMessageBody()));
        String imageUrl = preview.getQuotedMessageImage();
        ivQuoteImage.setVisibility(imageUrl != null && !imageUrl.isEmpty() ? View.VISIBLE : View.GONE);
        if (imageUrl != null && !imageUrl.isEmpty())
            mImageLoader.setImageUrl(imageUrl, R.drawable.pm_default_error, ivQuoteImage);
        rlQuoteView.setVisibility(View.VISIBLE);
        etMessage.requestFocus();
    }

    private void cancelQuote() {
        quotedMessage = null;
        rlQuoteView.setVisibility(View.GONE);
    }

    /**
     * Selects or unselects a message row; the header, the unread separator and metadata lines
     * cannot be selected. Entering or leaving selection rebinds every row, since rows read the
     * selection flag when they are bound.
     */
    private void toggleSelection(int position) {
        if (position <= 0 || position >= messageList.size()) return;
        Message message = messageList.get(position);
        if (message.isMetaDataMessage() || UNREAD_MESSAGE_ID.equals(message.getId())) return;
        List<Message> selectedMessages = ConversationMessageAdapter.selectedMessages;
        if (selectedMessages.contains(message)) selectedMessages.remove(message);
        else selectedMessages.add(message);
        boolean wasMultiSelect = isMultiSelect;
        isMultiSelect = !selectedMessages.isEmpty();
        if (wasMultiSelect != isMultiSelect) messageAdapter.notifyDataSetChanged();
        else messageAdapter.notifyItemChanged(position);
        if (isMultiSelect) updateHeader();
        else exitMultiSelect();
    }

    private void exitMultiSelect() {
        ConversationMessageAdapter.selectedMessages.clear();
        isMultiSelect = false;
        messageAdapter.notifyDataSetChanged();
        updateHeader();
    }

    /**
     * Delete for me always; delete for everyone only when every selected message is the user's own.
     */
    private void showDeleteOptions() {
        final List<Message> messages = new ArrayList<>(ConversationMessageAdapter.selectedMessages);
        boolean isAllOwn = true;
        for (Message message : messages) isAllOwn &= selfUid.equals(message.getOwnerId());
        String[] labels = isAllOwn
                ? new String[]{getString(R.string.pm_conversation_delete_for_me), getString(R.string.pm_conversation_delete_for_everyone)}
                : new String[]{getString(R.string.pm_conversation_delete_for_me)};
        new AlertDialog.Builder(mContext)
                .setItems(labels, (dialog, which) -> {
                    exitMultiSelect();
                    presenter.deleteMessages(messages, which == 1);
                }).show();
    }

    /**
     * Hands the selected message ids to the search screen in share mode, which forwards them to
     * the chats picked there.
     */
    private void forwardSelectedMessages() {
        JSONArray messageIds = new JSONArray();
        for (Message message : ConversationMessageAdapter.selectedMessages) messageIds.put(message.getId());
        Intent intent = new Intent(mContext, SearchContactsActivity.class);
        intent.putExtra("is_share_option", true);
        intent.putExtra("forward_messages", messageIds.toString());
        startActivity(intent);
        exitMultiSelect();
    }

    /**
     * The number of loaded messages that are on the server: the offset of the next older page.
     */
    private int getLoadedMessageCount() {
        int count = 0;
        for (Message message : messageList) {
            if (message.getId() != null && !UNREAD_MESSAGE_ID.equals(message.getId()) && !message.isInstantMsg()) count++;
        }
        return count;
    }

    private void stopLoadingMore() {
        isLoading = false;
        setSwipeRefreshing(false, false);
    }

    private void hideNewMessageBadge() {
        newMessageCount = 0;
        rlNewMessage.setVisibility(View.GONE);
    }

    private void showLoadedState() {
        showHideShimmerEffect(false);
        pbUpdate.setVisibility(View.GONE);
        setSwipeRefreshing(false, false);
    }

    private void showEmptyViewIfNoMessage() {
        errorView.setVisibility(messageList.size() <= 1 ? View.VISIBLE : View.GONE);
    }

    private void showHideShimmerEffect(boolean toShow) {
        shimmerViewContainer.setVisibility(toShow ? View.VISIBLE : View.GONE);
        if (toShow) shimmerViewContainer.startShimmer();
        else shimmerViewContainer.stopShimmer();
    }

    /**
     * toShowRetry shows or hides the retry bar. Pull-to-refresh is enabled only while a load runs,
     * as on the other list screens.
     */
    private void setSwipeRefreshing(final boolean isRefresh, boolean toShowRetry) {
        tvRetry.setVisibility(toShowRetry ? View.VISIBLE : View.GONE);
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(isRefresh);
            swipeRefreshLayout.setEnabled(isRefresh);
        });
    }

    /**
     * The push utils read this key to leave the open chat's notifications out. An opened chat's
     * notification is cleared and the host's open-chat hook is told its id.
     */
    private void setOpenChatId(String openChatId) {
        cacheManager.putAsync("current_chat_room_id" + selfUid, openChatId == null ? "" : openChatId, String.class, null);
        if (openChatId != null && !openChatId.isEmpty()) {
            NorrerexUI.getInstance().updateNotificationOnChatOpen(mContext, openChatId);
            NorrerexUtils.getInstance().onConversationClicked(openChatId);
        }
    }

    /**
     * The messages saved when the chat was last closed are shown until the server page arrives;
     * IS_CACHE_DATA_SHOWING tells the rows not to load media meanwhile.
     */
    private void showCacheData() {
        cacheManager.getAsync("conversation_cache" + chatId + selfUid, Message[].class, new GetCallback<Message[]>() {
            @Override
            public void onSuccess(Result<Message[]> result) {
                Message[] cached = result.getCachedObject();
                // Applied only before the server answered and before anything was sent.
                if (cached == null || cached.length == 0 || isResponseDataShowing || messageList.size() > 1) return;
                IS_CACHE_DATA_SHOWING = true;
                showHideShimmerEffect(false);
                pbUpdate.setVisibility(View.VISIBLE);
                messageList.addAll(Arrays.asList(cached));
                messageAdapter.notifyDataSetChanged();
                messageRecyclerView.scrollToPosition(messageList.size() - 1);
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * Saves the server messages on screen (not the header or the unread separator) for the next
     * opening of this chat.
     */
    private void saveCacheData() {
        if (chatId == null || chatId.isEmpty() || !isResponseDataShowing || IS_CACHE_DATA_SHOWING) return;
        List<Message> messages = new ArrayList<>();
        for (Message message : messageList) {
            if (message.getId() != null && !UNREAD_MESSAGE_ID.equals(message.getId())) messages.add(message);
        }
        cacheManager.putAsync("conversation_cache" + chatId + selfUid, messages.toArray(new Message[0]), Message[].class, null);
    }
}
