/*
 * Binds five text views of a ChooseAsstObjFragment (count, avatar, name, number and code) from the
 * layout by id, and clears all five on unbind.
 */
package com.mi.misupport.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mi.misupport.R;

public class ChooseAsstObjFragment$$ViewBinder<T extends ChooseAsstObjFragment>
    implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup fails on a missing id, with the quoted field name in the error; castView then
   * converts the found view to TextView before assignment.
   */
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.asstobj_count, "field 'mUserCount'");
    target.mUserCount = finder.castView(view, R.id.asstobj_count, "field 'mUserCount'");
    view = finder.findRequiredView(source, R.id.asstobj_avatar, "field 'mAvatar'");
    target.mAvatar = finder.castView(view, R.id.asstobj_avatar, "field 'mAvatar'");
    view = finder.findRequiredView(source, R.id.asstobj_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.asstobj_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.asstobj_number, "field 'mPhoneNumber'");
    target.mPhoneNumber = finder.castView(view, R.id.asstobj_number, "field 'mPhoneNumber'");
    view = finder.findRequiredView(source, R.id.asstobj_code, "field 'mCode'");
    target.mCode = finder.castView(view, R.id.asstobj_code, "field 'mCode'");
  }

  /**
   * Setting the fields to null releases the views so the fragment keeps no references to a layout
   * that has gone.
   */
  @Override public void unbind(T target) {
    target.mUserCount = null;
    target.mAvatar = null;
    target.mName = null;
    target.mPhoneNumber = null;
    target.mCode = null;
  }
}
