/*
 * Shows a list dialog of options built from string keys and reports the chosen key to an
 * OnOptionClickListener. The constructor builds the AlertDialog once, backed by an ArrayAdapter,
 * and each showOptionMenu call refills that adapter with localized labels before showing the same
 * dialog, so one instance can serve different lists. The click handler maps the clicked row back
 * to its key through the list from the last showOptionMenu call. An optional bold title stays
 * hidden until setTitle is called.
 */
package com.norrerex.uisdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnOptionClickListener;

import java.util.List;

public class OptionMenuUtils {

    private Context mContext;
    private AlertDialog alertDialog;
    private ArrayAdapter<String> optionAdapter;
    private List<String> optionMenuList;
    private ListView lvOptions;
    private OnOptionClickListener mOnOptionClickListener;
    private TextView tvTitle;
    /**
     * Set only by the int overload of showOptionMenu; the User overload leaves the previous value,
     * or 0 if none was set.
     */
    private int mPosition;

    public OptionMenuUtils(Context context) {
        this.mContext = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        optionAdapter = new ArrayAdapter<String>(mContext, R.layout.pm_simple_list_item);
        // which is the row index, and rows are added in list order, so optionMenuList.get(which)
        // is the key behind the clicked label.
        builder.setAdapter(optionAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is cancelled before the callback runs, so the listener may open
                // another dialog.
                dialog.cancel();
                if (mOnOptionClickListener != null) {
                    mOnOptionClickListener.onOptionClick(mPosition, optionMenuList.get(which));
                }
                // The list belongs to the reused dialog, so its selection is reset after each
                // click.
                lvOptions.setSelection(-1);
            }
        });

        // The title view must exist before it is handed to the builder as the custom title.
        addCustomTitle();
        builder.setCustomTitle(tvTitle);

        alertDialog = builder.create();
        // The dialog's ListView exists only after create, so this must follow builder.create().
        lvOptions = alertDialog.getListView();
    }

    private void addCustomTitle() {
        tvTitle = new TextView(mContext);
        // The dimension is already in pixels, so setting it as COMPLEX_UNIT_PX avoids scaling it a
        // second time.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.pm_body_large_font_size));
        tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.pm_black));
        tvTitle.setTypeface(null, Typeface.BOLD);

        TypedValue value = new TypedValue();
        // The theme's preferred list-item left padding is reused on the left, top and right so the
        // title lines up with the rows; if the attribute does not resolve, no padding is set.
        if (mContext.getTheme().resolveAttribute(android.R.attr.listPreferredItemPaddingLeft, value, true)) {
            final int padding = TypedValue.complexToDimensionPixelSize(value.data, mContext.getResources().getDisplayMetrics());
            tvTitle.setPadding(padding, padding, padding, 0);
        }

        tvTitle.setVisibility(View.GONE);
    }

    public void setOnOptionClickListener(OnOptionClickListener onOptionClickListener) {
        this.mOnOptionClickListener = onOptionClickListener;
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
    }

    /**
     * position is returned unchanged to the listener with the chosen key. getLabel gets a null
     * user here, so the list must not contain "unblock_user".
     */
    public void showOptionMenu(final int position, final List<String> optionMenuList) {
        this.mPosition = position;
        this.optionMenuList = optionMenuList;
        optionAdapter.clear();

        for (int i = 0; i < this.optionMenuList.size(); i++) {
            String text = this.optionMenuList.get(i);
            optionAdapter.add(getLabel(text,null));
        }
        optionAdapter.notifyDataSetChanged();
        alertDialog.show();
    }

    /**
     * The user is used only to fill in the display name of an "unblock_user" label.
     */
    public void showOptionMenu(final User user, final List<String> optionMenuList) {
        this.optionMenuList = optionMenuList;
        optionAdapter.clear();

        for (int i = 0; i < this.optionMenuList.size(); i++) {
            String text = this.optionMenuList.get(i);
            optionAdapter.add(getLabel(text,user));
        }
        optionAdapter.notifyDataSetChanged();
        alertDialog.show();
    }

    /**
     * Unknown keys are returned as their own label. "delete_chat" and "delete_call_log" share one
     * label, and "unblock_user" formats the unblock word and the user's display name into a
     * template, so user must be non-null for that key.
     */
    public String getLabel(final String menu, User user) {
        switch (menu) {
            case "view_profile":
                return mContext.getResources().getString(R.string.pm_view_profile);
            case "send_message":
                return mContext.getResources().getString(R.string.pm_new_message);
            case "make_admin":
                return mContext.getResources().getString(R.string.pm_make_group_admin_text);
            case "remove_member":
                return mContext.getResources().getString(R.string.pm_remove_user);
            case "left_group":
                return mContext.getResources().getString(R.string.pm_leave_group);
            case "unblock_user":
                return String.format(mContext.getResources().getString(R.string.pm_unblock_user), mContext.getResources().getString(R.string.pm_unblock), user.getDisplayName());
            case "delete_chat":
            case "delete_call_log":
                return mContext.getResources().getString(R.string.pm_delete);
            case "clear_chat":
                return mContext.getResources().getString(R.string.pm_clear);
            case "block":
                return mContext.getResources().getString(R.string.pm_block);
            case "unblock":
                return mContext.getResources().getString(R.string.pm_unblock);
            case "mute":
                return mContext.getResources().getString(R.string.pm_mute_conversation);
            case "unmute":
                return mContext.getResources().getString(R.string.pm_unmute_conversation);
            default:
                return menu;
        }
    }

}
