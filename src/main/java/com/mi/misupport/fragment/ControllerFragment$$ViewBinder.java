/*
 * Connects ControllerFragment's layout to the fragment. bind looks up each view by id in the
 * source, stores thirteen of them in the fragment's fields, and puts click listeners on nine that
 * call the fragment's handler methods. unbind clears those thirteen fields but leaves the click
 * listeners on the views, so the listeners keep a reference to the target for as long as the views
 * exist.
 */
package com.mi.misupport.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mi.misupport.R;

public class ControllerFragment$$ViewBinder<T extends ControllerFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup goes through findRequiredView, so bind fails at the first id missing from the
   * source layout; the quoted text names the field or method in that failure message. The local
   * view is reused for each id in turn.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.remote_status_bar, "field 'mStatusBar'");
    target.mStatusBar = view;
    view = finder.findRequiredView(source, R.id.remote_video_view, "field 'mRemoteVideoView'");
    // castView converts the plain View to the field's declared type, here RelativeLayout, and
    // reports the id and field if the view has another type.
    target.mRemoteVideoView = finder.castView(view, R.id.remote_video_view, "field 'mRemoteVideoView'");
    view = finder.findRequiredView(source, R.id.remote_view_con, "field 'mRemoteViewCon'");
    target.mRemoteViewCon = finder.castView(view, R.id.remote_view_con, "field 'mRemoteViewCon'");
    view = finder.findRequiredView(source, R.id.extra_control_area, "field 'mExtraCArea'");
    target.mExtraCArea = finder.castView(view, R.id.extra_control_area, "field 'mExtraCArea'");
    view = finder.findRequiredView(source, R.id.remote_sharing_key_menu, "field 'mPhoneMenu'");
    // The three phone-key views are stored as plain View fields and get no listener here; the
    // fragment attaches click and long-click listeners itself in bindView.
    target.mPhoneMenu = view;
    view = finder.findRequiredView(source, R.id.remote_sharing_key_home, "field 'mPhoneHome'");
    target.mPhoneHome = view;
    view = finder.findRequiredView(source, R.id.remote_sharing_key_back, "field 'mPhoneBack'");
    target.mPhoneBack = view;
    view = finder.findRequiredView(source, R.id.ctrl_name_tv, "field 'mCtrlNameTv'");
    target.mCtrlNameTv = finder.castView(view, R.id.ctrl_name_tv, "field 'mCtrlNameTv'");
    view = finder.findRequiredView(source, R.id.ctrl_status_tv, "field 'mCtrlStatusTv'");
    target.mCtrlStatusTv = finder.castView(view, R.id.ctrl_status_tv, "field 'mCtrlStatusTv'");
    view = finder.findRequiredView(source, R.id.control_vol_con, "field 'mControlVolLayout'");
    target.mControlVolLayout = finder.castView(view, R.id.control_vol_con, "field 'mControlVolLayout'");
    // The power, doodle and mute views each serve as a field and as a click target, so the same
    // view is cast into the field and then given the listener.
    view = finder.findRequiredView(source, R.id.extra_control_power, "field 'mControlPowerIv' and method 'power'");
    target.mControlPowerIv = finder.castView(view, R.id.extra_control_power, "field 'mControlPowerIv'");
    // DebouncingOnClickListener ignores further clicks until the current one has been dispatched,
    // so a fast double tap reaches power only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.power();
      }
    });
    view = finder.findRequiredView(source, R.id.extra_control_doodle, "field 'mGraffitiIv' and method 'doodle'");
    target.mGraffitiIv = finder.castView(view, R.id.extra_control_doodle, "field 'mGraffitiIv'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doodle();
      }
    });
    view = finder.findRequiredView(source, R.id.extra_control_mute, "field 'mControlMuteIv' and method 'muteAudio'");
    target.mControlMuteIv = finder.castView(view, R.id.extra_control_mute, "field 'mControlMuteIv'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.muteAudio();
      }
    });
    // From here the views are only click targets: no field holds them, and unbind has nothing to
    // clear for them.
    view = finder.findRequiredView(source, R.id.control_vol_up, "method 'volumeUp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.volumeUp();
      }
    });
    view = finder.findRequiredView(source, R.id.control_vol_down, "method 'volumeDown'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.volumeDown();
      }
    });
    view = finder.findRequiredView(source, R.id.extra_control_clarify, "method 'qualityUp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.qualityUp();
      }
    });
    view = finder.findRequiredView(source, R.id.control_clarify_down, "method 'qualityDown'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.qualityDown();
      }
    });
    view = finder.findRequiredView(source, R.id.extra_control_pause, "method 'resumeOrPause'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.resumeOrPause();
      }
    });
    view = finder.findRequiredView(source, R.id.extra_control_end, "method 'stop'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.stop();
      }
    });
  }

  /**
   * Only the references are cleared. The target must not use these fields after this call until
   * bind runs again.
   */
  @Override public void unbind(T target) {
    target.mStatusBar = null;
    target.mRemoteVideoView = null;
    target.mRemoteViewCon = null;
    target.mExtraCArea = null;
    target.mPhoneMenu = null;
    target.mPhoneHome = null;
    target.mPhoneBack = null;
    target.mCtrlNameTv = null;
    target.mCtrlStatusTv = null;
    target.mControlVolLayout = null;
    target.mControlPowerIv = null;
    target.mGraffitiIv = null;
    target.mControlMuteIv = null;
  }
}
