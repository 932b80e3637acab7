/*
 * Records one finger stroke as a linked list of points and, while the finger moves, sends new
 * points through DoodleManager every 200 ms. addHeadDoodlePoint must run first, because it sets
 * the view size, an empty head node, the stroke id and the send timer. addCurrentDoodlePoint
 * appends points and triggers sends, and after each send the head moves to the last sent point so
 * later batches carry only new points. Coordinates go out as fractions of the view size.
 */
package com.mi.misupport.remote.doodle;

import android.view.MotionEvent;

import com.mi.misupport.utils.MD5;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoodleTrack {

    private final static float TOUCH_TOLERANCE = 1.0f;

    //每隔多长时间发送doodle数据，单位是ms
    private static long SEND_DURATION = 200;

    public static class DoodlePoint {
        public float x;
        public float y;

        public DoodlePoint nextDoodlePoint;

        public DoodlePoint() {
        }

        public DoodlePoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private DoodlePoint mHeadDoodlePoint;
    private DoodlePoint mCurrentDoodlePoint;
    private String mDoodleId;
    private int mHeight;
    private int mWidth;

    private long mTimestamp;

    public void addHeadDoodlePoint(MotionEvent event, int width, int height){
        mWidth = width;
        mHeight = height;

        mHeadDoodlePoint = new DoodlePoint();
        // The head node holds no coordinates and only points at the first real point, so the first
        // batch includes the touch-down point.
        mCurrentDoodlePoint = new DoodlePoint(event.getX(), event.getY());
        mHeadDoodlePoint.nextDoodlePoint = mCurrentDoodlePoint;
        long curTime = System.currentTimeMillis();
        // The stroke id is the MD5 of the start time in milliseconds, so every batch of this
        // stroke carries the same id.
        mDoodleId = MD5.MD5_32(String.valueOf(curTime));
        mTimestamp = curTime;

    }

    public void addCurrentDoodlePoint(MotionEvent event){
        if (mCurrentDoodlePoint != null){
            float x = mCurrentDoodlePoint.x;
            float y = mCurrentDoodlePoint.y;

            float nextX = event.getX();
            float nextY = event.getY();

            // A point is kept only if it moved more than 1 pixel on either axis. Smaller moves are
            // not stored but still run the send timer below.
            if (Math.abs(nextX - x) > TOUCH_TOLERANCE || Math.abs(nextY - y) > TOUCH_TOLERANCE){
                mCurrentDoodlePoint.nextDoodlePoint = new DoodlePoint(event.getX(), event.getY());
                mCurrentDoodlePoint = mCurrentDoodlePoint.nextDoodlePoint;
            }

            long curTime = System.currentTimeMillis();
            if (curTime - mTimestamp > SEND_DURATION) {
                sendDoodleTrack();
                mTimestamp = curTime;
                // The last sent point becomes the new head, so the next batch starts after it. If
                // nothing has moved by then, the next send finds an empty list and sends nothing.
                mHeadDoodlePoint = mCurrentDoodlePoint;
            }
        }
    }

    public void sendDoodleTrack(){
        JSONArray arr = new JSONArray();
        DoodlePoint doodlePoint = mHeadDoodlePoint.nextDoodlePoint;
        while (doodlePoint != null){
            JSONObject obj = new JSONObject();
            try {
                // Dividing by the view size gives fractions; for example, x 270 in a 1080-wide
                // view becomes ".2500".
                obj.put(DoodleManager.X,format(doodlePoint.x/mWidth));
                obj.put(DoodleManager.Y,format(doodlePoint.y/mHeight));
                arr.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            doodlePoint = doodlePoint.nextDoodlePoint;
        }
        if (arr.length() > 0) {
            DoodleManager.getsInstance().sendDoodleData(mDoodleId,arr);
        }
    }

    /**
     * Locale.US keeps '.' as the decimal separator. The pattern has no integer digit, so 0.25
     * formats as ".2500" and 1.0 as "1.0000", and both are sent as strings.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat(".0000", DecimalFormatSymbols.getInstance(Locale.US));
    private String format(float v){
       return mDecimalFormat.format(v);
    }


}
