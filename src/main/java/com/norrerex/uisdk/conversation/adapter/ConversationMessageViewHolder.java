/*
 * Holds one message row of the conversation list and hands all of its drawing to a
 * ConversationMessageView. The holder keeps the view it was built with and a reference to the
 * whole message list. Each bind call passes the row's position and message, the shared map of
 * media players, the listeners, that list, the adapter and the activity on to display in one call.
 * The view itself does all layout and event wiring.
 */
package com.norrerex.uisdk.conversation.adapter;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;

import com.norrerex.apisdk.model.Message;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.conversation.view.ConversationMessageView;
import com.norrerex.uisdk.interfaces.MemberListListener;
import com.norrerex.uisdk.interfaces.OnDownloadClickListener;
import com.norrerex.uisdk.interfaces.OnGifPlayListener;
import com.norrerex.uisdk.interfaces.OnMediaMapUpdateListener;
import com.norrerex.uisdk.interfaces.OnMessageRetryClickListener;
import com.norrerex.uisdk.interfaces.OnQuoteMessageClickListener;
import com.norrerex.uisdk.interfaces.OnRequestPermissionListener;
import com.norrerex.uisdk.interfaces.OnSongPlay;
import com.norrerex.uisdk.interfaces.OnVideoVoiceCardListner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ConversationMessageViewHolder extends RecyclerView.ViewHolder {
    private final ConversationMessageView conversationMessageView;
    /**
     * The constructor replaces this empty list with the caller's own list object, not a copy. So
     * display sees any later additions or removals made to that list.
     */
    private List<Message> chat=new ArrayList<>();

    ConversationMessageViewHolder(ConversationMessageView itemView, List<Message> chat_) {
        super(itemView);
        this.conversationMessageView = itemView;
        this.chat=chat_;
    }

    /**
     * Called each time the row is reused for another position. The holder keeps no per-row state,
     * so everything the view needs must come through these arguments, including the player map
     * keyed by integer. The order differs from display, which takes the message list between the
     * download listener and the video-voice-card listener.
     */
    void bind(int position, Message message, Map<Integer, MediaPlayer> mediaPlayerHashMap, OnSongPlay onSongPlay,
              OnMessageRetryClickListener onMessageRetryClickListener,
              OnRequestPermissionListener onRequestPermissionListener, OnGifPlayListener onGifPlayListener,
              OnQuoteMessageClickListener onQuoteMessageClickListener, MemberListListener onMemberListListener,
              OnMediaMapUpdateListener onMediaMapUpdateListener, OnDownloadClickListener onDownloadClickListener,
              OnVideoVoiceCardListner onVideoVoiceCardListner, ConversationMessageAdapter conversationMessageAdapter,
              ConversationActivity conversationActivity) {
        conversationMessageView.display(position, message, mediaPlayerHashMap, onSongPlay,
                onMessageRetryClickListener, onRequestPermissionListener, onGifPlayListener,
                onQuoteMessageClickListener, onMemberListListener, onMediaMapUpdateListener,
                onDownloadClickListener, chat, onVideoVoiceCardListner, conversationMessageAdapter,
                conversationActivity);
    }
}
