/*
 * Shows mention suggestions as rows of name and avatar, reusing the recent conversation row layout
 * with its message and time hidden. Only TagUser entries are drawn, and other entries are skipped
 * both at bind and at click. The avatar is loaded from the profile image URL, or drawn as the name
 * in the profile color when there is no usable URL or the user is blocked by the receiver. A tap
 * trims the user's display name and passes the user to the listener, and recycled rows cancel
 * their pending image request.
 */
package com.norrerex.uisdk.spyGlass;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.conversation.model.TagUser;
import com.norrerex.uisdk.interfaces.OnUserSelectedListener;
import com.norrerex.uisdk.spyGlass.suggestions.interfaces.Suggestible;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PersonMentionAdapter extends RecyclerView.Adapter<PersonMentionAdapter.ItemViewHolder> {

    private Context mContext;
    private ImageLoader imageLoader;
    /**
     * Replaced whole by updateList, not merged. The same list is read by getItemCount, by binding
     * and by click handling.
     */
    private List<? extends Suggestible> suggestions = new ArrayList<>();
    private OnUserSelectedListener mUserSelectedListener;

    public PersonMentionAdapter(Context context, List<? extends Suggestible> suggestions, OnUserSelectedListener onUserSelectedListener) {
        this.mContext = context;
        this.suggestions = suggestions;
        this.mUserSelectedListener = onUserSelectedListener;
        // One loader is shared by all holders, which use it both to load and to cancel.
        imageLoader = new ImageLoader(mContext);
    }

    public void updateList(List<? extends Suggestible> suggestions) {
        this.suggestions = suggestions;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_recent_conversation_list, parent, false);
        return new ItemViewHolder(mContext, itemView, imageLoader);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder itemViewHolder, int position) {
        Suggestible suggestible = suggestions.get(position);
        // Any other Suggestible type leaves the row untouched.
        if (!(suggestible instanceof TagUser)) return;
        final TagUser currentUser = (TagUser) suggestible;

        itemViewHolder.tvTitle.setText(currentUser.getDisplayName());

        // The literal string "null" counts as no URL, as do null and empty. A blocked user with a
        // valid URL still gets the text avatar.
        if (currentUser.getProfileImageUrl() != null && !currentUser.getProfileImageUrl().isEmpty()
                && !currentUser.getProfileImageUrl().equals("null") && !currentUser.isBlockedByReceiver()) {
            itemViewHolder.ivUser.hideText();
            // Loads at the holder's square size, with both width and height taken from its height,
            // and uses the empty person drawable as placeholder.
            imageLoader.setImageUrl(currentUser.getProfileImageUrl(), R.drawable.pm_person_image_empty,
                    itemViewHolder.getHeight(), itemViewHolder.getHeight(), itemViewHolder.ivUser);
        } else {
            itemViewHolder.ivUser.showText(currentUser.getDisplayName(), currentUser.getProfileColor());
        }


        itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is looked up at click time, so a list swapped by updateList is the one
                // read. A tap before the next layout (no position yet) or on a row whose entry is
                // no TagUser is ignored.
                int position = itemViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || !(suggestions.get(position) instanceof TagUser)) return;
                final TagUser tagUser = (TagUser) suggestions.get(position);

                if (mUserSelectedListener != null) {
                    // The trimmed name is stored back on the TagUser itself, so later reads of
                    // that object see it trimmed.
                    tagUser.setDisplayName(tagUser.getDisplayName().trim());
                    mUserSelectedListener.onUserSelected(tagUser);
                }
            }
        });
    }

    //cancelling image call here
    @Override
    public void onViewRecycled(@NonNull ItemViewHolder holder) {
        super.onViewRecycled(holder);
        holder.cleanup();
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        public View container;
        /**
         * Avatar side in pixels, set to the 40dp dimension. It stays 0 if the row has no
         * user_image view.
         */
        int height;
        ImageLoader imageLoader;
        @BindView(R.id.conversationTime)
        TextView tvTime;
        @BindView(R.id.user_info)
        View userInfoView;
        @BindView(R.id.separator)
        View separator;
        @BindView(R.id.user_image)
        CircularImageView ivUser;
        @BindView(R.id.user_name)
        TextView tvTitle;
        @BindView(R.id.chatMessage)
        TextView tvMsg;

        ItemViewHolder(Context mContext, View itemView, ImageLoader imageLoader) {
            super(itemView);
            this.container = itemView;
            this.imageLoader = imageLoader;
            ButterKnife.bind(this, itemView);

            // Centers the name vertically, since the message line is hidden below.
            if (tvTitle != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                tvTitle.setLayoutParams(params);
            }

            // Message and time are hidden once per holder, and no bind shows them again.
            tvMsg.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);

            if (ivUser != null) {
                ViewGroup.LayoutParams layoutParams = ivUser.getLayoutParams();
                ivUser.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.pm_caption_font_size));
                separator.setVisibility(View.GONE);
                userInfoView.setPadding(0, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_4dp),
                        0, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_4dp));
                height = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_40dp);
                // The avatar becomes a square of height pixels, the same size passed to the image
                // loader at bind.
                layoutParams.width = layoutParams.height = height;
            }
        }

        private int getHeight() {
            return height;
        }

        private void cleanup() {
            // Skipped when the row has no avatar view, matching the null check in the constructor.
            if (ivUser != null) {
                imageLoader.cancelRequest(ivUser);
            }
        }
    }
}
