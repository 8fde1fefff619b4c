package com.norrerex.uisdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/**
 * Ring around the voice-note play button that fills while the recording plays. The fill runs as
 * an animation that follows the player: it can be paused, resumed and stopped.
 */
public class CircularUpdateProgressbar extends CircleProgressBar {

    private ValueAnimator animator;

    public CircularUpdateProgressbar(Context context) {
        super(context);
    }

    public CircularUpdateProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularUpdateProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Moves the ring from its current progress to progress at an even pace over duration ms
     * (the clip's length, so the ring is full when playback ends).
     */
    public void setProgressWithAnimation(int progress, int duration) {
        stopAnimation();
        animator = ValueAnimator.ofInt(this.progress, progress);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> setProgress((int) animation.getAnimatedValue()));
        animator.start();
    }

    public void pauseAnimation() {
        if (animator != null) {
            animator.pause();
        }
    }

    public void resumeAnimation() {
        if (animator != null) {
            animator.resume();
        }
    }

    /**
     * Stops the fill where it is; callers reset the ring with setProgress(0).
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
