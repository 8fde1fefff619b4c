/*
 * Builds one page of a sticker or GIF picker: a grid RecyclerView filled with trending media from
 * a GPHApi client, first from a cache entry keyed by dataType and then from the network. The
 * page's items live in stickerGifList, which the ImageAdapter draws; a null appended at the end
 * stands for a full-width loading row while the next page is fetched. A scroll listener asks for
 * the next page when the last item shows and the server reports more, a tap forwards the Media to
 * the owning BottomViewPopup, and a long press opens a popup preview that follows the finger until
 * release. The constructor must create the popup and views before it wires listeners or starts
 * requests, because those callbacks use them.
 */
package com.norrerex.uisdk.stickersGif;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.GetCallback;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.interfaces.OnImageLoadListener;
import com.norrerex.uisdk.ui.RecyclerViewTouchListener;
import com.norrerex.uisdk.ui.RoundRelativeLayout;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.ImageLoader;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;

import java.util.ArrayList;
import java.util.List;

public class BottomGridView
{

    public View rootView;
    private RecyclerView recyclerView;
    /**
     * Total item count reported by the server, compared with the list size to decide whether
     * another page exists; it stays 0 until the first response, so paging cannot start before
     * then.
     */
    private int totalCount;
    /**
     * Set when a page load starts and cleared when its loading row is removed, so scrolling cannot
     * start a second load while one is in flight.
     */
    private boolean isLoading = false;
    /**
     * Set once a network response arrives, so a cache read that finishes later does not replace
     * fresher data.
     */
    private boolean isDataLoaded = false;
    /**
     * The same list instance is handed to the adapter and returned by getStickerGifList, so every
     * change here must be followed by an adapter notify call.
     */
    private List<Object> stickerGifList;
    private ProgressBar progressBar, pbPreview;
    private ImageLoader imageLoader;
    private CustomGridLayoutManager gridLayoutManager;
    private ImageAdapter imageAdapter;
    private Context mContext;
    private PopupWindow popupWindow;
    private ImageView ivPreview;
    /**
     * True from a long press until the touch is released; while true, finger movement switches the
     * preview to the item under the finger.
     */
    private boolean isPreviewShowing = false;
    private MediaType mediaType;
    /**
     * 3 for GIFs and 4 for stickers; also used as the span of the full-width rows.
     */
    private int numOfColumns;
    private GPHApi client;
    /**
     * Used as the cache key, so GIF and sticker pages are cached separately.
     */
    private String dataType = "stickers";
    private CacheManager cacheManager;

    BottomGridView(Context context, boolean isGifContent, final BottomViewPopup bottomViewPopup)
    {
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.pm_recycler_view, null);
        mContext = context;

        cacheManager = NorrerexUtils.getInstance().getCacheManagerInstance();
        stickerGifList = new ArrayList<>();

        if (isGifContent)
        {
            numOfColumns = 3;
            mediaType = MediaType.gif;
            dataType = "gif";
        }
        else
        {
            numOfColumns = 4;
            mediaType = MediaType.sticker;
            dataType = "stickers";
        }
        int displayMetric = GlobalFunctionsUtil.getDisplayMetricsWidth(mContext);

        // Cells split the screen width evenly; on a 1080 px wide screen stickers get 1080 / 4 =
        // 270 px and GIFs 1080 / 3 = 360 px.
        int columnWidth = displayMetric / numOfColumns;
        initializePopUp(isGifContent);
        imageLoader = new ImageLoader(mContext);
        // The adapter gets stickerGifList itself, so later mutations plus notify calls appear
        // without passing a new list.
        imageAdapter = new ImageAdapter(mContext, isGifContent, false, columnWidth, stickerGifList, null);
        initViews();
        recyclerView.setAdapter(imageAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(mContext, recyclerView, new RecyclerViewTouchListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Out-of-range positions are ignored.
                if (position >= 0 && position < stickerGifList.size())
                {
                    Media media = (Media) stickerGifList.get(position);
                    bottomViewPopup.updateStickerGifClick(media, mediaType == MediaType.gif);
                }
            }

            @Override
            public void onTouchMove(View view, int moveYPos)
            {
                // The value is used as an adapter position; a negative value means no item is
                // under the finger and the preview is left as it is.
                if (moveYPos >= 0)
                {
                    //Means Scrolling on image
                    if (isPreviewShowing && moveYPos < stickerGifList.size())
                    {
                        Media media = (Media) stickerGifList.get(moveYPos);
                        showImage(media);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
                if (position >= 0 && position < stickerGifList.size())
                {
                    // The flag is set before the preview opens so that later move events keep
                    // updating it.
                    isPreviewShowing = true;

                    Media media = (Media) stickerGifList.get(position);
                    showImage(media);
                }
            }

            @Override
            public void onTouchRelease()
            {
                // Release ends the preview and re-enables the grid scrolling that showImage turned
                // off.
                isPreviewShowing = false;
                popupWindow.dismiss();
                gridLayoutManager.setScrollEnabled(true);
            }
        }));

