/*
 * Lists video resolutions and marks one row as selected with an icon, starting from the position
 * passed to the constructor. A tap records that row as selected and redraws all rows so only it
 * shows the icon. It then reports the position to the listener set through
 * setOnVideoResolutionListClickListener.
 */
package com.norrerex.uisdk.settings.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.settings.model.ResolutionModel;

import java.util.List;

public class VideoResolutionListAdapter extends RecyclerView.Adapter<VideoResolutionListAdapter.MyViewHolder> {

    private List<ResolutionModel> mResolutions;
    private Context mContext;
    private VideoResolutionListClickListener mVideoResolutionListClickListener;
    /**
     * Index of the row showing the selected icon. A value matching no row, such as -1, leaves
     * every icon hidden.
     */
    private int row_index;

    public VideoResolutionListAdapter(List<ResolutionModel> mResolutions, Context context, Integer saved_position) {
        this.mResolutions = mResolutions;
        this.mContext = context;
        this.row_index = saved_position;
    }

    public void setOnVideoResolutionListClickListener(VideoResolutionListClickListener videoResolutionListClickListener){
        this.mVideoResolutionListClickListener = videoResolutionListClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
          View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_resolutions_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
             holder.resolution_value.setText(mResolutions.get(position).getConfiguration());

             holder.row.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // Uses the position captured when this row was bound. notifyDataSetChanged
                     // after the update makes each visible row rebind, hiding the icon on the old
                     // row and showing it on the new one.
                     row_index=position;
                     notifyDataSetChanged();
                     mVideoResolutionListClickListener.OnItemClicked(position);
                 }
             });

            // Both branches set visibility, so a recycled row never keeps the icon from an earlier
            // position.
            if(row_index==position){
                holder.selected_resolution.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.selected_resolution.setVisibility(View.GONE);
            }
    }

    @Override
    public int getItemCount() {
        return mResolutions.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView resolution_value;
        private ImageView selected_resolution;
        private RelativeLayout row;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            // Views are found by id once per holder and reused on every bind.
            resolution_value = itemView.findViewById(R.id.resolution_value);
            selected_resolution = itemView.findViewById(R.id.selected_resolution);
            row = itemView.findViewById(R.id.row);
        }
    }

    /**
     * Receives the tapped position after the selection has already been redrawn.
     */
    public interface VideoResolutionListClickListener{
        public void OnItemClicked(int position);
    }
}
