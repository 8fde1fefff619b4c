package com.norrerex.uisdk.stickersGif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.ui.placeholder.ProgressViewHolder;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.List;

/**
 * Stickers or GIFs of the bottom popup, either as a grid (square cells) or as the one-row
 * suggestion list above the input (cells of one height, as wide as the image's aspect needs).
 * The list is the caller's own: a Media is a cell, null the loading row while a page loads, and
 * any other entry ("no_result") the row saying a search found nothing.
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MEDIA = 1;
    // Both take the whole row of the grid (see BottomGridView's span lookup).
    static final int TYPE_LOADING = 2;
    static final int TYPE_NO_RESULT = 3;

    private Context mContext;
    private boolean isGif;
    private boolean isSuggestionRow;
    private int cellSize;
    private List<Object> stickerGifList;
    private OnItemClickListener onItemClickListener;
    private ImageLoader imageLoader;

    /**
     * cellSize is the grid's column width, or the height of the suggestion row. The listener may be
     * null when taps are read by a touch listener on the RecyclerView instead.
     */
    ImageAdapter(Context context, boolean isGif, boolean isSuggestionRow, int cellSize, List<Object> stickerGifList,
                 OnItemClickListener onItemClickListener) {
        this.mContext = context;
        this.isGif = isGif;
        this.isSuggestionRow = isSuggestionRow;
        this.cellSize = cellSize;
        this.stickerGifList = stickerGifList;
        this.onItemClickListener = onItemClickListener;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = stickerGifList.get(position);
        if (item == null) {
            return TYPE_LOADING;
        }
        return item instanceof Media ? TYPE_MEDIA : TYPE_NO_RESULT;
    }

    @Override
    public int getItemCount() {
        return stickerGifList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            return new ProgressViewHolder(LayoutInflater.from(mContext).inflate(R.layout.pm_list_progress_item, parent, false));
        }
        if (viewType == TYPE_NO_RESULT) {
            TextView tvNoResult = new TextView(mContext);
            tvNoResult.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            tvNoResult.setGravity(Gravity.CENTER);
            tvNoResult.setText(R.string.pm_no_data_msg);
            return new RecyclerView.ViewHolder(tvNoResult) { };
        }

        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
        // GIFs fill their cell; stickers have transparent edges and are shown whole.
        imageView.setScaleType(isGif ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_3dp);
        imageView.setPadding(padding, padding, padding, padding);

        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(imageView) { };
        if (onItemClickListener != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_LOADING) {
            ((ProgressViewHolder) holder).inflateViewData(mContext, position, null, null);
            return;
        }
        if (viewType == TYPE_NO_RESULT) {
            return;
        }

        Image image = ((Media) stickerGifList.get(position)).getImages().getFixedHeight();
        if (isSuggestionRow && image.getHeight() > 0) {
            // The row is cellSize high, so each cell keeps the image's aspect, e.g. a 200x100 GIF in
            // a 270 px row is 540 px wide.
            holder.itemView.getLayoutParams().width = cellSize * image.getWidth() / image.getHeight();
        }
        imageLoader.setFullImage(image.getGifUrl(), R.color.pm_white, image.getWidth(), image.getHeight(),
                (ImageView) holder.itemView);
    }
}
