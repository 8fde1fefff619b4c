package com.norrerex.uisdk.interfaces;

/**
 * Callback for a text-input dialog that receives the entered text on confirm.
 */
public interface OnDialogTextSubmitListener {
    /**
     * Action to perform on positive button click
     * @param title title entered by user
     */
    void onPositiveButtonClick(String title);
}
