/*
 * Looks up the two views that SystemSignInFragment marks with @Bind and stores them in its fields,
 * then routes clicks on the go button to login(); unbind clears the two fields.
 */
package com.mi.misupport.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mi.misupport.R;
import com.mi.misupport.view.TitleBar;

public class SystemSignInFragment$$ViewBinder<T extends SystemSignInFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.logined_account, "field 'mLoginedAccountTv'");
    target.mLoginedAccountTv = finder.castView(view, R.id.logined_account, "field 'mLoginedAccountTv'");
    view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
    // findRequiredView fails with the given description if the view is absent, and the debouncing
    // listener drops a click that follows another too quickly, so one double tap starts login only
    // once.
    view = finder.findRequiredView(source, R.id.go, "method 'login'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.login();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mLoginedAccountTv = null;
    target.mTitleBar = null;
  }
}
