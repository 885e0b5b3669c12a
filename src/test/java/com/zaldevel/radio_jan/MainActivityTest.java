/*
 * Tests MainActivity under Robolectric through what a person does: touches on the volume dial,
 * keys, call states, the share button and the back key. open stores the station settings in
 * preferences and then builds the activity, so every test calls it or openStation first. Touches
 * are given as angles on the dial and followed by a draw, since the dial acts only when drawn.
 * Tests that need a track title use a local server whose title comes from the title field and can
 * change during a test.
 */
package com.zaldevel.radio_jan;

import static com.zaldevel.radio_jan.SplashScreenActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaldevel.radio_jan.device.DeviceVisualizer;
import com.zaldevel.radio_jan.device.StreamMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used by tests that need no title; only openStation starts a server.
     */
    private static final String URL = "http://127.0.0.1:8000/radio";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Read by the server's supplier on another thread, so a value set by the test, such as "LINE
     * INPUT", is what the stream serves next.
     */
    private final AtomicReference<String> title = new AtomicReference<>("Jan's Song");
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View dial;

    @After
    public void stop() {
        // Tests that only call open(URL) start no server, leaving server null.
        if (server != null) {
            server.stop(0);
        }
    }

    private void open(String url) {
        // Written with commit, which writes synchronously, before the activity is built, so its
        // creation already sees the stored URL, frequency and share texts.
        app.getSharedPreferences("radioJanPrefs", Context.MODE_PRIVATE).edit()
                .putString("radioJanPrefsUrl", url).putString("radioJanFreq", "101.5 FM")
                .putString("radioJanShareText", "Listen").putString("shareTextWithTrack", "Listen to %1$s").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dial = activity.findViewById(R.id.volume_spin_view);
    }

    private void openStation() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        server = TestServers.start(0, TestServers.icy(title::get));
        open(TestServers.url(server, "/radio"));
    }

    /** The window drawn, as a screen would: the dial switches the radio only when drawn. */
    private void draw() {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A touch on the dial at degrees from straight down, towards the left. */
    private void touch(int action, int degrees) {
        float cx = dial.getWidth() / 2f;
        float cy = (dial.getHeight() - 8) / 2f; // off_button is 8 px taller than volume_button
        double rad = Math.toRadians(degrees);
        // A point 60 px from the centre: 0 degrees is straight below it, 90 degrees to its left,
        // and 45 degrees gives (cx - 42.4, cy + 42.4).
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                (float) (cx - 60 * Math.sin(rad)), (float) (cy + 60 * Math.cos(rad)), 0);
        dial.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(int from, int to) {
        touch(MotionEvent.ACTION_DOWN, from);
        // Moves in 5-degree steps, so from and to must differ by a multiple of 5 to meet. From 85
        // to 5 the moves are at 85, 80 and so on down to 10, then at 5.
        for (int d = from; d != to; d += Integer.signum(to - from) * 5) {
            touch(MotionEvent.ACTION_MOVE, d);
        }
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
        // The drawing after the gesture is what lets the dial apply it to the radio.
        draw();
    }

    private void tap() {
        // A tap at 45 degrees, with no moves, is the touch that switches the radio on.
        touch(MotionEvent.ACTION_DOWN, 45);
        touch(MotionEvent.ACTION_UP, 45);
        draw();
    }

    private MediaPlayer turnOn() {
        tap();
        // Idling the looper for the prepare time lets preparation finish, so the returned player
        // is already playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StreamMediaPlayer.PREPARE_MS));
        return StreamMediaPlayer.latest;
    }

    private String shownTitle() {
        return ((TextView) activity.findViewById(R.id.current_song_textview)).getText().toString();
    }

    private String share() {
        activity.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser that wraps the send intent holding the text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }


    @Test
    public void mainScreenShowsStoredFrequencyDefaultTitleAndSizedWidgets() {
        open(URL);
        assertEquals("101.5 FM", ((TextView) activity.findViewById(R.id.freq_text)).getText().toString());
        // Nothing has played yet, so the title view holds the default text.
        assertEquals(app.getString(R.string.def_music_txt), shownTitle());
        int shorterSide = Math.min(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        assertEquals(shorterSide, dial.getLayoutParams().width);
        // share_bg is 150x50: the loader gets 10/11 of its width and 6/11 of its height.
        assertEquals(136, activity.findViewById(R.id.loader_view).getLayoutParams().width);
        assertEquals(27, activity.findViewById(R.id.loader_view).getLayoutParams().height);
    }

    @Test
    public void tapTurnsRadioOnWithLoaderUntilPrepared() {
        open(URL);
        View loader = activity.findViewById(R.id.loader_view);
        tap();
        MediaPlayer player = StreamMediaPlayer.latest;
        // Right after the tap the player is still preparing and the loader shows.
        assertEquals(State.PREPARING, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
        assertEquals(View.VISIBLE, loader.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StreamMediaPlayer.PREPARE_MS));
        assertTrue(player.isPlaying());
        // Once prepared, the player plays and the loader is gone.
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void offlineTapToastsAndPutsDialBackToZero() {
        open(URL);
        // A null active network is what makes the app count as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap();
        assertEquals("Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
        // No player is created while offline.
        assertNull(StreamMediaPlayer.latest);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // From 0 again, a second tap gives 30 degrees (step 1), not 60 (step 3).
        tap();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void titleFromStreamIsShownWhilePlaying() throws Exception {
        openStation();
        turnOn();
        // The title served by the local server replaces the default text once the radio plays.
        idleUntil(() -> shownTitle().equals("Jan's Song"));
    }

    @Test
    public void turningDialDownReleasesPlayerAndResetsTitle() throws Exception {
        openStation();
        MediaPlayer player = turnOn();
        idleUntil(() -> shownTitle().equals("Jan's Song"));
        // Turning the dial back from 85 to 5 degrees switches the radio off.
        drag(85, 5);
        // END means the player was released, not only stopped.
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(app.getString(R.string.def_music_txt), shownTitle());
    }

    @Test
    public void dialDragVolumeKeyAndDestroySetMusicVolume() {
        // The volume before the activity opens; destroying it must bring this back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        open(URL);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(15, max);
        // 80 degrees of a 335-degree dial over 15 steps: 3.58, step 4.
        drag(5, 85);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The system applies the key; the dial re-reads the volume 100 ms later: 10 steps, 223 degrees.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The tap then acts on the dial set from the re-read volume of 10 and moves it to 11.
        tap();
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.pause().stop().destroy();
        // Destroying the activity puts back the volume of 3 that was set before it opened.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void shareUsesTitleOnlyForRealTrack() throws Exception {
        openStation();
        // Before anything plays there is no track, so the plain share text is used.
        assertEquals("Listen", share());

        turnOn();
        idleUntil(() -> shownTitle().equals("Jan's Song"));
        // With a real track, the title fills the %1$s of the stored share text.
        assertEquals("Listen to Jan's Song", share());

        // "LINE INPUT" is shown as the title but shared as no track, so the plain text comes back.
        title.set("LINE INPUT");
        drag(85, 5);
        turnOn();
        idleUntil(() -> shownTitle().equals("LINE INPUT"));
        assertEquals("Listen", share());
    }

    @Test
    public void callsPauseAndResumePlayback() throws Exception {
        open(URL);
        MediaPlayer player = turnOn();
        Thread.sleep(1000); // the idle state the listener hears at once resumes after 500 ms
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call pauses playback at once.
        assertEquals(State.PAUSED, shadowOf(player).getState());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Back to idle, playback resumes, though only after a delay, so the test waits for it.
        idleUntil(player::isPlaying);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Answering a call pauses playback as well.
        assertEquals(State.PAUSED, shadowOf(player).getState());

        // Destroyed while playing, the activity no longer listens to calls.
        controller.pause().stop().destroy();
        // The shadow's private registrations are read by reflection, as only they show whether a
        // call listener is still registered.
        Field registrations = ShadowTelephonyManager.class.getDeclaredField("phoneStateRegistrations");
        registrations.setAccessible(true);
        assertTrue(((Map<?, ?>) registrations.get(shadowOf(tm))).isEmpty());
    }

    @Test
    public void backMovesTaskToBackWhilePlayingAndFinishesOtherwise() {
        open(URL);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back with nothing playing closes the app.
        assertTrue(activity.isFinishing());

        open(URL);
        turnOn();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back while playing moves the task to the back so the radio keeps playing.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    /** The needle's target for a waveform whose raw unsigned samples repeat pattern. */
    private int needleFor(Visualizer visualizer, View needle, int... pattern) throws Exception {
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    // The cast keeps only the low 8 bits, so 255 is stored as the byte -1 and
                    // reads back as the unsigned sample 255.
                    waveform[i] = (byte) pattern[i % pattern.length];
                }
                return Visualizer.SUCCESS;
            }
        });
        // A capture delivers the waveform to the app's listener, which sets the needle's target.
        shadowOf(visualizer).triggerDataCapture();
        // The target is a private field of the needle, read by reflection.
        Field dest = needle.getClass().getDeclaredField("destValue");
        dest.setAccessible(true);
        return dest.getInt(needle);
    }

    @Test
    public void needleGetsPeakToPeakSpreadOfWaveform() throws Exception {
        // Granted before the activity opens, so turning the radio on creates and enables a
        // Visualizer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(URL);
        turnOn();
        Visualizer visualizer = DeviceVisualizer.latest;
        assertTrue(visualizer.getEnabled());
        View needle = ((ViewGroup) activity.findViewById(R.id.visualisercontainer_layout)).getChildAt(0);

        // SoundAmplitudeView.setValue(v) aims the needle at 94 * (v - 127) / 127 degrees.
        assertEquals(94 * (0 - 127) / 127, needleFor(visualizer, needle, 128));
        assertEquals(94 * (255 - 127) / 127, needleFor(visualizer, needle, 0, 255));
        assertEquals(94 * (16 - 127) / 127, needleFor(visualizer, needle, 120, 136));
        // The same samples in the other order give the same target, so only the spread counts.
        assertEquals(94 * (16 - 127) / 127, needleFor(visualizer, needle, 136, 120));

        // Off and on again: the earlier Visualizer is released, not only disabled.
        drag(85, 5);
        turnOn();
        // The earlier Visualizer throws when queried, which shows it was released when the radio
        // went off.
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
    }
}
