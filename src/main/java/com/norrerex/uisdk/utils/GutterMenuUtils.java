/*
 * Builds menus from a list of string keys, where each key's index in the list becomes the menu
 * item id. getLabel turns known keys into localized strings and passes unknown keys through as the
 * label. showPopup fills a themed PopupMenu anchored to a view; on click it maps the item id back
 * to the key through the same list, and onMenuItemSelected starts the matching activity.
 * showOptionMenus fills an existing Menu the same way but attaches no click handling, so the
 * caller handles selection by index.
 */
package com.norrerex.uisdk.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.settings.BlockedContactsActivity;
import com.norrerex.uisdk.settings.UserSettings;

import java.util.List;

public class GutterMenuUtils {

    private Context mContext;
    /**
     * Set only by the two-argument constructor when it gets true; it stays null with the
     * one-argument constructor.
     */
    private AlertDialogWithAction mAlertDialogWithAction;

    public GutterMenuUtils(Context context) {
        mContext = context;
    }

    public GutterMenuUtils(Context context, boolean isEnableCallbacks) {
        mContext = context;
        if (isEnableCallbacks) {
            mAlertDialogWithAction = new AlertDialogWithAction(mContext);
        }
    }

    public void showPopup(View anchor, final List<String> list) {
        // Wrapping the context applies the popup menu style to this popup without changing the
        // caller's context theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, R.style.Norrerex_Theme_PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, anchor);

        if (list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                String text = list.get(i);
                // The item id is the list index, so ["setting", "block"] gives ids 0 and 1, and
                // the click handler recovers the key with list.get(id); the list must not change
                // while the popup is open.
                popup.getMenu().add(Menu.NONE, i, Menu.NONE, getLabel(text));
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                onMenuItemSelected(itemId, list);
                // Returning true marks the click as consumed.
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
        popup.show();
    }

    /**
     * Unknown keys are returned unchanged, so a list may mix keys with ready-made text;
     * "left_group", for example, maps to the leave-group string.
     */
    private String getLabel(final String menu) {
        switch (menu) {
            case "view_profile":
                return mContext.getResources().getString(R.string.pm_view_profile);
            case "left_group":
                return mContext.getResources().getString(R.string.pm_leave_group);
            case "delete_chat":
                return mContext.getResources().getString(R.string.pm_delete_conversation);
            case "clear_chat":
                return mContext.getResources().getString(R.string.pm_clear_conversation);
            case "block":
                return mContext.getResources().getString(R.string.pm_block_user);
            case "unblock":
                return mContext.getResources().getString(R.string.pm_unblock);
            case "setting":
                return mContext.getResources().getString(R.string.pm_settings);
            case "blocked_users":
                return mContext.getResources().getString(R.string.pm_blocked_users);
            default:
                return menu;
        }
    }

    public void showOptionMenus(Menu menu, List<String> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                menu.add(Menu.NONE, i, Menu.NONE, getLabel(list.get(i)));
            }
        }
    }

    /**
     * position is the item id assigned in showPopup, an index into the same list. Only "setting"
     * and "blocked_users" start an activity; any other key leaves intent null and the click has no
     * effect here.
     */
    private void onMenuItemSelected(final int position, final List<String> list) {
        String menu = list.get(position);

        Intent intent = null;
        switch (menu) {
            case "setting":
                intent = new Intent(mContext, UserSettings.class);
                break;
            case "blocked_users":
                intent = new Intent(mContext, BlockedContactsActivity.class);
                break;
        }

        if (intent != null) {
            mContext.startActivity(intent);
        }

    }

}
