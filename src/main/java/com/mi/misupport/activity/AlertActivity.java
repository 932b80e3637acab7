package com.mi.misupport.activity;

import android.app.Activity;
import android.os.Bundle;

import com.mi.misupport.utils.CommonUtils;

/**
 * 弹出中断协助提示框的Activity。
 */

public class AlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity has no layout of its own. It only hosts the break-assistance dialog, which
        // appears as soon as it is created.
        CommonUtils.showBreakAssistanceDialog(this, true);
    }
}
