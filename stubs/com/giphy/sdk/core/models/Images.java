// Stand-in for the renditions of a GIF or sticker (com.giphy.sdk.core.models), written only from
// how the sticker/GIF popup and the conversation presenter read them. Plain fields, so Gson can
// cache them.
package com.giphy.sdk.core.models;

/**
 * The renditions the app uses: the full fixed-height one that is sent, its still frame and the
 * lighter one for previews.
 */
public class Images {

    private Image fixedHeight;
    private Image fixedHeightStill;
    private Image fixedHeightDownsampled;

    public Images(Image fixedHeight, Image fixedHeightStill, Image fixedHeightDownsampled) {
        this.fixedHeight = fixedHeight;
        this.fixedHeightStill = fixedHeightStill;
        this.fixedHeightDownsampled = fixedHeightDownsampled;
    }

    public Image getFixedHeight() {
        return fixedHeight;
    }

    public Image getFixedHeightStill() {
        return fixedHeightStill;
    }

    public Image getFixedHeightDownsampled() {
        return fixedHeightDownsampled;
    }
}
