package com.norrerex.uisdk.ui;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Thin line under every row of a vertical list, drawn with the theme's list divider.
 */
public class SimpleDividerItemDecoration extends DividerItemDecoration {

    public SimpleDividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
