/*
 * Hides the soft keyboard, targeting either a given text field, the activity's focused text field,
 * or the activity's whole window.
 */
package com.mi.misupport.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
	public static void hideSoftInput(Context context, EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Does nothing unless the currently focused view is an EditText.
	 */
	public static void hideSoftInput(Activity act) {
		if (act == null)
			return;
		if (act.getCurrentFocus() == null
				|| !(act.getCurrentFocus() instanceof EditText)) {
			return;
		}
		EditText et = (EditText)act.getCurrentFocus();
		hideSoftInput(act, et);
	}


    public static void hideKeyboard(Activity activity) {
        //隐藏输入面板
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method is active, using the decor view's window
        // token so no focused view is needed.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

}
