/*
 * Feeds a RecyclerView with rows for a list of places, each row showing the place's title, an
 * optional description and an icon loaded by URL. The adapter holds the list by reference and
 * reads it on every bind and count, so replacing the list goes through updatePlacesList, which
 * redraws all rows. Each view holder binds its views once and keeps the title's RelativeLayout
 * parameters, which onBindViewHolder toggles to center the title vertically when the description
 * is hidden.
 */
package com.norrerex.uisdk.placePicker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.placePicker.model.Place;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.List;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.PlacesRecyclerViewHolder> {

    private Context mContext;
    private List<Place> placeList;
    private ImageLoader imageLoader;

    public PlacesAdapter(Context context, List<Place> placeList) {
        this.mContext = context;
        this.placeList = placeList;
        imageLoader = new ImageLoader(mContext);
    }

    /**
     * Stores the given list as is, without copying, and refreshes every row rather than working
     * out which rows changed.
     */
    public void updatePlacesList(List<Place> placeList) {
        this.placeList = placeList;
        notifyDataSetChanged();
    }

    public List<Place> getPlaceList() {
        return placeList;
    }

    @NonNull
    @Override
    public PlacesRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflated without attaching to the parent, since the RecyclerView adds the row itself.
        return new PlacesRecyclerViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.pm_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PlacesRecyclerViewHolder placesRecyclerViewHolder, int position) {
        Place place = placeList.get(position);

        placesRecyclerViewHolder.tvTitle.setText(place.getPlaceTitle());

        if (place.getPlaceDescription() != null && !place.getPlaceDescription().isEmpty()) {
            placesRecyclerViewHolder.tvDescription.setVisibility(View.VISIBLE);
            placesRecyclerViewHolder.tvDescription.setText(place.getPlaceDescription());
            // Passing 0 removes the vertical-centering rule, which a recycled holder may still
            // carry from a row that had no description.
            placesRecyclerViewHolder.setTitleInCenter(0);

        } else {
            placesRecyclerViewHolder.tvDescription.setVisibility(View.GONE);
            // Centers the lone title vertically.
            placesRecyclerViewHolder.setTitleInCenter(RelativeLayout.TRUE);
        }

        imageLoader.setImageUrl(place.getPlaceIcon(), R.drawable.pm_ic_location, placesRecyclerViewHolder.ivIcon);
    }

    @Override
    public int getItemCount() {
        // The list must not be null, or counting fails.
        return placeList.size();
    }

    static class PlacesRecyclerViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView tvTitle;

        @BindView(R.id.description)
        TextView tvDescription;

        @BindView(R.id.profileIcon)
        ImageView ivIcon;

        View mContainer;

        RelativeLayout.LayoutParams titleParams;

        public PlacesRecyclerViewHolder(View view) {
            super(view);

            mContainer = view;

            ButterKnife.bind(this, view);

            // The cast requires the title's parent in the row layout to be a RelativeLayout;
            // setTitleInCenter then edits these same parameters in place.
            titleParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();

            ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        private void setTitleInCenter(int id) {
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL, id);
            tvTitle.setLayoutParams(titleParams);
        }
    }
}
