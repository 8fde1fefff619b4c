/*
 * Displays a mixed list of call-log entries, per-call history entries and load-more placeholders
 * in a RecyclerView. getItemViewType classifies each element by its runtime type, and for history
 * entries compares its date with the previous element's to decide whether it opens a dated group.
 * onCreateViewHolder picks the layout and header visibility from that type, and onBindViewHolder
 * fills the row and wires click, long-click and retry callbacks to the listeners given at
 * construction. Every method reads the same list, which update can replace and filter can trim,
 * each refreshing the whole list.
 */
package com.norrerex.callsdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.callsdk.model.CallHistory;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.utils.CallUtils;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnLongClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.List;

public class CallLogsAdapter extends RecyclerView.Adapter{

    private Context mContext;
    /**
     * Holds CallLog, CallHistory, String or null elements; anything that is neither CallLog nor
     * CallHistory becomes a progress or retry row and is read as a String when bound.
     */
    private List<Object> mCallLogsList;
    private OnItemClickListener mOnItemClickListener;
    /**
     * CALL_HISTORY and CALL_HISTORY_WITH_HEADER share one layout and differ only in whether the
     * date header is visible.
     */
    private static final int CALL_LOGS_LIST = 1;
    private static final int CALL_HISTORY = 2;
    private static final int CALL_HISTORY_WITH_HEADER = 3;
    private static final int VIEW_PROGRESS = 4;
    private ImageLoader mImageLoader;
    private OnLongClickListener mOnLongClickListener;
    private OnRetryClickListener mOnRetryClickListener;
    /**
     * Only the second constructor sets this; when true, item rows show the call-type icon in place
     * of the profile picture. That constructor takes no long-click listener, so long presses then
     * notify nobody.
     */
    private boolean isCallHistoryPage = false;

    public CallLogsAdapter(Context context, List<Object> callLogsList, OnItemClickListener onItemClickListener,
                           OnLongClickListener onLongClickListener, OnRetryClickListener onRetryClickListener) {
        mContext = context;
        mCallLogsList = callLogsList;
        mOnItemClickListener = onItemClickListener;
        mOnLongClickListener = onLongClickListener;
        mOnRetryClickListener = onRetryClickListener;
        // One loader per adapter, handed to every item holder so cleanup can cancel requests that
        // binding started.
        mImageLoader = new ImageLoader(mContext);
    }

    public CallLogsAdapter(Context context, boolean isCallHistoryPage, List<Object> callLogsList, OnItemClickListener onItemClickListener,
                           OnRetryClickListener onRetryClickListener) {
        mContext = context;
        this.isCallHistoryPage = isCallHistoryPage;
        mCallLogsList = callLogsList;
        mOnItemClickListener = onItemClickListener;
        mOnRetryClickListener = onRetryClickListener;
        mImageLoader = new ImageLoader(mContext);
    }

    /**
     * Method used to filter the call logs data
     *
     * @param text text to search in adapter data list.
     * @param remainingList Remaining list which not need to show
     */
    public void filter(final String text, final List<CallLog> remainingList) {
        //First remove all the list which doesn't match with search query.
        if (remainingList != null && remainingList.size() > 0) {
            // removeAll drops every element equal to any element of remainingList, including
            // duplicates; a null or empty remainingList leaves the list unchanged.
            mCallLogsList.removeAll(remainingList);
        }

        for (Object item : mCallLogsList) {
        }

        // The whole list is rebound because the positions of removed elements are not tracked.
        notifyDataSetChanged();
    }

    public List<Object> getAdapterList() {
        // Returns the adapter's own list object, so callers that change it must notify the adapter
        // themselves.
        return mCallLogsList;
    }

