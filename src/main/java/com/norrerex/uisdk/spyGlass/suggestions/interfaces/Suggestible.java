package com.norrerex.uisdk.spyGlass.suggestions.interfaces;

/**
 * An entry that can be offered in a suggestion list, such as the members shown by
 * PersonMentionAdapter while a mention is typed.
 */
public interface Suggestible {
    /**
     * @return the text the entry is offered and matched by
     */
    String getSuggestiblePrimaryText();
}
