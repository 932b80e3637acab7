/*
 * Base class that gives fragments a shared lifecycle. onCreateView stores the activity, starts a
 * connectivity receiver, inflates the subclass view, binds Butter Knife fields and registers on
 * the EventBus before calling bindView, so bound views are ready there. onDestroyView unregisters
 * the receiver, unbinds and leaves the bus. A network change shows or hides mNetError, and a lost
 * network also cancels the join-room task and clears CallManager's busy flag. A normal log-off
 * event closes the fragment, and onResume and onPause record the page start and end under
 * getPageName.
 */
package com.mi.misupport.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.mi.misupport.eventbus.EventClass;
import com.mi.misupport.listener.FragmentListener;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.NetworkConnectHelper;
import com.mi.misupport.utils.StatisticUtils;
import com.mi.misupport.view.NetErrorView;

import de.greenrobot.event.EventBus;

import java.util.TimerTask;

public abstract class BaseFragment extends Fragment implements FragmentListener, NetworkConnectHelper.NetworkConnectListener {

    private static final String TAG = BaseFragment.class.getSimpleName();

    protected View mRootView;
    public FragmentActivity mActivity;
    public NetworkConnectHelper mNetworkConnectHelper;
    public TimerTask mWaitingJoinRoomTask;

    /*
     *抽象方法，子类实现
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void bindView();

    public abstract int getRequestCode();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, nothing is inflated, bound or registered, and bindView is not called.
        if (container == null) {
            return null;
        }
        mActivity = getActivity();
        initNetworkConnectHelper();
        mRootView = createView(inflater, container);
        ButterKnife.bind(this, mRootView);
        // Registering lets onEventMainThread receive LogOffEvent posts on the main thread.
        EventBus.getDefault().register(this);
        // Returning true consumes every touch on the root, so touches do not pass through to views
        // beneath this fragment.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        bindView();

        return mRootView;
    }

    private void initNetworkConnectHelper() {
        // getActivity can be null. In that case no helper is created and no network callbacks
        // arrive.
        if (mActivity != null) {
            mNetworkConnectHelper = new NetworkConnectHelper(mActivity.getApplicationContext());
            mNetworkConnectHelper.registerConnectivityReceiver();
            mNetworkConnectHelper.setNetworkConnectListener(this);
        }
    }

    public void cancelWaitingJoinRoomTask() {
        if (mWaitingJoinRoomTask != null) {
            mWaitingJoinRoomTask.cancel();
        }
    }

    @Override
    public void onNetworkConnected() {
        // mNetError is public and is not set in this class. Only subclasses that assign it get it
        // shown and hidden.
        if (mNetError != null) {
            mNetError.hide();
        }
    }

    @Override
    public void onNetworkDisConnected() {
        if (mNetError != null) {
            mNetError.show();
        }
        cancelWaitingJoinRoomTask();
        CallManager.getInstance().setIsBusy(false);
    }

    public NetErrorView mNetError;

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the activity was missing at view creation.
        if (mNetworkConnectHelper != null) {
            mNetworkConnectHelper.unregisterConnectivityReceiver();
        }
        ButterKnife.unbind(this);
        EventBus.getDefault().unregister(this);
    }

    public void finish() {
        FragmentNaviUtils.popFragmentFromStack(getActivity());
    }

    /**
     * EventBus subscriber method. Only EVENT_TYPE_NORMAL_LOGOFF acts; kick and none fall through
     * to default and are ignored.
     */
    public void onEventMainThread(EventClass.LogOffEvent event) {
        MiLog.w(TAG, "onEventMainThread LogOffEvent");
        switch (event.getEventType()) {
            case EventClass.LogOffEvent.EVENT_TYPE_NORMAL_LOGOFF:
                MiLog.w(TAG, "EVENT_TYPE_NORMAL_LOGOFF 系统账号退出，远程协助账号退出");
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Page name reported to StatisticUtils. Every subclass that does not override it reports this
     * same name.
     */
    public String getPageName() {
        return "main_page";
    }

    @Override
    public void onResume() {
        MiLog.d(TAG, "onResume");
        super.onResume();
        StatisticUtils.recordPageStart(getActivity(), getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticUtils.recordPageEnd(getActivity(), getPageName());
    }
}
