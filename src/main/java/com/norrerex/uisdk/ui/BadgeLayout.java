package com.norrerex.uisdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.norrerex.uisdk.R;

/**
 * Small round counter, white bold text on a pill in the theme colour (a circle for one or two
 * digits). Its text is the count, set with setText; used on the conversation's "new messages"
 * button and on the bottom tabs.
 */
public class BadgeLayout extends TextView {

    public BadgeLayout(Context context) {
        super(context);
        init();
    }

    public BadgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // A background given in the layout is kept.
        if (getBackground() == null) {
            GradientDrawable pill = new GradientDrawable();
            // A radius of half the 18dp minimum height rounds the ends fully.
            pill.setCornerRadius(9 * density);
            pill.setColor(ContextCompat.getColor(getContext(), R.color.themeButtonColor));
            setBackground(pill);
        }
        setMinWidth((int) (18 * density));
        setMinHeight((int) (18 * density));
        setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}
