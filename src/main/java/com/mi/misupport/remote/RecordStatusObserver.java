package com.mi.misupport.remote;

/**
 * Callbacks for screen record status; all methods do nothing by default.
 */
@SuppressWarnings("EmptyMethod")
public abstract class RecordStatusObserver {

    /**
     * Subclasses override only the callbacks they need.
     */
    public void onRecordStarted() {
    }

    public void onRecordStopped() {
    }

    public void onRecordSizeChanged(int recordWidth, int recordHeight) {
    }

}
