/*
 * Offers a fixed list of thirteen video call resolutions and stores the user's pick. On create,
 * the stored pick is read; if any of its four values is missing, defaults matching the list's
 * second row are written. The stored position goes to the adapter with the list, and each tap
 * rewrites the label, width, height and position. Going back relaunches UserSettings, which
 * finished itself when it opened this screen.
 */
package com.norrerex.uisdk.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.R2;
import com.norrerex.uisdk.settings.adapter.VideoResolutionListAdapter;
import com.norrerex.uisdk.settings.model.ResolutionModel;
import com.norrerex.uisdk.ui.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a video call resolution. Each tap is stored in the
 * "norrerex_pref_video_resolution" preferences at once, with no confirm step.
 */
public class VideoResolutionsActivity extends AppCompatActivity {

    private Context mContext;

    @BindView(R2.id.toolbar)
    Toolbar toolbar;

    @BindView(R2.id.recycler_view)
    RecyclerView mRecyclerView;

    private VideoResolutionListAdapter mVideoResolutionListAdapter;
    private List<ResolutionModel> resolutionList;
    /**
     * Index into resolutionList of the current pick; 1 is the "960 x 720" row, used when no valid
     * pick is stored.
     */
    private Integer finalPosition = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_resoltion);
        mContext = this;
        ButterKnife.bind(this);

        initViews();
        // Must run before the adapter is built, since finalPosition is read there.
        checkResolutionDataInPreference();

        resolutionList = new ArrayList<>();
        prepareListOfResolution();

        // The adapter receives the selected index here and reports taps through the listener set
        // below.
        mVideoResolutionListAdapter = new VideoResolutionListAdapter(resolutionList, this,finalPosition);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mVideoResolutionListAdapter);

        mVideoResolutionListAdapter.setOnVideoResolutionListClickListener(new VideoResolutionListAdapter.VideoResolutionListClickListener() {
            @Override
            public void OnItemClicked(int position) {
                setResolutionToSharedPreferences(position);
            }
        });

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void checkResolutionDataInPreference() {
        String config = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).getString("norrerex_video_resolution",null);
        Integer height = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).getInt("norrerex_video_resolution_height",-1);
        Integer width = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).getInt("norrerex_video_resolution_width",-1);
        Integer pos = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).getInt("norrerex_video_resolution_pos",-1);

        // All four keys must hold values. Null and -1 are the getters' fallbacks for absent keys,
        // so a single missing key resets all four.
        if (config != null && !config.isEmpty() && height != -1 && width != -1 && pos != -1) {
            finalPosition = pos;
        } else {
            // Writes the same label and numbers as the row at index 1 of prepareListOfResolution,
            // so the stored default and the selected row agree; apply saves in the background.
            SharedPreferences.Editor editor = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).edit();
            editor.putString("norrerex_video_resolution", "960 x 720");
            editor.putInt("norrerex_video_resolution_width", 720);
            editor.putInt("norrerex_video_resolution_height", 960);
            editor.putInt("norrerex_video_resolution_pos", 1);
            editor.apply();
            finalPosition = 1;
        }
    }

    /**
     * The position indexes resolutionList; for example, 3 stores "640 x 480" with that row's width
     * and height, and pos 3. The entry is saved on each tap.
     */
    private void setResolutionToSharedPreferences(int position) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).edit();
        editor.putString("norrerex_video_resolution", resolutionList.get(position).getConfiguration());
        editor.putInt("norrerex_video_resolution_width", resolutionList.get(position).getWidth());
        editor.putInt("norrerex_video_resolution_height", resolutionList.get(position).getHeight());
        editor.putInt("norrerex_video_resolution_pos", position);
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this screen, and then UserSettings is started again,
        // because it finished itself when it opened this one.
        super.onBackPressed();
        Intent intent = new Intent(VideoResolutionsActivity.this, UserSettings.class);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        startActivity(intent);
        finish();
    }

    private void prepareListOfResolution() {
        // The order fixes the stored positions, from index 0 at "1280 x 720" down to index 12 at
        // "240 x 180"; reordering changes what a saved position means.
        resolutionList.add(new ResolutionModel("1280 x 720", 720, 1280));
        resolutionList.add(new ResolutionModel("960 x 720", 720, 960));
        resolutionList.add(new ResolutionModel("840 x 480", 480, 840));
        resolutionList.add(new ResolutionModel("640 x 480", 480, 640));
        resolutionList.add(new ResolutionModel("480 x 480", 480, 480));
        resolutionList.add(new ResolutionModel("640 x 360", 360, 640));
        resolutionList.add(new ResolutionModel("480 x 360", 360, 480));
        resolutionList.add(new ResolutionModel("360 x 360", 360, 360));
        resolutionList.add(new ResolutionModel("424 x 240", 240, 424));
        resolutionList.add(new ResolutionModel("320 x 240", 240, 320));
        resolutionList.add(new ResolutionModel("240 x 240", 240, 240));
        resolutionList.add(new ResolutionModel("320 x 180", 180, 320));
        resolutionList.add(new ResolutionModel("240 x 180", 180, 240));
    }

    /*  ################################################ VIEW SETUP ################################################ */

    private void initViews() {
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.pm_video_call_resolutions));
        }
        mRecyclerView.setHasFixedSize(true);
        // onCreate later replaces this layout manager with one built on the application context.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(mContext));
    }
}
