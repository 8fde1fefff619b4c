/*
 * Hands the saved call over to VideoService once the needed permissions are in place, then closes
 * itself. onCreate reads the saved call model and shows the other user's picture and name. On
 * Android 6 and later it then asks for the draw-over-other-apps permission through a dialog and
 * the system settings screen. With that permission, a running VideoService is rejoined; otherwise
 * runtime permissions are asked one at a time, each result re-entering checkCallPermission until
 * the service starts. Any refusal, or an invalid call model, ends the call through terminateCall.
 */
package com.norrerex.callsdk.pip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.callsdk.R;
import com.norrerex.callsdk.R2;
import com.norrerex.callsdk.VoiceVideoCallUtils;
import com.norrerex.callsdk.model.VoiceVideoCallModel;
import com.norrerex.callsdk.utils.CallPreferencesUtils;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.ImageLoader;
import com.norrerex.uisdk.utils.PermissionsUtils;

public class CallActivity extends AppCompatActivity {
    private VoiceVideoCallUtils voiceVideoCallUtils;
    private Context mContext;
    private User user;
    private String callType;
    private ImageLoader mImageLoader;
    private AlertDialog alertDialog;

    @BindView(R2.id.callOptionsView)
    View callOptionsView;

    @BindView(R2.id.callPickOrCancelView)
    View callPickCancelView;

    @BindView(R2.id.user_image_view)
    CircularImageView ivUserImage;

    @BindView(R2.id.minimize)
    ImageView ivMinimize;

    @BindView(R2.id.user_name_view)
    TextView tvUserName;

