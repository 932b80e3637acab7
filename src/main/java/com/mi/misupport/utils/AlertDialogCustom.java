/*
 * Wraps an AlertDialog around its own layout and exposes only the parts callers set. The text,
 * buttons and checkbox go on the inflated views and can be set before or after show. The one
 * dialog is built in the constructor, and show and dismiss reuse it.
 */
package com.mi.misupport.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mi.misupport.R;

/**
 * A dialog with a title, a message whose links open, an optional checkbox and two buttons with
 * their own text colours. The buttons do not close it: their listeners call dismiss. Back and
 * outside touches do not close it either, so one of the buttons must be chosen.
 */
public class AlertDialogCustom {

    private final AlertDialog mDialog;
    private final TextView mTitleTv;
    private final TextView mMessageTv;
    private final CheckBox mCheckBox;
    private final Button mPositiveBtn;
    private final Button mNegativeBtn;

    public AlertDialogCustom(Context context) {
        // The null root means the layout's own top-level params are not applied. The dialog sizes
        // the view.
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_custom, null);
        mTitleTv = (TextView) view.findViewById(R.id.custom_dialog_title);
        mMessageTv = (TextView) view.findViewById(R.id.custom_dialog_message);
        // Without a movement method, links in the message text would show but not react to taps.
        mMessageTv.setMovementMethod(LinkMovementMethod.getInstance());
        mCheckBox = (CheckBox) view.findViewById(R.id.custom_dialog_checkbox);
        mPositiveBtn = (Button) view.findViewById(R.id.custom_dialog_positive);
        mNegativeBtn = (Button) view.findViewById(R.id.custom_dialog_negative);
        mDialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
    }

    public void setTitle(CharSequence title) {
        mTitleTv.setText(title);
    }

    public void setMessage(CharSequence message) {
        mMessageTv.setText(message);
    }

    public void setPositiveButton(CharSequence text, int textColor, View.OnClickListener listener) {
        setButton(mPositiveBtn, text, textColor, listener);
    }

    public void setNegativeButton(CharSequence text, int textColor, View.OnClickListener listener) {
        setButton(mNegativeBtn, text, textColor, listener);
    }

    private static void setButton(Button button, CharSequence text, int textColor, View.OnClickListener listener) {
        button.setText(text);
        button.setTextColor(textColor);
        // A click listener on the plain layout buttons replaces any closing the dialog would do.
        button.setOnClickListener(listener);
    }

    /**
     * Shows the checkbox with the given text, checked or not.
     */
    public void setCheckBox(boolean checked, CharSequence text) {
        mCheckBox.setChecked(checked);
        mCheckBox.setText(text);
        // Nothing in this class hides the checkbox again. It is shown only if this method is
        // called.
        mCheckBox.setVisibility(View.VISIBLE);
    }

    public boolean isChecked() {
        // Read it in a button listener before calling dismiss, to act on the user's choice.
        return mCheckBox.isChecked();
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
