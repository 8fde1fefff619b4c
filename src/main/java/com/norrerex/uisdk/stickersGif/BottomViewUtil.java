/*
 * Creates and drives one BottomViewPopup attached to a chat input, either as a sticker and GIF
 * picker with search or as an audio recorder. Each create method builds a new popup, sizes it for
 * the soft keyboard, closes it when the keyboard closes or the text field is tapped, and forwards
 * picker or recorder events to the caller's listeners. A create method must run before
 * showBottomView, performSearch or setOnRecorderDismissListener, which use the popup without a
 * null check; clearSuggestions, dismissBottomViewPopup and isShowing allow it to be absent.
 */
package com.norrerex.uisdk.stickersGif;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.interfaces.OnRecordAudioListener;
import com.norrerex.uisdk.interfaces.OnSearchClickListener;
import com.norrerex.uisdk.interfaces.OnStickerGifClickListener;
import com.giphy.sdk.core.models.Media;

public class BottomViewUtil
{

    /**
     * Holds the popup from the latest create call; each call replaces it.
     */
    private BottomViewPopup bottomViewPopup;

    public BottomViewUtil()
    {
    }

    public void createBottomViewPopup(final Context mContext, View rootView, final EditText editText,
                                      RecyclerView recyclerView, final OnSearchClickListener onSearchClickListener,
                                      final OnStickerGifClickListener onStickerGifClickListener)
    {
        // Picker mode passes false and the caller's RecyclerView; the recorder variant passes true
        // and null.
        bottomViewPopup = new BottomViewPopup(mContext, rootView, false, recyclerView);
        bottomViewPopup.setSizeForSoftKeyboard();
        bottomViewPopup.setOnSoftKeyboardOpenCloseListener(new BottomViewPopup.OnSoftKeyboardOpenCloseListener()
        {
            @Override public void onKeyboardOpen(int keyBoardHeight)
            {
            }

            @Override
            public void onKeyboardClose()
            {
                // Closing the keyboard also dismisses the popup if it is up.
                if (bottomViewPopup.isShowing())
                {
                    bottomViewPopup.dismiss();
                }
            }
        });

        bottomViewPopup.setStickerGifClickListener(new OnStickerGifClickListener()
        {
            @Override public void onStickerGifClick(Media media, boolean isGif)
            {
                // A null caller listener is allowed; clicks are then dropped.
                if (onStickerGifClickListener != null)
                {
                    onStickerGifClickListener.onStickerGifClick(media, isGif);
                }
            }
        });

        bottomViewPopup.setSearchClickListener(new OnSearchClickListener()
        {
            @Override public void onSearchClicked()
            {
                // The popup is dismissed only when a listener was given, so with no listener it
                // stays open.
                if (onSearchClickListener != null)
                {
                    onSearchClickListener.onSearchClicked();
                    bottomViewPopup.dismiss();
                }
            }
        });

        // Tapping the text field closes the popup so normal typing resumes.
        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                bottomViewPopup.dismiss();
            }
        });
    }


    public void createRecorderBottomViewPopup(final Context mContext, View rootView, final EditText editText,
                                              final OnRecordAudioListener recordAudioListener)
    {
        // Same setup as the picker variant, but recorded file paths are forwarded instead of
        // picker events.
        bottomViewPopup = new BottomViewPopup(mContext, rootView, true, null);
        bottomViewPopup.setSizeForSoftKeyboard();
        bottomViewPopup.setOnSoftKeyboardOpenCloseListener(new BottomViewPopup.OnSoftKeyboardOpenCloseListener()
        {
            @Override public void onKeyboardOpen(int keyBoardHeight)
            {

            }

            @Override
            public void onKeyboardClose()
            {
                if (bottomViewPopup.isShowing())
                {
                    bottomViewPopup.dismiss();
                }


            }
        });
        bottomViewPopup.setRecordAudioListener(new OnRecordAudioListener()
        {
            @Override
            public void onRecordAudio(String filePath)
            {
                if (recordAudioListener != null)
                {
                    recordAudioListener.onRecordAudio(filePath);
                }
            }
        });

        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                bottomViewPopup.dismiss();
            }
        });
    }


    /**
     * Works as a toggle: when hidden, the tab is switched to GIFs or stickers and the popup is
     * shown; when showing, it is dismissed whatever tab was asked for.
     */
    public void showBottomView(Context mContext, EditText editText, boolean isGif)
    {
        if (!bottomViewPopup.isShowing())
        {
            bottomViewPopup.setCurrentTab(isGif);
            showBottomView(mContext, editText);
        }
        else
        {
            bottomViewPopup.dismiss();
        }
    }

    public void showBottomView(Context mContext, EditText editText)
    {
        Logcat.d(BottomViewUtil.class, "showBottomView");
        if (!bottomViewPopup.isShowing())
        {
            // If the keyboard is already open the popup is shown at once; otherwise the field
            // takes focus, a pending show is marked on the popup, and the input method is asked to
            // open the keyboard for the focused field.
            if (bottomViewPopup.isKeyBoardOpen())
            {
                bottomViewPopup.showAtBottom();
            }
            else
            {
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                bottomViewPopup.showAtBottomPending();
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        else
        {
            bottomViewPopup.dismiss();
        }
    }

    public void performSearch(CharSequence text)
    {
        // A null text is passed on as null.
        bottomViewPopup.searchStickerGif(text != null ? text.toString() : null);

    }

    // Clear suggested images
    public void clearSuggestions()
    {
        if (bottomViewPopup != null)
        {
            bottomViewPopup.showStickerGifInSuggestion();
        }
    }

    public void dismissBottomViewPopup()
    {
        if (bottomViewPopup != null)
        {
            bottomViewPopup.dismiss();
        }
    }

    public void setOnRecorderDismissListener(final PopupWindow.OnDismissListener onDismissListener)
    {
        // Wrapped so that a null listener is allowed when the popup is dismissed.
        bottomViewPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                if (onDismissListener != null)
                {
                    onDismissListener.onDismiss();
                }
            }
        });
    }

    public boolean isShowing()
    {
        // False when no popup has been created yet.
        return bottomViewPopup != null && bottomViewPopup.isShowing();
    }
}
