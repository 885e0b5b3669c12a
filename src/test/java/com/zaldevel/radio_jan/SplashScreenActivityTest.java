/*
 * Robolectric tests that run SplashScreenActivity against a loopback HTTP server on port 8000
 * serving an XML properties document. They check that the fetched values land in the
 * "radioJanPrefs" shared preferences, that MainActivity is started, and which dialogs appear when
 * the device is offline or the fetch fails. Each test binds the server through start() and then
 * polls with idleUntil, which runs main-looper work between short sleeps until a condition holds.
 * The one server field is shared with the @After method, which closes whatever is still bound so
 * the next test can take port 8000 again.
 */
package com.zaldevel.radio_jan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Needs port 8000 of url_radio_jan_props free: the stand-in station must be stopped. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * Carries every element the splash screen stores; its url and port point back at the test
     * server itself, on the same port 8000.
     */
    private static final String PROPS = "<radio_jan><url>http://127.0.0.1:8000/radio</url><port>8000</port>"
            + "<android_sharing_text>Listen</android_sharing_text><android_sharing_text_with_track>Listen to %1$s</android_sharing_text_with_track>"
            + "<frequency>101.5 FM</frequency></radio_jan>";

    /**
     * Robolectric's application, used to grant permissions, read started activities, look up
     * strings and open the preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stop() {
        // Null when a test never bound a server or dialogAfterFetch already stopped it; stop(0)
        // frees the port at once without waiting on open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Checks the condition before each round, so an already-true condition returns at once;
     * otherwise it runs up to 250 rounds of 20 ms, about 5 s, and the final assert turns a timeout
     * into a clear "timed out" failure.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private SplashScreenActivity start(HttpHandler answer) throws Exception {
        // The server is bound before setup() runs, so it is already listening when the activity's
        // setup begins.
        server = TestServers.start(8000, answer);
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        // Same file name and mode the activity writes to; the tests read each value back with a
        // null default, so a missing key shows as null and an empty value as "".
        return app.getSharedPreferences("radioJanPrefs", Context.MODE_PRIVATE);
    }

    private AlertDialog dialogAfterFetch(HttpHandler answer) throws Exception {
        // Kept by identity so the wait ends only on a new dialog, not on one left over from an
        // earlier call in the same test.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(answer);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // Stopping and clearing the field lets a second call bind port 8000 again and keeps @After
        // from stopping the same server twice.
        server.stop(0);
        server = null;
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startStoresPropertiesAndOpensMainActivityWhenPermissionIsHeld() throws Exception {
        // Holding RECORD_AUDIO up front makes the splash skip the permission request, which the
        // null last request below confirms.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SplashScreenActivity splash = start(TestServers.answer(200, PROPS));
        idleUntil(splash::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals("http://127.0.0.1:8000/radio", prefs().getString("radioJanPrefsUrl", null));
        assertEquals("8000", prefs().getString("radioJanPort", null));
        assertEquals("Listen", prefs().getString("radioJanShareText", null));
        assertEquals("Listen to %1$s", prefs().getString("shareTextWithTrack", null));
        assertEquals("101.5 FM", prefs().getString("radioJanFreq", null));
    }

    @Test
    public void offlineStartShowsNoNetworkDialogUntilCancel() {
        // A null active network makes the device look offline, so the dialog appears during setup
        // with no server and no polling.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_network_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.no_network_msg), shadowOf(dialog).getMessage());

        // The positive button retries; still offline, it yields a fresh dialog object, while the
        // negative button finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertEquals(app.getString(R.string.no_network_title), shadowOf(again).getTitle());

        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unreachableOrUnparsablePropertiesShowErrorDialog() throws Exception {
        AlertDialog notFound = dialogAfterFetch(TestServers.answer(404, "missing"));
        assertEquals(app.getString(R.string.error_title), shadowOf(notFound).getTitle());
        assertEquals(app.getString(R.string.error_msg), shadowOf(notFound).getMessage());

        // A 200 status with truncated XML fails in parsing and gets the same error dialog as the
        // 404.
        AlertDialog broken = dialogAfterFetch(TestServers.answer(200, "<radio_jan><url>"));
        assertNotSame(notFound, broken);
        assertEquals(app.getString(R.string.error_title), shadowOf(broken).getTitle());
    }

    @Test
    public void missingElementsAreStoredEmpty() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only frequency is sent; the other keys are still written, as empty strings rather than
        // left absent.
        SplashScreenActivity splash = start(TestServers.answer(200, "<radio_jan><frequency>99.9</frequency></radio_jan>"));
        idleUntil(splash::isFinishing);
        assertEquals("99.9", prefs().getString("radioJanFreq", null));
        assertEquals("", prefs().getString("radioJanPrefsUrl", null));
        assertEquals("", prefs().getString("shareTextWithTrack", null));
    }

    /** Answers the microphone prompt and returns the container of the MainActivity that opens. */
    private LinearLayout answerPrompt(boolean allow) throws Exception {
        SplashScreenActivity splash = start(TestServers.answer(200, PROPS));
        // Without a prior grant the splash asks for the microphone only after storing the
        // properties, as the frequency check below shows.
        idleUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertEquals("101.5 FM", prefs().getString("radioJanFreq", null));

        // Granting in the application too keeps later permission checks in line with the result
        // passed to the callback.
        if (allow) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        splash.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
        Intent next;
        // Skips started intents that name no explicit component, stopping at the MainActivity
        // intent or at null.
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() == null) {
            // the permission controller's screen
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent the splash actually started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        return main.findViewById(R.id.visualisercontainer_layout);
    }

    @Test
    public void grantOpensMainActivityWithAmplitudeNeedle() throws Exception {
        // Granting leaves one child in the container; denying leaves none.
        assertEquals(1, answerPrompt(true).getChildCount());
    }

    @Test
    public void denialOpensMainActivityWithoutAmplitudeNeedle() throws Exception {
        assertEquals(0, answerPrompt(false).getChildCount());
    }
}
