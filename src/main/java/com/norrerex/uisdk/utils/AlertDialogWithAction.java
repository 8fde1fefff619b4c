/*
 * Builds and shows the SDK's alert dialogs: a rationale before a runtime permission request, a
 * text-entry dialog for a new name, a generic delete confirmation, and confirmations for chat
 * actions that call the server API. Each show method reconfigures the single builder the instance
 * holds and then creates a dialog from it, so one instance's settings carry from call to call
 * unless overwritten. For chat actions the instance passes itself as the CompletionHandler, so the
 * progress dialog shown before a request is dismissed in onComplete. That path needs the
 * two-argument constructor, which creates both the progress dialog and the API client.
 */
package com.norrerex.uisdk.utils;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnDialogTextSubmitListener;
import com.norrerex.uisdk.ui.CustomEditText;

/**
 * Acts as the completion callback for every API request it starts, so request results come back to
 * onComplete on this same instance.
 */
public class AlertDialogWithAction implements CompletionHandler<RequestResponse> {

    /**
     * Source of resources, themes and the API client; also passed on to permission and keyboard
     * helpers.
     */
    private Context mContext;
    /**
     * Shared builder; each show method sets its title, message, buttons or view on it before
     * calling create.
     */
    private android.support.v7.app.AlertDialog.Builder mDialogBuilder;
    /**
     * Null unless the two-argument constructor ran.
     */
    private NorrerexApi norrerexApi;
    /**
     * Null unless the two-argument constructor was given true.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept in a field because the confirm-button listener reads it later through
     * AlertDialogWithAction.this, after the method has returned.
     */
    private String clickedOption;           // clear_chat, delete_chat, left_group, block, unblock, mute, unmute.
    /**
     * Reset to an empty string on each chat-option call, then filled only for the
     * conversation-based options.
     */
    private String chatId;
    private String userId;

    /**
     * Builder is themed with Theme_Dialog; no progress dialog or API client is made, so this
     * instance suits only the dialogs that make no request.
     */
    public AlertDialogWithAction(Context context) {
        mContext = context;
        mDialogBuilder = new android.support.v7.app.AlertDialog.Builder(mContext, R.style.Theme_Dialog);
    }

