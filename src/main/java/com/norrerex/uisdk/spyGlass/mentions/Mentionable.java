package com.norrerex.uisdk.spyGlass.mentions;

import com.norrerex.uisdk.spyGlass.suggestions.interfaces.Suggestible;

/**
 * Something that can be mentioned in a message, shown there as a MentionSpan.
 */
public interface Mentionable extends Suggestible {

    /**
     * How much of the mention's name is shown in the text.
     */
    enum MentionDisplayMode {
        // The whole name.
        FULL,
        // The name without its last word, after one delete inside the mention.
        PARTIAL
    }

    /**
     * What a delete inside the mention does.
     */
    enum MentionDeleteStyle {
        // The first delete drops the last word of the name (PARTIAL display), the next one the rest.
        PARTIAL_NAME_DELETE
    }

    /**
     * @return id of the mentioned user, sent with the message
     */
    String getUserId();

    /**
     * @return the text shown for the mention in the given mode
     */
    String getTextForDisplayMode(MentionDisplayMode mode);

    MentionDeleteStyle getDeleteStyle();
}
