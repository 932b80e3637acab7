/*
 * Inflates a screen whose five text views are bound by ButterKnife; bindView sets nothing on them,
 * so they show whatever the layout defines.
 */
package com.mi.misupport.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.utils.FragmentNaviUtils;

public class ChooseAsstObjFragment extends BaseFragment {

    private static final String TAG = ChooseAsstObjFragment.class.getSimpleName();

    @Bind(R.id.asstobj_count)
    TextView mUserCount;

    @Bind(R.id.asstobj_avatar)
    TextView mAvatar;

    @Bind(R.id.asstobj_name)
    TextView mName;

    @Bind(R.id.asstobj_number)
    TextView mPhoneNumber;

    @Bind(R.id.asstobj_code)
    TextView mCode;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.choose_asstobj_fragment, container, false);
    }

    @Override
    protected void bindView() {

    }

    @Override
    public int getRequestCode() {
        // Returns a fixed 0 instead of a code taken from GlobalData.
        return 0;
    }

    /**
     * Adds the fragment through FragmentNaviUtils without any network check.
     */
    public static void openFragment(BaseActivity activity) {
        FragmentNaviUtils.addFragment(
                activity,
                ChooseAsstObjFragment.class);
    }

}
