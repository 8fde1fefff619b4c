/*
 * Feeds a RecyclerView with contact rows in one of three set-ups chosen by constructor: the online
 * browse list, where tapping a row opens a conversation and a green dot marks online users; a user
 * list whose icon becomes a remove button; and a list of picked search items, read only when its
 * flag is true, with the same remove button. Every row uses one layout, which ItemViewHolder
 * restyles once at creation from isOnlinePage. onBindViewHolder then fills image, name and icon
 * for each position, and remove taps are reported to the listener by adapter position.
 */
package com.norrerex.uisdk.common.adapter;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.search.model.SearchList;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.List;

public class OnlineContactAdapter extends RecyclerView.Adapter {

    private List<User> mBrowseList;
    private List<SearchList> mSearchList;
    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * Receives the adapter position of a row whose remove icon is tapped; when it is null those
     * taps do nothing.
     */
    private OnItemClickListener removeListener;
    /**
     * True only for the first constructor; it decides both the holder's styling at creation and
     * the click behaviour chosen at bind time.
     */
    private boolean isOnlinePage = true;
    /**
     * When true, rows and the count come from mSearchList instead of mBrowseList; only the third
     * constructor can set it.
     */
    private boolean isSelectedView = false;

    public OnlineContactAdapter(Context context, List<User> browseList) {
        this.mContext = context;
        this.mBrowseList = browseList;
        this.mImageLoader = new ImageLoader(mContext);
    }

    public OnlineContactAdapter(Context context, List<User> browseList, OnItemClickListener
            removeListener) {
        this.mContext = context;
        this.mBrowseList = browseList;
        this.removeListener = removeListener;
        this.isOnlinePage = false;
        this.mImageLoader = new ImageLoader(mContext);
    }

    public OnlineContactAdapter(Context context, boolean isSelectedView, List<SearchList>
            searchList, OnItemClickListener removeListener) {
        this.mContext = context;
        this.isSelectedView = isSelectedView;
        this.mSearchList = searchList;
        this.removeListener = removeListener;
        this.isOnlinePage = false;
        this.mImageLoader = new ImageLoader(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // isOnlinePage is passed so the holder resizes and restyles the row once, not on every
        // bind; attach is false because the RecyclerView adds the row itself.
        return new ItemViewHolder(mContext, isOnlinePage, LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pm_online_browse_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        // Set user details.
        if(isSelectedView) {
            // Built from the picked item itself: a group's item has no user.
            final SearchList selected = mSearchList.get(position);
            // The title may hold a search highlight tag, so its plain text is shown.
            String title = Html.fromHtml(selected.getTitle()).toString();

            // The image loads only when the path is non-null, non-empty, not the text "null" in
            // any letter case, and the item is not blocked by the receiver.
            if (selected.getImagePath() != null && !selected.getImagePath()
                    .isEmpty() && !selected.getImagePath().equalsIgnoreCase("null") &&
                    !selected.isBlockedByReceiver()) {
                // Clears initials that a recycled row may still show before the image is set.
                itemViewHolder.ivUserProfile.hideText();
                mImageLoader.setImageUrl(selected.getImagePath(),
                        selected.getPlaceHolder(), itemViewHolder.ivUserProfile);
            } else {
                // With no usable image, the circle shows initials in the item's profile colour.
                itemViewHolder.ivUserProfile.showText(title, selected.getProfileColor());
            }

            // The full title is shown here, while browse rows show only the first word.
            itemViewHolder.tvUserName.setText(title);

            itemViewHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind and reads getAdapterPosition at tap time, so
            // the reported index follows later inserts and removals; it is -1 while the row is
            // being removed.
            itemViewHolder.ivOnlineIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (removeListener != null)
                        removeListener.onItemClick(itemViewHolder.getAdapterPosition());
                }
            });
        } else {
            final User user = mBrowseList.get(position);

            // Same test as the search branch, except the "null" comparison here is case-sensitive;
            // the image is requested at 50dp in pixels for both sides.
            if (user.getProfileImageUrl() != null && !user.getProfileImageUrl().isEmpty() && !user
                    .getProfileImageUrl().equals("null") && !user.isBlockedByReceiver()) {
                itemViewHolder.ivUserProfile.hideText();
                mImageLoader.setUserImage(user.getProfileImageUrl(), mContext.getResources()
                                .getDimensionPixelSize(R.dimen.dimen_50dp),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp),
                        itemViewHolder.ivUserProfile);
            } else {
                itemViewHolder.ivUserProfile.showText(user.getDisplayName(), user.getProfileColor());
            }

