package com.mi.misupport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.misupport.R;

/**
 * A screen's title bar: either a centred title, or a back arrow followed by a back title.
 */
public class TitleBar extends RelativeLayout {

    private ImageView mBackIv;
    private TextView mBackTitleTv;
    private TextView mTitleTv;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.title_bar, this, true);
        mBackIv = (ImageView) findViewById(R.id.back_iv);
        mBackTitleTv = (TextView) findViewById(R.id.back_title_tv);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
    }

    public void setTitleBarText(int resId) {
        mTitleTv.setText(resId);
        mTitleTv.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the back arrow with the given text beside it.
     */
    public void setBackTitle(int resId) {
        mBackTitleTv.setText(resId);
        mBackTitleTv.setVisibility(View.VISIBLE);
        mBackIv.setVisibility(View.VISIBLE);
    }

    public ImageView getBackIv() {
        return mBackIv;
    }

    public void setBackOnClickListener(View.OnClickListener listener) {
        mBackIv.setOnClickListener(listener);
    }
}
