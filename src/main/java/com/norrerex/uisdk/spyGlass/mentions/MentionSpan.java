package com.norrerex.uisdk.spyGlass.mentions;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Marks the text of one mention in the message box and draws it bold, as mentions are drawn in
 * sent messages. It also carries the mention's offsets in the text, recorded by
 * MentionsEditText.getMentionSpans, so the presenter can swap the name for "%s" when sending.
 */
public class MentionSpan extends CharacterStyle {
    private final Mentionable mention;
    private Mentionable.MentionDisplayMode displayMode = Mentionable.MentionDisplayMode.FULL;
    private int start;
    private int end;

    public MentionSpan(Mentionable mention) {
        this.mention = mention;
    }

    public Mentionable getMention() {
        return mention;
    }

    public Mentionable.MentionDisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(Mentionable.MentionDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * @return the mention's text for the current display mode
     */
    public String getDisplayString() {
        return mention.getTextForDisplayMode(displayMode);
    }

    /**
     * Records where the span lies in the text it was taken from.
     */
    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setFakeBoldText(true);
    }
}