        setScrollListener();

        // The client key is looked up under this meta-data name before any request is made.
        String giphyApiKey = GlobalFunctionsUtil.getMetaDataValue(mContext, "com.norrerex.giphy.API_KEY");
        client = new GPHApiClient(giphyApiKey);

        // Cached items are shown first and the network request follows; if the network answers
        // first, isDataLoaded keeps the later cache result from replacing it.
        showCacheData();
        makeRequest();
    }

    private void initViews()
    {
        progressBar = rootView.findViewById(R.id.progressBar);
        // Brought to the front so the spinner draws above the grid until the first data arrives.
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are turned off only when the default animator supports the setting.
        if (itemAnimator instanceof SimpleItemAnimator)
        {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        gridLayoutManager = new CustomGridLayoutManager(mContext, numOfColumns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            // Loading and no-result rows take every column; with 4 columns a loading row at
            // position 20 gets span 4 and sits alone on its own row.
            @Override
            public int getSpanSize(int position)
            {
                // The no-result and loading rows take the full row
                return (imageAdapter.getItemViewType(position) == ImageAdapter.TYPE_NO_RESULT
                        || imageAdapter.getItemViewType(position) == ImageAdapter.TYPE_LOADING) ? numOfColumns : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh is switched off; the list only grows by scroll paging.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);

    }

    /**
     * Builds the preview popup once: a rounded layout holding the image and a centred spinner,
     * sized from dimension resources plus 15dp in each direction, so a 100dp sticker preview
     * becomes 115dp square.
     */
    private void initializePopUp(boolean isGifContent)
    {
        popupWindow = new PopupWindow(mContext);

        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.pm_round_corner_with_shadow));
        ivPreview = new ImageView(mContext);
        ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);

        ViewGroup.LayoutParams lp;

        pbPreview = new ProgressBar(mContext);

        int width, height;
        if (isGifContent)
        {
            width = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width);
            height = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_gif_image_height);
        }
        else
        {
            width = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_100dp);
            height = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_100dp);
        }

        // The same layout params are given to both the rounded container and the image, so the
        // image fills the whole popup.
        lp = new ViewGroup.LayoutParams(
                width + mContext.getResources().getDimensionPixelSize(R.dimen.dimen_15dp),
                height + mContext.getResources().getDimensionPixelSize(R.dimen.dimen_15dp));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the spinner over the preview image.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pbPreview.setLayoutParams(params);

        int cornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_3dp);

        RoundRelativeLayout layout = new RoundRelativeLayout(mContext, cornerRadius);
        layout.setLayoutParams(lp);

        ivPreview.setLayoutParams(lp);
        layout.addView(ivPreview);
        layout.addView(pbPreview);
        popupWindow.setContentView(layout);

    }

    /**
     * Media without image data is ignored; otherwise grid scrolling is locked so finger movement
     * picks the preview item instead of scrolling. The spinner stays visible until the image load
     * succeeds, and nothing hides it on error. The popup is opened only the first time, and later
     * calls just swap the image.
     */
    private void showImage(Media media)
    {
        if (media != null && media.getImages() != null)
        {
            gridLayoutManager.setScrollEnabled(false);

            pbPreview.bringToFront();
            pbPreview.setVisibility(View.VISIBLE);
            imageLoader.setImageWithListener(media.getImages().getFixedHeightDownsampled().getGifUrl(), R.color.pm_white,
                    media.getImages().getFixedHeightDownsampled().getWidth(),
                    media.getImages().getFixedHeightDownsampled().getHeight(), ivPreview,
                    new OnImageLoadListener()
                    {
                        @Override
                        public void onSuccess()
                        {
                            pbPreview.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError()
                        {
                        }
                    });

            if (!popupWindow.isShowing())
            {
                // The cast requires mContext to be an Activity; the popup is centred on its window
                // and raised by 30dp.
                popupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER, 0,
                        -mContext.getResources().getDimensionPixelSize(R.dimen.dimen_30dp));
            }
        }
    }

    /**
     * Example: with 25 items, a totalCount of 100, no load running and item 24 the last visible,
     * the next page is requested.
     */
    private void setScrollListener()
    {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                int lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
                if (totalCount > stickerGifList.size() && (!isLoading) && lastVisibleItem == (stickerGifList.size() - 1))
                {
                    Logcat.d(BottomGridView.class, "Scroll Condition True");
                    isLoading = true;
                    loadMoreData();
                }
            }
        });
    }

    /**
     * Empty results are not written, so an earlier cached page stays; only makeRequest calls this,
     * so only the first page is cached.
     */
    private void setCacheData(List<Media> dataList)
    {
        if (dataList.size() > 0)
        {
            ListMediaResponse listMediaResponse = new ListMediaResponse();
            listMediaResponse.setData(dataList);
            cacheManager.putAsync(dataType, listMediaResponse, ListMediaResponse.class, null);
        }
    }

    /**
     * Exceptions thrown while starting the cache read are printed and ignored, and a failed read
     * leaves the list as it is.
     */
    private void showCacheData()
    {
        try
        {
            cacheManager.getAsync(dataType, ListMediaResponse.class, new GetCallback<ListMediaResponse>()
            {
                @Override
                public void onSuccess(Result<ListMediaResponse> result)
                {
                    if (result.getCachedObject() != null)
                    {
                        List<Media> dataList = result.getCachedObject().getData();
                        // Cache data is used only if it has items and no network response has
                        // arrived yet.
                        if (dataList != null && dataList.size() > 0 && (!isDataLoaded))
                        {
                            stickerGifList.clear();
                            stickerGifList.addAll(dataList);
                            imageAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                }

                @Override
                public void onFailure(Exception exception)
                {

                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the first page with no offset and replaces the list contents, so cache data shown
     * earlier is overwritten.
     */
    private void makeRequest()
    {
        progressBar.setVisibility(View.VISIBLE);

        client.trending(mediaType, null, null, null, new CompletionHandler<ListMediaResponse>()
        {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e)
            {
                // The spinner is hidden whether or not the request succeeded.
                progressBar.setVisibility(View.GONE);

                if (result != null && result.getData() != null)
                {
                    isDataLoaded = true;
                    if (String.valueOf(result.getPagination().getTotalCount()) != null)
                    {
                        totalCount = result.getPagination().getTotalCount();
                    }

                    //setCacheData
                    setCacheData(result.getData());

                    stickerGifList.clear();
                    stickerGifList.addAll(result.getData());

                    imageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The offset is the list size at call time; the loading row is added through post, so it is
     * not yet counted, and 25 items give an offset of 25.
     */
    private void loadMoreData()
    {
        addLoadingProgress();
        client.trending(mediaType, null, stickerGifList.size(), null, new CompletionHandler<ListMediaResponse>()
        {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e)
            {
                removeLoadingProgressBar();

                if (result != null && result.getData() != null)
                {
                    // The total is refreshed from each page response.
                    totalCount = result.getPagination().getTotalCount();
                    stickerGifList.addAll(result.getData());
                    imageAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Posted rather than run directly because it is called from onScrolled, where RecyclerView
     * rejects adapter change notifications.
     */
    private void addLoadingProgress()
    {
        recyclerView.post(new Runnable()
        {
            public void run()
            {
                stickerGifList.add(null);
                imageAdapter.notifyItemInserted(stickerGifList.size() - 1);
            }
        });
    }

    /**
     * Drops the last entry, taken to be the loading row, and reports removal at the new size,
     * which is the old last index: with 26 entries it removes index 25 and notifies position 25.
     */
    private void removeLoadingProgressBar()
    {
        isLoading = false;
        stickerGifList.remove(stickerGifList.size() - 1);
        imageAdapter.notifyItemRemoved(stickerGifList.size());
    }

    /**
     * Returns the live list the adapter uses.
     */
    List<Object> getStickerGifList()
    {
        return stickerGifList;
    }

    void dismissPopUp()
    {
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
    }

    /**
     * Lets showImage freeze vertical scrolling while the preview is open, without replacing the
     * layout manager.
     */
    public class CustomGridLayoutManager extends GridLayoutManager
    {

        private boolean isScrollEnabled = true;

        public CustomGridLayoutManager(Context context, int spanCount)
        {
            super(context, spanCount);
        }

        public void setScrollEnabled(boolean flag)
        {
            this.isScrollEnabled = flag;
        }

        /**
         * Vertical scrolling is allowed only when it has not been switched off and the base
         * manager also allows it.
         */
        @Override
        public boolean canScrollVertically()
        {
            //Similarly you can customize "canScrollHorizontally()" for managing horizontal scroll
            return isScrollEnabled && super.canScrollVertically();
        }

    }


}
