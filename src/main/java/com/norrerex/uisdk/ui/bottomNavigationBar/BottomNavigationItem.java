package com.norrerex.uisdk.ui.bottomNavigationBar;

import com.norrerex.uisdk.ui.BadgeLayout;

/**
 * One tab of the {@link BottomNavigationBar}: icon, title, the colours of its selected and
 * unselected states, and its badge.
 */
public class BottomNavigationItem {

    final int iconResource;
    final String title;
    int activeColorResource;
    int inActiveColorResource;

    /**
     * Every tab has a badge, hidden until shown, so callers can fill it without creating one.
     */
    private BadgeItem badgeItem = new BadgeItem();
    /**
     * The tab's badge view, set when the bar builds the tab.
     */
    private BadgeLayout badgeView;

    public BottomNavigationItem(int iconResource, String title) {
        this.iconResource = iconResource;
        this.title = title;
    }

    /**
     * @param activeColorResource colour resource of the icon and title while this tab is selected
     */
    public BottomNavigationItem setActiveColorResource(int activeColorResource) {
        this.activeColorResource = activeColorResource;
        return this;
    }

    /**
     * @param inActiveColorResource colour resource of the icon and title while another tab is selected
     */
    public BottomNavigationItem setInActiveColorResource(int inActiveColorResource) {
        this.inActiveColorResource = inActiveColorResource;
        return this;
    }

    public BadgeItem getBadgeItem() {
        return badgeItem;
    }

    /**
     * Replaces the badge; on a tab already built, the new badge takes over the badge view.
     */
    public void setBadgeItem(BadgeItem badgeItem) {
        this.badgeItem = badgeItem;
        if (badgeView != null) {
            badgeItem.bind(badgeView);
        }
    }

    void bindBadge(BadgeLayout view) {
        badgeView = view;
        badgeItem.bind(view);
    }
}
