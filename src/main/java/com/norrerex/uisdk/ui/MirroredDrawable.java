package com.norrerex.uisdk.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Draws the wrapped drawable flipped left to right about the canvas centre, at its intrinsic size.
 */
public class MirroredDrawable extends Drawable {
    private final Drawable mDrawable;

    private final Matrix matrix = new Matrix();

    public MirroredDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        matrix.reset();
        // Scaling x by -1 around the canvas centre mirrors horizontally; integer division puts the
        // pivot on a whole pixel.
        matrix.preScale(-1,1, canvas.getWidth() / 2, canvas.getHeight() / 2);
        // Applied on top of the canvas's own matrix (the view's offset and scroll), and undone
        // after drawing.
        canvas.save();
        canvas.concat(matrix);

        // Center the wrapped drawable on the mirrored canvas
        Rect bounds = new Rect();
        // Example: canvas 100 wide and drawable 40 wide gives left 30 and right 70.
        bounds.left = (canvas.getWidth() - mDrawable.getIntrinsicWidth()) / 2;
        bounds.top = (canvas.getHeight() - mDrawable.getIntrinsicHeight()) / 2;
        bounds.right = bounds.left + mDrawable.getIntrinsicWidth();
        bounds.bottom = bounds.top + mDrawable.getIntrinsicHeight();
        mDrawable.setBounds(bounds);

        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        // The icon is drawn at its own size and may be transparent, so the bounds are not covered.
        return PixelFormat.TRANSLUCENT;
    }
}
