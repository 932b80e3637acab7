/*
 * Shows a web page in a WebView and closes itself once the cookies of a link the page follows show
 * a finished or relogin state. onCreate reads the page address from the fragment arguments.
 * bindView clears cookies, configures the view and starts loading that address, while the
 * WebViewClient checks the cookies of each link the page navigates to. When the check matches, the
 * link's address goes back as the "location" extra of a RESULT_OK result and the fragment is
 * popped off the stack.
 */
package com.mi.misupport.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.utils.FragmentNaviUtils;

public class NotificationFragment extends BaseFragment {

    private static final String LOGIN_END = "login-end";
    private static final String NEED_RELOGIN = "need-relogin";
    private static final String PASS_INFO = "passInfo";

    public static final String EXTRA_NOTIFICATION_URL = "notification_url";
    String notificationUrl;
    /**
     * Assigned once when the class is initialized, so every instance returns the same value from
     * getRequestCode.
     */
    public static final int REQUEST_CODE = GlobalData.getRequestCode();

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    private WebView mWebView;
    private CookieManager cookieMgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, or no URL key in them, notificationUrl stays null and that is what
        // bindView passes to loadUrl.
        Bundle data = getArguments();
        if (data != null) {
            if (data.containsKey(EXTRA_NOTIFICATION_URL)) {
                notificationUrl = data.getString(EXTRA_NOTIFICATION_URL);
            }
        }
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.notification_webview, container, false);
    }

    @Override
    protected void bindView() {
        mWebView=(WebView)mRootView.findViewById(R.id.webview);
        CookieSyncManager.createInstance(getActivity());
        cookieMgr = CookieManager.getInstance();
        // Every stored cookie is cleared before loading, so cookies left from an earlier session
        // cannot satisfy the check in shouldOverrideUrlLoading on their own.
        cookieMgr.removeAllCookie();
        cookieMgr.setAcceptCookie(true);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setSupportZoom(true);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Cookies are read for the address being navigated to, not the page now shown. The
                // check is plain substring matching on the whole cookie string: a string holding
                // passInfo and login-end anywhere in it matches, while one holding only login-end
                // does not.
                String cookieStr = cookieMgr.getCookie(url);
                // the login state cookie tells when the page is done and hands control back
                if (!TextUtils.isEmpty(cookieStr) && cookieStr.contains(PASS_INFO) && (cookieStr.contains(NEED_RELOGIN) || cookieStr.contains(LOGIN_END))) {
                    Intent intent=new Intent();
                    intent.putExtra("location",url);
                    ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK,intent);
                    FragmentNaviUtils.popFragmentFromStack(getActivity());
                    // The navigation is consumed, so the page redirects no further and the result
                    // is handed back once.
                    return true;
                }
                // Any other link falls through to WebViewClient's default, which returns false and
                // lets the WebView load it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        mWebView.loadUrl(notificationUrl);
    }

    /**
     * data should hold EXTRA_NOTIFICATION_URL, since bindView loads whatever address onCreate
     * found there.
     */
    public static void openFragment(BaseActivity activity, Bundle data) {
        FragmentNaviUtils.addFragment(activity, NotificationFragment.class, data);
    }

}
