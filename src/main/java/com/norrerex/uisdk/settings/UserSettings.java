/*
 * Shows the signed-in user's settings as a list and keeps them in step with the server, a local
 * cache and live user events. On create, the cached user (key "logged_in_user_cache" plus the user
 * id) is drawn first, and a server fetch then replaces it, rewrites the cache and clears the
 * refresh state; the isDataLoaded flag stops a late cache answer from overwriting server data.
 * Taps on rows toggle notifications, open an online/offline dialog or hand over to
 * VideoResolutionsActivity. Each change goes through updateUserSetting, which rewrites the cache,
 * redraws the rows and sends visibility and notification to the server. Connection and user-event
 * handlers are added in onCreate and removed in onDestroy.
 */
package com.norrerex.uisdk.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.services.query.UserQuery;
import com.norrerex.apisdk.utils.NorrerexPreferences;
import com.norrerex.apisdk.utils.CoreFunctionsUtil;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.R2;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.GetCallback;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.settings.adapter.SettingsListAdapter;
import com.norrerex.uisdk.settings.model.Settings;
import com.norrerex.uisdk.ui.SimpleDividerItemDecoration;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;

import java.util.ArrayList;
import java.util.List;

public class UserSettings extends AppCompatActivity implements NorrerexUserEventHandler,
        NorrerexConnectionHandler {

    private Context mContext;

    private CacheManager cacheManager;

    private NorrerexApi norrerexApi;

    @BindView(R2.id.toolbar)
    Toolbar toolbar;

    @BindView(R2.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R2.id.progressBar)
    ProgressBar progressBar;

    @BindView(R2.id.update_progress)
    ProgressBar pbUpdate;

    @BindView(R2.id.retry)
    TextView tvRetry;

    @BindView(R2.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    private List<Settings> settingsList;

    private SettingsListAdapter settingsListAdapter;

    private String selfUid;

    private User user;

    /**
     * Mirror of user.isVisibility(); it picks the checked entry of the status dialog, where true
     * selects index 0 (online).
     */
    private boolean visibility;
    /**
     * Set once the server answer arrives; a cache result seen after that is dropped, so older data
     * cannot replace newer.
     */
    private boolean isDataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_recycler_view);
        mContext = this;
        // Binding must run before initViews, which touches the toolbar, list and retry views.
        ButterKnife.bind(this);
        initViews();

        settingsList = new ArrayList<>();
        cacheManager = NorrerexUtils.getInstance().getCacheManagerInstance();

        selfUid = Norrerex.getInstance().getCurrentUserId();
        norrerexApi = new NorrerexApiClient(mContext);

        settingsListAdapter = new SettingsListAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Each row name maps to an action number; a name not listed leaves -1, and the
                // second switch then does nothing.
                int item = -1;
                switch (settingsList.get(position).getSettingName()) {
                    case "setting_online_status":
                        item = 0;
                        break;
                    case "setting_language":
                        item = 1;
                        break;
                    case "setting_notifications":
                        item = 2;
                        break;
                    case "setting_video_call_resolution":
                        item = 3;
                        break;
                }
                switch (item) {
                    case 0:
                        showStatusSelectionDialog();
                        break;
                    case 1:

                        break;
                    case 2:
                        // Flips the flag on the current user, then updateUserSetting caches it,
                        // redraws the rows and sends it to the server.
                        user.setNotification(!user.isNotification());
                        updateUserSetting();
                        break;
                    case 3:
                        showAvailableVideoResolutions();
                        break;
                }
            }
        });

        mRecyclerView.setAdapter(settingsListAdapter);

        // The cache read and the server fetch both start here. Whichever finishes first, the
        // server answer wins, because it sets isDataLoaded and the cache callback checks that
        // flag.
        showCacheData();
        getUserSettings();
        setSubscribers();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    /*  ################################################ ACTIVITY EVENTS ################################################ */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes setSubscribers, so no connection or user event reaches this activity after it is
        // destroyed.
        Norrerex.removeConnectionHandler(this);
        Norrerex.removeUserEventHandler(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void showAvailableVideoResolutions() {
        Intent intent = new Intent(UserSettings.this, VideoResolutionsActivity.class);
        startActivity(intent);
        // This screen finishes here; VideoResolutionsActivity starts a fresh UserSettings when the
        // user goes back.
        finish();
    }

    /*  ################################################ MQTT CONNECTION HANDLERS ################################################ */

    @Override
    public void onUserUpdated(User user) {
        // Events about other users are ignored, and so are events before the cache or server has
        // filled the rows; the server answer then brings the current values.
        if (user.getId().equals(selfUid) && !settingsList.isEmpty()) {
            this.user = user;
            visibility = user.isVisibility();
            // This also sends the received values back to the server through updateUserSetting.
            updateUserSetting();
        }
    }

    @Override
    public void onConnected() {
        try {
            if (!isFinishing()) {
                // The view changes are posted to the UI thread because this callback touches the
                // retry bar.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The retry bar is visible only after a failed load, so a reconnect
                        // retries only in that case; showRetry true keeps the bar on screen with
                        // the connecting text while loading.
                        if (tvRetry.getVisibility() == View.VISIBLE) {
                            tvRetry.setText(mContext.getResources().getString(R.string.pm_connecting) + "...");
                            tvRetry.setBackgroundResource(R.color.pm_connected);
                            performRetry(true);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnected() {

    }

    @OnClick(R2.id.retry)
    protected void onRetryClick() {
        // A tap retries with showRetry false, which hides the bar during the reload;
        // getUserSettings shows it again if the load fails.
        performRetry(false);
    }

    /*  ################################################ VIEW SETUP ################################################ */

    private void initViews() {
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.pm_settings));
        }
        // The main spinner stays until addSettingOptions or a failed load hides it.
        progressBar.setVisibility(View.VISIBLE);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(mContext));

        tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
        swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);
        // Start idle, with swiping off and the retry bar hidden.
        setSwipeRefreshing(false, false);
    }

    private void performRetry(boolean showRetry) {
        // Without a network nothing happens, and the retry bar stays as it was.
        if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
            // Blocks repeated taps until a failed load makes the bar clickable again.
            tvRetry.setClickable(false);

            setSwipeRefreshing(true, showRetry);
            getUserSettings();
        }
    }

    private void setSubscribers() {
        Norrerex.addConnectionHandler(this);
        Norrerex.addUserEventHandler(this);
    }

    private void setSwipeRefreshing(final boolean isRefresh, boolean showRetry) {
        tvRetry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        // Posted to the layout so the change runs after pending layout work. The layout is enabled
        // only while refreshing, so the user cannot start a pull-to-refresh; it only shows loads
        // the code starts.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(isRefresh);
                swipeRefreshLayout.setEnabled(isRefresh);
            }
        });
    }

    /*  ################################################ CACHING ################################################ */

    private void setCacheData() {
        // Uses the same key that showCacheData reads, so the next visit can draw this user before
        // the server answers; no callback is given.
        cacheManager.putAsync("logged_in_user_cache" + selfUid, user, User.class, null);
    }

    private void showCacheData() {
        try {
            cacheManager.getAsync("logged_in_user_cache" + selfUid, User.class, new GetCallback<User>() {
                @Override
                public void onSuccess(Result<User> result) {
                    // Skipped when the server has already answered or nothing is cached. pbUpdate
                    // marks that a fresher load is still under way; addSettingOptions with true
                    // leaves it and the swipe state for the server answer to clear.
                    if (!isDataLoaded && result.getCachedObject() != null) {
                        pbUpdate.bringToFront();
                        pbUpdate.setVisibility(View.VISIBLE);
                        addSettingOptions(result.getCachedObject(), true);
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*  ################################################ LOAD API DATA ################################################ */

    private void getUserSettings() {
        norrerexApi.getUser(selfUid, new CompletionHandler<User>() {
            @Override
            public void onComplete(User customerModel, NorrerexError error) {
                // A returned user means success: mark the data loaded, store the profile image
                // URL, rebuild the rows and refresh the cache. With neither a user nor an error,
                // nothing changes and the spinners stay.
                if (customerModel != null) {
                    isDataLoaded = true;
                    NorrerexPreferences.setCurrentUserProfileImage(mContext, customerModel.getProfileImageUrl());
                    addSettingOptions(customerModel, false);
                    setCacheData();
                } else if (error != null && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure, hide both spinners and turn the retry bar into a
                            // clickable tap-to-retry prompt.
                            progressBar.setVisibility(View.GONE);
                            pbUpdate.setVisibility(View.GONE);
                            tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                            tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
                            tvRetry.bringToFront();
                            tvRetry.setClickable(true);
                            setSwipeRefreshing(false, true);
                        }
                    });
                }
            }
        });
    }

    /*  ################################################ SHOW USER DATA ################################################ */

    // Adding setting options to the list

    private void addSettingOptions(User user, final boolean isCacheData) {
        // Rows are rebuilt from scratch each time, and their order is a rule: updateUserSetting
        // refers to index 1 (notifications) and index 2 (online status). The video row comes last
        // and is present only when checkIfVideoCallEnabled is true.
        this.user = user;
        settingsList.clear();

        visibility = this.user.isVisibility();
        settingsList.add(new Settings("setting_language", mContext.getResources().getString(R.string.pm_default_language), this.user));
        settingsList.add(new Settings("setting_notifications", mContext.getResources().getString(R.string.pm_notifications), this.user));
        settingsList.add(new Settings("setting_online_status", mContext.getResources().getString(R.string.pm_im), this.user));
        if (checkIfVideoCallEnabled())
            settingsList.add(new Settings("setting_video_call_resolution", mContext.getResources().getString(R.string.pm_video_call_resolutions), this.user));

        if (!isFinishing()) {
            // Marks the user online on the server when visibility is on.
            setUserOnline();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    settingsListAdapter.update(settingsList);
                    // For cache data, pbUpdate and the refresh state stay as they are, since the
                    // server load is still pending.
                    if (!isCacheData) {
                        pbUpdate.setVisibility(View.GONE);
                        setSwipeRefreshing(false, false);
                    }
                }
            });
        }
    }

    private boolean checkIfVideoCallEnabled() {
        // Video calls count as enabled only when the named call class method returns a non-null
        // result and the meta-data key holds a non-empty app id; if either is missing, the
        // resolution row is hidden.
        Object callSdkResult = GlobalFunctionsUtil.invokeMethod(
                "com.norrerex.callsdk.utils.CallUtils", "initializeCallSDK", new Bundle()
        );

        String appId = CoreFunctionsUtil.getMetaDataValue(Norrerex.getInstance().getContext(), "com.norrerex.call.AGORA_APP_ID");
        return callSdkResult != null && appId != null && !appId.isEmpty();
    }

    private void setUserOnline() {
        // Only a visible user is announced online, and the server's reply is not read.
        if (user != null && user.isVisibility()) {
            norrerexApi.setUserOnline(new CompletionHandler<User>() {
                @Override
                public void onComplete(User customerModel, NorrerexError error) {

                }
            });
        }
    }

    // Update user setting

    private void updateUserSetting() {
        // The order is cache first, then the local redraw, then the server request, so the screen
        // and the cache change without waiting for the network; the server reply is not read.
        setCacheData();
        // Indices 1 and 2 are the notifications and online-status rows built by addSettingOptions.
        // The list holds either no rows or at least three, and onUserUpdated checks for the empty
        // case before calling here.
        settingsList.get(1).setCustomerModel(user);
        settingsList.get(2).setCustomerModel(user);

        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    settingsListAdapter.notifyDataSetChanged();
                }
            });
        }

        // Only visibility and notification are sent.
        UserQuery userQuery = new UserQuery.Builder()
                .setVisibility(user.isVisibility())
                .setNotification(user.isNotification())
                .build();

        norrerexApi.updateUserInfo(userQuery, new CompletionHandler<User>() {
            @Override
            public void onComplete(User customerModel, NorrerexError error) {

            }
        });
    }

    /*  ################################################ SHOW ONLINE/OFFLINE STATUS ################################################ */

    private void showStatusSelectionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        TextView title = new TextView(mContext);
        title.setText(getResources().getString(R.string.pm_select_status));
        // The size comes from a pixel dimension, so it is set in pixels rather than in scaled
        // units.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.pm_body_large_font_size));
        title.setTextColor(ContextCompat.getColor(mContext, R.color.pm_black));
        title.setTypeface(null, Typeface.BOLD);

        // Retrieve padding resource for title
        TypedValue typedValue = new TypedValue();
        // The padding follows the theme's list item left padding when that attribute resolves,
        // with the bottom left at zero; otherwise the title has no padding.
        if (mContext.getTheme().resolveAttribute(android.R.attr.listPreferredItemPaddingLeft, typedValue, true)) {
            int padding = TypedValue.complexToDimensionPixelSize(typedValue.data, mContext.getResources().getDisplayMetrics());
            title.setPadding(padding, padding, padding, 0);
        }

        // Set the custom title
        dialogBuilder.setCustomTitle(title);

        // Entry index matters: 0 is online and 1 is offline, matching visibility true and false.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_singlechoice);

        adapter.add(mContext.getResources().getString(R.string.pm_online));
        adapter.add(mContext.getResources().getString(R.string.pm_offline));

        dialogBuilder.setSingleChoiceItems(adapter, visibility ? 0 : 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing online (0) sets visibility true and offline (1) sets it false; the
                // change is saved and sent before the dialog closes.
                visibility = (which == 0);
                user.setVisibility(visibility);
                updateUserSetting();

                dialog.dismiss();
            }
        });

        dialogBuilder.create().show();
    }

}
