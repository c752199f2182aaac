/*
 * Dialog built from one layout whose views are looked up once in the constructor and kept in final
 * fields; each setter changes only one of them. Both buttons start with a shared listener that
 * dismisses. setOKButtonListener and setCancelButtonListener replace that listener outright, so a
 * new listener must dismiss the dialog itself if it should close. The message keeps its layout
 * visibility until setThemeMessage shows it. setView swaps whatever sits in the content frame.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.co.brivivex.v7.nano.R;

/**
 * The app's alert dialog: title, message or a custom view, an optional "don't show again" box and
 * OK / Cancel buttons. A button without a listener of its own dismisses the dialog.
 */
public class ThemeAlertDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mMessage;
    private final FrameLayout mContent;
    /**
     * The "don't show again" box, found by the id it has in the layout.
     */
    private final CheckBox mShowAgain;
    private final Button mSubmit;
    private final Button mCancel;

    public ThemeAlertDialog(Context context, int theme) {
        super(context, theme);
        // Must come before setContentView, because requesting a window feature after content has
        // been set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_alert);
        mTitle = (TextView) findViewById(R.id.text_title);
        mMessage = (TextView) findViewById(R.id.text_message);
        mContent = (FrameLayout) findViewById(R.id.content);
        mShowAgain = (CheckBox) findViewById(R.id.chkBlueToothMsgDisable);
        mSubmit = (Button) findViewById(R.id.btn_submit);
        mCancel = (Button) findViewById(R.id.btn_cancel);
        // A default only: the listener setters replace it rather than add to it.
        View.OnClickListener dismiss = v -> dismiss();
        mSubmit.setOnClickListener(dismiss);
        mCancel.setOnClickListener(dismiss);
    }

    /** Width for the screen orientation: most of the width upright, the upright width when turned. */
    public void setAdjustLayoutWidth(int orientation) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Example: a 1080 by 1920 screen gives 972 pixels upright (1080*9/10) and 1080 turned;
        // integer division truncates.
        int width = orientation == Configuration.ORIENTATION_LANDSCAPE ? shortSide : shortSide * 9 / 10;
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setThemeTitle(String title) {
        mTitle.setText(title);
    }

    public void setThemeTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setThemeMessage(String message) {
        mMessage.setText(message);
        // Only this setter makes the message visible; otherwise it keeps the visibility set in the
        // layout.
        mMessage.setVisibility(View.VISIBLE);
    }

    public void setBtn_submitText(String text) {
        mSubmit.setText(text);
    }

    public void setThemeCancelBtnVisible(boolean visible) {
        // GONE frees the button's space; passing false does the same as removeCancelButton.
        mCancel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setThemeCancelBtnSettext(String text) {
        mCancel.setText(text);
    }

    public void setOKButtonListener(View.OnClickListener listener) {
        // Replaces the dismissing default, so the dialog stays open unless listener dismisses it.
        mSubmit.setOnClickListener(listener);
    }

    public void setCancelButtonListener(View.OnClickListener listener) {
        mCancel.setOnClickListener(listener);
    }

    public void removeCancelButton() {
        mCancel.setVisibility(View.GONE);
    }

    public void removeSubmitButton() {
        // Hidden only; the button and its listener stay in place.
        mSubmit.setVisibility(View.GONE);
    }

    public Button getSubmitButton() {
        return mSubmit;
    }

    /** Shows the view in place of the message area. */
    public void setView(View view) {
        // Clears earlier views first, so repeated calls leave one child. A view that already has a
        // parent makes addView throw.
        mContent.removeAllViews();
        mContent.addView(view);
    }

    /** View.VISIBLE or View.GONE for the "don't show again" box. */
    public void setVisibleShowAgainOption(int visibility) {
        mShowAgain.setVisibility(visibility);
    }

    public boolean isShowAgainOptionChecked() {
        // This class saves the box's state nowhere, so read it while handling a button.
        return mShowAgain.isChecked();
    }
}
