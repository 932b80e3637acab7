/*
 * Lazily inflates a network-error banner from a ViewStub on first show, then only toggles its
 * visibility. Tapping the banner opens system settings and its close button hides it. Call
 * setupViews first, passing the ViewStub as rootView.
 */
package com.mi.misupport.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewStub;

import com.mi.misupport.R;

public class NetErrorView{
    
    private View mRootView;
    private boolean mIsInflated;
    private Context mContext;
    private View mCloseBtn;
    
    public void setupViews(Context context ,View rootView){
        mContext = context;
        mRootView = rootView;
    }
    
    public void show(){
        if (mRootView != null){
            if(!mIsInflated){
                // Replaces the stub reference with the inflated layout, so later show and hide
                // calls act on the real view; the flag stops a second inflate.
                mRootView = ((ViewStub)mRootView).inflate();
                setupNetErrorViews();
                mIsInflated = true;
            }
            mRootView.setVisibility(View.VISIBLE);
        }
    }
    
    public void hide(){
        if (mRootView != null){
            mRootView.setVisibility(View.GONE);
        }
    }
    
    private void setupNetErrorViews(){
        mRootView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);  
                // Required to start an activity from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                mContext.startActivity(intent);  
            }
        });
        mCloseBtn = mRootView.findViewById(R.id.net_error_close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }
}
