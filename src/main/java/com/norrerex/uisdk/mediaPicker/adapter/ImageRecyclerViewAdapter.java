package com.norrerex.uisdk.mediaPicker.adapter;

import android.content.Context;
import android.provider.MediaStore.Files.FileColumns;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.mediaPicker.bean.Image;
import com.norrerex.uisdk.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media picker's grid: square thumbnails of images and videos (with a camera cell first when
 * asked for), or one row per file when picking audio. Every tap, camera cell included, goes to the
 * listener by adapter position; selection marks follow the selected paths.
 */
public class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageRecyclerViewAdapter.ItemViewHolder> {

    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_MEDIA = 1;
    private static final int TYPE_AUDIO = 2;

    private Context mContext;
    private ImageLoader imageLoader;
    private OnItemClickListener onItemClickListener;
    private boolean showCamera;
    private boolean showSelectIndicator = true;
    private String displayFileType;
    private int mItemSize;
    private List<Image> mImages = new ArrayList<>();
    private List<String> mSelectedPaths = new ArrayList<>();

    public ImageRecyclerViewAdapter(Context context, boolean showCamera, OnItemClickListener onItemClickListener) {
        this.mContext = context;
        this.showCamera = showCamera;
        this.onItemClickListener = onItemClickListener;
        imageLoader = new ImageLoader(context);
    }

    /**
     * One of MediaPickerFragment's SHOW_* values; audio ("show_audios") is listed in rows, the rest
     * in a grid.
     */
    public void setDisplayFileType(String displayFileType) {
        this.displayFileType = displayFileType;
    }

    /**
     * Multi select shows a check mark on every cell; single select shows none.
     */
    public void showSelectIndicator(boolean showSelectIndicator) {
        this.showSelectIndicator = showSelectIndicator;
    }

    /**
     * Cells are squares of this many pixels, e.g. a third of the screen width.
     */
    public void setColumnWidth(int columnWidth) {
        mItemSize = columnWidth;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        if (this.showCamera != showCamera) {
            this.showCamera = showCamera;
            notifyDataSetChanged();
        }
    }

    /**
     * Shows these files; the selection is kept, as it is by path.
     */
    public void setData(List<Image> images) {
        mImages = images;
        notifyDataSetChanged();
    }

    /**
     * Marks exactly these paths as selected (a copy is kept, so select() doesn't change the
     * caller's list).
     */
    public void setDefaultSelected(ArrayList<String> paths) {
        mSelectedPaths.clear();
        mSelectedPaths.addAll(paths);
        notifyDataSetChanged();
    }

    /**
     * Toggles the selection mark of this file and redraws only its cell.
     */
    public void select(Image image) {
        if (!mSelectedPaths.remove(image.path)) {
            mSelectedPaths.add(image.path);
        }
        int index = mImages.indexOf(image);
        if (index >= 0) {
            notifyItemChanged(showCamera ? index + 1 : index);
        }
    }

    /**
     * The file at this adapter position, or null for the camera cell (position 0 when shown).
     */
    public Image getItem(int position) {
        if (showCamera) {
            return position == 0 ? null : mImages.get(position - 1);
        }
        return mImages.get(position);
    }

    @Override
    public int getItemCount() {
        return showCamera ? mImages.size() + 1 : mImages.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (showCamera && position == 0) {
            return TYPE_CAMERA;
        }
        return "show_audios".equals(displayFileType) ? TYPE_AUDIO : TYPE_MEDIA;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_AUDIO ?
                R.layout.pm_media_audio_item : R.layout.pm_media_grid_item, parent, false);
        if (viewType != TYPE_AUDIO) {
            // Grid cells are squares of the column width.
            view.getLayoutParams().height = mItemSize;
        }
        final ItemViewHolder holder = new ItemViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_CAMERA) {
            // The camera cell has its own view type, so it is never recycled into a file's cell.
            holder.ivThumbnail.setScaleType(ImageView.ScaleType.CENTER);
            holder.ivThumbnail.setImageResource(android.R.drawable.ic_menu_camera);
            holder.ivCheckmark.setVisibility(View.GONE);
            holder.tvDuration.setVisibility(View.GONE);
            return;
        }

        Image image = getItem(position);
        if (viewType == TYPE_AUDIO) {
            holder.tvTitle.setText(image.title);
            holder.tvComposer.setText(image.composer);
            holder.tvDuration.setText(image.duration);
            loadThumbnail(imageLoader, image, 0, holder.ivThumbnail);
            return;
        }

        loadThumbnail(imageLoader, image, mItemSize, holder.ivThumbnail);

        // Cells are recycled, so every branch sets its views.
        boolean isSelected = mSelectedPaths.contains(image.path);
        holder.mask.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        if (showSelectIndicator) {
            holder.ivCheckmark.setVisibility(View.VISIBLE);
            holder.ivCheckmark.setImageResource(isSelected ? android.R.drawable.checkbox_on_background
                    : android.R.drawable.checkbox_off_background);
        } else {
            holder.ivCheckmark.setVisibility(View.GONE);
        }

        if (image.mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
            holder.tvDuration.setVisibility(View.VISIBLE);
            holder.tvDuration.setText(image.duration);
        } else {
            holder.tvDuration.setVisibility(View.GONE);
        }
    }

    /**
     * Audio shows its album art (a music icon without one); images and videos show the file itself,
     * which Glide decodes to a frame for videos. A size of 0 lets the view decide.
     */
    static void loadThumbnail(ImageLoader imageLoader, Image image, int size, ImageView imageView) {
        if (image.mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
            imageLoader.setLocalFileImageFromUri(image.albumArtUri, size, size, imageView);
        } else {
            imageLoader.setLocalFileImage(new File(image.path), R.color.pm_grey_light, size, size, imageView);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        View mask;
        ImageView ivCheckmark;
        TextView tvTitle;
        TextView tvComposer;
        TextView tvDuration;

        ItemViewHolder(View itemView) {
            super(itemView);
            // Grid cells have no title or composer; audio rows have no mask or check mark.
            ivThumbnail = itemView.findViewById(R.id.pm_media_thumbnail);
            mask = itemView.findViewById(R.id.pm_media_mask);
            ivCheckmark = itemView.findViewById(R.id.pm_media_checkmark);
            tvTitle = itemView.findViewById(R.id.pm_media_title);
            tvComposer = itemView.findViewById(R.id.pm_media_composer);
            tvDuration = itemView.findViewById(R.id.pm_media_duration);
        }
    }
}
