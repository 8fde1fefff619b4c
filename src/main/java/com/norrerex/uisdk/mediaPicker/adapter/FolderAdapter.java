package com.norrerex.uisdk.mediaPicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.mediaPicker.bean.Folder;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the media picker's folder popup: first an "all media" row over every folder, then one row
 * per folder with its cover, name and file count. The selected row carries a mark.
 */
public class FolderAdapter extends BaseAdapter {

    private Context mContext;
    private ImageLoader imageLoader;
    private List<Folder> mFolders = new ArrayList<>();
    private String displayFileType;
    private int lastSelected = 0;

    public FolderAdapter(Context context) {
        this.mContext = context;
        imageLoader = new ImageLoader(context);
    }

    /**
     * One of MediaPickerFragment's SHOW_* values; it names the "all media" row.
     */
    public void setDisplayFileType(String displayFileType) {
        this.displayFileType = displayFileType;
    }

    public void setData(List<Folder> folders) {
        mFolders = folders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFolders.size() + 1;
    }

    /**
     * Null for the "all media" row at 0; the folder otherwise.
     */
    @Override
    public Folder getItem(int position) {
        return position == 0 ? null : mFolders.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pm_media_folder_item, parent, false);
        }
        ImageView ivCover = convertView.findViewById(R.id.pm_media_thumbnail);
        TextView tvName = convertView.findViewById(R.id.pm_media_title);
        TextView tvCount = convertView.findViewById(R.id.pm_media_count);

        Folder folder = getItem(position);
        int count = 0;
        if (folder == null) {
            // The "all media" row counts every folder and takes the first folder's cover.
            tvName.setText(getAllMediaTitle());
            for (Folder f : mFolders) {
                count += f.images.size();
            }
            folder = mFolders.isEmpty() ? null : mFolders.get(0);
        } else {
            tvName.setText(folder.name);
            count = folder.images.size();
        }
        tvCount.setText(String.valueOf(count));
        if (folder != null) {
            ImageRecyclerViewAdapter.loadThumbnail(imageLoader, folder.cover, 0, ivCover);
        }

        convertView.findViewById(R.id.pm_media_checkmark).setVisibility(position == lastSelected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public int getSelectIndex() {
        return lastSelected;
    }

    public void setSelectIndex(int index) {
        if (lastSelected != index) {
            lastSelected = index;
            notifyDataSetChanged();
        }
    }

    /**
     * The same titles the picker shows for all files of its type (keys as MediaPickerFragment's
     * SHOW_* values).
     */
    private String getAllMediaTitle() {
        int title;
        switch (displayFileType) {
            case "show_images_videos":
                title = R.string.pm_gallery;
                break;
            case "show_videos":
                title = R.string.pm_videos_all;
                break;
            case "show_audios":
                title = R.string.pm_audio_all;
                break;
            default:
                title = R.string.pm_multi_img_btn_title;
        }
        return mContext.getString(title);
    }
}
