/*
 * Butter Knife binder for AreaCodeFragment. bind finds the title bar and the list in the inflated
 * root and assigns them to the fragment's fields, and unbind sets them back to null. BaseFragment
 * runs bind in onCreateView before bindView, and unbind in onDestroyView.
 */
package com.mi.misupport.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.mi.misupport.R;
import com.mi.misupport.view.IndexableRecyclerView;
import com.mi.misupport.view.TitleBar;

public class AreaCodeFragment$$ViewBinder<T extends AreaCodeFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is not in the layout, and its message names the field it
    // was meant for.
    view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.mTitleBar = null;
    target.recyclerView = null;
  }
}
