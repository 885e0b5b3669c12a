/*
 * Draws a meter whose needle swings over a scaled background image on a SurfaceView. init scales
 * the background to the given size and sizes the needle from the width. setValue turns a level
 * into a target angle and a per-frame step. A background thread, started when the surface is
 * created, repeatedly locks the canvas and calls draw, which moves the needle one step toward the
 * target and paints the background and the rotated needle. Destroying the surface sets the stop
 * flags, so draw returns early and the thread loop ends.
 */
package com.zaldevel.radio_jan.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zaldevel.radio_jan.R;

public class SoundAmplitudeView extends SurfaceView implements SurfaceHolder.Callback {

    class SurfaceDrawingThread extends Thread {
        private volatile boolean stopThread = false;
        private SoundAmplitudeView view = null;

        public SurfaceDrawingThread(SoundAmplitudeView view) {
            this.view = view;
        }

        @Override
        public void run() {
            super.run();
            while (!stopThread) {

                long now = System.currentTimeMillis();
                // Busy-waits without sleeping until drawDelayMilis has passed since the previous
                // frame.
                if (now - lastDrawTime < drawDelayMilis) {
                    continue;
                }

                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas(null);
                    view.draw(canvas);

                } catch (Exception e) {
                    // a frame that failed with an exception is not posted
                    canvas = null;
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                lastDrawTime = System.currentTimeMillis();
            }
        }

        public void stopRunning() {
            this.stopThread = true;
        }
    }

    private SurfaceHolder holder = null;
    private SurfaceDrawingThread drawingThread = null;

    private float currentValue = 0;
    private int destValue = 0;
    private float step = 0;
    private int stepCount = 12;

    private Paint paint = null;

    private int arrowWidth = 0;
    private int arrowHeight = 0;

    private Bitmap backgroundImage = null;
    private Bitmap arrowBitmap = null;

    /**
     * Half of the needle's swing in degrees. With zeroAngle at -47, needle values from 0 to 94
     * sweep it from -47° to +47°.
     */
    private int pointerAngle = 47;

    private int zeroAngle = -pointerAngle;

    private boolean stopDrawing = false;

    private int drawDelayMilis = 1;
    private long lastDrawTime = 0;

    public SoundAmplitudeView(Context context, int w, int h) {
        super(context);
        init(w, h);
    }


    private void init(int w, int h) {
        holder = getHolder();
        holder.addCallback(this);
        paint = new Paint();

        // read images bitmaps
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.volumometr_arow);
        // Only the scaled background is kept; the decoded full-size image is recycled right after
        // it is copied.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.equilizer);
        backgroundImage = Bitmap.createScaledBitmap(bitmap, w, h, true);
        bitmap.recycle();

        // count height and width of scaled arrow image
        arrowWidth = arrowBitmap.getWidth();
        arrowHeight = arrowBitmap.getHeight();

        // create and set scaled arrow bitmap
        // The arrow height is half of 0.89 * w * tan(47°). For w 300 that product is about 286, so
        // arrowHeight is 143.
        double h3 = 0.89f * w;
        h3 *= Math.tan(pointerAngle * Math.PI / 180.0);

        // The width scales with the height, keeping the arrow's proportions.
        arrowWidth = (int) (h3 / 2 / arrowHeight * arrowWidth);
        arrowHeight = (int) (h3 / 2);

        arrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, arrowWidth, arrowHeight, true);
    }

    public void setValue(int value) {
        // Integer arithmetic maps 127 to 0 and 254 to 94, e.g. 190 gives 94*63/127 = 46; levels
        // below 127 give negative targets.
        destValue = 2 * pointerAngle * (value - 127) / 127;
        // step splits the remaining distance into stepCount equal moves, one per frame.
        step = (destValue - currentValue) / stepCount;
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {

        startDrawing();
    }

    public void stopDrawing() {
        stopDrawing = true;
        if (drawingThread != null) {

            drawingThread.stopRunning();
            drawingThread = null;
        }
    }

    public void startDrawing() {

        stopDrawing = false;

        if (drawingThread == null) {

            drawingThread = new SurfaceDrawingThread(this);
            drawingThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        stopDrawing();
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null || stopDrawing) {
            return;
        }
        super.draw(canvas);

        // clear canvas with zero alpha color
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


        // draw background image
        canvas.drawBitmap(backgroundImage, 0, 0, paint);

        // draw rotating arrow
        currentValue = Math.max(0, Math.min(destValue, currentValue + step));

        // save and restore confine the rotation to the needle alone.
        canvas.save();
        // The pivot is the needle's left edge at its bottom, as it is drawn below 20px from the
        // top.
        canvas.rotate(currentValue + zeroAngle,
                getWidth() / 2 - arrowWidth / 2,
                arrowHeight + 20);
        canvas.drawBitmap(arrowBitmap, getWidth() / 2 - arrowWidth / 2, 20, paint);
        canvas.restore();
    }
}
