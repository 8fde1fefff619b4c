package com.norrerex.uisdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norrerex.callsdk.utils.DialogUtil;
import com.norrerex.uisdk.Constants;
import com.norrerex.uisdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Deleting a call log row as the call list does it: a long press opens the "Calls" option menu
 * with the recent-call options, the picked key comes back with the row's position, and the delete
 * runs only once the user confirms it.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionMenuUtilsTest {

    @Test
    public void deletesACallLogAfterConfirming() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> picked = new ArrayList<>();
        final List<String> deleted = new ArrayList<>();
        OptionMenuUtils menu = new OptionMenuUtils(activity);
        menu.setTitle(activity.getString(R.string.pm_call));
        menu.setOnOptionClickListener((position, option) -> {
            picked.add(position + " " + option);
            new DialogUtil(activity).showDialogWithAction((dialog, which) -> deleted.add("row " + position));
        });

        // Long press on the fourth row: the menu reads "Calls" over one "Delete" item.
        menu.showOptionMenu(3, Constants.RECENT_CALL_OPTIONS);
        AlertDialog menuDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Calls", ((TextView) shadowOf(menuDialog).getCustomTitleView()).getText().toString());
        ListAdapter items = menuDialog.getListView().getAdapter();
        assertEquals(1, items.getCount());
        assertEquals("Delete", items.getItem(0));

        // Picking it closes the menu and hands over the key with the row; nothing is deleted yet.
        shadowOf(menuDialog).clickOnItem(0);
        idle();
        assertFalse(menuDialog.isShowing());
        assertEquals("3 delete_call_log", picked.get(0));
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Delete calls", ((TextView) confirm.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("The selected calls will be deleted. Continue?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Cancel", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Cancel only closes the confirmation; confirming a second try deletes the row.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertTrue(deleted.isEmpty());
        menu.showOptionMenu(3, Constants.RECENT_CALL_OPTIONS);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertEquals(Collections.singletonList("row 3"), deleted);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
