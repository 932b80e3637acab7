/*
 * Binds the sign-in screen's views and handlers to a ManualSignInFragment: bind looks up each view
 * by id in the given source, stores the typed views in the target's fields, and wires the checkbox
 * and the two buttons to the target's methods. unbind later clears only the view fields; the
 * listeners set in bind stay attached to their views.
 */
package com.mi.misupport.fragment;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mi.misupport.R;

public class ManualSignInFragment$$ViewBinder<T extends ManualSignInFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing from the source, and the quoted description
    // names the field or method in that error; castView then checks the view against the field's
    // declared type.
    view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
    view = finder.findRequiredView(source, R.id.my_account, "field 'mAccount'");
    target.mAccount = finder.castView(view, R.id.my_account, "field 'mAccount'");
    view = finder.findRequiredView(source, R.id.my_password, "field 'mPassword'");
    target.mPassword = finder.castView(view, R.id.my_password, "field 'mPassword'");
    // This one view feeds both a field and a listener, so the same view object is cast for the
    // field and then cast again to CompoundButton for the listener.
    view = finder.findRequiredView(source, R.id.show_pwd_cb, "field 'mShowPwdBtn' and method 'checkShowPwd'");
    target.mShowPwdBtn = finder.castView(view, R.id.show_pwd_cb, "field 'mShowPwdBtn'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          // Only the new checked state is passed on; the button argument is ignored.
          target.checkShowPwd(p1);
        }
      });
    view = finder.findRequiredView(source, R.id.verifyPictureCodeLayout, "field 'mVerifyPictureCodeLayout'");
    target.mVerifyPictureCodeLayout = finder.castView(view, R.id.verifyPictureCodeLayout, "field 'mVerifyPictureCodeLayout'");
    view = finder.findRequiredView(source, R.id.inputPictureCode, "field 'mInputPictureCode'");
    target.mInputPictureCode = finder.castView(view, R.id.inputPictureCode, "field 'mInputPictureCode'");
    view = finder.findRequiredView(source, R.id.pictureCode, "field 'mPictureCode'");
    target.mPictureCode = finder.castView(view, R.id.pictureCode, "field 'mPictureCode'");
    // This view and the login button are not stored in fields, so unbind has nothing to clear for
    // them.
    view = finder.findRequiredView(source, R.id.refreshPictureCode, "method 'clickRefreshPictureCode'");
    // DebouncingOnClickListener filters rapid repeated clicks, so a double tap does not start two
    // captcha refreshes or two logins.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.clickRefreshPictureCode();
        }
      });
    view = finder.findRequiredView(source, R.id.login, "method 'login'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.login();
        }
      });
  }

  @Override
  public void unbind(T target) {
    target.mTitleBar = null;
    target.mAccount = null;
    target.mPassword = null;
    target.mShowPwdBtn = null;
    target.mVerifyPictureCodeLayout = null;
    target.mInputPictureCode = null;
    target.mPictureCode = null;
  }
}
