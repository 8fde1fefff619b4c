// Stand-in for the RTC engine's video canvas (io.agora.rtc.video), written only from how the call
// code (VideoService) builds one: a view, how it fills it, and whose video it shows.
package io.agora.rtc.video;

import android.view.View;

/**
 * The view that shows the video of one user.
 */
public class VideoCanvas {

    /** The video fills the view evenly, cut where the aspect ratios differ. */
    public static final int RENDER_MODE_HIDDEN = 1;

    public final View view;
    public final int renderMode;
    public final int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
