/*
 * Shows a confirmation dialog for deleting calls, with its title, message and button labels taken
 * from string resources. The builder is created once per instance and set up again on each
 * showDialogWithAction call. getAlertDialog then creates the dialog and recolours both buttons
 * once it is shown.
 */
package com.norrerex.callsdk.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.Button;

import com.norrerex.uisdk.R;

public class DialogUtil {

    private Context mContext;
    private AlertDialog.Builder mDialogBuilder;


    public DialogUtil(Context context) {
        mContext = context;
        mDialogBuilder = new AlertDialog.Builder(mContext);
    }


    public void showDialogWithAction( final DialogInterface.OnClickListener listener) {
        String positiveButtonTitle = mContext.getResources().getString(R.string.pm_delete);
        String title = mContext.getResources().getString(R.string.pm_delete_calls);
        String message = mContext.getResources().getString(R.string.pm_delete_calls_alert);
        // The title is wrapped in an HTML font tag so Html.fromHtml renders it in black (#000000).
        mDialogBuilder.setTitle(Html.fromHtml("<font color='" + "#000000" + "'>" + title + "</font>"));
        mDialogBuilder.setMessage(message);
        mDialogBuilder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the caller's listener runs, and a null listener
                // just closes it.
                dialog.dismiss();
                //Click on the positive button of the dialog box
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        // With a null listener, the negative button keeps the dialog's default behaviour of
        // dismissing on click.
        mDialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.pm_cancel), null);

        final AlertDialog alertDialog = getAlertDialog();
        //Showing the alert dialog
        alertDialog.show();
    }

    private AlertDialog getAlertDialog() {
        final AlertDialog alertDialog = mDialogBuilder.create();

        //Add listener to the dialog box to view our customization
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                //Retrieving positive button of the dialog box and changing the text color
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(mContext.getResources().getColor(com.norrerex.callsdk.R.color.themeButtonColor));
                }
                //Retrieving negative button of the dialog box and changing the text color
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setTextColor(mContext.getResources().getColor(com.norrerex.callsdk.R.color.themeButtonColor));
                }
            }
        });
        return alertDialog;
    }
}
