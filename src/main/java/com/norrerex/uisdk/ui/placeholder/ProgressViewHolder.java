package com.norrerex.uisdk.ui.placeholder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;

/**
 * Footer row of a paged list (layout pm_list_progress_item, ids progressBar and load_more_retry):
 * a spinner while the next page loads, or a retry line after the page failed to load.
 */
public class ProgressViewHolder extends RecyclerView.ViewHolder {

    private final ProgressBar progressBar;
    private final TextView tvRetry;

    public ProgressViewHolder(View v) {
        super(v);
        progressBar = v.findViewById(R.id.progressBar);
        tvRetry = v.findViewById(R.id.load_more_retry);
    }

    /**
     * "load_more" or null shows the spinner and the row cannot be tapped. Any other marker
     * ("retry_request") shows the retry line, and a tap on the row reports adapterPosition to
     * the listener.
     */
    public void inflateViewData(Context context, final int adapterPosition, String marker, final OnRetryClickListener listener) {
        if (marker != null && !marker.equals("load_more")) {
            progressBar.setVisibility(View.GONE);
            tvRetry.setVisibility(View.VISIBLE);
            itemView.setClickable(true);
            Drawable retryIcon = ContextCompat.getDrawable(context, R.drawable.pm_ic_retry);
            retryIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context,
                    R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
            tvRetry.setCompoundDrawablesWithIntrinsicBounds(retryIcon, null, null, null);
            if (listener != null) {
                itemView.setOnClickListener(v -> listener.onRetryClicked(adapterPosition));
            }
        } else {
            tvRetry.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            itemView.setClickable(false);
        }
    }
}
