/*
 * Collects the chat UI settings that NorrerexUI copies into its own volatile fields when its
 * singleton is first created. These are fifteen feature switches, three upload limits, a typing
 * timeout, four colors and six pixel sizes. The nested Builder starts from defaults: every switch
 * is on, and colors and sizes are read from the library's resources through the core Norrerex
 * context. Each setter returns the same Builder so calls chain before build, which passes the
 * Builder's current values in order to the public constructor. The constructor can also be called
 * directly. The Builder depends on the core SDK being initialized, both when it is created and in
 * each dimension setter.
 */
package com.norrerex.uisdk;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;

import com.norrerex.apisdk.Norrerex;

/**
 * Holder of UI settings with public mutable fields. NorrerexUI copies them once when it is
 * created, so changing a config object after initialize has no effect.
 */
public class NorrerexUIConfig {

    /**
     * Feature switches that NorrerexUI returns through its isEnable and isShow getters. enableCall
     * is the exception: NorrerexUI has no getter for it. It only uses the flag, together with the
     * call SDK probe result and the AGORA_APP_ID meta-data, to decide isVideoVoiceCallEnabled.
     */
    public boolean enableCall;
    public boolean enableForward;
    public boolean enableQuoteMessage;
    public boolean enableSearch;
    public boolean enableUserLastSeen;
    public boolean enableUserOnlineIndicator;
    public boolean enableVoiceRecorder;
    public boolean enableMessageAttachment;
    public boolean enableRecentChatOptions;
    public boolean showUnreadMsgCountInRecentChat;
    public boolean showDateHeader;
    public boolean showTypingIndicator;
    public boolean showMessageStatus;
    public boolean showOnlineUsers;
    public boolean showGroupMembersCountInHeader;
    /**
     * Upload limits, which the Builder defaults to 5, 25 and 25 megabytes. They are stored as
     * given with no range check, so zero or a negative value reaches NorrerexUI's getters
     * unchanged.
     */
    public int maxImageFileSize;
    public int maxAudioFileSize;
    public int maxVideoFileSize;
    public int typingIndicationTimeMS;
    /**
     * Packed ARGB color ints, not resource ids; the Builder resolves its defaults with
     * ContextCompat.getColor before they arrive here.
     */
    public int sentMessageBgColor;
    public int receivedMessageBgColor;
    public int sentMessageTextColor;
    public int receivedMessageTextColor;
    /**
     * Already in pixels, resolved by the Builder from dimension resources, so each value depends
     * on the screen density of the context at the moment it was resolved.
     */
    public int messageTextSize;
    public int stickerBlockSize;
    public int gifBlockSize;
    public int locationBlockSize;
    public int imageBlockSize;
    public int videoBlockSize;

    /**
     * Takes all 29 values in field order, 15 booleans followed by 14 ints. The arguments are
     * positional and the ints share one type, so swapping two of them, such as a color and a size,
     * still compiles and silently hands NorrerexUI the wrong value. Builder.build calls this in
     * the matching order.
     */
    public NorrerexUIConfig(boolean enableCall,
                              boolean enableForward,
                              boolean enableQuoteMessage,
                              boolean enableSearch,
                              boolean enableUserLastSeen,
                              boolean enableUserOnlineIndicator,
                              boolean enableVoiceRecorder,
                              boolean enableMessageAttachment,
                              boolean enableRecentChatOptions,
                              boolean showUnreadMsgCountInRecentChat,
                              boolean showDateHeader,
                              boolean showTypingIndicator,
                              boolean showMessageStatus,
                              boolean showOnlineUsers,
                              boolean showGroupMembersCountInHeader,
                              int maxImageFileSize,
                              int maxAudioFileSize,
                              int maxVideoFileSize,
                              int typingIndicationTimeMS,
                              int sentMessageBgColor,
                              int receivedMessageBgColor,
                              int sentMessageTextColor,
                              int receivedMessageTextColor,
                              int messageTextSize,
                              int stickerBlockSize,
                              int gifBlockSize,
                              int locationBlockSize,
                              int imageBlockSize,
                              int videoBlockSize) {
        // Plain field copies with no validation or defaulting; whatever the caller passes,
        // including zero colors or sizes, is what NorrerexUI later copies.
        this.enableCall = enableCall;
        this.enableForward = enableForward;
        this.enableQuoteMessage = enableQuoteMessage;
        this.enableSearch = enableSearch;
        this.enableUserLastSeen = enableUserLastSeen;
        this.enableUserOnlineIndicator = enableUserOnlineIndicator;
        this.enableVoiceRecorder = enableVoiceRecorder;
        this.enableMessageAttachment = enableMessageAttachment;
        this.enableRecentChatOptions = enableRecentChatOptions;
        this.showUnreadMsgCountInRecentChat = showUnreadMsgCountInRecentChat;
        this.showDateHeader = showDateHeader;
        this.showTypingIndicator = showTypingIndicator;
        this.showMessageStatus = showMessageStatus;
        this.showOnlineUsers = showOnlineUsers;
        this.showGroupMembersCountInHeader = showGroupMembersCountInHeader;
        this.maxImageFileSize = maxImageFileSize;
        this.maxAudioFileSize = maxAudioFileSize;
        this.maxVideoFileSize = maxVideoFileSize;
        this.typingIndicationTimeMS = typingIndicationTimeMS;
        this.sentMessageBgColor = sentMessageBgColor;
        this.receivedMessageBgColor = receivedMessageBgColor;
        this.sentMessageTextColor = sentMessageTextColor;
        this.receivedMessageTextColor = receivedMessageTextColor;
        this.messageTextSize = messageTextSize;
        this.stickerBlockSize = stickerBlockSize;
        this.gifBlockSize = gifBlockSize;
        this.locationBlockSize = locationBlockSize;
        this.imageBlockSize = imageBlockSize;
        this.videoBlockSize = videoBlockSize;
    }

