/*
 * Plots a byte waveform as a line across the view, with one segment between each pair of
 * neighbouring samples. updateVisualizer stores the array and requests a redraw. onDraw rescales
 * the stored samples to the view's current size on every pass.
 */
package com.zaldevel.radio_jan.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class VisualizerView extends View {
    private byte[] mBytes;
    private float[] mPoints;
    private Rect mRect = new Rect();

    private Paint mForePaint = new Paint();

    public VisualizerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mBytes = null;

        mForePaint.setStrokeWidth(1f);
        mForePaint.setAntiAlias(true);
        mForePaint.setColor(Color.rgb(0, 128, 255));
    }

    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until updateVisualizer has supplied samples.
        if (mBytes == null) {
            return;
        }

        // The buffer is reused while the sample count stays the same, with 4 floats per segment,
        // since drawLines draws all of it.
        if (mPoints == null || mPoints.length != mBytes.length * 4) {
            mPoints = new float[mBytes.length * 4];
        }

        mRect.set(0, 0, getWidth(), getHeight());

        for (int i = 0; i < mBytes.length - 1; i++) {
            // Spreads the samples over the full width using integer division, e.g. 3 samples
            // across 100px land at x 0, 50 and 100.
            mPoints[i * 4] = mRect.width() * i / (mBytes.length - 1);
            // Adding 128 and casting back to byte reads the raw byte as unsigned 0..255 and
            // recentres it: 0x80 becomes 0, 0xFF becomes 127 and 0x00 becomes -128. With a height
            // of 200 these map to y 100, 199 and 0.
            mPoints[i * 4 + 1] = mRect.height() / 2
                    + ((byte) (mBytes[i] + 128)) * (mRect.height() / 2) / 128;
            mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (mBytes.length - 1);
            mPoints[i * 4 + 3] = mRect.height() / 2
                    + ((byte) (mBytes[i + 1] + 128)) * (mRect.height() / 2) / 128;
        }

        canvas.drawLines(mPoints, mForePaint);
    }
}
