// Stand-in for the passport SDK's SimpleDialogFragment: a framework DialogFragment showing a
// message, as a progress dialog (type 2) or a plain alert (any other type), made by its
// AlertDialogFragmentBuilder.
package com.xiaomi.passport.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class SimpleDialogFragment extends DialogFragment {
    private static final int TYPE_PROGRESS = 2;
    private static final String ARG_TYPE = "type";
    private static final String ARG_MESSAGE = "message";
    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(ARG_MESSAGE);
        if (getArguments().getInt(ARG_TYPE) == TYPE_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(message);
            return dialog;
        }
        return new AlertDialog.Builder(getActivity()).setMessage(message).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public static class AlertDialogFragmentBuilder {
        private final int mType;
        private String mMessage;

        public AlertDialogFragmentBuilder(int type) {
            mType = type;
        }

        public AlertDialogFragmentBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public SimpleDialogFragment create() {
            Bundle args = new Bundle();
            args.putInt(ARG_TYPE, mType);
            args.putString(ARG_MESSAGE, mMessage);
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