    public void update(List<Object> elements) {
        // Keeps the caller's list by reference; later changes the caller makes to it are seen by
        // getItemCount and binding.
        mCallLogsList = elements;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCallLogsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null, String and any other element type fall through to VIEW_PROGRESS.
        if(mCallLogsList.get(position) != null && !(mCallLogsList.get(position) instanceof String)) {
            if (mCallLogsList.get(position) instanceof CallLog) {
                return CALL_LOGS_LIST;
            } else if (mCallLogsList.get(position) instanceof CallHistory) {
                // A history entry gets a header when it is first or its date differs from the
                // previous one; for dates A, A, B the types are WITH_HEADER, HISTORY, WITH_HEADER.
                // The previous element is cast to CallHistory and the current date must be
                // non-null for equals.
                if (position == 0) {
                    return CALL_HISTORY_WITH_HEADER;
                }else if (!((CallHistory) mCallLogsList.get(position)).getCallDate().equals(((CallHistory)
                        mCallLogsList.get(position -
                        1)).getCallDate())) {
                    return CALL_HISTORY_WITH_HEADER;
                }
                return CALL_HISTORY;
            }
        }
        return VIEW_PROGRESS;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        // Header visibility is fixed here once per holder; RecyclerView reuses a holder only for
        // the same view type, so the setting stays correct after recycling.
        switch (viewType) {
            case CALL_HISTORY:
            case CALL_LOGS_LIST:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pm_recent_conversation_list, viewGroup, false);
                viewHolder = new ItemViewHolder(mContext, view, isCallHistoryPage, mImageLoader);
                ((ItemViewHolder) viewHolder).tvHeader.setVisibility(View.GONE);
                break;
            case CALL_HISTORY_WITH_HEADER:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pm_recent_conversation_list, viewGroup, false);
                viewHolder = new ItemViewHolder(mContext, view, isCallHistoryPage, mImageLoader);
                ((ItemViewHolder) viewHolder).tvHeader.setVisibility(View.VISIBLE);
                break;
            default:
                // Every other type, including VIEW_PROGRESS, gets the progress layout.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pm_list_progress_item, viewGroup, false);
                viewHolder = new ProgressViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only item rows load images, so only they need their profile image request cancelled
        // before reuse.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).cleanup();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemViewHolder;

