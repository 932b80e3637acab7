package com.mi.misupport.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mi.misupport.R;
import com.mi.misupport.view.TitleBar;

/**
 * Connects the title bar field and the two assistance buttons' click handlers to an activity
 * instance.
 */
public class MainActivity$$ViewBinder<T extends com.mi.misupport.activity.MainActivity>
        implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
        target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");


        view = finder.findRequiredView(source, R.id.provide_assistance_tv, "method 'provideAssistance'");
        // The debouncing listener drops clicks that follow another within the same frame.
        // isFastDoubleClick in the activity guards longer intervals.
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View p0) {
                target.provideAssistance();
            }
        });


        view = finder.findRequiredView(source, R.id.seek_assistance_tv, "method 'seekAssistance'");
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View p0) {
                target.seekAssistance();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Only the field is cleared. Click listeners stay attached to the views.
        target.mTitleBar = null;
    }
}
