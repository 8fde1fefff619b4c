/*
 * Feeds a RecyclerView from one mixed list: Conversation entries become group rows, and every
 * other entry becomes a progress row whose value is read as error text. An adapter built with the
 * two-argument constructor stays in placeholder mode for its lifetime, so every row inflates the
 * shimmer layout whatever the list holds. Binding a group row fills its icon, title, active time
 * and member count and wires row and icon clicks to the item listener and the profile dialog. When
 * a group row is recycled, its pending image request is cancelled through the same ImageLoader
 * that started it.
 */
package com.norrerex.uisdk.groups;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.ProfileDialog;
import com.norrerex.uisdk.ui.placeholder.ProgressViewHolder;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of Groups
 */
public class GroupChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;

    /**
     * Holds Conversation entries for group rows and String or null entries for progress rows;
     * getItemViewType picks the row type from the entry's class.
     */
    private List<Object> mConversationList = new ArrayList<>();

    private static final int GROUP_CONVERSATION_LIST = 1;

    private static final int GROUP_SHIMMERING_ITEM = 2;

    static final int VIEW_PROGRESS = 3;

    private ProfileDialog profileDialog;

    /**
     * Set only by the two-argument constructor and never cleared, so it fixes the row type for
     * that adapter's lifetime.
     */
    private boolean isGroupShimmer = false;

    private OnItemClickListener mOnItemClickListener;

    private OnRetryClickListener mOnRetryClickListener;

    /**
     * Created once and handed to each group holder, so the loader that started a row's image
     * request is also the one that cancels it.
     */
    private ImageLoader mImageLoader;

    /**
     * Constructor to set values
     *
     * @param context           - Context
     * @param mConversationList - List of conversations
     */
    public GroupChatAdapter(Context context, List<Object> mConversationList) {
        // Listeners, image loader and dialog stay null here; shimmer rows match no case in
        // onBindViewHolder, so nothing reads them.
        this.mContext = context;
        this.mConversationList = mConversationList;
        isGroupShimmer = true;
    }

    /**
     * Constructor to set values
     *
     * @param context           - Context
     * @param mConversationList - List of conversations
     * @param listener          - OnItemClickListener
     */
    public GroupChatAdapter(Context context, List<Object> mConversationList, OnItemClickListener listener,
                            OnRetryClickListener retryClickListener) {
        this.mContext = context;
        this.mConversationList = mConversationList;
        this.mOnItemClickListener = listener;
        this.mOnRetryClickListener = retryClickListener;

        mImageLoader = new ImageLoader(mContext);
        profileDialog = new ProfileDialog(mContext);
    }

    @Override
    public int getItemCount() {
        return mConversationList.size();
    }

    /**
     * Returns the adapter's own list reference, so a caller that changes it must notify the
     * adapter itself.
     */
    public List<Object> getAdapterList() {
        return mConversationList;
    }

    /**
     * Update the list and refresh adapter
     *
     * @param groups - list of conversations
     */
    public void update(List<Object> groups) {
        // Swaps in the new list reference rather than copying it, then redraws every row.
        mConversationList = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, the list [Conversation, "Network error", null] yields types 1, 3, 3 outside
        // shimmer mode, and 2, 2, 2 inside it.
        if (isGroupShimmer) {
            return GROUP_SHIMMERING_ITEM;
        } else {
            if (mConversationList.get(position) != null && mConversationList.get(position) instanceof Conversation) {
                return GROUP_CONVERSATION_LIST;
            } else return VIEW_PROGRESS;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case GROUP_CONVERSATION_LIST:
                View groupView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pm_groups_list, parent, false);
                viewHolder = new ItemViewHolder(groupView, mImageLoader);
                break;
            case GROUP_SHIMMERING_ITEM:
                View shimmeringItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pm_group_list_placeholder, parent, false);
                // ViewHolder is abstract, so the placeholder uses an empty anonymous subclass with
                // no binding.
                viewHolder = new RecyclerView.ViewHolder(shimmeringItemView) {
                };
                break;
            // Reached for VIEW_PROGRESS, the only other type getItemViewType returns.
            default:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_list_progress_item, parent, false);
                viewHolder = new ProgressViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).cleanup();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Reads the type the holder was created for; the shimmer type matches no case, so
        // placeholders are left as inflated.
        int type = holder.getItemViewType();
        switch (type) {
            case GROUP_CONVERSATION_LIST:
                populateConversationData(holder, position);
                break;
            case VIEW_PROGRESS:
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                // Non-Conversation entries must be String or null, otherwise this cast throws
                // ClassCastException.
                String errorText = (String) mConversationList.get(position);
                progressViewHolder.inflateViewData(mContext, holder.getAdapterPosition(), errorText, mOnRetryClickListener);
                break;
        }
    }

    private void populateConversationData(@NonNull final RecyclerView.ViewHolder holder, int position) {
        Conversation conversation = ((Conversation) mConversationList.get(position));
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        // The remote image is used only when the URL is non-null, non-empty and not the literal
        // text "null"; otherwise the title is drawn on the conversation's profile color.
        if (!(conversation.getProfileImage() == null
                || conversation.getProfileImage().isEmpty()
                || conversation.getProfileImage().equals("null"))) {

            // Hides text a recycled row may still show from an earlier conversation without an
            // image.
            itemViewHolder.ivGroupIcon.hideText();

            // The width dimension is passed for both sizes, so the requested image is square.
            mImageLoader.setImageUrl(conversation.getProfileImage(),
                    R.drawable.pm_group_default_image,
                    mContext.getResources().getDimensionPixelSize(R.dimen.pm_user_image_width),
                    mContext.getResources().getDimensionPixelSize(R.dimen.pm_user_image_width),
                    itemViewHolder.ivGroupIcon);
        } else {
            itemViewHolder.ivGroupIcon.showText(conversation.getTitle(), conversation.getProfileColor());
        }

        itemViewHolder.tvGroupTitle.setText(conversation.getTitle());

        // The same three checks as the image URL; INVISIBLE rather than GONE keeps the row layout
        // from shifting.
        if (conversation.getGroupUpdatedTime() != null && !conversation.getGroupUpdatedTime().isEmpty() && !conversation.getGroupUpdatedTime().equals("null")) {
            itemViewHolder.tvLastActiveTime.setVisibility(View.VISIBLE);
            itemViewHolder.tvLastActiveTime.setText(String.format(mContext.getResources().getString(R.string.pm_active_time_text), mContext.getResources().getString(R.string.pm_active), conversation.getGroupUpdatedTime()));
        } else {
            itemViewHolder.tvLastActiveTime.setVisibility(View.INVISIBLE);
        }

        if (conversation.getMemberCount() != 0) {
            itemViewHolder.tvGroupMembers.setText(String.format(mContext.getResources().getString(R.string.pm_members_count_text), conversation.getMemberCount()));
        } else {
            // A recycled row must not keep the previous group's count.
            itemViewHolder.tvGroupMembers.setText("");
        }

        // Both listeners read the adapter position at click time, not at bind time, so they follow
        // the rows that moved since binding. A row being removed or rebound reports -1 and is
        // ignored.
        itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null && holder.getAdapterPosition() >= 0) {
                    mOnItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });

        itemViewHolder.ivGroupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileDialog != null && holder.getAdapterPosition() >= 0) {
                    // The conversation is looked up at click time, so the dialog shows the entry
                    // now at this row's position.
                    Conversation conversation = ((Conversation) mConversationList.get(holder.getAdapterPosition()));
                    profileDialog.displayProfileDialog(conversation.getTitle(),
                            conversation.getProfileColor(), conversation, null);
                }
            }
        });
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    /**
     * Ids equal positions, so when stable ids are enabled an id follows the row position rather
     * than the conversation.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the views of one group row; the fields are optional bindings and may stay null when
     * the layout lacks them.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.group_image)
        @Nullable
        CircularImageView ivGroupIcon;

        @BindView(R.id.group_title)
        @Nullable
        TextView tvGroupTitle;

        @BindView(R.id.activeTime)
        @Nullable
        TextView tvLastActiveTime;

        @BindView(R.id.groupMembers)
        @Nullable
        TextView tvGroupMembers;

        /**
         * The inflated row root, used as the click target for the whole row.
         */
        public View container;

        ImageLoader imageLoader;

        /**
         * Constructor to set values
         */
        ItemViewHolder(View container, ImageLoader imageLoader) {
            super(container);
            this.container = container;
            this.imageLoader = imageLoader;
            // Fills the annotated fields from the row layout; it must run after super so the
            // holder is fully constructed.
            ButterKnife.bind(this, container);
        }

        /**
         * Cancel image requests
         */
        private void cleanup() {
            // Skips the cancel when the icon view was absent from the layout.
            if (ivGroupIcon != null) {
                imageLoader.cancelRequest(ivGroupIcon);
            }
        }
    }
}
