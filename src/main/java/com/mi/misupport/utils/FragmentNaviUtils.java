package com.mi.misupport.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.fragment.BaseFragment;

/**
 * Fragment navigation. Every fragment is tagged with its class name, and its back-stack entry has
 * the same name, so the top entry's name finds the fragment on top.
 */
public class FragmentNaviUtils {

    public static void addFragment(FragmentActivity activity, Class<? extends Fragment> cls) {
        addFragment(activity, cls, null);
    }

    /**
     * Adds the fragment over android.R.id.content, with data as its arguments, and puts it on the
     * back stack. State loss is allowed: MainActivity does not restore fragments anyway.
     */
    public static void addFragment(FragmentActivity activity, Class<? extends Fragment> cls, Bundle data) {
        String tag = cls.getName();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, Fragment.instantiate(activity, tag, data), tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public static void replaceFragment(FragmentActivity activity, int containerId, Class<? extends Fragment> cls,
                                       Bundle data, boolean addToBackStack, boolean allowStateLoss,
                                       boolean executeNow) {
        String tag = cls.getName();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction()
                .replace(containerId, Fragment.instantiate(activity, tag, data), tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
        if (executeNow) {
            fm.executePendingTransactions();
        }
    }

    /**
     * Pops the top fragment. A result it kept on the activity (BaseActivity.setFragmentResult) goes
     * to the fragment below as onActivityResult with the popped fragment's request code.
     */
    public static void popFragmentFromStack(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 1 && activity instanceof BaseActivity) {
            Fragment top = fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
            Fragment below = fm.findFragmentByTag(fm.getBackStackEntryAt(count - 2).getName());
            if (top instanceof BaseFragment && below != null) {
                ((BaseActivity) activity).handResultTo(below, ((BaseFragment) top).getRequestCode());
            }
        }
        fm.popBackStack();
    }
}
