/*
 * Keeps the helped phone's overlay windows through one lazily made instance. Every public method
 * wraps its work in runOnUiThread, so the view fields are touched only on the main thread and need
 * no lock. The doodle layer depends on the end button: it can be added only while mControlView is
 * attached. Removing the button takes the layer with it. updateDoodlePoints adds the layer itself
 * if needed, so strokes appear even before showDoodleLayer(true) has run, as long as the button
 * shows.
 */
package com.mi.misupport.remote.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mi.misupport.activity.AlertActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.remote.command.PointsTrack;
import com.mi.misupport.utils.MiLog;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The helped phone's windows over other apps during control: a small end button, which opens
 * AlertActivity to confirm hanging up, and, while doodle is on, a full-screen layer that draws the
 * helper's strokes and lets every touch through. Calls may come from any thread; the window work
 * runs on the main thread.
 */
public class FloatRemoteControlWindow {
    private static final String TAG = "FloatRemoteControlWindow";

    /**
     * Made on first getInstance under the class lock, and kept for the life of the process.
     */
    private static FloatRemoteControlWindow sInstance;

    /**
     * Fetched on the first show. The remove paths use it only when a view is non-null, and that
     * implies it was set.
     */
    private WindowManager mWindowManager;
    /**
     * Non-null exactly while the end button is attached. It is the guard against adding it twice
     * and the gate for the doodle layer.
     */
    private View mControlView;
    private DoodleView mDoodleView;

    public static synchronized FloatRemoteControlWindow getInstance() {
        if (sInstance == null) {
            sInstance = new FloatRemoteControlWindow();
        }
        return sInstance;
    }

    public void showFloatControlWindow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mControlView != null) {
                    MiLog.w(TAG, "showFloatControlWindow but already shown");
                    return;
                }
                MiLog.w(TAG, "showFloatControlWindow");
                Context context = GlobalData.app();
                mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                ImageView endView = new ImageView(context);
                // Example: at density 3, 48 dp gives a 144 px button with 36 px padding.
                int size = dp(48);
                int padding = dp(12);
                endView.setPadding(padding, padding, padding, padding);
                endView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.OVAL);
                // Semi-transparent black behind the icon.
                background.setColor(0x99000000);
                endView.setBackground(background);
                endView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GlobalData.app(), AlertActivity.class);
                        // Needed because the activity is started from the application context, not
                        // from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        GlobalData.app().startActivity(intent);
                    }
                });

                WindowManager.LayoutParams params = createLayoutParams(size, size,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                params.gravity = Gravity.TOP | Gravity.END;
                // With TOP gravity, y is measured down from the top, so the button sits a quarter
                // of the screen height down.
                params.y = GlobalData.screenHeight / 4;
                try {
                    mWindowManager.addView(endView, params);
                    // Set only after addView succeeds, so a refused add leaves it null and a later
                    // show tries again.
                    mControlView = endView;
                } catch (WindowManager.BadTokenException e) {
                    // Refused without the permission to draw over other apps.
                    MiLog.e(TAG, "showFloatControlWindow failed", e);
                }
            }
        });
    }

    public void removeFloatControlView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiLog.w(TAG, "removeFloatControlView");
                // The layer is removed first. With mControlView null afterwards, addDoodleLayer
                // refuses until the button shows again.
                removeDoodleLayer();
                if (mControlView != null) {
                    mWindowManager.removeView(mControlView);
                    mControlView = null;
                }
            }
        });
    }

    /**
     * On adds the doodle layer; off removes it with its strokes. Only while the window shows.
     */
    public void showDoodleLayer(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiLog.d(TAG, "showDoodleLayer show=" + show);
                if (show) {
                    addDoodleLayer();
                } else {
                    removeDoodleLayer();
                }
            }
        });
    }

    /**
     * Points are in this screen's pixels. A batch whose id was seen before goes on from the end
     * of that stroke.
     */
    public void updateDoodlePoints(final String id, final List<PointsTrack.Point> points) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if the layer is already there or the button is not shown. In the
                // second case mDoodleView stays null and the points are dropped.
                addDoodleLayer();
                if (mDoodleView != null) {
                    mDoodleView.addPoints(id, points);
                }
            }
        });
    }

    private void addDoodleLayer() {
        if (mControlView == null || mDoodleView != null) {
            return;
        }
        mDoodleView = new DoodleView(GlobalData.app());
        WindowManager.LayoutParams params = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        params.gravity = Gravity.TOP | Gravity.START;
        // From Android 12 touches pass through another app's overlay only up to this opacity.
        params.alpha = 0.8f;
        mWindowManager.addView(mDoodleView, params);
    }

    private void removeDoodleLayer() {
        if (mDoodleView != null) {
            mWindowManager.removeView(mDoodleView);
            mDoodleView = null;
        }
    }

    @SuppressWarnings("deprecation")
    private static WindowManager.LayoutParams createLayoutParams(int width, int height, int flags) {
        // TYPE_PHONE is deprecated, hence the suppression. From Android O, overlays must use
        // TYPE_APPLICATION_OVERLAY.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(width, height, type, flags, PixelFormat.TRANSLUCENT);
    }

    private static int dp(float value) {
        // The cast truncates, e.g. 4 dp at density 2.625 is 10.5 and becomes 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                GlobalData.app().getResources().getDisplayMetrics());
    }

    private static void runOnUiThread(Runnable runnable) {
        // On the main thread the work runs before this returns. Otherwise it is posted, so calls
        // from one thread keep their order but finish later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            GlobalData.globalUIHandler.post(runnable);
        }
    }

    /**
     * Draws every stroke, keyed by id, until the layer is removed.
     */
    private static class DoodleView extends View {
        /**
         * Insertion order makes later strokes draw over earlier ones.
         */
        private final LinkedHashMap<String, Path> mPaths = new LinkedHashMap<String, Path>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public DoodleView(Context context) {
            super(context);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeWidth(dp(4));
        }

        public void addPoints(String id, List<PointsTrack.Point> points) {
            // An empty batch would otherwise create a path for the id with no start point.
            if (points.isEmpty()) {
                return;
            }
            Path path = mPaths.get(id);
            if (path == null) {
                // lineTo the first point too, so a stroke of one point shows as a dot.
                path = new Path();
                path.moveTo(points.get(0).x, points.get(0).y);
                mPaths.put(id, path);
            }
            // For a known id, the batch's first point is joined by a line to where the stroke
            // ended.
            for (PointsTrack.Point point : points) {
                path.lineTo(point.x, point.y);
            }
            // Only called from the main-thread runnables, as invalidate requires.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Path path : mPaths.values()) {
                canvas.drawPath(path, mPaint);
            }
        }
    }
}
