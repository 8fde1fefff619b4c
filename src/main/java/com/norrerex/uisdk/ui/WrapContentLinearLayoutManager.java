package com.norrerex.uisdk.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.norrerex.apisdk.utils.Logcat;

/**
 * Vertical LinearLayoutManager for lists whose rows are changed by live events. When the adapter's
 * list changed without a matching notify before the next layout, RecyclerView throws an
 * IndexOutOfBoundsException ("Inconsistency detected"); this manager logs it and skips that layout
 * pass instead of crashing, and the following notify lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logcat.d(WrapContentLinearLayoutManager.class, "onLayoutChildren: " + e.getMessage());
        }
    }
}
