/*
 * Wires the settings row holder's three view fields to views looked up by id in the inflated row,
 * and detaches them again on unbind. The constructor fills the fields, and unbind clears both them
 * and the stored target.
 */
package com.norrerex.uisdk.settings.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;

public class SettingsListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private SettingsListAdapter.ItemViewHolder target;

  @UiThread
  public SettingsListAdapter$ItemViewHolder_ViewBinding(SettingsListAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.tvSettingTitle = Utils.findRequiredViewAsType(source, R.id.setting_title, "field 'tvSettingTitle'", TextView.class);
    target.tvSettingValue = Utils.findRequiredViewAsType(source, R.id.setting_value, "field 'tvSettingValue'", TextView.class);
    target.scNotification = Utils.findRequiredViewAsType(source, R.id.notification_setting_switch, "field 'scNotification'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsListAdapter.ItemViewHolder target = this.target;
    // A second unbind finds the target already null and throws, so each binding can be released
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSettingTitle = null;
    target.tvSettingValue = null;
    target.scNotification = null;
  }
}
