// Stand-in for the conference engine's VideoStreamsView: the SurfaceView a stream is rendered
// into. ConferenceManager.createRender makes one and bindRenderWithStream ties it to a user id.
package com.xiaomi.conferencemanager.videoRender;

import android.content.Context;
import android.view.SurfaceView;

public class VideoStreamsView extends SurfaceView {
    public VideoStreamsView(Context context) {
        super(context);
    }
}
