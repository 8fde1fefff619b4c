/*
 * Binds the views of CallActivity. The constructor looks up each required view by id in the source
 * view and assigns it to the activity's field; the one-argument form uses the window's decor view.
 * unbind clears every field again.
 */
package com.norrerex.callsdk.pip;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircularImageView;

public class CallActivity_ViewBinding implements Unbinder {
    private CallActivity target;

    @UiThread
    public CallActivity_ViewBinding(CallActivity target) {
	this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CallActivity_ViewBinding(CallActivity target, View source) {
	this.target = target;


	// findRequiredView throws an exception naming the field when the id is not found, so a layout
	// lacking one of these views stops binding here.
	target.callOptionsView = Utils.findRequiredView(source, R.id.callOptionsView,
		"field 'callOptionsView'");
	target.callPickCancelView = Utils.findRequiredView(source, R.id.callPickOrCancelView,
		"field 'callPickCancelView'");
	target.ivUserImage = Utils.findRequiredViewAsType(source, R.id.user_image_view,
		"field 'ivUserImage'", CircularImageView.class);
	target.ivMinimize = Utils.findRequiredViewAsType(source, R.id.minimize,
		"field 'ivMinimize'", ImageView.class);
	target.tvUserName = Utils.findRequiredViewAsType(source, R.id.user_name_view,
		"field 'tvUserName'", TextView.class);
	target.tvCallStatus = Utils.findRequiredViewAsType(source, R.id.status,
		"field 'tvCallStatus'", Chronometer.class);
    }

    @Override
    @CallSuper
    public void unbind() {
	CallActivity target = this.target;
	// Unbinding twice throws, because the target is cleared on the first call.
	if (target == null) throw new IllegalStateException("Bindings already cleared.");
	this.target = null;


	target.callOptionsView = null;
	target.callPickCancelView = null;
	target.ivUserImage = null;
	target.ivMinimize = null;
	target.tvUserName = null;
	target.tvCallStatus = null;
    }
}
