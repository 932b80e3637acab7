/*
 * Binds EnterLocalPhoneFragment's views for ButterKnife. bind looks up each required view by id
 * and casts it into the matching fragment field. It also attaches listeners that forward text
 * edits and OK taps to the fragment's own methods, and unbind only clears the four fields. bind
 * must run after the layout is inflated, because findRequiredView fails with the given description
 * string when an id is absent.
 */
package com.mi.misupport.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mi.misupport.R;

public class EnterLocalPhoneFragment$$ViewBinder<T extends EnterLocalPhoneFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
    // One TextWatcher forwards all three text callbacks to the fragment, which is why the
    // description names three methods.
    view = finder.findRequiredView(source, R.id.enter_phone, "field 'mPhoneEt', method 'beforeTextChanged', method 'onTextChanged', and method 'afterTextChanged'");
    target.mPhoneEt = finder.castView(view, R.id.enter_phone, "field 'mPhoneEt'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s, start, before, count);
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        target.beforeTextChanged(s, start, count, after);
      }
      @Override
      public void afterTextChanged(Editable s) {
        target.afterTextChanged(s);
      }
    });
    view = finder.findRequiredView(source, R.id.ok, "field 'mOkBtn' and method 'onClick'");
    target.mOkBtn = finder.castView(view, R.id.ok, "field 'mOkBtn'");
    // The debouncing listener ignores a tap that arrives right after another one, so a double tap
    // does not run onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.connecting_tips, "field 'mTipsTv'");
    target.mTipsTv = finder.castView(view, R.id.connecting_tips, "field 'mTipsTv'");
  }

  /**
   * The listeners attached in bind stay on the views; only the field references are released.
   */
  @Override public void unbind(T target) {
    target.mTitleBar = null;
    target.mPhoneEt = null;
    target.mOkBtn = null;
    target.mTipsTv = null;
  }
}
