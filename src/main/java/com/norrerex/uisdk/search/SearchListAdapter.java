package com.norrerex.uisdk.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnVoiceVideoCallClickListener;
import com.norrerex.uisdk.search.model.SearchList;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.placeholder.ProgressViewHolder;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the search screen: people and groups as SearchList rows, with their matched text
 * highlighted, a tick on rows picked for sharing and, when asked, call buttons on people. A null
 * row is the loading row shown while a search is still running.
 */
public class SearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SEARCH_ITEM = 1;

    private static final int VIEW_PROGRESS = 3;

    private Context mContext;

    /**
     * The caller's list, not a copy: callers change it and then notify.
     */
    private List<SearchList> mSearchList = new ArrayList<>();

    private boolean isShowCallOptions;

    private OnItemClickListener mOnItemClickListener;

    private OnVoiceVideoCallClickListener mOnVoiceVideoCallClickListener;

    private ImageLoader mImageLoader;

    public SearchListAdapter(Context context, boolean isShowCallOptions, OnItemClickListener listener) {
        this.mContext = context;
        this.isShowCallOptions = isShowCallOptions;
        this.mOnItemClickListener = listener;
        this.mImageLoader = new ImageLoader(mContext);
    }

    public void setOnVoiceVideoCallClickListener(OnVoiceVideoCallClickListener listener) {
        this.mOnVoiceVideoCallClickListener = listener;
    }

    /**
     * Keeps the given reference rather than a copy, and refreshes every row.
     */
    public void update(List<SearchList> searchList) {
        mSearchList = searchList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list; changes made through it show only after a notify call.
     */
    public List<SearchList> getSearchList() {
        return mSearchList;
    }

    /**
     * Keeps, in the adapter's own list, only the rows whose title contains the lower-case query,
     * highlights the match, and marks the rows already in selectedList as selected.
     */
    public void filter(String lowerCaseQuery, List<SearchList> selectedList) {
        Iterator<SearchList> iterator = mSearchList.iterator();
        while (iterator.hasNext()) {
            SearchList item = iterator.next();
            if (item == null || !item.getTitle().toLowerCase().contains(lowerCaseQuery)) {
                iterator.remove();
            } else {
                item.setTitle(lowerCaseQuery);
                item.setSelected(selectedList.contains(item));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mSearchList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mSearchList.get(position) != null ? SEARCH_ITEM : VIEW_PROGRESS;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == SEARCH_ITEM) {
            return new ItemViewHolder(inflater.inflate(R.layout.pm_search_list_item, parent, false));
        }
        return new ProgressViewHolder(inflater.inflate(R.layout.pm_list_progress_item, parent, false));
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
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_PROGRESS) {
            // A null marker shows the spinner.
            ((ProgressViewHolder) holder).inflateViewData(mContext, holder.getAdapterPosition(), null, null);
            return;
        }

        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        SearchList item = mSearchList.get(position);

        // The literal text "null" counts as no image, and one who blocked us shows initials.
        if (item.getImagePath() != null && !item.getImagePath().isEmpty() && !item.getImagePath().equals("null")
                && !item.isBlockedByReceiver()) {
            itemViewHolder.ivProfile.hideText();
            mImageLoader.setImageUrl(item.getImagePath(), item.getPlaceHolder(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp),
                    mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp), itemViewHolder.ivProfile);
        } else {
            // The title may hold a highlight tag, so the initials come from its plain text.
            itemViewHolder.ivProfile.showText(Html.fromHtml(item.getTitle()).toString(), item.getProfileColor());
        }

        // Titles and member lines carry the search highlight as a font tag.
        itemViewHolder.tvTitle.setText(Html.fromHtml(item.getTitle()));
        if (item.getGroupParticipants() != null && !item.getGroupParticipants().isEmpty()) {
            itemViewHolder.tvParticipants.setVisibility(View.VISIBLE);
            itemViewHolder.tvParticipants.setText(Html.fromHtml(item.getGroupParticipants()));
        } else {
            itemViewHolder.tvParticipants.setVisibility(View.GONE);
        }

        // The badge on the picture is a tick for a row picked for sharing, otherwise the online
        // dot of a person.
        if (item.isSelected()) {
            itemViewHolder.ivStatus.setImageResource(R.drawable.pm_ic_status_sent_18dp);
            itemViewHolder.ivStatus.setColorFilter(ContextCompat.getColor(mContext, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP);
            itemViewHolder.ivStatus.setVisibility(View.VISIBLE);
        } else if (item.isOnline() && item.canShowOnlineStatus() && NorrerexUI.getInstance().isEnableUserOnlineIndicator()) {
            itemViewHolder.ivStatus.setImageResource(R.drawable.pm_ic_circle);
            itemViewHolder.ivStatus.setColorFilter(ContextCompat.getColor(mContext, R.color.pm_light_green), PorterDuff.Mode.SRC_ATOP);
            itemViewHolder.ivStatus.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.ivStatus.setVisibility(View.GONE);
        }

        // Calls go to people only (typeOfChat 0).
        int callVisibility = isShowCallOptions && item.getTypeOfChat() == 0 ? View.VISIBLE : View.GONE;
        itemViewHolder.ivVoiceCall.setVisibility(callVisibility);
        itemViewHolder.ivVideoCall.setVisibility(callVisibility);

        // Positions are read at tap time, so they follow rows that moved after binding.
        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null && itemViewHolder.getAdapterPosition() >= 0) {
                    mOnItemClickListener.onItemClick(itemViewHolder.getAdapterPosition());
                }
            }
        });

        itemViewHolder.ivVoiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnVoiceVideoCallClickListener != null) {
                    mOnVoiceVideoCallClickListener.onVoiceCallClick(mSearchList.get(itemViewHolder.getAdapterPosition()));
                }
            }
        });

        itemViewHolder.ivVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnVoiceVideoCallClickListener != null) {
                    mOnVoiceVideoCallClickListener.onVideoCallClick(mSearchList.get(itemViewHolder.getAdapterPosition()));
                }
            }
        });
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.user_image)
        CircularImageView ivProfile;

        @BindView(R.id.online_icon)
        CircularImageView ivStatus;

        @BindView(R.id.user_name)
        TextView tvTitle;

        @BindView(R.id.chatMessage)
        TextView tvParticipants;

        @BindView(R.id.voice_call_icon)
        ImageView ivVoiceCall;

        @BindView(R.id.video_call_icon)
        ImageView ivVideoCall;

        ItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // The call buttons take the theme colour.
            ivVoiceCall.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP);
            ivVideoCall.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