    /**
     * Mutable builder: each setter overwrites one field and returns this, and build reads all
     * fields at the moment it runs. One Builder can therefore produce several configs, each
     * holding the values set up to that point. Later setter calls never alter a config already
     * built, because every field is a primitive copied by value.
     */
    public static class Builder {

        /**
         * Every switch defaults to true. A config from new Builder().build(), which NorrerexUI
         * creates when getInstance runs before initialize, turns on every feature listed here.
         */
        private volatile boolean enableCall = true;
        private volatile boolean enableForward = true;
        private volatile boolean enableQuoteMessage = true;
        private volatile boolean enableSearch = true;
        private volatile boolean enableUserLastSeen = true;
        private volatile boolean enableUserOnlineIndicator = true;
        private volatile boolean enableVoiceRecorder = true;
        private volatile boolean enableMessageAttachment = true;
        private volatile boolean enableRecentChatOptions = true;
        private volatile boolean showUnreadMsgCountInRecentChat = true;
        private volatile boolean showDateHeader = true;
        private volatile boolean showTypingIndicator = true;
        private volatile boolean showMessageStatus = true;
        private volatile boolean showOnlineUsers = true;
        private volatile boolean showGroupMembersCountInHeader = true;
        private volatile int maxImageFileSize = 5;  //Mb
        private volatile int maxAudioFileSize = 25; //Mb
        private volatile int maxVideoFileSize = 25; //Mb
        /**
         * The default typing timeout is 3 * 1000 = 3000 ms. No Builder method writes this field,
         * so every Builder-made config carries 3000; another value needs the public constructor or
         * a direct write to the config's public field.
         */
        private volatile int typingIndicationTimeMS = 3 * 1000;
        /**
         * Left at zero here; the Builder constructor fills each of these from resources before any
         * setter can run.
         */
        private volatile int sentMessageBgColor;
        private volatile int receivedMessageBgColor;
        private volatile int sentMessageTextColor;
        private volatile int receivedMessageTextColor;
        private volatile int messageTextSize;
        private volatile int stickerBlockSize;
        private volatile int gifBlockSize;
        private volatile int locationBlockSize;
        private volatile int imageBlockSize;
        private volatile int videoBlockSize;

