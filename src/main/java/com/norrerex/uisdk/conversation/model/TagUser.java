package com.norrerex.uisdk.conversation.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.spyGlass.mentions.Mentionable;

import java.util.regex.Pattern;

public class TagUser extends User implements Parcelable, Mentionable {
  @Override
  public boolean equals(Object obj) {
    boolean equals = false;
    // An exact class match is required, so a subclass instance is never equal to a TagUser.
    // Equality depends on the id alone.
    if (obj != null && obj.getClass() == this.getClass()) {
      equals = getId().equals(((TagUser) obj).getId());
    }
    return equals;
  }

  @Override
  public int hashCode() {
    int result = 21;
    result = result + getId().hashCode();
    return result;
  }


  @Override
  public String getUserId() {
    return getId();
  }

  @Override
  public String getSuggestiblePrimaryText() {
    return getDisplayName().trim();
  }

  @NonNull
  @Override
  public String getTextForDisplayMode(Mentionable.MentionDisplayMode mode) {
    switch (mode) {
      case FULL:
        return getDisplayName().trim();
      case PARTIAL:
        // Drops the last word of the display name
        String displayName = getDisplayName().trim();
        String[] names = displayName.split(" ");
        // Only the last word is removed, and the space before it stays. For example, "Ann Lee"
        // gives "Ann ", and a one-word name gives "". The word is quoted, so signs such as
        // brackets in it match as themselves.
        return names.length > 1 ? replaceLast(displayName, Pattern.quote(names[names.length - 1]), "") : "";
      default:
        return "";
    }
  }

  private String replaceLast(String text, String regex, String replacement) {
    // The (?s) flag lets .* span line breaks. Because the greedy .* consumes as much as possible,
    // the match lands on the last occurrence.
    return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
  }

  @Override
  public MentionDeleteStyle getDeleteStyle() {
    return MentionDeleteStyle.PARTIAL_NAME_DELETE;
  }
}
