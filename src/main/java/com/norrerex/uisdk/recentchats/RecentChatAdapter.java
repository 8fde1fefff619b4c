package com.norrerex.uisdk.recentchats;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnLongClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.ProfileDialog;
import com.norrerex.uisdk.ui.placeholder.ProgressViewHolder;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.List;

/**
 * Adapter for the list of recent conversations, one-to-one chats and groups alike. Each row shows
 * the chat's picture, title, last message (or who is typing), time of last activity and unread
 * count.
 */
public class RecentChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int RECENT_CONVERSATION = 1;

    private static final int VIEW_PROGRESS = 3;

    private Context mContext;

    /**
     * Holds Conversation rows plus, at the tail, a "load_more" or "retry_request" String marker;
     * this is the caller's list object, not a copy.
     */
    private List<Object> mConversationList;

    private OnItemClickListener mOnItemClickListener;

    private OnLongClickListener mOnLongClickListener;

    private OnRetryClickListener mOnRetryClickListener;

    private ImageLoader mImageLoader;

    private ProfileDialog profileDialog;

    /**
     * Constructor to set values
     *
     * @param context            - Context
     * @param conversationList   - list of conversations, shared with the caller
     * @param listener           - tap on a chat
     * @param longClickListener  - long press on a chat (its options)
     * @param retryClickListener - tap on the retry row
     */
    public RecentChatAdapter(Context context, List<Object> conversationList, OnItemClickListener listener,
                             OnLongClickListener longClickListener, OnRetryClickListener retryClickListener) {
        this.mContext = context;
        this.mConversationList = conversationList;
        this.mOnItemClickListener = listener;
        this.mOnLongClickListener = longClickListener;
        this.mOnRetryClickListener = retryClickListener;

        mImageLoader = new ImageLoader(mContext);
        profileDialog = new ProfileDialog(mContext);
    }

    @Override
    public int getItemCount() {
        return mConversationList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Conversation is the progress/retry marker row.
        return mConversationList.get(position) instanceof Conversation ? RECENT_CONVERSATION : VIEW_PROGRESS;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == RECENT_CONVERSATION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pm_recent_conversation_list, parent, false);
            return new ItemViewHolder(mContext, view, mImageLoader);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_list_progress_item, parent, false);
        return new ProgressViewHolder(v);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending picture load so it cannot land in this view after it is reused for
        // another chat.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).cleanup();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_PROGRESS) {
            // "load_more" shows the spinner, "retry_request" the retry row.
            ((ProgressViewHolder) holder).inflateViewData(mContext, holder.getAdapterPosition(),
                    (String) mConversationList.get(position), mOnRetryClickListener);
            return;
        }

        Conversation conversation = (Conversation) mConversationList.get(position);
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        // The literal text "null" counts as no image, the same as null or empty.
        if (conversation.getProfileImage() != null && !conversation.getProfileImage().isEmpty()
                && !conversation.getProfileImage().equals("null")) {
            itemViewHolder.ivProfile.hideText();
            mImageLoader.setImageUrl(conversation.getProfileImage(),
                    conversation.isGroupChat() ? R.drawable.pm_group_default_image : R.drawable.pm_person_image_empty,
                    mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp),
                    mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp), itemViewHolder.ivProfile);
        } else {
            itemViewHolder.ivProfile.showText(conversation.getTitle(), conversation.getProfileColor());
        }

        itemViewHolder.tvTitle.setText(conversation.getTitle());

        // Only a one-to-one chat has an online dot: the other user online and allowed to be shown.
        User receiver = conversation.getReceiverUserModel();
        boolean isOnline = !conversation.isGroupChat() && receiver != null && receiver.isOnline()
                && receiver.canShowOnlineStatus() && NorrerexUI.getInstance().isEnableUserOnlineIndicator();
        itemViewHolder.ivOnlineIcon.setVisibility(isOnline ? View.VISIBLE : View.GONE);

        // Who is typing replaces the last message while it lasts.
        if (NorrerexUI.getInstance().isShowTypingIndicator() && conversation.getTypingText() != null
                && !conversation.getTypingText().isEmpty()) {
            itemViewHolder.tvMessage.setText(conversation.getTypingText());
            itemViewHolder.tvMessage.setTextColor(ContextCompat.getColor(mContext, R.color.themeButtonColor));
        } else {
            itemViewHolder.tvMessage.setText(getLastMessageText(conversation));
            itemViewHolder.tvMessage.setTextColor(ContextCompat.getColor(mContext, R.color.pm_secondary_text_color));
        }

        // Each optional view is set in both branches, because a reused holder keeps whatever state
        // the previous row left.
        String time = conversation.getGroupUpdatedTime();
        if (time != null) {
            itemViewHolder.tvTime.setVisibility(View.VISIBLE);
            itemViewHolder.tvTime.setText(time);
        } else {
            itemViewHolder.tvTime.setVisibility(View.GONE);
        }

        if (NorrerexUI.getInstance().isShowUnreadMsgCountInRecentChat() && conversation.getNewMessageCount() > 0) {
            itemViewHolder.tvUnreadCount.setVisibility(View.VISIBLE);
            itemViewHolder.tvUnreadCount.setText(String.valueOf(conversation.getNewMessageCount()));
        } else {
            itemViewHolder.tvUnreadCount.setVisibility(View.GONE);
        }

        // Listeners read the adapter position at click time, so they follow rows that moved after
        // binding.
        itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(itemViewHolder.getAdapterPosition());
                }
            }
        });

        itemViewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The chat options can be turned off by the host app.
                if (mOnLongClickListener != null && NorrerexUI.getInstance().isEnableRecentChatOptions()) {
                    mOnLongClickListener.onLongClick(itemViewHolder.getAdapterPosition());
                }
                return true;
            }
        });

        itemViewHolder.ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the conversation up again at click time instead of reusing the one captured
                // during binding.
                Conversation conversation = (Conversation) mConversationList.get(itemViewHolder.getAdapterPosition());
                profileDialog.displayProfileDialog(conversation.getTitle(),
                        conversation.getProfileColor(), conversation, null);
            }
        });
    }

    /**
     * The last message as one line: a metadata line as sent, text with its mentions filled in,
     * other kinds by their name. Empty when the chat has no message.
     */
    private String getLastMessageText(Conversation conversation) {
        Message message = conversation.getLastMessage();
        if (message == null) {
            return "";
        }
        if (message.isMetaDataMessage()) {
            return message.getMetaMessage();
        }
        switch (message.getAttachmentType()) {
            case "image":
                return mContext.getResources().getString(R.string.pm_take_photo);
            case "video":
                return mContext.getResources().getString(R.string.pm_take_video);
            case "audio":
                return mContext.getResources().getString(R.string.pm_audio);
            case "gif":
                return mContext.getResources().getString(R.string.pm_gif);
            case "sticker":
                return mContext.getResources().getString(R.string.pm_sticker);
            case "location":
                return message.getLocationTitle() != null ? message.getLocationTitle()
                        : mContext.getResources().getString(R.string.pm_unnamed_location);
            default:
                // Bodies are sent HTML-encoded, with "%s" where a member is mentioned.
                message.processBody(conversation.getMembersListMap());
                return Html.fromHtml(message.getBody()).toString();
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.user_image)
        CircularImageView ivProfile;

        @BindView(R.id.online_icon)
        CircularImageView ivOnlineIcon;

        @BindView(R.id.user_name)
        TextView tvTitle;

        @BindView(R.id.chatMessage)
        TextView tvMessage;

        @BindView(R.id.conversationTime)
        TextView tvTime;

        @BindView(R.id.callStatus)
        TextView tvUnreadCount;

        View container;

        ImageLoader imageLoader;

        ItemViewHolder(Context context, View container, ImageLoader imageLoader) {
            super(container);
            this.container = container;
            this.imageLoader = imageLoader;
            ButterKnife.bind(this, container);

            ivOnlineIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_light_green), PorterDuff.Mode.SRC_ATOP));
            // The slot under the time holds the unread count, in the theme colour.
            tvUnreadCount.setTextColor(ContextCompat.getColor(context, R.color.themeButtonColor));
        }

        /**
         * Cancel image requests
         */
        private void cleanup() {
            imageLoader.cancelRequest(ivProfile);
        }
    }
}
