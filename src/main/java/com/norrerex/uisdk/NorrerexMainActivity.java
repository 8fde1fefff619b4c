/*
 * Hosts the messenger's main screen. It shows a pager of recent conversations, contacts and groups
 * that cannot be swiped, plus a calls page when the call module's class can be loaded. Bottom tabs
 * switch the pages, and a floating button menu offers new chat, new group and call. onCreate binds
 * the views, starts the user fetch and the link-preview load, then routes any launch extras;
 * onNewIntent routes later notification taps and returns to the first tab. Public static flags
 * tell other code whether the messenger exists and whether the recent list is in the foreground,
 * and the lifecycle callbacks set and clear them.
 */
package com.norrerex.uisdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.TotalCountResponse;
import com.norrerex.apisdk.network.services.ApiService;
import com.norrerex.apisdk.utils.NorrerexPreferences;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.common.adapter.FragmentAdapter;
import com.norrerex.uisdk.contacts.ContactsListFragment;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.groups.GroupsListFragment;
import com.norrerex.uisdk.richlinkdatabase.RichLinkTask;
import com.norrerex.uisdk.richlinkdatabase.RoomDataBaseClient;
import com.norrerex.uisdk.search.SearchContactsActivity;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.CustomViewPager;
import com.norrerex.uisdk.ui.bottomNavigationBar.BadgeItem;
import com.norrerex.uisdk.ui.bottomNavigationBar.BottomNavigationBar;
import com.norrerex.uisdk.ui.bottomNavigationBar.BottomNavigationItem;
import com.norrerex.uisdk.ui.fab.CustomFloatingActionButton;
import com.norrerex.uisdk.ui.fab.FloatingActionMenu;
import com.norrerex.uisdk.utils.NorrerexUIPreferencesUtils;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.GutterMenuUtils;
import com.norrerex.uisdk.utils.ImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NorrerexMainActivity extends AppCompatActivity
        implements BottomNavigationBar.OnTabSelectedListener, View.OnClickListener, NorrerexUserEventHandler {

    private static final String POPUP_HELPER_FIELD = "mPopup";
    private static final String POPUP_FORCE_SHOW_ICON = "setForceShowIcon";

    @BindView(R.id.bottom_navigation)
    BottomNavigationBar mBottomNavigationView;

    @BindView(R.id.fab_menu)
    FloatingActionMenu fabMenu;
    @BindView(R.id.newChat)
    CustomFloatingActionButton fabNewChat;
    @BindView(R.id.createGroup)
    CustomFloatingActionButton fabNewGroup;

    @BindView(R.id.call)
    CustomFloatingActionButton fabMakeCall;

    @BindView(R.id.searchViewLayout)
    View headerView;

    @BindView(R.id.userProfile)
    CircularImageView ivUserProfile;
    @BindView(R.id.search)
    TextView tvSearch;
    @BindView(R.id.home_button)
    TextView tvHome;

    @BindView(R.id.view_pager)
    CustomViewPager viewPager;

    private FragmentAdapter adapter;
    private ProgressDialog progressDialog;

    private NorrerexApi norrerexApi;
    private NorrerexUtils norrerexUtils;
    private Context mContext;
    private ImageLoader mImageLoader;

    /**
     * Set true by onCreate, onNewIntent and onResume, and false only by onDestroy, so it stays
     * true while this activity exists, even in the background.
     */
    public static boolean IS_MESSENGER_ACTIVE = false;
    /**
     * True from onCreate or onResume until onPause, onStop or onDestroy, so it is true only while
     * this screen is in the foreground.
     */
    public static boolean IS_RECENT_CHAT_VISIBLE = true;

    private GutterMenuUtils mGutterMenuUtils;
    private AppBarLayout.LayoutParams headerParams;

    /**
     * Read once in onCreate before initViews; it decides whether the header acts as a search
     * button.
     */
    private boolean showSearch;
    private int lastSelectedTabPosition = 0;

    /**
     * Public static cache of stored link previews; it outlives this activity instance, and each
     * run of MyDatabaseFetchAllLinkTask replaces its contents as a whole.
     */
    public static List<RichLinkTask> mRichLinkTask = new ArrayList<>();


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        // Set here too because a new intent can arrive before onResume runs again.
        NorrerexMainActivity.IS_MESSENGER_ACTIVE = true;

        if (bundle != null) {
            // The raw extras pass through the utility's conversion before any key is read, the
            // same step onCreate applies to launch extras.
            bundle = norrerexUtils.getPushNotificationData(bundle);
            Logcat.d(NorrerexMainActivity.class, "chatInfo: " + bundle);

            // A single-chat bundle with a chat id opens that conversation; otherwise only a bundle
            // flagged is_redirected_from_push_notification counts as a notification click, and any
            // other extras start nothing.
            if (bundle.containsKey("chatId") && bundle.getBoolean("isSingleChat", false)) {
                ConversationUtils.startConversationActivityWithBundle(mContext, bundle);
            } else if (bundle.getBoolean("is_redirected_from_push_notification")) {
                norrerexUtils.pushNotificationsClicked();
            }

            // Whatever the extras held, the first tab (recent conversations) is selected again.
            if (mBottomNavigationView != null) {
                mBottomNavigationView.selectTab(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logcat.d(NorrerexMainActivity.class, "onCreate: " + savedInstanceState);

        // Initialize views with the bottom navigation
        setContentView(R.layout.pm_activity_messenger);

        // mContext must be set before the helpers below are built, since each one takes it.
        mContext = this;
        // Binding must follow setContentView because the views are looked up in the inflated
        // layout; initViews relies on these fields being non-null.
        ButterKnife.bind(this);

        GlobalFunctionsUtil.hideKeyboard(mContext);

        norrerexUtils = NorrerexUtils.getInstance();
        // Writes an empty value under the current-chat-room key for this user id; onResume writes
        // the same value each time the screen returns.
        norrerexUtils.getCacheManagerInstance().putAsync("current_chat_room_id" + Norrerex.getInstance().getCurrentUserId(), "", String.class, null);

        mImageLoader = new ImageLoader(mContext);
        mGutterMenuUtils = new GutterMenuUtils(mContext);
        // The registration lasts until onDestroy removes it.
        Norrerex.addUserEventHandler(this);
        norrerexApi = new NorrerexApiClient(mContext);

        NorrerexMainActivity.IS_MESSENGER_ACTIVE = true;
        NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE = true;

        // Must be read before initViews, which picks the header text and click handling from it.
        showSearch = NorrerexUI.getInstance().isEnableSearch();

        // Builds the pager, tabs and buttons, and starts the logged-in user request.
        initViews();
        // Loads the stored link previews, which conversation rows show without fetching again.
        new MyDatabaseFetchAllLinkTask().execute();

        // Any extras without a single-chat id are handled as a push-notification click. Text flags
        // ("true", as a system-shown push delivers them) are read as onNewIntent reads them.
        Bundle extras = norrerexUtils.getPushNotificationData(getIntent().getExtras());
        // Routing runs only when the conversion returned a bundle.
        if (extras != null) {
            if (extras.containsKey("chatId") && extras.getBoolean("isSingleChat", false)) {
                ConversationUtils.startConversationActivityWithBundle(mContext, extras);
            } else {
                norrerexUtils.pushNotificationsClicked();
            }
        }

        Norrerex.getInstance().setUserOnline();

        // A date is stored only when none exists yet, so later launches keep the first recorded
        // day. Locale.ENGLISH keeps the two-digit day, two-digit month and four-digit year in
        // Latin digits whatever the device locale.
        if (NorrerexUIPreferencesUtils.getNorrerexCacheDate(mContext) == null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            NorrerexUIPreferencesUtils.setNorrerexCacheDate(mContext, dateFormat.format(new Date()));
        }
    }

    /**
     * Order matters: every page must be in the adapter before setAdapter, and the tabs are added
     * afterwards so that the calls tab can depend on adapter.getCount().
     */
    private void initViews() {
        // Fab Button Initialization with their manipulations
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setVisibility(View.VISIBLE);

        // With calls enabled the pager can hold four pages, so a limit of 3 keeps every other page
        // alive. Without calls there are three pages, and a limit of 2 does the same.
        if (NorrerexUI.getInstance().isVideoVoiceCallEnabled()) {
            fabMakeCall.setVisibility(View.VISIBLE);
            viewPager.setOffscreenPageLimit(3);
        } else {
            fabMakeCall.setVisibility(View.GONE);
            viewPager.setOffscreenPageLimit(2);
        }
        fabMenu.showMenu(false);

        // All buttons share onClick, which tells them apart by view id.
        fabNewChat.setOnClickListener(this);
        fabNewGroup.setOnClickListener(this);
        fabMakeCall.setOnClickListener(this);

        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.pm_ic_voice_call);
        // mutate gives this drawable its own state, so the white tint does not spread to other
        // uses of the same resource, such as the calls tab icon.
        drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_white), PorterDuff.Mode.SRC_ATOP));
        fabMakeCall.setImageDrawable(drawable);

        // Header Scrolling
        headerParams = (AppBarLayout.LayoutParams) headerView.getLayoutParams();
        // SCROLL with ENTER_ALWAYS lets the header slide away as the list scrolls up and come back
        // at once on any downward scroll.
        headerParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

        tvHome.setOnClickListener(this);

        // The header gets a click listener only when search is enabled, so the searchViewLayout
        // branch of onClick can only run then.
        if (showSearch) {
            tvSearch.setText(mContext.getResources().getString(R.string.pm_search));
            headerView.setOnClickListener(this);
        } else {
            tvSearch.setText(mContext.getResources().getString(R.string.pm_chat));
        }

        ivUserProfile.setOnClickListener(this);

        // Starts the asynchronous user fetch, whose callback refreshes the avatar later;
        // setCurrentUserProfile below shows the cached image at once.
        getLoggedInUserDetails();

        setCurrentUserProfile();

        // Swiping is off, so pages change only through the bottom tabs.
        viewPager.setPagingEnabled(false);

        adapter = new FragmentAdapter(getSupportFragmentManager());

        // Fragment order here is the tab order: 0 recent, 1 contacts, 2 groups, 3 calls.
        // onTabSelected passes the tab position straight to the pager.
        adapter.addFragment(ConversationUtils.getRecentConversationFragment(null), "");
        adapter.addFragment(ContactsListFragment.newInstance(null), "");
        adapter.addFragment(GroupsListFragment.newInstance(null), "");


        boolean isVoiceCallEnabled = NorrerexUI.getInstance().isVideoVoiceCallEnabled();
        Logcat.d(NorrerexMainActivity.class, "isVideoVoiceCallEnabled: " + isVoiceCallEnabled);

        // The calls page comes from an optional module that is looked up by name at run time. If
        // the class is absent, the catch logs it and the pager keeps three pages, which also
        // leaves out the calls tab and the missed-call fetch.
        if (NorrerexUI.getInstance().isVideoVoiceCallEnabled()) {
            try {
                Class<?> callListClass = Class.forName("com.norrerex.callsdk.CallListFragment");

                Logcat.d(NorrerexMainActivity.class, "callListClass: " + callListClass);

                // Fragment.instantiate builds the fragment through its no-argument constructor.
                Fragment callListFragment = Fragment.instantiate(mContext, "com.norrerex.callsdk.CallListFragment");

                if (callListFragment != null) {
                    adapter.addFragment(callListFragment, "");
                }
            } catch (ClassNotFoundException e) {
                Logcat.d(NorrerexMainActivity.class, "ClassNotFoundException: " + e.getException());
                e.printStackTrace();
            }
        }

        viewPager.setAdapter(adapter);

        mBottomNavigationView.setTabSelectedListener(this);
        mBottomNavigationView.setMode(1);
        mBottomNavigationView.setBackgroundStyle(1);
        mBottomNavigationView.setFabActionMenu(fabMenu);

        addTabsToBottomNavigationView();

        // Not cancelable, so the user cannot dismiss it by tapping outside or pressing back while
        // Logout runs.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    private void addTabsToBottomNavigationView() {
        BottomNavigationBar bottomNavigationBar = mBottomNavigationView.addItem(new BottomNavigationItem(R.drawable.pm_ic_recent_tab, getResources().getString(R.string.pm_recent))
                .setActiveColorResource(R.color.themeButtonColor)
                .setInActiveColorResource(R.color.pm_icon_color))
                .addItem(new BottomNavigationItem(R.drawable.pm_ic_contact_tab, getResources().getString(R.string.pm_contacts))
                        .setActiveColorResource(R.color.themeButtonColor)
                        .setInActiveColorResource(R.color.pm_icon_color))
                .addItem(new BottomNavigationItem(R.drawable.pm_ic_group_tab, getResources().getString(R.string.pm_groups))
                        .setActiveColorResource(R.color.themeButtonColor)
                        .setInActiveColorResource(R.color.pm_icon_color));

        // The calls tab is added only when the calls page exists (four fragments), so the number
        // of tabs matches the number of pages.
        if (NorrerexUI.getInstance().isVideoVoiceCallEnabled() && adapter.getCount() == 4) {
            bottomNavigationBar = bottomNavigationBar.addItem(new BottomNavigationItem(R.drawable.pm_ic_voice_call, getResources().getString(R.string.pm_calls))
                    .setActiveColorResource(R.color.themeButtonColor)
                    .setInActiveColorResource(R.color.pm_icon_color));
        }

        // initialise must follow all addItem calls; the first tab starts selected, matching pager
        // page 0.
        bottomNavigationBar.setFirstSelectedPosition(0)
                .initialise();

        // Get the unread missed call count from server, pass it to the call SDK and show it in the bottom navigation view
        if (NorrerexUI.getInstance().isVideoVoiceCallEnabled() && adapter != null && adapter.getCount() == 4) {
            // The request URL appends users/unread_missed_calls/count to the default API base. A
            // failed request (null result) leaves the badge untouched.
            new ApiService(mContext).getResponse(Norrerex.getInstance().getApiDefaultUrl() + "users/unread_missed_calls/count", null, null, TotalCountResponse.class, new CompletionHandler<TotalCountResponse>() {
                @Override
                public void onComplete(final TotalCountResponse result, NorrerexError error) {
                    if (result != null) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("getMissedCallCount", result.getCount());

                        // The count goes to the call module by class and method name, in a Bundle
                        // under getMissedCallCount, so this code holds no compile-time reference
                        // to that module.
                        GlobalFunctionsUtil.invokeMethod("com.norrerex.callsdk.utils.CallUtils", "setMissedCallCount", bundle);

                        // The completion may arrive off the main thread, so the badge changes are
                        // posted to the UI thread.
                        runOnUiThread(() -> {
                            // Index 3 is the calls tab, which exists because this request is made
                            // only when four pages were added.
                            BottomNavigationItem bottomNavigationItem = mBottomNavigationView.getBottomNavigationItem(3);

                            BadgeItem badgeItem = bottomNavigationItem.getBadgeItem();
                            // Counts are capped at 99: a count of 5 shows "5", while 99 and 150
                            // both show "99".
                            badgeItem.setText(String.valueOf(result.getCount() < 99 ? result.getCount() : 99));

                            bottomNavigationItem.setBadgeItem(badgeItem);

                            // A zero count hides the badge instead of showing 0.
                            if (result.getCount() != 0) {
                                badgeItem.show();
                            } else {
                                badgeItem.hide(false);
                            }
                        });
                    }
                }
            });
        }
    }

    private void showPopUpMenuOption() {
        PopupMenu popupMenu = new PopupMenu(mContext, mBottomNavigationView, Gravity.RIGHT);

        // forcing popup menu to show icons
        try {
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                if (field.getName().equals(POPUP_HELPER_FIELD)) {
                    field.setAccessible(true);
                    Object menuPopupObject = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupObject.getClass().getName());

                    Method mMethod = classPopupHelper.getMethod(POPUP_FORCE_SHOW_ICON, boolean.class);
                    mMethod.invoke(menuPopupObject, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popupMenu.getMenuInflater().inflate(R.menu.pm_bottom_more_navigation_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> true);

        popupMenu.show();
        popupMenu.setOnDismissListener(menu -> {
            if (mBottomNavigationView != null) {
                mBottomNavigationView.clearFocus();
                mBottomNavigationView.selectTab(lastSelectedTabPosition);
            }
        });
    }

    /**
     * Posted to the UI thread because getLoggedInUserDetails calls it from a network callback; it
     * is skipped once the activity is finishing.
     */
    private void setCurrentUserProfile() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The URL comes from preferences, not a parameter, so this shows whatever
                    // getLoggedInUserDetails last stored.
                    mImageLoader.setUserImage(NorrerexPreferences.getCurrentUserProfileImage(mContext), ivUserProfile);
                }
            });
        }
    }

    /**
     * On a null result nothing changes, and the previously stored image stays.
     */
    private void getLoggedInUserDetails() {
        norrerexApi.getUser(Norrerex.getInstance().getCurrentUserId(), new CompletionHandler<User>() {
            @Override
            public void onComplete(User result, NorrerexError error) {
                if (result != null) {

                    // Set current user profile image
                    NorrerexPreferences.setCurrentUserProfileImage(mContext, result.getProfileImageUrl());
                    setCurrentUserProfile();

                    //Caching the logged in user for future access
                    setCacheData(result);
                }
            }
        });
    }

    /**
     * The key includes the user id, so each account keeps its own cached entry.
     */
    private void setCacheData(User result) {
        norrerexUtils.getCacheManagerInstance().putAsync("logged_in_user_cache" + Norrerex.getInstance().getCurrentUserId(), result, User.class, null);
    }


    @Override
    public void onTabSelected(int position) {
        // A tab position maps one-to-one to a pager index because both were filled in the same
        // order.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onTabReselected(int position) {
        if (adapter != null && adapter.getCount() > 0) {
            if (position < adapter.getCount()) {
                if (adapter.getItem(position) != null) {
                    adapter.getItem(position).onAttach(mContext);
                }
            }
        }
    }

    @Override
    public void onTabUnselected(int position) {

    }

    @Override
    public void onClick(View v) {
        // newChat and call both open a contact search limited to contacts; call also adds
        // show_call_options.
        if (v.getId() == R.id.newChat) {
            Intent selectContactIntent = new Intent(mContext, SearchContactsActivity.class);
            selectContactIntent.putExtra("show_only_contacts", true);
            startActivity(selectContactIntent);
        } else if (v.getId() == R.id.createGroup) {
            startActivity(ConversationUtils.getNewConversationScreenIntent(mContext));
        } else if (v.getId() == R.id.userProfile) {
            mGutterMenuUtils.showPopup(v, Constants.USER_OPTION_MENUS);
        } else if (v.getId() == R.id.home_button) {
            // The home button asks for confirmation before logging out.
            popUpForLogout();
        } else if (v.getId() == R.id.searchViewLayout) {
            startActivity(new Intent(mContext, SearchContactsActivity.class));
        } else if (v.getId() == R.id.call) {
            Intent searchIntent = new Intent(mContext, SearchContactsActivity.class);
            searchIntent.putExtra("show_only_contacts", true);
            searchIntent.putExtra("show_call_options", true);
            startActivity(searchIntent);
        }
        // Runs after every click, so the floating menu closes whichever view was pressed,
        // including the header or the avatar.
        fabMenu.close(true);
    }

    private void popUpForLogout() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Message
        alertDialog.setMessage(mContext.getResources().getString(R.string.areyousureforlogout));
        alertDialog.setTitle(mContext.getResources().getString(R.string.pm_logout));
        alertDialog.setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The logout flag is saved before leaving, and then onBackPressed closes the
                // screen.
                NorrerexPreferences.setCurrentUserLogout(mContext, true);
                onBackPressed();
            }
        });

        alertDialog.setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Choosing no stores false, which clears any earlier true.
                NorrerexPreferences.setCurrentUserLogout(mContext, false);
            }
        });

        // Showing Alert Message
        alertDialog.create().show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home arrow acts like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves the app; other keys, such as volume, keep their normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAffinity();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (norrerexUtils != null) {
            // Guarded because onResume can run with norrerexUtils still unset only if onCreate
            // did not reach its assignment.
            norrerexUtils.getCacheManagerInstance().putAsync("current_chat_room_id" + Norrerex.getInstance().getCurrentUserId(), "", String.class, null);
        }
        NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE = true;
        NorrerexMainActivity.IS_MESSENGER_ACTIVE = true;

        Logcat.d(NorrerexMainActivity.class, "OnResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop clears the flag again, the same as onPause.
        NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops user events from reaching this finished screen.
        Norrerex.removeUserEventHandler(this);
        // Both flags end false once the activity is gone, so static readers see the messenger as
        // inactive.
        NorrerexMainActivity.IS_MESSENGER_ACTIVE = false;
        NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE = false;
    }

    @Override
    public void onUserUpdated(User user) {

    }

    /**
     * Shows the blocking progress dialog, logs out and clears the cache on a background thread,
     * then dismisses the dialog and finishes on the main thread.
     */
    public class Logout extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Logging out ...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Norrerex.logout(null);
            norrerexUtils.clearCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // finish runs only inside the null check; initViews always sets progressDialog, so
                // it runs after a normal start.
                finish();
            }
        }
    }

    /**
     * Reads every stored link preview from the Room database on a background thread, then swaps
     * the static list's contents on the main thread.
     */
    private class MyDatabaseFetchAllLinkTask extends AsyncTask<Void, Void, List<RichLinkTask>> {
        @Override
        protected List<RichLinkTask> doInBackground(Void... voids) {
            return RoomDataBaseClient.getInstance(mContext).getRichLinkDatabase().richLinktaskDao().getAll();
        }

        @Override
        protected void onPostExecute(List<RichLinkTask> list) {
            super.onPostExecute(list);

            // Clearing before addAll replaces the contents instead of appending, so a recreated
            // activity does not duplicate entries.
            if (mRichLinkTask.size() > 0) {
                mRichLinkTask.clear();
            }
            // adding fetched data list
            mRichLinkTask.addAll(list);
        }
    }

}
