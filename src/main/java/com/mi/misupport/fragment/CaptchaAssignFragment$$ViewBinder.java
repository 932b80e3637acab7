/*
 * Fills the title bar and captcha text field of a CaptchaAssignFragment from views found in its
 * layout by id, and sets both back to null on unbind.
 */
package com.mi.misupport.fragment;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.mi.misupport.R;
import com.mi.misupport.view.TitleBar;

public class CaptchaAssignFragment$$ViewBinder<T extends CaptchaAssignFragment>
    implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails if an id is missing from source; the quoted string names the field in
   * that error, and castView converts the view to the field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
    view = finder.findRequiredView(source, R.id.captcha, "field 'mCaptchaTv'");
    target.mCaptchaTv = finder.castView(view, R.id.captcha, "field 'mCaptchaTv'");
  }

  @Override public void unbind(T target) {
    target.mTitleBar = null;
    target.mCaptchaTv = null;
  }
}
