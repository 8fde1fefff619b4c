package com.norrerex.uisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.norrerex.uisdk.R;

/**
 * Determinate ring for download progress: a light track with an arc in the theme colour that
 * grows clockwise from twelve o'clock, 0 to 100 percent.
 */
public class CircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * Percent done, 0 to 100.
     */
    protected int progress;

    public CircleProgressBar(Context context) {
        super(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 3dp stroke, inset by half its width so the ring is not cut at the view's edges.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight());
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.pm_grey_light));
        canvas.drawOval(oval, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.themeButtonColor));
        // -90 degrees is twelve o'clock; 50 percent sweeps 180 degrees.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
