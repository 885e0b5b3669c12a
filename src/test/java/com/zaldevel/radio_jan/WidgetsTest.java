package com.zaldevel.radio_jan;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.zaldevel.radio_jan.widgets.LoadingView;
import com.zaldevel.radio_jan.widgets.VisualizerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A canvas that keeps where bitmaps are drawn and which lines. */
    static class RecordingCanvas extends Canvas {
        final List<Integer> bitmapX = new ArrayList<>();
        float[] lines;

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmapX.add((int) left);
        }

        @Override
        public void drawLines(float[] pts, Paint paint) {
            lines = pts.clone();
        }
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void loadingTilesMoveRightAndWrapBehindTheFirst() {
        LoadingView loading = new LoadingView(app, null);
        layout(loading, 100, 27);
        // The 20x27 texture at height 27: ten tiles for twice the width, at -60, -40, ... 120.
        loading.setHeight(27);

        RecordingCanvas canvas = new RecordingCanvas();
        loading.draw(canvas);
        // Drawn from last to first, each 1 px (1.5 dp at mdpi) further right; the last two pass the
        // right edge and line up behind tile 0, which the last one does before tile 0 has moved.
        assertArrayEquals(new Object[] {-79, -99, 81, 61, 41, 21, 1, -19, -39, -59}, canvas.bitmapX.toArray());
    }

    @Test
    public void visualizerMapsSamplesToPolylineAcrossTheView() {
        VisualizerView visualizer = new VisualizerView(app);
        layout(visualizer, 100, 100);
        // Raw unsigned samples 128 (silence), 0 and 255 as signed bytes.
        visualizer.updateVisualizer(new byte[] {-128, 0, -1});

        RecordingCanvas canvas = new RecordingCanvas();
        visualizer.draw(canvas);
        // x spreads the samples over the width; y puts silence mid-height, raw 0 at the top, 255 at the bottom.
        assertArrayEquals(new float[] {0, 50, 50, 0, 50, 0, 100, 99}, Arrays.copyOf(canvas.lines, 8), 0f);
    }
}
