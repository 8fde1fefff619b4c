package com.norrerex.uisdk.conversation.adapter;

import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Message;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.conversation.view.ConversationMessageView;
import com.norrerex.uisdk.interfaces.OnMediaMapUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the messages of one conversation. Each row is a ConversationMessageView that draws
 * the message itself; the adapter picks the row layout, hands the activity in as every listener
 * and keeps the audio players the rows create.
 */
public class ConversationMessageAdapter extends RecyclerView.Adapter<ConversationMessageViewHolder> implements OnMediaMapUpdateListener {

    private static final int VIEW_HEADER = 0;
    private static final int VIEW_MESSAGE = 1;
    private static final int VIEW_UNREAD = 2;
    private static final int VIEW_META = 3;

    /**
     * Messages picked in multi-select; rows holding one of them are drawn highlighted.
     */
    public static List<Message> selectedMessages = new ArrayList<>();
    /**
     * Progress updaters of playing audio rows, by the row's handler, so they can be cancelled.
     */
    public static Map<Handler, Runnable> mediaPlayerHandlers = new HashMap<>();
    /**
     * Position of the audio row that is playing, 0 when none is.
     */
    public static int PLAYING_PLAYER_POSITION;

    private ConversationActivity activity;
    private List<Message> chat;
    // Prepared audio players by list position, filled by the rows through onMediaMapUpdate so a
    // rebound row reuses its player.
    private Map<Integer, MediaPlayer> mediaPlayerMap = new HashMap<>();

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show after a notify call.
     */
    public ConversationMessageAdapter(ConversationActivity activity, List<Message> chat) {
        this.activity = activity;
        this.chat = chat;
    }

    @NonNull
    @Override
    public ConversationMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ConversationMessageView itemView;
        if (viewType == VIEW_HEADER) {
            // Built without attributes the view merges no layout and binds no child views, so the
            // header row is empty; bound to the message layout, its header message (no owner)
            // would fail at the time stamp.
            itemView = new ConversationMessageView(parent.getContext(), null);
        } else {
            int layout = viewType == VIEW_UNREAD ? R.layout.pm_conversation_message_item_unread
                    : viewType == VIEW_META ? R.layout.pm_conversation_message_item_meta : R.layout.pm_conversation_message_item;
            itemView = (ConversationMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        return new ConversationMessageViewHolder(itemView, chat);
    }

    /**
     * Index 0 is the header entry the presenter always puts first. The unread separator gets a
     * row with the banner only, a metadata message a row with its meta text and missed-call card.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_HEADER;
        }
        if (chat.get(position).isMetaDataMessage()) {
            return VIEW_META;
        }
        return chat.get(position).getAttachmentType().equals("unread_message_id") ? VIEW_UNREAD : VIEW_MESSAGE;
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationMessageViewHolder holder, int position) {
        holder.bind(position, chat.get(position), mediaPlayerMap, activity, activity, activity, activity, activity,
                activity, this, activity, activity, this, activity);

        // A metadata row shows the missed-call card's half of the user's side of the call: the
        // callee owns the line.
        View ownCallCard = holder.itemView.findViewById(R.id.this_user_call_card);
        if (ownCallCard != null) {
            boolean isCallee = Norrerex.getInstance().getCurrentUserId().equals(chat.get(position).getOwnerId());
            ownCallCard.setVisibility(isCallee ? View.VISIBLE : View.GONE);
            holder.itemView.findViewById(R.id.other_user_call_card).setVisibility(isCallee ? View.GONE : View.VISIBLE);
        }

        // Own messages stand at the end in the sent colours, the others at the start in the
        // received colours, both from the UI configuration.
        View bubble = holder.itemView.findViewById(R.id.messageLayout);
        TextView body = holder.itemView.findViewById(R.id.message);
        if (bubble != null && body != null) {
            boolean isOwn = Norrerex.getInstance().getCurrentUserId().equals(chat.get(position).getOwnerId());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubble.getLayoutParams();
            int gap = Math.max(params.leftMargin, params.rightMargin);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, isOwn ? 0 : RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_START, isOwn ? 0 : RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isOwn ? RelativeLayout.TRUE : 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_END, isOwn ? RelativeLayout.TRUE : 0);
            params.leftMargin = isOwn ? gap : 0;
            params.rightMargin = isOwn ? 0 : gap;
            params.setMarginStart(params.leftMargin);
            params.setMarginEnd(params.rightMargin);
            bubble.setLayoutParams(params);
            NorrerexUI ui = NorrerexUI.getInstance();
            bubble.setBackgroundColor(isOwn ? ui.getSentMessageBgColor() : ui.getReceivedMessageBgColor());
            body.setTextColor(isOwn ? ui.getSentMessageTextColor() : ui.getReceivedMessageTextColor());
            // The owner's name heads only the others' bubbles.
            holder.itemView.findViewById(R.id.user_name).setVisibility(isOwn ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return chat.size();
    }

    @Override
    public void onMediaMapUpdate(Integer position, MediaPlayer mediaPlayer) {
        mediaPlayerMap.put(position, mediaPlayer);
    }

    /**
     * Stops and frees every audio player and cancels the pending progress updates, for when the
     * conversation closes. The statics are cleared too, since they outlive this adapter.
     */
    public void releaseMediaPlayers() {
        for (MediaPlayer mediaPlayer : mediaPlayerMap.values()) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayerMap.clear();
        for (Map.Entry<Handler, Runnable> entry : mediaPlayerHandlers.entrySet()) {
            entry.getKey().removeCallbacks(entry.getValue());
        }
        mediaPlayerHandlers.clear();
        PLAYING_PLAYER_POSITION = 0;
    }
}
