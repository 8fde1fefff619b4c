package com.norrerex.uisdk.ui.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerex.uisdk.R;

import java.lang.reflect.Field;

/**
 * Search bar laid over a toolbar: back arrow, query field and a clear button that shows while
 * there is text. It is hidden until its menu item is tapped; the back arrow hides it again. Text
 * changes and the keyboard's search action go to the {@link OnQueryTextListener}, opening and
 * closing to the {@link SearchViewListener}.
 */
public class MaterialSearchView extends FrameLayout {

    private final EditText etSearch;
    private final ImageView ivClose;

    private OnQueryTextListener onQueryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int iconSize = (int) (48 * getResources().getDisplayMetrics().density);

        ImageView ivBack = createIcon(AppCompatResources.getDrawable(context, R.drawable.abc_ic_ab_back_material));
        ivBack.setOnClickListener(v -> closeSearch());

        etSearch = new EditText(context);
        etSearch.setHint(R.string.pm_search);
        etSearch.setBackground(null);
        etSearch.setSingleLine(true);
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ivClose.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The keyboard's search key submits the query; the bar stays open for the results.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (onQueryTextListener != null) {
                onQueryTextListener.onQueryTextSubmit(v.getText().toString());
            }
            hideKeyboard();
            return true;
        });

        ivClose = createIcon(AppCompatResources.getDrawable(context, R.drawable.abc_ic_clear_material));
        ivClose.setVisibility(GONE);
        ivClose.setOnClickListener(v -> etSearch.setText(""));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(ivBack, new LinearLayout.LayoutParams(iconSize, iconSize));
        row.addView(etSearch, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(ivClose, new LinearLayout.LayoutParams(iconSize, iconSize));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A background given in the layout is kept; otherwise the bar is white to cover the toolbar.
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.pm_white));
        }
        setVisibility(GONE);
    }

    private ImageView createIcon(Drawable drawable) {
        ImageView icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER);
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.pm_grey), PorterDuff.Mode.SRC_ATOP);
        icon.setImageDrawable(drawable);
        return icon;
    }

    /**
     * Tapping the item opens the bar, instead of the item going to onOptionsItemSelected.
     */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }

    /**
     * This bar has no speech input, so there is no voice button to turn on; callers pass false.
     */
    public void setVoiceSearch(boolean voiceSearch) {
    }

    /**
     * Sets the query field's cursor. Before API 29 there is no setter, so the TextView field holding
     * the cursor resource is set by reflection.
     */
    public void setCursorDrawable(int drawableRes) {
        if (Build.VERSION.SDK_INT >= 29) {
            etSearch.setTextCursorDrawable(drawableRes);
        } else {
            try {
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(etSearch, drawableRes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With true, a query longer than the field ends in "…" while the field is not being edited.
     */
    public void setEllipsize(boolean ellipsize) {
        etSearch.setEllipsize(ellipsize ? TextUtils.TruncateAt.END : null);
    }

    /**
     * Icon of the clear button.
     */
    public void setCloseIcon(Drawable drawable) {
        ivClose.setImageDrawable(drawable);
    }

    public void setOnQueryTextListener(OnQueryTextListener onQueryTextListener) {
        this.onQueryTextListener = onQueryTextListener;
    }

    public void setOnSearchViewListener(SearchViewListener searchViewListener) {
        this.searchViewListener = searchViewListener;
    }

    private void showSearch() {
        setVisibility(VISIBLE);
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etSearch, 0);
        }
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    private void closeSearch() {
        hideKeyboard();
        etSearch.clearFocus();
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    /**
     * Query text events. The return values are the listener's own; the bar does not use them.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