        /**
         * Needs Norrerex.getInstance().getContext(), so the core SDK must be initialized before
         * a Builder is created. Colors and sizes are resolved from resources here, once per
         * Builder, using that context's current configuration.
         */
        public Builder() {
            // Fetched once and reused for all ten lookups below. The size setters fetch the
            // context again on each call instead of storing it.
            Context context = Norrerex.getInstance().getContext();
            //get resources from the internal structure
            //colors
            sentMessageBgColor = ContextCompat.getColor(context, R.color.themeButtonColor);
            // The same pm_white color is the default for both the received bubble background and
            // the sent message text.
            receivedMessageBgColor = ContextCompat.getColor(context, R.color.pm_white);
            sentMessageTextColor = ContextCompat.getColor(context, R.color.pm_white);
            receivedMessageTextColor = ContextCompat.getColor(context, R.color.pm_title_color);

            //dimens
            messageTextSize = context.getResources().getDimensionPixelSize(R.dimen.pm_body_large_font_size);
            // getDimensionPixelSize converts to whole pixels by rounding, so a dimension declared
            // as 100dp on a screen with density 2.0 yields 200. A nonzero dimension never rounds
            // down to 0.
            stickerBlockSize = context.getResources().getDimensionPixelSize(R.dimen.dimen_100dp);
            gifBlockSize = context.getResources().getDimensionPixelSize(R.dimen.conversation_gif_image_height);
            // locationBlockSize defaults to the same resource as the gif width, while gifBlockSize
            // uses the gif height resource.
            locationBlockSize = context.getResources().getDimensionPixelSize(R.dimen.conversation_gif_image_width);
            // Image and video blocks start from the same resource, so they are equal until
            // imageBlockSize or videoBlockSize is called.
            imageBlockSize = context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_height);
            videoBlockSize = context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_height);
        }

        /**
         * Setting this true does not by itself enable calls. NorrerexUI also requires the call
         * SDK to respond and the AGORA_APP_ID meta-data to be non-empty.
         */
        public Builder enableCall(boolean enableCall) {
            this.enableCall = enableCall;
            return this;
        }

        /**
         * The boolean setters from here on only store the flag. Nothing is checked until
         * NorrerexUI reads the built config.
         */
        public Builder enableForward(boolean enableForward) {
            this.enableForward = enableForward;
            return this;
        }

        public Builder enableQuoteMessage(boolean enableQuoteMessage) {
            this.enableQuoteMessage = enableQuoteMessage;
            return this;
        }

        public Builder enableSearch(boolean enableSearch) {
            this.enableSearch = enableSearch;
            return this;
        }

        public Builder enableUserLastSeen(boolean enableUserLastSeen) {
            this.enableUserLastSeen = enableUserLastSeen;
            return this;
        }

        public Builder enableUserOnlineIndicator(boolean enableUserOnlineIndicator) {
            this.enableUserOnlineIndicator = enableUserOnlineIndicator;
            return this;
        }

        public Builder enableVoiceRecorder(boolean enableVoiceRecorder) {
            this.enableVoiceRecorder = enableVoiceRecorder;
            return this;
        }

        public Builder enableMessageAttachment(boolean enableMessageAttachment) {
            this.enableMessageAttachment = enableMessageAttachment;
            return this;
        }

        public Builder enableRecentChatOptions(boolean enableRecentChatOptions) {
            this.enableRecentChatOptions = enableRecentChatOptions;
            return this;
        }

        public Builder showUnreadMsgCountInRecentChat(boolean showUnreadMsgCountInRecentChat) {
            this.showUnreadMsgCountInRecentChat = showUnreadMsgCountInRecentChat;
            return this;
        }

        public Builder showDateHeader(boolean showDateHeader) {
            this.showDateHeader = showDateHeader;
            return this;
        }

        public Builder showTypingIndicator(boolean showTypingIndicator) {
            this.showTypingIndicator = showTypingIndicator;
            return this;
        }

        public Builder showMessageStatus(boolean showMessageStatus) {
            this.showMessageStatus = showMessageStatus;
            return this;
        }

        public Builder showOnlineUsers(boolean showOnlineUsers) {
            this.showOnlineUsers = showOnlineUsers;
            return this;
        }

        public Builder showGroupMembersCountInHeader(boolean showGroupMembersCountInHeader) {
            this.showGroupMembersCountInHeader = showGroupMembersCountInHeader;
            return this;
        }

        /**
         * This method is used to specify the image max allowed file size in MB.<br/>
         * Default value is 5MB
         * @param maxImageFileSize  maximum allowed size of the image file in MB
         * @return self
         */
        public Builder maxImageFileSize(int maxImageFileSize) {
            this.maxImageFileSize = maxImageFileSize;
            return this;
        }

        /**
         * This method is used to specify the audio max allowed file size in MB.<br/>
         * Default value is 25MB
         * @param maxAudioFileSize  maximum allowed size of the audio file in MB
         * @return self
         */
        public Builder maxAudioFileSize(int maxAudioFileSize) {
            this.maxAudioFileSize = maxAudioFileSize;
            return this;
        }

        /**
         * This method is used to specify the video max allowed file size in MB.<br/>
         * Default value is 25MB
         * @param maxVideoFileSize  maximum allowed size of the video file in MB
         * @return self
         */
        public Builder maxVideoFileSize(int maxVideoFileSize) {
            this.maxVideoFileSize = maxVideoFileSize;
            return this;
        }

        /**
         * Expects a resolved color int, unlike the size setters below, which take resource ids.
         * Passing an R.color id here would store the id itself as the color. To use a color
         * resource, resolve it first with ContextCompat.getColor.
         */
        public Builder sentMessageBgColor(@ColorInt int sentMessageBgColor) {
            this.sentMessageBgColor = sentMessageBgColor;
            return this;
        }

        public Builder receivedMessageBgColor(@ColorInt int receivedMessageBgColor) {
            this.receivedMessageBgColor = receivedMessageBgColor;
            return this;
        }

        public Builder sentMessageTextColor(@ColorInt int sentMessageTextColor) {
            this.sentMessageTextColor = sentMessageTextColor;
            return this;
        }

        public Builder receivedMessageTextColor(@ColorInt int receivedMessageTextColor) {
            this.receivedMessageTextColor = receivedMessageTextColor;
            return this;
        }

        /**
         * Takes a dimension resource id, such as R.dimen.dimen_100dp. It is resolved to pixels
         * here, as the defaults are, and the same holds for the block size setters below.
         */
        public Builder messageTextSize(@DimenRes int messageTextSize) {
            // Resolution happens at call time against the core context. An unknown id therefore
            // throws Resources.NotFoundException here, rather than at build or display time.
            this.messageTextSize = Norrerex.getInstance().getContext().getResources().getDimensionPixelSize(messageTextSize);
            return this;
        }

        /**
         * Same conversion as messageTextSize: the id is turned into pixels now, and the result
         * replaces the resource default set by the Builder constructor.
         */
        public Builder stickerBlockSize(@DimenRes int stickerBlockSize) {
            this.stickerBlockSize = Norrerex.getInstance().getContext().getResources().getDimensionPixelSize(stickerBlockSize);
            return this;
        }

        public Builder gifBlockSize(@DimenRes int gifBlockSize) {
            this.gifBlockSize = Norrerex.getInstance().getContext().getResources().getDimensionPixelSize(gifBlockSize);
            return this;
        }

        public Builder locationBlockSize(@DimenRes int locationBlockSize) {
            this.locationBlockSize = Norrerex.getInstance().getContext().getResources().getDimensionPixelSize(locationBlockSize);
            return this;
        }

        public Builder imageBlockSize(@DimenRes int imageBlockSize) {
            this.imageBlockSize = Norrerex.getInstance().getContext().getResources().getDimensionPixelSize(imageBlockSize);
            return this;
        }

        public Builder videoBlockSize(@DimenRes int videoBlockSize) {
            this.videoBlockSize = Norrerex.getInstance().getContext().getResources().getDimensionPixelSize(videoBlockSize);
            return this;
        }

        /**
         * This method is used to create the new NorrerexUIConfig object.
         * It has to be called after submitting all the parameters at the end of the builder chain.
         * Eg: <br/>
         * <code>
         *     new NorrerexUIConfig.Builder()<br/>
         *              .enableQuoteMessage(true)<br/>
         *              .build();
         * </code>
         * @return new NorrerexUIConfig object
         */
        public NorrerexUIConfig build() {
            // Argument order must match the constructor's parameter list exactly. A new setting
            // needs the same position in the fields, the constructor and this call. Each call
            // returns a new config, so calling build twice gives two independent objects.
            return new NorrerexUIConfig(enableCall,
                    enableForward,
                    enableQuoteMessage,
                    enableSearch,
                    enableUserLastSeen,
                    enableUserOnlineIndicator,
                    enableVoiceRecorder,
                    enableMessageAttachment,
                    enableRecentChatOptions,
                    showUnreadMsgCountInRecentChat,
                    showDateHeader,
                    showTypingIndicator,
                    showMessageStatus,
                    showOnlineUsers,
                    showGroupMembersCountInHeader,
                    maxImageFileSize,
                    maxAudioFileSize,
                    maxVideoFileSize,
                    typingIndicationTimeMS,
                    sentMessageBgColor,
                    receivedMessageBgColor,
                    sentMessageTextColor,
                    receivedMessageTextColor,
                    messageTextSize,
                    stickerBlockSize,
                    gifBlockSize,
                    locationBlockSize,
                    imageBlockSize,
                    videoBlockSize);
        }
    }
}
