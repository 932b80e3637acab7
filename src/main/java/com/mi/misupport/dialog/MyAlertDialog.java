/*
 * Builds a dialog that is pinned to the bottom of the screen, spans its full width and has no
 * title bar. Its body is a vertical LinearLayout holding one inflated layout. The constructor sets
 * up the window and inflates that layout, so it must run before any setter. Each setter finds a
 * view in that layout by id, fills in its text and makes it visible. The buttons take the caller's
 * plain view click listeners.
 */
package com.mi.misupport.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.misupport.R;

public class MyAlertDialog extends Dialog implements DialogInterface {
    private Context mContext;
    private View mRootView;
    private LinearLayout contentView;

    private Window mWindow;

    private DialogInterface.OnClickListener mListener;

    public MyAlertDialog(Context context) {
        super(context , R.style.MyAlertDialog);
        // The context must be an Activity, because this cast throws ClassCastException for any
        // other Context before anything else is set up.
        setOwnerActivity((Activity) context);
        mContext = context;

        contentView = new LinearLayout(mContext);
        // 设置内容布局大小
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.BOTTOM);
        mWindow = getWindow();
        // Android requires requestFeature to be called before any content is added to the window,
        // so this call has to stay ahead of setContentView.
        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setContentView(contentView);
        // 设置window的对外属性大小
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWindow.setAttributes(p);
        setCancelable(true);// 返回键是否消失
        setCanceledOnTouchOutside(true)
        ;// 点击外部是否可以消失


        // The layout is inflated with no parent, so the layout params on its root are not applied,
        // and addView gives it the container's default params instead.
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.my_alert_dialog, null);
        contentView.addView(mRootView);

    }

    @Override
    public void show() {
        // The dialog is only shown if its Activity is not finishing, because that Activity's
        // window may already be going away; any other context shows it directly.
        if (mContext instanceof Activity) {
            if(!((Activity) mContext).isFinishing()){
                super.show();
            }
        }else {
            super.show();
        }
    }


    @Override
    public void setTitle(CharSequence title) {
        // The title goes into the layout's own title view, since FEATURE_NO_TITLE removed the
        // window's title bar.
        TextView text = (TextView) mRootView.findViewById(R.id.title_tv);
        text.setText(title);
        text.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence text) {
        TextView message = (TextView) mRootView
                .findViewById(R.id.message_tv);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    public void setLineState(int state){
        // The state is passed straight to setVisibility, so callers should pass View.VISIBLE,
        // View.INVISIBLE or View.GONE.
        mRootView
                .findViewById(R.id.user_info_line).setVisibility(state);
    }

    public void setMiAccountMessage(CharSequence text) {
        TextView message = (TextView) mRootView
                .findViewById(R.id.mi_account_tv);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * A plain view listener gets no DialogInterface and nothing here dismisses the dialog on
     * click, so the listener must call dismiss itself if the dialog should close.
     */
    public void setPositiveButton(CharSequence text, final View.OnClickListener listener) {
        TextView positiveButton = (TextView) mRootView.findViewById(R.id.ok_btn);
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButton(CharSequence text, final View.OnClickListener listener) {
        TextView negativeButton = (TextView) mRootView
                .findViewById(R.id.cancel_btn);
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
    }

}
