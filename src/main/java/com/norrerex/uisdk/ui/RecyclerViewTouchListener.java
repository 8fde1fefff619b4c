package com.norrerex.uisdk.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a RecyclerView's rows into taps, long presses and, after a long press, the row
 * under the moving finger and the finger's release (used for a press-and-hold preview). It only
 * watches: the list still scrolls and its rows still get their touches.
 */
public class RecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    /**
     * True from a long press until the finger is lifted.
     */
    private boolean isLongPressed;
    /**
     * Adapter position last reported to onTouchMove, so a move is reported once per row.
     */
    private int lastMovePosition = RecyclerView.NO_POSITION;

    public RecyclerViewTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerViewTouchListener.this.listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    isLongPressed = true;
                    lastMovePosition = recyclerView.getChildAdapterPosition(child);
                    RecyclerViewTouchListener.this.listener.onItemLongClick(child, lastMovePosition);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        if (isLongPressed) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                // Between rows there is no child, which reports NO_POSITION (-1).
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                if (position != lastMovePosition) {
                    lastMovePosition = position;
                    listener.onTouchMove(child, position);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                isLongPressed = false;
                listener.onTouchRelease();
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Row gestures, with the row's view and adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        /**
         * After a long press, the finger moved onto another row (position -1 between rows).
         */
        void onTouchMove(View view, int position);

        /**
         * The finger that made a long press was lifted.
         */
        void onTouchRelease();
    }
}
