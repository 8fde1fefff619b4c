package com.norrerex.uisdk.ui.bottomNavigationBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.BadgeLayout;
import com.norrerex.uisdk.ui.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom tab bar. Items are added with {@link #addItem}, then {@link #initialise()} builds one
 * equal-width tab per item (icon over title, with the item's badge on the icon's corner) and
 * selects the first selected position. Tapping a tab, or {@link #selectTab}, reports to the
 * {@link OnTabSelectedListener}: the new tab is selected and the old one unselected, or the same
 * tab is reselected.
 */
public class BottomNavigationBar extends LinearLayout {

    /**
     * Mode 1: every tab shows its title. In any other mode only the selected tab does.
     */
    private static final int MODE_FIXED = 1;
    /**
     * Background style 1: the bar keeps its background and tabs take their active or inactive
     * colour. In any other style the bar takes the selected tab's active colour and the tabs are white.
     */
    private static final int BACKGROUND_STYLE_STATIC = 1;

    private final List<BottomNavigationItem> items = new ArrayList<>();
    private final List<ImageView> icons = new ArrayList<>();
    private final List<TextView> titles = new ArrayList<>();

    private int mode = MODE_FIXED;
    private int backgroundStyle = BACKGROUND_STYLE_STATIC;
    private int firstSelectedPosition;
    /**
     * -1 until initialise selects the first tab.
     */
    private int selectedPosition = -1;

    private OnTabSelectedListener tabSelectedListener;
    private FloatingActionMenu fabActionMenu;

    public BottomNavigationBar(Context context) {
        super(context);
        init();
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // A background given in the layout is kept; otherwise the bar is white so the pages do
        // not show through it.
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pm_white));
        }
    }

    public BottomNavigationBar addItem(BottomNavigationItem item) {
        items.add(item);
        return this;
    }

    public BottomNavigationBar setFirstSelectedPosition(int firstSelectedPosition) {
        this.firstSelectedPosition = firstSelectedPosition;
        return this;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBackgroundStyle(int backgroundStyle) {
        this.backgroundStyle = backgroundStyle;
    }

    public void setTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    /**
     * The floating action menu over the pages: tapping a tab closes it if it is open.
     */
    public void setFabActionMenu(FloatingActionMenu fabActionMenu) {
        this.fabActionMenu = fabActionMenu;
    }

    public BottomNavigationItem getBottomNavigationItem(int position) {
        return items.get(position);
    }

    /**
     * Builds the tabs of the added items (56dp high, 24dp icons) and selects the first selected
     * position, which the listener hears as onTabSelected.
     */
    public void initialise() {
        removeAllViews();
        icons.clear();
        titles.clear();
        selectedPosition = -1;
        float density = getResources().getDisplayMetrics().density;
        int iconSize = (int) (24 * density);

        for (int i = 0; i < items.size(); i++) {
            BottomNavigationItem item = items.get(i);

            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.iconResource);
            // The icon sits in a frame 12dp wider on each side, so the badge on the frame's top
            // right corner overlaps the icon's corner.
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
            iconParams.setMargins((int) (12 * density), (int) (4 * density), (int) (12 * density), 0);
            FrameLayout iconFrame = new FrameLayout(getContext());
            iconFrame.addView(icon, iconParams);
            BadgeLayout badge = new BadgeLayout(getContext());
            iconFrame.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            item.bindBadge(badge);

            TextView title = new TextView(getContext());
            title.setText(item.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setSingleLine(true);

            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.addView(iconFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            final int position = i;
            tab.setOnClickListener(v -> {
                if (fabActionMenu != null) {
                    fabActionMenu.close(true);
                }
                selectTab(position);
            });
            addView(tab, new LayoutParams(0, (int) (56 * density), 1));

            icons.add(icon);
            titles.add(title);
        }
        selectTab(firstSelectedPosition);
    }

    /**
     * Selects a tab as a tap on it would, telling the listener.
     */
    public void selectTab(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        updateTabs();
        if (tabSelectedListener == null) {
            return;
        }
        if (oldPosition == position) {
            tabSelectedListener.onTabReselected(position);
        } else {
            if (oldPosition != -1) {
                tabSelectedListener.onTabUnselected(oldPosition);
            }
            tabSelectedListener.onTabSelected(position);
        }
    }

    /**
     * Colours the tabs and shows or hides their titles for the selected position, per mode and
     * background style.
     */
    private void updateTabs() {
        for (int i = 0; i < icons.size(); i++) {
            BottomNavigationItem item = items.get(i);
            boolean selected = i == selectedPosition;
            int color;
            if (backgroundStyle == BACKGROUND_STYLE_STATIC) {
                color = ContextCompat.getColor(getContext(), selected ? item.activeColorResource : item.inActiveColorResource);
            } else {
                color = ContextCompat.getColor(getContext(), R.color.pm_white);
                if (selected) {
                    setBackgroundColor(ContextCompat.getColor(getContext(), item.activeColorResource));
                }
            }
            icons.get(i).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            titles.get(i).setTextColor(color);
            titles.get(i).setVisibility(mode == MODE_FIXED || selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tab changes, by tab position.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position);

        void onTabUnselected(int position);

        /**
         * The selected tab was selected again.
         */
        void onTabReselected(int position);
    }
}
