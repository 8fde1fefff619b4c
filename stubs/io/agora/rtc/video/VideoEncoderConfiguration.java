// Stand-in for the RTC engine's encoder settings (io.agora.rtc.video), written only from how the
// call code (VideoService.setupVideoProfile) builds them. RtcEngine reads the dimensions as the
// size of the frames other users receive.
package io.agora.rtc.video;

/**
 * Size, frame rate, bitrate and orientation of the video an engine sends.
 */
public class VideoEncoderConfiguration {

    /** Width and height of the sent frames in pixels. */
    public static class VideoDimensions {
        public final int width;
        public final int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum FRAME_RATE {
        FRAME_RATE_FPS_7
    }

    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_FIXED_PORTRAIT
    }

    public final VideoDimensions dimensions;
    public final FRAME_RATE frameRate;
    /** Bitrate in Kbps; 0 lets the engine choose. */
    public final int bitrate;
    public final ORIENTATION_MODE orientationMode;

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate, ORIENTATION_MODE orientationMode) {
        this.dimensions = dimensions;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}
