package com.norrerex.uisdk.spyGlass.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.norrerex.uisdk.spyGlass.mentions.MentionSpan;
import com.norrerex.uisdk.spyGlass.mentions.Mentionable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The conversation's message box. Members picked from the mention suggestions are put in the text
 * as their name marked by a MentionSpan, and a delete inside a mention edits it as a whole: by its
 * delete style, first down to the partial name, then away.
 */
public class MentionsEditText extends AppCompatEditText {

    // The mention a delete has just reached into, edited once the delete is done.
    private MentionSpan deletedMention;

    public MentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Text removed that overlaps a mention. A mention removed whole has no text left
                // and goes with it, so afterTextChanged finds it detached.
                if (after < count) {
                    MentionSpan[] spans = ((Spanned) s).getSpans(start, start + count, MentionSpan.class);
                    deletedMention = spans.length > 0 ? spans[0] : null;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                MentionSpan span = deletedMention;
                deletedMention = null;
                if (span == null || s.getSpanStart(span) < 0) return;
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                // Taken off first, so the replace below is not seen as a delete inside it.
                s.removeSpan(span);
                Mentionable mention = span.getMention();
                String partial = mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.PARTIAL);
                if (span.getDisplayMode() == Mentionable.MentionDisplayMode.FULL
                        && mention.getDeleteStyle() == Mentionable.MentionDeleteStyle.PARTIAL_NAME_DELETE
                        && !partial.trim().isEmpty()) {
                    // "Ann Lee" becomes "Ann ": the space stays as text, outside the mention.
                    span.setDisplayMode(Mentionable.MentionDisplayMode.PARTIAL);
                    s.replace(start, end, partial);
                    s.setSpan(span, start, start + partial.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.delete(start, end);
                }
            }
        });
    }

    /**
     * Puts the mention at the cursor, in place of the "@name" being typed there if any, followed
     * by a space.
     */
    public void insertMention(Mentionable mention) {
        Editable text = getText();
        int cursor = Math.max(getSelectionStart(), 0);
        int start = cursor;
        // The word before the cursor, when it starts with '@', is the query the mention was picked
        // for.
        int at = text.toString().lastIndexOf('@', cursor - 1);
        if (at >= 0 && !text.subSequence(at, cursor).toString().matches("(?s).*\\s.*")) {
            start = at;
        }
        MentionSpan span = new MentionSpan(mention);
        String name = span.getDisplayString();
        text.replace(start, cursor, name + " ");
        // Exclusive at both ends, so text typed right before or after the name stays plain.
        text.setSpan(span, start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(start + name.length() + 1);
    }

    /**
     * @return the mentions in the text, each with its current offsets recorded, for
     * ConversationPresenter.sendMessage
     */
    public List<MentionSpan> getMentionSpans() {
        Editable text = getText();
        MentionSpan[] spans = text.getSpans(0, text.length(), MentionSpan.class);
        for (MentionSpan span : spans) {
            span.setRange(text.getSpanStart(span), text.getSpanEnd(span));
        }
        return new ArrayList<>(Arrays.asList(spans));
    }
}