        // The holder's view type was computed for this position by getItemViewType, so each case
        // can cast the element accordingly.
        switch (holder.getItemViewType()) {
            case CALL_LOGS_LIST:
                itemViewHolder = (ItemViewHolder) holder;
                final CallLog callLog = (CallLog) mCallLogsList.get(position);

                // A null, empty or literal "null" image value counts as missing; the profile view
                // then shows text from the title and profile color instead. hideText clears any
                // text a previous binding of this reused holder showed.
                if (callLog.getProfileImage() != null && !callLog.getProfileImage().isEmpty() && !callLog.getProfileImage().equals("null")) {
                    itemViewHolder.ivProfile.hideText();

                    // Loaded at a 50dp square, with pm_person_image_empty as the placeholder
                    // resource.
                    mImageLoader.setImageUrl(callLog.getProfileImage(), R.drawable.pm_person_image_empty,
                            mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp),
                            mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp), itemViewHolder.ivProfile);
                }else{
                    itemViewHolder.ivProfile.showText(callLog.getTitle(), callLog.getProfileColor());
                }

                itemViewHolder.tvTitle.setText(callLog.getTitle());
                // The online dot appears only when the user is online and allows showing that
                // status; getUser must be non-null for call-log rows.
                if (callLog.getUser().isOnline() && callLog.getUser().canShowOnlineStatus())
                    itemViewHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
                else
                    itemViewHolder.ivOnlineIcon.setVisibility(View.GONE);

                // The time label shows the call date and is removed from layout when the date is
                // null or empty.
                if (callLog.getCallDate() != null && !callLog.getCallDate().isEmpty()) {
                    itemViewHolder.tvCallTime.setVisibility(View.VISIBLE);
                    itemViewHolder.tvCallTime.setText(callLog.getCallDate());
                }
                else {
                    itemViewHolder.tvCallTime.setVisibility(View.GONE);
                }

                // Both call-info labels depend on call state: without one both are hidden;
                // otherwise tvCallStatus shows the duration with a voice or video icon, and
                // tvCallType shows the status icon.
                if (callLog.getCallState() != null && !callLog.getCallState().isEmpty()) {
                    itemViewHolder.tvCallStatus.setVisibility(View.VISIBLE);
                    itemViewHolder.tvCallType.setVisibility(View.VISIBLE);
                    itemViewHolder.tvCallStatus.setText(callLog.getCallDuration());
                    // Missed calls (state equal to CallUtils.MISSED_CALL) use colorPrimary; every
                    // other state uses the secondary text color, applied to both icons and the
                    // duration text.
                    int iconColor = callLog.getCallState().equals(CallUtils.MISSED_CALL) ? R.color.colorPrimary : R.color.pm_secondary_text_color;
                    Drawable callStatusDrawable = ContextCompat.getDrawable(mContext, callLog.getCallStatusIcon());
                    // mutate gives this drawable its own state, so the tint does not reach other
                    // users of the same drawable resource.
                    callStatusDrawable.mutate();
                    callStatusDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, iconColor), PorterDuff.Mode.SRC_ATOP));
                    // setCompoundDrawables draws with the drawable's own bounds, so they are set
                    // to a 12dp square here; the voice or video icon below uses its intrinsic size
                    // instead.
                    callStatusDrawable.setBounds(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_12dp), mContext.getResources().getDimensionPixelSize(R.dimen.dimen_12dp));
                    itemViewHolder.tvCallType.setCompoundDrawables(callStatusDrawable, null, null, null);
                    Drawable voiceVideoDrawable = callLog.isVoiceCall() ? ContextCompat.getDrawable(mContext, R.drawable.pm_ic_voice_call) : ContextCompat.getDrawable(mContext, R.drawable.pm_ic_video_call);
                    voiceVideoDrawable.mutate();
                    voiceVideoDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, iconColor), PorterDuff.Mode.SRC_ATOP));
                    itemViewHolder.tvCallStatus.setTextColor(ContextCompat.getColor(mContext, iconColor));
                    itemViewHolder.tvCallStatus.setCompoundDrawablesWithIntrinsicBounds(voiceVideoDrawable, null, null, null);

                    // On API 17 and above the icon is also set as the relative start drawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        itemViewHolder.tvCallStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(voiceVideoDrawable, null, null, null);
                    }

                } else {
                    itemViewHolder.tvCallType.setVisibility(View.GONE);
                    itemViewHolder.tvCallStatus.setVisibility(View.GONE);
                }

                // Listeners are reset on every bind because holders are reused; the position is
                // read at click time with getAdapterPosition, so it reflects moves made since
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
                        if (mOnLongClickListener != null) {
                            mOnLongClickListener.onLongClick(holder.getAdapterPosition());
                        }
                        // Returning true consumes the long press so the normal click does not also
                        // fire, even when no long-click listener is set.
                        return true;
                    }
                });
                break;
            case CALL_HISTORY_WITH_HEADER:
            case CALL_HISTORY:
                itemViewHolder = (ItemViewHolder) holder;
                final CallHistory callHistory = (CallHistory) mCallLogsList.get(position);
                // The header text is set on every history row but is visible only in holders
                // created as CALL_HISTORY_WITH_HEADER.
                itemViewHolder.tvHeader.setText(callHistory.getCallDate());
                // A null duration is shown as "0 " followed by the pm_second_text string.
                itemViewHolder.tvCallStatus.setText(callHistory.getCallDuration() != null ? callHistory.getCallDuration() : "0 " + mContext
                        .getResources().getString(R.string.pm_second_text));
                // History rows show the call status text as the title and the call time, rather
                // than the date, in the time label.
                itemViewHolder.tvTitle.setText(callHistory.getCallStatusText());

                if(callHistory.getCallTime() != null && !callHistory.getCallTime().isEmpty()) {
                    itemViewHolder.tvCallTime.setVisibility(View.VISIBLE);
                    itemViewHolder.tvCallTime.setText(callHistory.getCallTime());
                } else {
                    itemViewHolder.tvCallTime.setVisibility(View.GONE);
                }

                // The voice or video icon is tinted with the title color; the holder made this
                // icon visible only on the call history page.
                itemViewHolder.ivCallTypeIcon.setImageResource(callHistory.isVoiceCall() ? R.drawable.pm_ic_voice_call : R.drawable.pm_ic_video_call);
                itemViewHolder.ivCallTypeIcon.setColorFilter(ContextCompat.getColor(mContext,
                        R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP);

                // History rows get a click listener but no long-click listener.
                itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(itemViewHolder.getAdapterPosition());
                        }
                    }
                });
                break;
            case VIEW_PROGRESS:
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                // Progress elements are read as String: null or "load_more" shows the spinner,
                // while any other string shows the retry label.
                String item = (String) mCallLogsList.get(position);
                if (item != null && !item.equals("load_more")) {
                    progressViewHolder.progressBar.setVisibility(View.GONE);
                    progressViewHolder.tvRetry.setVisibility(View.VISIBLE);
                    // The container is made clickable only in the retry state.
                    progressViewHolder.container.setClickable(true);
                    Drawable retryIcon = ContextCompat.getDrawable(mContext, R.drawable.pm_ic_retry);
                    retryIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,
                            R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));

                    progressViewHolder.tvRetry.setCompoundDrawablesWithIntrinsicBounds(retryIcon, null, null, null);
                    // With no retry listener the row is clickable but this bind attaches no click
                    // handler.
                    if (mOnRetryClickListener != null) {
                        progressViewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mOnRetryClickListener.onRetryClicked(holder.getAdapterPosition());
                            }
                        });
                    }
                } else {
                    progressViewHolder.tvRetry.setVisibility(View.GONE);
                    progressViewHolder.progressBar.setVisibility(View.VISIBLE);
                    progressViewHolder.progressBar.setIndeterminate(true);
                    progressViewHolder.container.setClickable(false);
                }
                break;
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its current position, so ids shift when elements are inserted or
        // removed before it.
        return position;
    }

    /**
     * Holds one call-log or call-history row; its layout setup depends on isCallHistoryPage, fixed
     * when the holder is created.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * The whole row view, which receives the click and long-click listeners.
         */
        public View container;
        ImageLoader imageLoader;
        /**
         * Kept so later rule changes edit the same params object tvTitle uses.
         */
        RelativeLayout.LayoutParams titleParams;

        @BindView(R.id.icon)
        ImageView ivCallTypeIcon;

        @BindView(R.id.user_image)
        CircularImageView ivProfile;

        @BindView(R.id.online_icon)
        CircularImageView ivOnlineIcon;

        @BindView(R.id.header_text)
        TextView tvHeader;

        @BindView(R.id.user_name)
        TextView tvTitle;

        @BindView(R.id.chatMessage)
        TextView tvCallStatus;

        @BindView(R.id.callStatus)
        TextView tvCallType;

        @BindView(R.id.conversationTime)
        TextView tvCallTime;

        ItemViewHolder(Context context, View v, boolean isCallHistoryPage, ImageLoader loader) {
            super(v);
            container = v;
            imageLoader = loader;
            // Binding must come first because the following lines read the bound views.
            ButterKnife.bind(this, v);

            ivOnlineIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_light_green), PorterDuff.Mode.SRC_ATOP));
            titleParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvCallStatus.getLayoutParams();

            // On the history page the type icon replaces the profile image, and title and status
            // are anchored to the icon's right, and also its end on API 17 and above.
            if (isCallHistoryPage) {
                ivCallTypeIcon.setVisibility(View.VISIBLE);
                ivProfile.setVisibility(View.GONE);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, ivCallTypeIcon.getId());
                titleParams.addRule(RelativeLayout.RIGHT_OF, ivCallTypeIcon.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.addRule(RelativeLayout.END_OF, ivCallTypeIcon.getId());
                    titleParams.addRule(RelativeLayout.END_OF, ivCallTypeIcon.getId());
                }
            }else {
                // Otherwise the status text gets 5dp left and top margins, a 30dp right margin and
                // no bottom margin; API 17 and above also set start and end margins to the same
                // values.
                layoutParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_30dp), 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));
                    layoutParams.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.dimen_30dp));
                }

                // Spacing between the voice or video icon and the duration text.
                tvCallStatus.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));
            }
        }

        private void setTitleInCenter(int anchor) {
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL, anchor);
            tvTitle.setLayoutParams(titleParams);
        }

        /**
         * Called when the row is recycled; cancels any image request for the profile view through
         * the shared loader.
         */
        private void cleanup() {
            if (ivProfile != null) {
                imageLoader.cancelRequest(ivProfile);
            }
        }
    }

    /**
     * Class used to display the progress view in case of load more.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.progressBar)
        ProgressBar progressBar;

        @BindView(R.id.load_more_retry)
        TextView tvRetry;

        /**
         * The whole row view; binding switches its clickability and retry listener.
         */
        View container;

        ProgressViewHolder(View v) {
            super(v);
            container = v;
            // itemView is the same view as v, set by the super constructor.
            ButterKnife.bind(this, itemView);
        }
    }
}
