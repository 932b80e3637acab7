/*
 * Keeps a local doodle-mode flag and carries doodle strokes in both directions through
 * SignalManager's extra-info channel. Outgoing strokes are wrapped under "doodle_action" with a
 * stroke id, a wall-clock timestamp and a point array. Incoming actions are accepted only when
 * their timestamp is newer than the last one accepted. Their fractional coordinates are scaled to
 * screen pixels and passed, keyed by stroke id, to FloatRemoteControlWindow.
 */
package com.mi.misupport.remote.doodle;

import com.mi.misupport.base.GlobalData;
import com.mi.misupport.remote.command.PointsTrack;
import com.mi.misupport.remote.view.FloatRemoteControlWindow;
import com.mi.misupport.signal.SignalManager;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoodleManager {

    private static final String TAG = DoodleManager.class.getSimpleName();

    private static DoodleManager sInstance = null;

    //DoodleItem attribute
    public final static String ID = "id";
    public final static String DATA = "data";
    public final static String X = "x";
    public final static String Y = "y";
    public final static String TIMESTAMP = "timestamp";

    /**
     * Last accepted incoming timestamp, where 0 means none has been accepted yet. reset() clears
     * only the mode flag and leaves this value unchanged.
     */
    private long mTimeStamp = 0;

    //初始化时状态为false
    private boolean mIsDoodleMode = false;


    /**
     * Creates the instance once under a lock on the class. Callers using this accessor share one
     * mode flag and one last-accepted timestamp.
     */
    public static DoodleManager getsInstance(){
        synchronized (DoodleManager.class){
            if (sInstance == null){
                sInstance = new DoodleManager();
            }
        }
        return sInstance;
    }

    public DoodleManager (){

    }

    public void reset(){
        mIsDoodleMode = false;
    }


    public void setIsDoodleMode(boolean isDoodleMode){
        mIsDoodleMode = isDoodleMode;
    }

    public boolean isDoodleMode(){
        return mIsDoodleMode;
    }

    public void sendDoodleData(String doodleId, JSONArray arr){

        try {
            JSONObject passInfo = new JSONObject();
            JSONObject commandInfo = new JSONObject();

            commandInfo.put(ID, doodleId);
            // Wall-clock milliseconds here, unlike the uptime stamps on control commands.
            commandInfo.put(TIMESTAMP, System.currentTimeMillis());
            commandInfo.put(DATA, arr);

            /**
             * {
             *   "doodle_action" : {
             *      "id"  : "xxx",
             *      "data" : [
             *          {"x": "xxx", "y": "yyy"},
             *          {"x": "xxx1", "y": "yyy1"}
             *      ],
             *      "timestamp" : "xxx"
             } */

            passInfo.put("doodle_action",commandInfo);
            SignalManager.getInstance().sendExtraInfo(passInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //{"x": "xxx", "y": "yyy"},
    public void processDoodleAction(JSONObject actionInfo){

        try {
            // A missing or non-numeric timestamp, data or id throws JSONException. The exception
            // is printed and the whole action is dropped, including any points already parsed.
            long timestamp = actionInfo.getLong(TIMESTAMP);
            if (checkTimestamp(timestamp)){
                JSONArray arr = actionInfo.getJSONArray(DATA);
                int len = arr.length();
                String id = actionInfo.getString(ID);

                LinkedList<PointsTrack.Point> points = new LinkedList<PointsTrack.Point>();
                for (int i = 0;i < len; i++){
                    // Coordinates arrive as fractions and are scaled to this screen. For example,
                    // x 0.25 on a 1080-pixel-wide screen gives 270.
                    PointsTrack.Point point = new PointsTrack.Point();

                    //(110.947885, 98.46345)(150.947885, 148.46345)(270.947885, 388.46345)...
                    point.x = (float)(arr.getJSONObject(i).getDouble(X) * GlobalData.screenWidth);
                    point.y = (float)(arr.getJSONObject(i).getDouble(Y) * GlobalData.screenHeight);
                    points.add(point);
                }
                FloatRemoteControlWindow.getInstance().updateDoodlePoints(id, points);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean checkTimestamp(long timestamp) {

        boolean result;

        // Only strictly newer stamps pass. With 1000 stored, 1000 and 999 are rejected, while 1001
        // is accepted and stored. Any stamp passes while the stored value is 0.
        if (mTimeStamp == 0 || mTimeStamp < timestamp) {
            mTimeStamp = timestamp;
            result = true;
        } else {
            result = false;
        }
        return result;
    }


}
