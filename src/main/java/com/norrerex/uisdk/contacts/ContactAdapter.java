package com.norrerex.uisdk.contacts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.common.adapter.OnlineContactAdapter;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.placeholder.ProgressViewHolder;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the contacts screen in its three modes: friends, blocked users and the new group
 * page. Rows are User items; on the friends page row 0 may be the online friends list itself,
 * shown as a horizontal strip, and the last row may be a "load_more" or "retry_request" marker.
 */
public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CONTACT = 1;

    private static final int ONLINE_CONTACTS = 2;

    private static final int VIEW_PROGRESS = 3;

    private Context mContext;

    /**
     * The caller's list, not a copy: callers change it and then notify.
     */
    private List<Object> mContactList;

    /**
     * On the new group page a tap selects or unselects the user before the listener hears of it.
     */
    private boolean isNewConversationPage;

    /**
     * Blocked users never show an online state.
     */
    private boolean isBlockedContacts;

    private OnItemClickListener mOnItemClickListener;

    private OnRetryClickListener mOnRetryClickListener;

    private ImageLoader mImageLoader;

    public ContactAdapter(Context context, boolean isNewConversationPage, boolean isBlockedContacts,
                          OnItemClickListener listener, OnRetryClickListener retryClickListener) {
        this.mContext = context;
        this.isNewConversationPage = isNewConversationPage;
        this.isBlockedContacts = isBlockedContacts;
        this.mOnItemClickListener = listener;
        this.mOnRetryClickListener = retryClickListener;
        this.mImageLoader = new ImageLoader(mContext);
    }

    /**
     * Keeps the given reference rather than a copy, and refreshes every row.
     */
    public void update(List<Object> contactList) {
        mContactList = contactList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list; changes made through it show only after a notify call.
     */
    public List<Object> getAdapterList() {
        return mContactList;
    }

    /**
     * Keeps, in the adapter's own list, only the users whose name contains the lower-case query
     * and who are not among the excluded users; markers and the online row are dropped too.
     */
    public void filter(String lowerCaseQuery, List<User> excludedParticipants) {
        Iterator<Object> iterator = mContactList.iterator();
        while (iterator.hasNext()) {
            Object row = iterator.next();
            if (!(row instanceof User) || !((User) row).getDisplayName().toLowerCase().contains(lowerCaseQuery)
                    || (excludedParticipants != null && excludedParticipants.contains(row))) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mContactList == null ? 0 : mContactList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object row = mContactList.get(position);
        if (row instanceof User) {
            return CONTACT;
        } else if (row instanceof List) {
            return ONLINE_CONTACTS;
        }
        return VIEW_PROGRESS;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case CONTACT:
                return new ItemViewHolder(inflater.inflate(R.layout.pm_recent_conversation_list, parent, false));
            case ONLINE_CONTACTS:
                View onlineView = inflater.inflate(R.layout.pm_contact_online_row, parent, false);
                RecyclerView onlineRecyclerView = onlineView.findViewById(R.id.online_recycler_view);
                onlineRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                // The strip's own adapter is set when the row is bound.
                return new RecyclerView.ViewHolder(onlineView) {
                };
            default:
                return new ProgressViewHolder(inflater.inflate(R.layout.pm_list_progress_item, parent, false));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending picture load so it cannot land in this view after it is reused.
        if (holder instanceof ItemViewHolder) {
            mImageLoader.cancelRequest(((ItemViewHolder) holder).ivProfile);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case ONLINE_CONTACTS:
                // The row is the online friends list itself, so the strip shows its current content.
                RecyclerView onlineRecyclerView = holder.itemView.findViewById(R.id.online_recycler_view);
                onlineRecyclerView.setAdapter(new OnlineContactAdapter(mContext, (List<User>) mContactList.get(position)));
                break;
            case VIEW_PROGRESS:
                ((ProgressViewHolder) holder).inflateViewData(mContext, holder.getAdapterPosition(),
                        (String) mContactList.get(position), mOnRetryClickListener);
                break;
            default:
                bindContact((ItemViewHolder) holder, (User) mContactList.get(position));
        }
    }

    private void bindContact(final ItemViewHolder holder, User user) {
        // The literal text "null" counts as no image, and a user who blocked us shows initials.
        if (user.getProfileImageUrl() != null && !user.getProfileImageUrl().isEmpty()
                && !user.getProfileImageUrl().equals("null") && !user.isBlockedByReceiver()) {
            holder.ivProfile.hideText();
            mImageLoader.setUserImage(user.getProfileImageUrl(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp),
                    mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp), holder.ivProfile);
        } else {
            holder.ivProfile.showText(user.getDisplayName(), user.getProfileColor());
        }

        holder.tvName.setText(user.getDisplayName());

        // The badge on the picture is a tick for a user picked on the new group page, otherwise
        // the online dot.
        if (user.isContactSelected()) {
            holder.ivStatus.setImageResource(R.drawable.pm_ic_status_sent_18dp);
            holder.ivStatus.setColorFilter(ContextCompat.getColor(mContext, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP);
            holder.ivStatus.setVisibility(View.VISIBLE);
        } else if (!isBlockedContacts && user.isOnline() && user.canShowOnlineStatus()
                && NorrerexUI.getInstance().isEnableUserOnlineIndicator()) {
            holder.ivStatus.setImageResource(R.drawable.pm_ic_circle);
            holder.ivStatus.setColorFilter(ContextCompat.getColor(mContext, R.color.pm_light_green), PorterDuff.Mode.SRC_ATOP);
            holder.ivStatus.setVisibility(View.VISIBLE);
        } else {
            holder.ivStatus.setVisibility(View.GONE);
        }

        // The position is read at tap time, so it follows rows that moved after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position < 0) return;
                if (isNewConversationPage) {
                    User tappedUser = (User) mContactList.get(position);
                    tappedUser.setContactSelected(!tappedUser.isContactSelected());
                    notifyItemChanged(position);
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(position);
                }
            }
        });
    }

    /**
     * A person row of pm_recent_conversation_list with only the picture, its badge and the name.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.user_image)
        CircularImageView ivProfile;

        @BindView(R.id.online_icon)
        CircularImageView ivStatus;

        @BindView(R.id.user_name)
        TextView tvName;

        @BindView(R.id.chatMessage)
        TextView tvMessage;

        @BindView(R.id.conversationTime)
        TextView tvTime;

        ItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // With no message or time line the name sits in the middle of the row.
            tvMessage.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) tvName.getLayoutParams();
            nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
            tvName.setLayoutParams(nameParams);
        }
    }
}
