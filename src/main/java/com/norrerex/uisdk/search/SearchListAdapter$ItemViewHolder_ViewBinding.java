/*
 * Fills the six view fields of a search row's holder from the inflated row layout, and nulls them
 * again on unbind. ButterKnife.bind in ItemViewHolder's constructor creates this binding with the
 * row view as source, so the fields are set before that constructor tints the call buttons. No
 * click listeners are attached here, so unbind has only fields to clear.
 */
package com.norrerex.uisdk.search;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircularImageView;

public class SearchListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private SearchListAdapter.ItemViewHolder target;

  @UiThread
  public SearchListAdapter$ItemViewHolder_ViewBinding(SearchListAdapter.ItemViewHolder target,
      View source) {
    // The holder is kept so that unbind clears the same holder's fields.
    this.target = target;

    // Throws if a view is missing or has another type; the quoted field name appears in that
    // error.
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivProfile'", CircularImageView.class);
    target.ivStatus = Utils.findRequiredViewAsType(source, R.id.online_icon, "field 'ivStatus'", CircularImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'tvTitle'", TextView.class);
    // tvParticipants is bound to the chatMessage id, and the adapter shows a group's member line
    // in it.
    target.tvParticipants = Utils.findRequiredViewAsType(source, R.id.chatMessage, "field 'tvParticipants'", TextView.class);
    target.ivVoiceCall = Utils.findRequiredViewAsType(source, R.id.voice_call_icon, "field 'ivVoiceCall'", ImageView.class);
    target.ivVideoCall = Utils.findRequiredViewAsType(source, R.id.video_call_icon, "field 'ivVideoCall'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchListAdapter.ItemViewHolder target = this.target;
    // Bindings can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these drops the holder's references to the row's views.
    target.ivProfile = null;
    target.ivStatus = null;
    target.tvTitle = null;
    target.tvParticipants = null;
    target.ivVoiceCall = null;
    target.ivVideoCall = null;
  }
}
