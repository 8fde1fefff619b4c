/*
 * Shows a bottom-anchored popup sized to the soft keyboard, in one of two modes chosen at
 * construction: a sticker/GIF picker with two grid pages and a search-result strip, or a
 * tap-to-record voice note panel. In picker mode, search queries go to the Giphy client, and the
 * results fill the shared stickerGifList. An ImageAdapter shows that list in the caller's
 * suggestion RecyclerView and fetches further pages as the list is scrolled to its end. In
 * recorder mode, one mic button steps through idle, recording, review and playback, and the send
 * button hands the recorded file path to the record listener. setSizeForSoftKeyboard must be
 * called before isKeyBoardOpen or showAtBottomPending give useful results, because only its layout
 * listener updates the keyboard state.
 */
package com.norrerex.uisdk.stickersGif;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnRecordAudioListener;
import com.norrerex.uisdk.interfaces.OnSearchClickListener;
import com.norrerex.uisdk.interfaces.OnStickerGifClickListener;
import com.norrerex.uisdk.ui.CircularUpdateProgressbar;
import com.norrerex.uisdk.ui.CustomViewPager;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the click handler for the tab, search and recorder buttons it inflates, dispatching
 * on view id in onClick.
 */
public class BottomViewPopup extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private View rootView;
    /**
     * Last measured keyboard height in pixels, set only when the layout listener sees a height
     * difference above 100.
     */
    private int keyBoardHeight = 0;
    /**
     * Set when showAtBottomPending is called while the keyboard is closed; the layout listener
     * shows the popup and clears it once the keyboard opens.
     */
    private boolean pendingOpen = false;
    private boolean isOpened = false;
    /**
     * True from the moment a page fetch starts until its response arrives, so scroll events in
     * between do not start a second fetch.
     */
    private boolean isLoading = false;
    private boolean isRecorderView = false;

    /**
     * Query of the last search; loadMoreData reuses it so later pages match the first one.
     */
    private String searchText;
    /**
     * Total result count from the last response; paging continues only while it exceeds the list
     * size, and 0 turns paging off.
     */
    private int totalCount;
    /**
     * Sticker or gif, taken from the visible tab in showStickerGifInSuggestion and used by both
     * search calls and by item clicks to report isGif.
     */
    private MediaType mediaType;
    /**
     * Guards stopRecording so it only stops a recorder that actually started.
     */
    private boolean isRecording = false;
    private MediaRecorder recorder = new MediaRecorder();
    /**
     * Path of the current recording; set by startRecording and reset to an empty string whenever
     * showHideRecordView runs.
     */
    private String outputFilePath;
    private MediaPlayer mediaPlayer;

    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private OnStickerGifClickListener onStickerGifClickListener;
    private OnRecordAudioListener onRecordAudioListener;
    private OnSearchClickListener onSearchClickListener;

    private ImageView ivSearch, ivStickerTab, ivGifTab;
    private BottomGridView stickerGridView, gifGridView;
    private CustomViewPager viewPager;
    private ImageAdapter imageAdapter;
    private PagerAdapter pagerAdapter;
    private GPHApi client;

    private RecyclerView suggestionRecyclerView;
    /**
     * Backing list of the suggestion strip: Media items, a null entry that renders the loading
     * row, or the "no_result" string when a search finds nothing.
     */
    private List<Object> stickerGifList;

    private CircularUpdateProgressbar circularProgress;
    private TextView tvRecordStartText;
    private Chronometer tvTimer;
    private ImageView ivDeleteRecording, ivRecordMic, ivSendRecording;

    BottomViewPopup(Context context, View rootView, boolean isRecorderView, RecyclerView suggestionRecyclerView) {
        super(context);
        mContext = context;
        this.rootView = rootView;
        this.suggestionRecyclerView = suggestionRecyclerView;
        this.isRecorderView = isRecorderView;
        setBackgroundDrawable(null);
        if (isRecorderView) {
            setContentView(createCustomRecorderView());
        } else {
            // The grid views must exist before createCustomView, because it builds the pager
            // adapter from them.
            stickerGridView = new BottomGridView(mContext, false, this);
            gifGridView = new BottomGridView(mContext, true, this);
            setContentView(createCustomView());
            final String API_KEY = GlobalFunctionsUtil.getMetaDataValue(mContext, "com.norrerex.giphy.API_KEY");
            client = new GPHApiClient(API_KEY);

            stickerGifList = new ArrayList<>();
            // setScrollListener reads stickerGifList, so the list is created first.
            setScrollListener();
        }

        // Keeps the soft keyboard visible while the popup shows, since the popup takes the
        // keyboard's height on screen.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setTouchable(true);
        // Only picker mode takes outside touches; the recorder panel does not.
        setOutsideTouchable(!isRecorderView);
        // Starts at the dimension resource height; setSizeForSoftKeyboard later replaces it with
        // the measured keyboard height.
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.keyboard_height));
    }

    /* Listeners */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With a search listener set, search notifies it and then fills the suggestion strip with
        // the current tab's grid items.
        if (id == R.id.search) {
            if (onSearchClickListener != null) {
                onSearchClickListener.onSearchClicked();
                showStickerGifInSuggestion();
            }

        } else if (id == R.id.sticker_tab) {
            setSelectedTabColor(false);
            viewPager.setCurrentItem(0);

        } else if (id == R.id.gif_tab) {
            setSelectedTabColor(true);
            viewPager.setCurrentItem(1);

        } else if (id == R.id.delete) {
            removeRecorder();

        } else if (id == R.id.mic) {
            // The mic button works as a state machine: with the timer hidden it starts recording;
            // with the timer showing but no send button it stops; once send is visible it plays or
            // pauses the clip.
            if (!tvTimer.isShown()) {
                showHideRecordView(true);
                startTimer();
            } else {
                if (!ivSendRecording.isShown()) {
                    // Recordings of 2000 ms or less are discarded with a toast; stopping 1500 ms
                    // after the timer base stops and resets, while 2500 ms moves to review with
                    // play, delete and send.
                    if (SystemClock.elapsedRealtime() - tvTimer.getBase() > 2000) {
                        showHideSendOption(true);
                        stopRecording();
                        tvRecordStartText.setText("");
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.pm_recording_short), Toast.LENGTH_SHORT).show();
                        stopRecording();
                        removeRecorder();
                    }
                } else {
                    // The first play tap creates and prepares a player; later taps toggle pause
                    // and resume on that same player, keeping the progress ring in step.
                    if (mediaPlayer == null) {
                        playMediaFile();
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            setPlayPauseIcon(true);
                            mediaPlayer.pause();
                            circularProgress.pauseAnimation();
                        } else {
                            setPlayPauseIcon(false);
                            mediaPlayer.start();
                            circularProgress.resumeAnimation();
                        }
                    }
                }
            }

        } else if (id == R.id.send) {
            // The listener gets the path before removeRecorder runs, because removeRecorder resets
            // outputFilePath to an empty string.
            if (onRecordAudioListener != null) {
                onRecordAudioListener.onRecordAudio(outputFilePath);
            }
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            removeRecorder();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Released whether or not it plays, so the next clip gets a new player of its own.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Stops a recording still running when the popup closes, which frees the microphone.
        stopRecording();
        // Grid views exist only in picker mode.
        if (stickerGridView != null && gifGridView != null) {
            stickerGridView.dismissPopUp();
            gifGridView.dismissPopUp();
        }
    }

    /* Grid View */

    private View createCustomView() {
        View customView = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater this returns null, leaving the popup without content.
        if (inflater != null) {
            customView = inflater.inflate(R.layout.pm_bottom_view_on_keyboard, null, false);

            viewPager = customView.findViewById(R.id.view_pager);
            // Swiping is off, so pages change only through the tab buttons or setCurrentTab, which
            // also recolour the tabs.
            viewPager.setPagingEnabled(false);
            // A limit of 2 keeps both grid pages attached, so switching tabs does not destroy and
            // rebuild either grid.
            viewPager.setOffscreenPageLimit(2);
            // Page 0 is stickers and page 1 is GIFs; onClick, setCurrentTab and
            // showStickerGifInSuggestion all rely on this order.
            pagerAdapter = new GridPagerAdapter(Arrays.asList(stickerGridView, gifGridView));
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);

            AppBarLayout appBarLayout = customView.findViewById(R.id.app_bar);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            layoutParams.setBehavior(new BottomAppBarBehavior());

            ivSearch = customView.findViewById(R.id.search);
            ivStickerTab = customView.findViewById(R.id.sticker_tab);
            ivGifTab = customView.findViewById(R.id.gif_tab);

            ivSearch.setOnClickListener(this);
            ivStickerTab.setOnClickListener(this);
            ivGifTab.setOnClickListener(this);

            ivSearch.setColorFilter(ContextCompat.getColor(mContext, R.color.pm_dark_color), PorterDuff.Mode.SRC_ATOP);
            setSelectedTabColor(false);
        }

        return customView;
    }

    /**
     * Pages over prebuilt views rather than fragments: each page is the rootView of a
     * BottomGridView, added on instantiate and removed on destroy.
     */
    private static class GridPagerAdapter extends PagerAdapter {
        private List<BottomGridView> views;

        public GridPagerAdapter(List<BottomGridView> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View v = views.get(position).rootView;
            container.addView(v, 0);
            // The view itself is the page key, which is why isViewFromObject compares by identity.
            return v;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return object == view;
        }
    }

    /* Record View */

    private View createCustomRecorderView() {
        View customView = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            customView = inflater.inflate(R.layout.pm_bottom_recorder_view, null, false);
            circularProgress = customView.findViewById(R.id.circularProgress);
            tvTimer = customView.findViewById(R.id.timer);
            tvRecordStartText = customView.findViewById(R.id.tvRecord);
            ivRecordMic = customView.findViewById(R.id.mic);
            ivDeleteRecording = customView.findViewById(R.id.delete);
            ivSendRecording = customView.findViewById(R.id.send);

            ivRecordMic.setOnClickListener(this);
            ivDeleteRecording.setOnClickListener(this);
            ivSendRecording.setOnClickListener(this);

            // Starts idle: timer hidden, mic icon shown, delete and send hidden.
            showHideRecordView(false);
            showHideSendOption(false);
        }

        return customView;
    }

    /**
     * Showing switches to review: the mic becomes a play button on a grey background, the timer
     * freezes at the recorded length, and the progress ring is reset to 0 and shown. Hiding only
     * hides delete and send, leaving mic styling to showHideRecordView.
     */
    private void showHideSendOption(boolean show) {
        ivDeleteRecording.setVisibility(show ? View.VISIBLE : View.GONE);
        ivSendRecording.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            ivRecordMic.setImageResource(R.drawable.pm_ic_play_arrow);
            ivRecordMic.setColorFilter(ContextCompat.getColor(mContext, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP);
            tvTimer.stop();
            setRecordMicBackground(R.color.pm_grey_light, R.color.pm_grey_light);
            circularProgress.setProgress(0);
            circularProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches between recording (stop icon, theme colour, tap-to-stop text, timer visible) and
     * idle (mic icon, grey, tap-to-record text, timer invisible but still taking space). Both
     * cases hide the progress ring and clear outputFilePath, so it must run before startRecording
     * sets a new path.
     */
    private void showHideRecordView(boolean show) {
        tvTimer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        tvRecordStartText.setText(show ? mContext.getResources().getString(R.string.pm_tap_to_stop) : mContext.getResources().getString(R.string.pm_tap_to_record));
        circularProgress.setVisibility(View.GONE);

        int recMicColor;
        int recMicImg;
        if (show) {
            recMicColor = R.color.themeButtonColor;
            recMicImg = R.drawable.pm_ic_stop;
        } else {
            // Going idle also hides delete and send and stops the timer.
            showHideSendOption(false);
            tvTimer.stop();
            recMicColor = R.color.pm_grey;
            recMicImg = R.drawable.pm_ic_mic;
        }

        setRecordMicBackground(R.color.pm_white, recMicColor);
        ivRecordMic.setImageResource(recMicImg);
        ivRecordMic.setColorFilter(ContextCompat.getColor(mContext, recMicColor), PorterDuff.Mode.SRC_ATOP);
        outputFilePath = "";
    }

    private void startTimer() {
        tvTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Formats elapsed time since the base: 3,725,000 ms gives h = 1, m = 2, s = 5,
                // shown as 01:02:05; under an hour only minutes and seconds show, so 65,000 ms
                // becomes 01:05.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                chronometer.setText(h == 0 ? mm + ":" + ss : hh + ":" + mm + ":" + ss);
            }
        });
        tvTimer.setText("00:00");
        // The base is now, so elapsed time starts at zero; the 2000 ms check in onClick measures
        // against this base.
        tvTimer.setBase(SystemClock.elapsedRealtime());
        tvTimer.start();
        // Recording starts after the timer, so when startRecording fails its reset to idle also
        // stops the timer again.
        startRecording();
    }

    private void startRecording() {
        try {
            // The file goes in the cache directory with a "Record-" plus timestamp prefix;
            // createTempFile adds a unique part, so two recordings in the same second do not
            // collide.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File mediaStorageDir = mContext.getCacheDir();
            File file = File.createTempFile("Record-" + timeStamp, ".mp3", mediaStorageDir);
            outputFilePath = file.getAbsolutePath();

            // A new recorder each time, because stopRecording releases and drops the previous one.
            recorder = new MediaRecorder();
            // Mono AAC in an MPEG-4 container at 44.1 kHz and 256 kbps; MediaRecorder needs
            // source, then format, then encoder, then output file, prepare and start, in that
            // order.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(256000);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(outputFilePath);
            recorder.prepare();
            recorder.start();
            // Set only after start succeeds, so stopRecording skips a recorder that never started.
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Without a recording (no microphone, or another app holds it) the view goes back
            // to idle instead of timing, and no path is left to send.
            showHideRecordView(false);
        }
    }

    private void stopRecording() {
        if (recorder != null && isRecording) {
            try {
                // The flag is cleared first, so even if stop throws, a later call does not try to
                // stop again.
                isRecording = false;
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void playMediaFile() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            // Preparation is asynchronous; playback, the icon change and the progress ring start
            // only in onPrepared.
            mediaPlayer.setDataSource(outputFilePath);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    circularProgress.setVisibility(View.VISIBLE);
                    // The ring animates to 100 over the clip's duration in milliseconds, so it
                    // fills as playback ends.
                    circularProgress.setProgressWithAnimation(100, mp.getDuration());
                    setPlayPauseIcon(false);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setPlayPauseIcon(true);
                    circularProgress.stopAnimation();
                    circularProgress.setProgress(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True shows the play arrow (paused or finished), false shows pause (playing).
     */
    private void setPlayPauseIcon(boolean play) {
        int recMicImg = play ? R.drawable.pm_ic_play_arrow : R.drawable.pm_ic_pause;
        ivRecordMic.setImageResource(recMicImg);
        ivRecordMic.setColorFilter(ContextCompat.getColor(mContext, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Expects the mic background to be a GradientDrawable; mutate gives this view its own drawable
     * state, so recolouring does not change other views sharing the same resource. Sets the fill
     * plus a 1dp border.
     */
    private void setRecordMicBackground(int backColor, int borderColor) {
        GradientDrawable drawable = (GradientDrawable) ivRecordMic.getBackground();
        drawable.mutate();
        drawable.setColor(ContextCompat.getColor(mContext, backColor));
        drawable.setStroke(mContext.getResources().getDimensionPixelSize(R.dimen.dimen_1dp), ContextCompat.getColor(mContext, borderColor));
    }

    /**
     * Returns the panel to idle from any state and drops the player; the recorded file itself is
     * not deleted.
     */
    private void removeRecorder() {
        showHideSendOption(false);
        showHideRecordView(false);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
        // The player is released and dropped so the next play tap builds a new one and sets the
        // data source again.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /* Common Methods */

    private int getUsableScreenHeight() {
        // From API 17 the default display's metrics give the height; earlier versions fall back to
        // the height of the root view's top view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        } else {
            return rootView.getRootView().getHeight();
        }
    }

    private void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * The selected tab is tinted with the theme colour and the other with the dark colour.
     */
    private void setSelectedTabColor(boolean isGif) {
        ivStickerTab.setColorFilter(ContextCompat.getColor(mContext, isGif ? R.color.pm_dark_color : R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP);
        ivGifTab.setColorFilter(ContextCompat.getColor(mContext, isGif ? R.color.themeButtonColor : R.color.pm_dark_color), PorterDuff.Mode.SRC_ATOP);
    }

    private void setScrollListener() {
        suggestionRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) suggestionRecyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Fetches the next page only when the last visible position is the final item,
                // more results remain and no fetch is running; with totalCount 120 and 25 items,
                // reaching position 24 loads from offset 25.
                if (totalCount > stickerGifList.size() && !isLoading && lastVisibleItem == stickerGifList.size() - 1) {
                    Logcat.d(BottomViewPopup.class, "Scroll Condition True");
                    // Set before the fetch so further scroll events during the request are
                    // ignored.
                    isLoading = true;
                    loadMoreData();
                }
            }
        });
    }

    private void loadMoreData() {
        addLoadingProgress();
        // The offset is the list size read now, before the posted loading row is added, so it
        // counts only real results.
        client.search(searchText, mediaType, null, stickerGifList.size(), null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {
                // Runs on success and failure alike and clears isLoading; a failed page appends
                // nothing, so the next scroll to the end tries again.
                removeLoadingProgressBar();
                if (result != null && result.getData() != null) {
                    totalCount = result.getPagination().getTotalCount();
                    stickerGifList.addAll(result.getData());
                    imageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void addLoadingProgress() {
        // A null item shows the loading row; posted so it is not inserted during a scroll callback.
        suggestionRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                stickerGifList.add(null);
                imageAdapter.notifyItemInserted(stickerGifList.size() - 1);
            }
        });
    }

    private void removeLoadingProgressBar() {
        isLoading = false;
        // Treats the last entry as the loading row from addLoadingProgress; after removal the list
        // size equals the removed index, hence notifyItemRemoved(size).
        stickerGifList.remove(stickerGifList.size() - 1);
        imageAdapter.notifyItemRemoved(stickerGifList.size());
    }

    void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        onSoftKeyboardOpenCloseListener = listener;
    }

    void setStickerGifClickListener(OnStickerGifClickListener listener) {
        onStickerGifClickListener = listener;
    }

    /**
     * Called by the grid views; a null Media is ignored.
     */
    void updateStickerGifClick(Media chooseSticker, boolean isGif) {
        if (onStickerGifClickListener != null && chooseSticker != null) {
            onStickerGifClickListener.onStickerGifClick(chooseSticker, isGif);
        }
    }

    void setRecordAudioListener(OnRecordAudioListener listener) {
        onRecordAudioListener = listener;
    }

    void showAtBottom() {
        // In recorder mode a reshown panel starts idle; the delete view check skips the reset when
        // the layout was never inflated.
        if (isRecorderView && ivDeleteRecording != null) {
            showHideRecordView(false);
        }
        // Anchored to the bottom of rootView's window with no offset.
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    void showAtBottomPending() {
        // If the keyboard is closed, the popup opens later from the layout listener, when the
        // keyboard next opens.
        if (isKeyBoardOpen()) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    boolean isKeyBoardOpen() {
        // Reflects only what the listener from setSizeForSoftKeyboard has measured; before that it
        // stays false.
        return isOpened;
    }

    void setSizeForSoftKeyboard() {
        // Measures the keyboard on every global layout of rootView.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = getUsableScreenHeight();
                // Screen height minus the visible window frame, minus the status bar: a 1920 px
                // screen with a frame from 63 to 1100 and a 63 px status bar gives 1920 - 1037 -
                // 63 = 820.
                int heightDifference = screenHeight - (r.bottom - r.top);
                int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDifference -= mContext.getResources().getDimensionPixelSize(resourceId);
                }

                // A difference above 100 px counts as an open keyboard and resizes the popup to
                // it.
                if (heightDifference > 100) {
                    keyBoardHeight = heightDifference;
                    setSize(ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight);

                    // onKeyboardOpen fires only on the change from closed to open, while the popup
                    // size updates on every pass.
                    if (!isOpened) {
                        if (onSoftKeyboardOpenCloseListener != null) {
                            onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                        }
                    }

                    isOpened = true;

                    if (pendingOpen) {
                        showAtBottom();
                        pendingOpen = false;
                    }
                } else {
                    // onKeyboardClose fires on each layout pass while the keyboard is closed, not
                    // only on the change.
                    isOpened = false;
                    if (onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    void showStickerGifInSuggestion() {
        // A total of 0 turns paging off until a search reports one.
        totalCount = 0;
        List<Object> list;
        boolean isGif;
        if (viewPager.getCurrentItem() == 0) {
            mediaType = MediaType.sticker;
            list = stickerGridView.getStickerGifList();
            isGif = false;
        } else {
            mediaType = MediaType.gif;
            list = gifGridView.getStickerGifList();
            isGif = true;
        }

        // The grid's items are copied into the shared list, so later searches change this list and
        // not the grid's own list object.
        stickerGifList.clear();
        stickerGifList.addAll(list);
        // Each thumbnail is a quarter of the screen width, so a 1080 px wide screen gives a 270 px
        // strip.
        int imgHeight = GlobalFunctionsUtil.getDisplayMetricsWidth(mContext) / 4;
        suggestionRecyclerView.getLayoutParams().height = imgHeight;
        suggestionRecyclerView.bringToFront();
        suggestionRecyclerView.setVisibility(View.VISIBLE);
        // A new adapter on each call; loadMoreData and searchStickerGif notify whichever adapter
        // is current.
        imageAdapter = new ImageAdapter(mContext, isGif, true, imgHeight, stickerGifList, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions past the end and null loading rows are ignored.
                if (position < stickerGifList.size()) {
                    Media sticker = (Media) stickerGifList.get(position);
                    if (sticker != null && onStickerGifClickListener != null) {
                        onStickerGifClickListener.onStickerGifClick(sticker, mediaType == MediaType.gif);
                    }
                }
            }
        });
        suggestionRecyclerView.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    void setSearchClickListener(OnSearchClickListener listener) {
        onSearchClickListener = listener;
    }

    void searchStickerGif(String query) {
        // Null or empty queries are ignored.
        if (query == null || query.isEmpty()) return;

        stickerGifList.clear();
        // A lone null entry shows the loading row while the request runs.
        stickerGifList.add(null);
        imageAdapter.notifyDataSetChanged();

        totalCount = 0;
        searchText = query;
        // A null offset asks for the first page; the callback clears the list again, dropping the
        // loading row, before filling it.
        client.search(query, mediaType, null, null, null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {
                stickerGifList.clear();
                if (result != null && result.getData() != null && !result.getData().isEmpty()) {
                    totalCount = result.getPagination().getTotalCount();
                    stickerGifList.addAll(result.getData());
                    imageAdapter.notifyDataSetChanged();
                } else {
                    // An empty or failed response leaves the "no_result" marker as the only entry,
                    // and totalCount stays 0 so scrolling does not page.
                    stickerGifList.add("no_result");
                    imageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    void setCurrentTab(boolean gifTab) {
        // Mirrors the tab clicks for callers: true selects page 1 (GIFs), false page 0 (stickers).
        if (gifTab) {
            setSelectedTabColor(true);
            viewPager.setCurrentItem(1);
        } else {
            setSelectedTabColor(false);
            viewPager.setCurrentItem(0);
        }
    }

    /* Interface */

    public interface OnSoftKeyboardOpenCloseListener {
        /**
         * Receives the measured keyboard height in pixels from setSizeForSoftKeyboard's layout
         * listener.
         */
        void onKeyboardOpen(int height);

        void onKeyboardClose();
    }
}
