package com.norrerex.uisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that clips its children to a rectangle with rounded corners, e.g. a preview image
 * inside a rounded popup.
 */
public class RoundRelativeLayout extends RelativeLayout {

    private final float cornerRadius;
    private final Path path = new Path();

    /**
     * @param cornerRadius corner radius in px
     */
    public RoundRelativeLayout(Context context, int cornerRadius) {
        super(context);
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path.reset();
        path.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
