/*
 * Connects the views of EnterControlleePhoneFragment to its fields and sends their events back to
 * it. bind finds each required view by id in source and casts it into the matching field. It
 * forwards all three text callbacks of the phone field to the fragment and sends clicks on OK to
 * onClick. unbind nulls the same five fields, so the fragment must not read them after unbind.
 */
package com.mi.misupport.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mi.misupport.R;
import com.mi.misupport.view.TitleBar;

public class EnterControlleePhoneFragment$$ViewBinder<T extends com.mi.misupport.fragment.EnterControlleePhoneFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
    // The description string lists every member that depends on this view, and it appears in the
    // failure message when source has no view with this id.
    view = finder.findRequiredView(source, R.id.phone_et, "field 'mPhoneEt', method 'beforeTextChanged', method 'onTextChanged', and method 'afterTextChanged'");
    target.mPhoneEt = finder.castView(view, R.id.phone_et, "field 'mPhoneEt'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        target.beforeTextChanged(s, start, count, after);
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s, start, before, count);
      }

      @Override
      public void afterTextChanged(Editable s) {
        target.afterTextChanged(s);
      }
    });
    view = finder.findRequiredView(source, R.id.ok, "field 'mOkBtn' and method 'onClick'");
    target.mOkBtn = finder.castView(view, R.id.ok, "field 'mOkBtn'");
    // DebouncingOnClickListener ignores further clicks until a re-enable runnable posted on the
    // view has run, so a fast double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.connecting_tips, "field 'mConnectingTipsTv'");
    target.mConnectingTipsTv = finder.castView(view, R.id.connecting_tips, "field 'mConnectingTipsTv'");
    view = finder.findRequiredView(source, R.id.control_tips, "field 'mControlTipsTv'");
    target.mControlTipsTv = finder.castView(view, R.id.control_tips, "field 'mControlTipsTv'");
  }

  @Override
  public void unbind(T target) {
    // Only the field references are cleared here. The text watcher and click listener set in bind
    // stay attached to the views and still hold target.
    target.mTitleBar = null;
    target.mPhoneEt = null;
    target.mOkBtn = null;
    target.mConnectingTipsTv = null;
    target.mControlTipsTv = null;
  }
}
