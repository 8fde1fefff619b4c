/*
 * Fills the icon, title and description fields of a place row's view holder from the row view, and
 * on unbind nulls them and clears the target so that a second unbind throws. A missing id, or a
 * view of the wrong type, makes the constructor throw.
 */
package com.norrerex.uisdk.placePicker;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;

public class PlacesAdapter$PlacesRecyclerViewHolder_ViewBinding implements Unbinder {
  private PlacesAdapter.PlacesRecyclerViewHolder target;

  @UiThread
  public PlacesAdapter$PlacesRecyclerViewHolder_ViewBinding(PlacesAdapter.PlacesRecyclerViewHolder target,
      View source) {
    this.target = target;

    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.profileIcon, "field 'ivIcon'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'tvDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlacesAdapter.PlacesRecyclerViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivIcon = null;
    target.tvTitle = null;
    target.tvDescription = null;
  }
}
