/*
 * Device stand-in, not project code: Robolectric's Visualizer, answering its static capture-size
 * range and capture rate as a device does (Robolectric leaves them unshadowed). It remembers the
 * latest Visualizer given a capture listener, so the tests can feed it waveforms.
 */
package com.zaldevel.radio_jan.device;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {
    public static Visualizer latest;

    @RealObject
    private Visualizer visualizer;

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Implementation
    @Override
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        latest = visualizer;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Resetter
    public static void reset() {
        latest = null;
    }
}
