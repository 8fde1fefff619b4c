package com.norrerex.uisdk.ui.bottomNavigationBar;

import android.view.View;

import com.norrerex.uisdk.ui.BadgeLayout;

/**
 * Counter badge on a bottom tab's icon. Hidden until {@link #show()}. Its text and visibility may
 * be set before the bar builds its tabs; they are applied when the badge gets its view.
 */
public class BadgeItem {

    private String text = "";
    private boolean hidden = true;
    /**
     * The badge view on the tab, or null before the bar is initialised.
     */
    private BadgeLayout badgeView;

    public void setText(String text) {
        this.text = text;
        if (badgeView != null) {
            badgeView.setText(text);
        }
    }

    public void show() {
        hidden = false;
        if (badgeView != null) {
            // Stops a fade-out still running from hide(true), whose end would hide the badge again.
            badgeView.animate().cancel();
            badgeView.setAlpha(1f);
            badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param animate fade the badge out instead of removing it at once
     */
    public void hide(boolean animate) {
        hidden = true;
        if (badgeView == null) {
            return;
        }
        if (animate) {
            final BadgeLayout view = badgeView;
            view.animate().alpha(0f).withEndAction(() -> view.setVisibility(View.GONE));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the badge its view on the tab and shows the stored text and visibility there.
     */
    void bind(BadgeLayout view) {
        badgeView = view;
        view.setText(text);
        if (hidden) {
            hide(false);
        } else {
            show();
        }
    }
}
