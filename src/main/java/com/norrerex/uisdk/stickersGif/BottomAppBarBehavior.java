package com.norrerex.uisdk.stickersGif;

import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Slides the app bar off the bottom edge on downward content scroll and back on upward scroll.
 * Both moves are instant.
 */
public class BottomAppBarBehavior extends CoordinatorLayout.Behavior<AppBarLayout>
{

    private int height;

    @Override public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, int layoutDirection)
    {
        // Height is cached on each layout, so slideDown moves the bar by exactly its current
        // height and leaves it fully off-screen.
        height = child.getHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                                 @NonNull AppBarLayout child, @NonNull View target,
                                                 @NonNull View directTargetChild, int nestedScrollAxes, int type)
    {
        // The equality test means a scroll reporting both axes (value 3) is not tracked.
        if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                          @NonNull AppBarLayout child, @NonNull View target,
                                          int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                          int type)
    {
        // A zero dyConsumed leaves the bar where it is.
        if (dyConsumed > 0)
        { //User is scrolling down and contents are hidden
            slideDown(child);
        }
        else if (dyConsumed < 0)
        {
            slideUp(child);
        }

    }
    // Method to slide the bar back up by resetting translationY property
    private void slideUp(AppBarLayout child)
    {
        child.clearAnimation();
        child.animate().translationY(0).setDuration(0L);
    }

    // Method to slide the bar down by translating it by its height
    private void slideDown(AppBarLayout child)
    {
        child.clearAnimation();
        // A duration of 0 makes the slide an immediate jump, with no animation.
        child.animate().translationY(height).setDuration(0L);
    }

}