            // Only the first word is shown: "  first second " is trimmed and split into ["first",
            // "second"], so the row shows "first". An empty name splits into [""], so name[0]
            // still exists.
            String[] name = user.getDisplayName().trim().split("\\s+");
            itemViewHolder.tvUserName.setText(name[0]);

            // Check online view or not and display online icon.
            if (isOnlinePage) {
                // Both branches set visibility because holders are recycled; leaving one out would
                // keep a dot left over from another user.
                if (user.isOnline()) {
                    itemViewHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.ivOnlineIcon.setVisibility(View.GONE);
                }

                // Only the online page makes the whole row clickable; the other set-ups react to
                // the icon alone.
                itemViewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is checked against the list size at tap time, because the
                        // list can shrink after binding; a row being removed reports -1.
                        if (itemViewHolder.getAdapterPosition() >= 0 && itemViewHolder.getAdapterPosition() < mBrowseList.size()) {
                            User receiverUser = mBrowseList.get(itemViewHolder
                                    .getAdapterPosition());
                            ConversationUtils.startConversationActivity(mContext, receiverUser);
                        }
                    }
                });
            } else {
                // Outside the online page the icon is the remove button styled by the holder, so
                // it is shown for every row.
                itemViewHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
                itemViewHolder.ivOnlineIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (removeListener != null)
                            removeListener.onItemClick(itemViewHolder.getAdapterPosition());
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the same list that onBindViewHolder reads for the current mode.
        if (isSelectedView)
            return mSearchList.size();
        return mBrowseList.size();
    }

    /**
     * Holds one row; the annotated fields are filled by ButterKnife.bind, and mContainer is the
     * row's root view.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.user_image)
        CircularImageView ivUserProfile;
        @BindView(R.id.online_icon)
        CircularImageView ivOnlineIcon;
        @BindView(R.id.owner_name)
        TextView tvUserName;

        View mContainer;

        public ItemViewHolder(Context context, boolean isOnlinePage, View itemView) {
            super(itemView);

            mContainer = itemView;
            // This must run before the styling below, which reads ivOnlineIcon and ivUserProfile.
            ButterKnife.bind(this, itemView);

            // On the online page only the dot's tint changes; size and image come from the layout.
            if (isOnlinePage) {
                ivOnlineIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor
                        (context, R.color.pm_light_green), PorterDuff.Mode.SRC_ATOP));
            } else {
                // Outside the online page every row is given a fixed 70dp width.
                mContainer.getLayoutParams().width = context.getResources()
                        .getDimensionPixelSize(R.dimen.dimen_70dp);

                // The cast requires the icon's parent in pm_online_browse_list to be a
                // RelativeLayout; any other parent type throws ClassCastException.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        ivOnlineIcon.getLayoutParams();
                layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen
                        .dimen_25dp);
                layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp);
                // 35dp margin plus 25dp width gives 60dp, the width the profile image gets below.
                layoutParams.setMargins(context.getResources().getDimensionPixelSize(R
                        .dimen.dimen_35dp), 0, 0, 0);

                ivOnlineIcon.setImageResource(R.drawable.pm_ic_cancel_black_24dp);
                ivOnlineIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor
                        (context, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));
                // The changed size, margin, image and tint all apply to the icon from here on.
                ivOnlineIcon.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParamsProfileView = (RelativeLayout.LayoutParams)
                        ivUserProfile.getLayoutParams();
                layoutParamsProfileView.height = context.getResources().getDimensionPixelSize(R.dimen.dimen_60dp);
                layoutParamsProfileView.width = context.getResources().getDimensionPixelSize(R.dimen.dimen_60dp);
            }
        }
    }
}
