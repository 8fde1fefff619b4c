package com.norrerex.uisdk.ui.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Floating menu button in the bottom end corner. The buttons declared inside it in the layout
 * form a column above it that is closed at first; tapping the menu button ("+", turning into "x")
 * opens or closes the column. Each button's own visibility is left to the caller, so a button set
 * GONE stays out of the column.
 */
public class FloatingActionMenu extends LinearLayout {

    private final LinearLayout buttonsLayout;
    private final CustomFloatingActionButton menuButton;
    private boolean opened;
    private boolean closedOnTouchOutside;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.END);

        buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(VERTICAL);
        buttonsLayout.setGravity(Gravity.END);
        buttonsLayout.setVisibility(GONE);

        menuButton = new CustomFloatingActionButton(context);
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        menuButton.setOnClickListener(v -> {
            if (opened) {
                close(true);
            } else {
                open();
            }
        });
    }

    /**
     * Moves the buttons of the layout into the column, then adds the column and the menu button
     * below it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            buttonsLayout.addView(child);
        }
        addView(buttonsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * With true, a touch on the menu's empty area (all of it when the menu fills the screen)
     * closes the open menu.
     */
    public void setClosedOnTouchOutside(boolean closedOnTouchOutside) {
        this.closedOnTouchOutside = closedOnTouchOutside;
    }

    /**
     * Shows the menu button, popping it in when animate is true.
     */
    public void showMenu(boolean animate) {
        if (animate) {
            menuButton.show();
        } else {
            menuButton.setVisibility(VISIBLE);
        }
    }

    private void open() {
        opened = true;
        buttonsLayout.animate().cancel();
        buttonsLayout.setAlpha(0f);
        buttonsLayout.setVisibility(VISIBLE);
        buttonsLayout.animate().alpha(1f);
        // 45 degrees turns the "+" into an "x".
        menuButton.animate().rotation(45f);
    }

    /**
     * Closes the column, fading it out when animate is true.
     */
    public void close(boolean animate) {
        opened = false;
        if (animate) {
            buttonsLayout.animate().alpha(0f).withEndAction(() -> buttonsLayout.setVisibility(GONE));
            menuButton.animate().rotation(0f);
        } else {
            buttonsLayout.setVisibility(GONE);
            menuButton.setRotation(0f);
        }
    }

    /**
     * Gets only touches that no button took. While closed they pass on to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (opened && closedOnTouchOutside) {
            close(true);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