    public AlertDialogWithAction(Context context, boolean isProgressEnabled) {
        mContext = context;
        // Uses the context's default dialog theme, unlike the single-argument constructor.
        mDialogBuilder = new android.support.v7.app.AlertDialog.Builder(mContext);

        if (isProgressEnabled) {
            progressDialog = new ProgressDialog(mContext);
            // Neither back nor an outside touch can close it; only onComplete dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        norrerexApi = new NorrerexApiClient(mContext);
    }

    /**
     * Shows why a permission is needed; only the OK button goes on to request it, passing
     * requestCode through unchanged.
     */
    public void showDialogForAccessPermission(final String permissionType, final int requestCode) {
        int index = -1;

        // Maps the permission to an index; any permission not listed keeps -1.
        switch (permissionType) {

            case Manifest.permission.READ_EXTERNAL_STORAGE:
                index = 0;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                index = 1;
                break;
            case Manifest.permission.CAMERA:
                index = 2;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                index = 3;
                break;
            case Manifest.permission.RECORD_AUDIO:
                index = 4;
                break;
        }

        // Both storage permissions share one message, and index -1 also falls back to it; for
        // example CAMERA gives index 2 and the camera message, while an unlisted permission gives
        // the storage message.
        String message = (index == 0 || index == 1) ? mContext.getResources().getString(R.string.pm_allow_read_external_storage) : (index == 2) ?
                mContext.getResources().getString(R.string.pm_allow_camera_permission) : (index == 3) ?
                mContext.getResources().getString(R.string.pm_allow_location) : (index == 4) ?
                mContext.getResources().getString(R.string.pm_allow_microphone) : mContext.getResources().getString(R.string.pm_allow_read_external_storage);

        mDialogBuilder.setMessage(message);
        mDialogBuilder.setPositiveButton(mContext.getResources().getString(R.string.pm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PermissionsUtils.requestForManifestPermission(mContext, permissionType, requestCode);
            }
        });
        mDialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.pm_cancel), null);
        mDialogBuilder.create().show();
    }

    /**
     * Shows a titled dialog with one text field; the trimmed text reaches the listener only when
     * Save is pressed.
     */
    public void showDialogWithEditText(String defaultString, final OnDialogTextSubmitListener dialogTextSubmitListener) {
        try {
            final CustomEditText input = new CustomEditText(mContext);
            LinearLayout linearLayout = new LinearLayout(mContext);
            String dialogTitle = mContext.getResources().getString(R.string.pm_change_name);
            TypedValue value = new TypedValue();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Follows the theme's preferred dialog padding when it resolves; the top uses a third
            // of it, so 24px padding yields 24 on the sides and 8 on top, with the bottom always
            // dimen_8dp.
            if (mContext.getTheme().resolveAttribute(android.R.attr.dialogPreferredPadding, value, true)) {
                int padding = TypedValue.complexToDimensionPixelSize(value.data, mContext.getResources().getDisplayMetrics());
                linearLayout.setPadding(padding, padding / 3, padding, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
            } else {
                linearLayout.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.dimen_25dp), mContext.getResources().getDimensionPixelSize(R.dimen.dimen_15dp),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dimen_25dp), mContext.getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
            }

            linearLayout.addView(input);
            input.setLayoutParams(layoutParams);
            input.setHint(mContext.getResources().getString(R.string.pm_enter_group_name) + "....");

            mDialogBuilder.setTitle(dialogTitle);

            // Prefills and moves the cursor to the end, so typing continues after the existing
            // name; null or empty leaves only the hint.
            if (defaultString != null && !defaultString.isEmpty()) {
                input.setText(defaultString);
                input.setSelection(defaultString.length());
            }

            input.setBackground(ContextCompat.getDrawable(mContext, R.drawable.pm_tab_background));
            mDialogBuilder.setView(linearLayout);
            mDialogBuilder.setPositiveButton(mContext.getResources().getString(R.string.pm_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    // Hides the keyboard tied to the input field before handing the text on.
                    GlobalFunctionsUtil.hideKeyboardInDialog(mContext, input);
                    if (dialogTextSubmitListener != null && input.getText() != null)
                        dialogTextSubmitListener.onPositiveButtonClick(input.getText().toString().trim());
                }
            });

            mDialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.pm_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Runs on every dismissal, including Cancel, back and outside touch, so the keyboard
            // that was forced open never stays up.
            mDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    GlobalFunctionsUtil.hideKeyboardInDialog(mContext);
                }
            });

            android.support.v7.app.AlertDialog alertDialog = getAlertDialog();
            // Forces the soft keyboard to open as soon as the dialog appears, so the user can type
            // at once.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation for deleting calls; the caller's listener runs only after the dialog closes,
     * and a null listener just closes it.
     */
    public void showDialogWithAction(final DialogInterface.OnClickListener onPositiveClick) {
        String toPerformActionMsg = mContext.getResources().getString(R.string.pm_delete);
        String titleMsg = mContext.getResources().getString(R.string.pm_delete_calls);
        String bodyMsg = mContext.getResources().getString(R.string.pm_delete_calls_alert);

        mDialogBuilder.setTitle(titleMsg);
        mDialogBuilder.setMessage(bodyMsg);
        mDialogBuilder.setPositiveButton(toPerformActionMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onPositiveClick != null)
                    onPositiveClick.onClick(dialog, which);
            }
        });

        // A null listener still dismisses the dialog, by the platform's default button handling.
        mDialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.pm_cancel), null);
        mDialogBuilder.create().show();
    }

    /**
     * Needs the two-argument constructor with isProgressEnabled true, since progressDialog and
     * norrerexApi are used without null checks; otherwise the exception is caught below and
     * nothing is shown or sent.
     */
    public void showDialogForChatOptions(final String clickedOption, final Conversation conversation, final User receiverUserModel) {
        // Conversation options need a non-null conversation, since getConversationId is called on
        // it directly; a null one throws and is caught below.
        try {
            String titleMsg = null;
            String bodyMsg = null;
            String toPerformActionMsg = null;
            String progressMsg = mContext.getResources().getString(R.string.pm_please_wait);

            this.clickedOption = clickedOption;
            chatId = "";
            userId = "";

            // Options that set bodyMsg (delete, clear, leave, block) are confirmed first; the rest
            // leave it null and send their request at once.
            switch (this.clickedOption) {

                case "delete_chat":
                    toPerformActionMsg = mContext.getResources().getString(R.string.pm_delete);
                    titleMsg = mContext.getResources().getString(R.string.pm_delete_conversation);
                    bodyMsg = mContext.getResources().getString(R.string.pm_delete_conversation_alert);
                    progressMsg = mContext.getResources().getString(R.string.pm_delete_conversation_message);
                    chatId = conversation.getConversationId();
                    break;

                case "clear_chat":
                    toPerformActionMsg = mContext.getResources().getString(R.string.pm_clear);
                    titleMsg = mContext.getResources().getString(R.string.pm_clear_conversation);
                    bodyMsg = mContext.getResources().getString(R.string.pm_clear_conversation_alert);
                    progressMsg = mContext.getResources().getString(R.string.pm_clear_conversation_message);
                    chatId = conversation.getConversationId();
                    break;

                case "left_group":
                    toPerformActionMsg = mContext.getResources().getString(R.string.pm_leave);
                    titleMsg = mContext.getResources().getString(R.string.pm_leave_group);
                    bodyMsg = mContext.getResources().getString(R.string.pm_leave_group_alert);
                    progressMsg = mContext.getResources().getString(R.string.pm_leaving_group_message);
                    chatId = conversation.getConversationId();
                    break;

                case "block":
                    toPerformActionMsg = mContext.getResources().getString(R.string.pm_block);
                    titleMsg = mContext.getResources().getString(R.string.pm_block_user);
                    bodyMsg = mContext.getResources().getString(R.string.pm_block_user_alert);
                    // Prefers the conversation's receiver and falls back to the receiverUserModel
                    // argument; if both are null, getId throws and the catch below swallows it.
                    User user = (conversation != null && conversation.getReceiverUserModel() != null) ? conversation.getReceiverUserModel() : receiverUserModel;
                    userId = user.getId();
                    break;

                case "unblock":
                    // Only the title is set here; with bodyMsg still null, unblocking skips
                    // confirmation and goes straight to the request.
                    titleMsg = mContext.getResources().getString(R.string.pm_unblock);
                    user = (conversation != null && conversation.getReceiverUserModel() != null) ? conversation.getReceiverUserModel() : receiverUserModel;
                    userId = user.getId();
                    break;

                case "mute":
                    progressMsg = mContext.getResources().getString(R.string.pm_please_wait);
                    chatId = conversation.getConversationId();
                    break;

                case "unmute":
                    progressMsg = mContext.getResources().getString(R.string.pm_please_wait);
                    chatId = conversation.getConversationId();
                    break;
            }

            // The progress text is wrapped in black font markup with three dots appended.
            progressDialog.setMessage(Html.fromHtml("<font color='#000000'>" + progressMsg + "...</font>"));

            // bodyMsg decides the path: with one, the request is sent only from the confirm
            // button; without one, the progress dialog shows and the request goes out right away.
            if (bodyMsg != null) {
                mDialogBuilder.setTitle(Html.fromHtml("<font color='#000000'>" + titleMsg + "</font>"));
                mDialogBuilder.setMessage(Html.fromHtml("<font color='#000000'>" + bodyMsg + "</font>"));
                mDialogBuilder.setPositiveButton(toPerformActionMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The progress dialog is shown before the request so it covers the wait
                        // until onComplete dismisses it.
                        progressDialog.show();

                        // Uses the option saved on the instance, so a later call on the same
                        // instance before this click would change which request runs.
                        switch (AlertDialogWithAction.this.clickedOption) {

                            case "delete_chat":
                                norrerexApi.deleteConversation(chatId, AlertDialogWithAction.this);
                                break;

                            case "clear_chat":
                                norrerexApi.clearConversation(chatId, AlertDialogWithAction.this);
                                break;

                            case "left_group":
                                norrerexApi.leaveConversation(chatId, AlertDialogWithAction.this);
                                break;

                            case "block":
                                norrerexApi.blockUser(userId, AlertDialogWithAction.this);
                                break;
                        }
                    }
                });

                mDialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.pm_cancel), null);
                // Goes through getAlertDialog so both buttons get the theme color.
                getAlertDialog().show();

            } else {
                progressDialog.show();

                // Only unblock, mute and unmute have no body message, so only they are handled
                // here.
                switch (this.clickedOption) {

                    case "unblock":
                        norrerexApi.unBlockUser(userId, this);
                        break;

                    case "mute":
                        norrerexApi.muteConversation(chatId, this);
                        break;

                    case "unmute":
                        norrerexApi.unmuteConversation(chatId, this);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the dialog from the shared builder and recolors its buttons.
     */
    private android.support.v7.app.AlertDialog getAlertDialog() {
        final android.support.v7.app.AlertDialog alertDialog = mDialogBuilder.create();
        // Buttons are colored when the dialog is shown, since AlertDialog creates its buttons only
        // then and getButton returns null before that.
        alertDialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null)
                    positiveButton.setTextColor(mContext.getResources().getColor(R.color.themeButtonColor));

                Button negativeButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                if (negativeButton != null)
                    negativeButton.setTextColor(mContext.getResources().getColor(R.color.themeButtonColor));
            }
        });
        return alertDialog;
    }

    @Override
    public void onComplete(RequestResponse result, NorrerexError error) {
        // The null check covers instances built without a progress dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