    @BindView(R2.id.status)
    Chronometer tvCallStatus;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pm_activity_voice_video_call);

	ButterKnife.bind(this);

	// These flags let the call screen turn the display on, appear over the lock screen and stay
	// lit while shown.
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	// The call controls start hidden and nothing in this class shows them again, so only the
	// picture and name appear while permissions are settled.
	callPickCancelView.setVisibility(View.GONE);
	callOptionsView.setVisibility(View.GONE);
	tvCallStatus.setVisibility(View.GONE);

	mContext = this;
	mImageLoader = new ImageLoader(mContext);
	voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(mContext);

	VoiceVideoCallModel model = CallPreferencesUtils.getVoiceVideoCallModel(mContext);

	// A call needs a non-empty call type and channel name; without them the call ends before user
	// or callType is set, so nothing below runs.
	if (model == null || model.getCallType() == null || model.getCallType().isEmpty()
		|| model.getChannelName() == null
		|| model.getChannelName().isEmpty()) {
	    terminateCall(false);
	    return;
	}

	user = model.getReceiverModel();
	callType = model.getCallType();

	setDataInView();

	// canDrawOverlays exists only from API 23; older versions grant the permission at install and
	// go straight on.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
	    showPermissionDialog();
	} else {
	    performIfHasSystemDrawPermission();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Returning from the overlay permission settings screen
	if (requestCode == 74) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
		showPermissionDialog();
	    } else {
		performIfHasSystemDrawPermission();
	    }
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
					   @NonNull int[] grantResults) {
	// Requests from checkCallPermission come back here with code 23, 13 or 3. Each request asks
	// for one permission, so only the first result is read. A grant re-runs the chain, which asks
	// for the next missing permission or starts the service; a refusal ends the call. Example: a
	// video call with nothing granted asks for camera, then audio, then storage, and starts after
	// the third grant.
	if (requestCode == 3 || requestCode == 13 ||
		requestCode == 21 || requestCode == 23) {
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		checkCallPermission();
	    } else {
		terminateCall(false);
	    }
	}
    }

    private void showPermissionDialog() {
	// The dialog is built once and kept, so returning from settings without the permission shows
	// the same instance. Back and outside touches are ignored: Allow opens settings, Cancel ends
	// the call.
	if (alertDialog == null) {
	    AlertDialog.Builder alertBuilder;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		alertBuilder = new AlertDialog.Builder(mContext, R.style.Norrerex_Theme_CustomDialog);
	    } else {
		alertBuilder = new AlertDialog.Builder(mContext);
	    }

	    String msgYes = mContext.getResources().getString(R.string.pm_allow);
	    String msgTitle = mContext.getResources().getString(R.string.pm_draw_over_other_app);
	    String msgMessage = mContext.getResources().getString(R.string.pm_draw_message);

	    alertBuilder.setTitle(msgTitle);
	    alertBuilder.setMessage(msgMessage);
	    alertBuilder.setPositiveButton(msgYes, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
		    dialogInterface.dismiss();
		    checkSystemDrawPermission();
		}
	    });

	    alertBuilder.setNegativeButton(mContext.getResources().getString(R.string.pm_cancel),
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			    terminateCall(false);
			}
		    });

	    alertDialog = alertBuilder.create();
	    alertDialog.setCancelable(false);
	    alertDialog.setCanceledOnTouchOutside(false);
	    alertDialog.show();
	} else {
	    alertDialog.show();
	}
    }

    private void setDataInView() {
	// A picture is loaded only for a non-empty URL that is not the text "null" and when
	// isBlockedByReceiver is false; otherwise the view shows the display name with the profile
	// colour.
	if (user.getProfileImageUrl() != null && !user.getProfileImageUrl().isEmpty()
		&& !user.getProfileImageUrl().equals("null") && !user.isBlockedByReceiver()) {
	    ivUserImage.hideText();
	    mImageLoader.setUserImage(user.getProfileImageUrl(), ivUserImage);
	} else {
	    ivUserImage.showText(user.getDisplayName(), user.getProfileColor());
	}

	tvUserName.setText(user.getDisplayName().trim());
    }

    private void checkSystemDrawPermission() {
	// The result returns to onActivityResult under code 74, which checks the permission again.
	Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
		Uri.parse("package:" + getPackageName()));
	startActivityForResult(intent, 74);
    }

    private void performIfHasSystemDrawPermission() {
	// A running VideoService means a call is already in progress, so it is rejoined and the screen
	// closes without asking for permissions again.
	if (GlobalFunctionsUtil.isMyServiceRunning(mContext, VideoService.class)) {
	    voiceVideoCallUtils.joinOngoingCall("call_event_open");
	    finish();
	} else {
	    checkCallPermission();
	}
    }

    private void checkCallPermission() {
	// Video calls need audio, camera and storage, and the first missing one is requested in the
	// order camera, audio, storage. Other call types need only audio.
	if (callType.equals("video")) {
	    boolean isAudioPermissionGranted = PermissionsUtils.checkManifestPermission(mContext, android.Manifest.permission.RECORD_AUDIO);
	    boolean isCameraPermissionGranted = PermissionsUtils.checkManifestPermission(mContext, android.Manifest.permission.CAMERA);
	    boolean isStoragePermissionGranted = PermissionsUtils.checkManifestPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    if (isAudioPermissionGranted && isCameraPermissionGranted && isStoragePermissionGranted) {
		launchCallService();
	    } else if (!PermissionsUtils.checkManifestPermission(mContext, android.Manifest.permission.CAMERA)) {
		PermissionsUtils.requestForManifestPermission(mContext, android.Manifest.permission.CAMERA, 23);
	    } else if (!PermissionsUtils.checkManifestPermission(mContext, android.Manifest.permission.RECORD_AUDIO)) {
		PermissionsUtils.requestForManifestPermission(mContext, android.Manifest.permission.RECORD_AUDIO, 13);
	    } else {
		PermissionsUtils.requestForManifestPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
	    }
	} else {
	    boolean isAudioPermissionGranted = PermissionsUtils.checkManifestPermission(mContext, android.Manifest.permission.RECORD_AUDIO);

	    if (isAudioPermissionGranted) {
		launchCallService();
	    } else {
		PermissionsUtils.requestForManifestPermission(mContext, android.Manifest.permission.RECORD_AUDIO, 13);
	    }
	}
    }

    private void launchCallService() {
	startService(new Intent(mContext, VideoService.class));
	finish();
    }

    private void terminateCall(boolean isDismissed) {
	NorrerexUtils utils = NorrerexUtils.getInstance();
	Logcat.d(CallActivity.class, "terminateCall, IS_MESSENGER_ACTIVE: " + NorrerexMainActivity.IS_MESSENGER_ACTIVE +
		",isAppActive : " + utils.isAppActive() + ", isTaskRoot(): " + isTaskRoot());

	// Every caller here passes false; the notification is cancelled before the screen closes.
	voiceVideoCallUtils.cancelCallNotification(isDismissed);

	//App is really killed
	if (!NorrerexMainActivity.IS_MESSENGER_ACTIVE && !utils.isAppActive()) {
	    finishTaskFromRecentList();
	} else {
	    finish();
	}
    }

    private void finishTaskFromRecentList() {
	// From API 21 a root activity can drop its own task from recents. Otherwise the empty activity
	// is launched with flags that clear its task, skip the animation and keep it out of recents;
	// it then finishes at once.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isTaskRoot()) {
	    finishAndRemoveTask();
	} else {
	    Intent exitAndRemoveFromRecentAppsDummyActivity = new Intent(mContext, ExitAndRemoveFromRecentAppsDummyActivity.class);
	    exitAndRemoveFromRecentAppsDummyActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		    Intent.FLAG_ACTIVITY_CLEAR_TASK |
		    Intent.FLAG_ACTIVITY_NO_ANIMATION |
		    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    startActivity(exitAndRemoveFromRecentAppsDummyActivity);
	}
    }
}
