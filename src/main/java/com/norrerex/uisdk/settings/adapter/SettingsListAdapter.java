/*
 * Feeds a RecyclerView with one row per Settings entry, and the entry's setting name decides
 * whether the row shows a text value or a notification switch. update swaps in a new list and
 * redraws all rows, while clear empties the current list and reports the removed range. A tap on a
 * row, or on the switch of the notifications entry, reaches the supplied listener with the row's
 * adapter position. For the video resolution entry the value comes from shared preferences, and
 * defaults are written there first when the saved data is incomplete.
 */
package com.norrerex.uisdk.settings.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.settings.model.Settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so getItemCount is 0 before update is called. After update the adapter holds
     * the caller's list itself, so clear empties that same list.
     */
    private List<Settings> mSettingsList = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;

    public SettingsListAdapter(Context context, OnItemClickListener onItemClickListener) {
        this.mContext = context;
        this.mOnItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever the view type, and the name-based switch in
        // onBindViewHolder decides which views show.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_settings_list, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // With items present, position indexes the list directly.
        if (mSettingsList.size() > 0) {
            Settings settings = mSettingsList.get(position);
            itemViewHolder.tvSettingTitle.setText(settings.getSettingTitle());

            // A name outside the four cases only gets its title set. Its value text and switch
            // visibility stay as the recycled view last left them.
            switch (settings.getSettingName()) {
                case "setting_language":
                    itemViewHolder.tvSettingValue.setText(settings.getLanguage());
                    itemViewHolder.tvSettingValue.setVisibility(View.VISIBLE);
                    itemViewHolder.scNotification.setVisibility(View.GONE);
                    break;


                case "setting_notifications":
                    itemViewHolder.scNotification.setChecked(settings.isNotificationsEnabled());
                    // A new listener replaces the one from the view's previous use on each bind.
                    // It reads the adapter position at click time rather than the bound position.
                    itemViewHolder.scNotification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnItemClickListener.onItemClick(itemViewHolder.getAdapterPosition());
                        }
                    });
                    itemViewHolder.tvSettingValue.setVisibility(View.GONE);
                    itemViewHolder.scNotification.setVisibility(View.VISIBLE);
                    break;

                case "setting_online_status":
                    if (settings.isOnline()) {
                        itemViewHolder.tvSettingValue.setText(mContext.getResources().getString(R.string.pm_online));
                    } else {
                        itemViewHolder.tvSettingValue.setText(mContext.getResources().getString(R.string.pm_offline));
                    }
                    itemViewHolder.tvSettingValue.setVisibility(View.VISIBLE);
                    itemViewHolder.scNotification.setVisibility(View.GONE);
                    break;

                case "setting_video_call_resolution":
                    // Unlike the other cases, this helper sets the value text and both
                    // visibilities itself.
                    checkResolutionDataInPreference(itemViewHolder);
                    break;

            }

            // The whole row is clickable for every entry, including the notifications row, whose
            // switch also has its own listener.
            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(itemViewHolder.getAdapterPosition());
                }
            });
        }
    }

    // Shows the saved video resolution, storing the default one first if nothing complete is saved yet.
    private void checkResolutionDataInPreference(ItemViewHolder itemViewHolder) {

        // All four keys are read with sentinels, null for the text and -1 for the numbers, so that
        // an absent key can be detected below.
        String res_value = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE)
                .getString("norrerex_video_resolution", null);

        Integer res_height = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE)
                .getInt("norrerex_video_resolution_height", -1);
        Integer res_width = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE)
                .getInt("norrerex_video_resolution_width", -1);
        Integer res_position = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE)
                .getInt("norrerex_video_resolution_pos", -1);

        // The saved text is shown only if all four values are present. For example, a saved text
        // with a missing position (-1) falls to the else branch, and all four keys are then
        // overwritten with the defaults.
        if (res_value != null && !res_value.isEmpty() && res_height != -1 && res_width != -1 && res_position != -1) {
            itemViewHolder.tvSettingValue.setText(res_value);
            itemViewHolder.tvSettingValue.setVisibility(View.VISIBLE);
            itemViewHolder.scNotification.setVisibility(View.GONE);
        } else {
            SharedPreferences.Editor editor = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).edit();
            String def_res_value = "960 x 720";
            int def_res_height = 960;
            int def_res_width = 720;
            int def_res_position = 1;
            editor.putString("norrerex_video_resolution", def_res_value);
            editor.putInt("norrerex_video_resolution_width", def_res_width);
            editor.putInt("norrerex_video_resolution_height", def_res_height);
            editor.putInt("norrerex_video_resolution_pos", def_res_position);
            // apply writes in the background, and the default text is shown right away without
            // waiting for the write.
            editor.apply();

            itemViewHolder.tvSettingValue.setText(def_res_value);
            itemViewHolder.tvSettingValue.setVisibility(View.VISIBLE);
            itemViewHolder.scNotification.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mSettingsList.size();
    }

    public void update(List<Settings> settingsList) {
        // Keeps the given list itself, and notifyDataSetChanged rebinds every visible row against
        // it.
        this.mSettingsList = settingsList;
        notifyDataSetChanged();
    }

    public void clear() {
        // The size is taken before clearing so that the removal notice covers the rows that were
        // shown. For example, 4 entries gives notifyItemRangeRemoved(0, 4).
        int size = mSettingsList.size();
        mSettingsList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Keeps the row root as container for click handling. The three annotated fields are filled by
     * ButterKnife.bind from the ids in their annotations.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public View container;

        @BindView(R.id.setting_title)
        TextView tvSettingTitle;

        @BindView(R.id.setting_value)
        TextView tvSettingValue;

        @BindView(R.id.notification_setting_switch)
        SwitchCompat scNotification;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.container = itemView;
            ButterKnife.bind(this, itemView);
        }
    }
}
