package com.norrerex.uisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar. It shows its image clipped to a circle, or, after {@link #showText}, the initials
 * of a name in white on a circle of the given colour until {@link #hideText} is called.
 */
public class CircularImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();

    /**
     * Initials being shown, or null while the image is shown.
     */
    private String text;
    private int textBackgroundColor;
    /**
     * Text size in px; 0 sizes the initials from the circle's radius.
     */
    private float textSize;

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the initials of title on bgColor instead of the image. The image itself is kept, so
     * a load still running for this view cannot cover the initials.
     */
    public void showText(String title, int bgColor) {
        text = getInitials(title);
        textBackgroundColor = bgColor;
        invalidate();
    }

    /**
     * Goes back to showing the image.
     */
    public void hideText() {
        text = null;
        invalidate();
    }

    public void setTextSize(int px) {
        textSize = px;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        if (text != null) {
            paint.setColor(textBackgroundColor);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize > 0 ? textSize : radius * 0.8f);
            // Moves the baseline down by half the glyph height so the initials sit in the middle.
            canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        } else {
            circle.reset();
            circle.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    /**
     * Up to two uppercase initials, as the profile popup shows them: "ab cd" gives "AC", a single
     * word gives its first two letters ("alpha" gives "AL"), and null or blank gives "".
     */
    private static String getInitials(String title) {
        if (title == null || title.trim().isEmpty()) {
            return "";
        }
        String[] words = title.trim().split("\\s+");
        String initials = words.length > 1 ? "" + words[0].charAt(0) + words[1].charAt(0)
                : words[0].substring(0, Math.min(2, words[0].length()));
        return initials.toUpperCase();
    }
}
