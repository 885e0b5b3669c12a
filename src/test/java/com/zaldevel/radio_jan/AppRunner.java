/*
 * Drives the app from its launcher activity under Robolectric, following one ordered list of
 * actions. The test method parses the list, then for each entry calls act and then show. act
 * changes the device or the screen and then calls run(ms), which advances the main looper in 50 ms
 * steps, launches every activity that was started, drops those that finished or went to the back,
 * and draws the top one. activities works as a stack whose last entry is what current(), touch,
 * key and show treat as on screen. answered, lastToast and inBackground carry state from one show
 * to the next.
 */
package com.zaldevel.radio_jan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldevel.radio_jan.device.StreamMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host, not project code: starts the app from its launcher under Robolectric and plays a
 * person's actions, given in order in the property "actions", separated by ";":
 * allow | deny | tap ID | drag ID X1 Y1 X2 Y2 | key VOLUME_UP|VOLUME_DOWN|BACK |
 * call RINGING|OFFHOOK|IDLE | network off|on | wait SECONDS.
 * After each it prints what a person would see. Started by the README, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * Used when no "actions" property is given: grant the prompt, tap the dial, let three seconds
     * pass, then share.
     */
    private static final String DEFAULT_ACTIONS = "allow; tap volume_spin_view; wait 3; tap share_button";
    /**
     * Each step sleeps this long in real time and idles the main looper by the same amount, so the
     * wall clock and the looper's clock advance together.
     */
    private static final int STEP_MS = 50;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in the order they were launched; the last entry is the one on screen.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Captured once at construction, so "network on" can put back the same network info that
     * "network off" replaced with null.
     */
    private final NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    private Bitmap screen;
    /**
     * Toast text already printed, so show prints a toast only when the latest text differs from
     * it.
     */
    private String lastToast;
    /**
     * Set when the top activity left by moving its task to the back rather than finishing; show
     * uses it to tell a backgrounded app from a closed one once the stack is empty.
     */
    private boolean inBackground;
    /**
     * The permission request already answered, compared by identity, so the same request is
     * neither answered twice nor printed again as a prompt.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        String[] actions = System.getProperty("actions", DEFAULT_ACTIONS).split(";");
        // Actions before the start (network off) apply to the device the app starts on.
        int first = 0;
        // Only an unbroken run of network actions at the very start is applied before launch; a
        // network action later in the list runs after the app is up.
        while (first < actions.length && actions[first].trim().startsWith("network")) {
            act(actions[first++].trim().split("\\s+"));
        }
        // The manifest's launcher entry decides which activity starts first.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("> start " + launch.getComponent().getShortClassName());
        launch(launch);
        show();
        for (int i = first; i < actions.length; i++) {
            // Empty entries, such as the one after a trailing ";", are skipped without being
            // printed.
            if (actions[i].isBlank()) {
                continue;
            }
            System.out.println("> " + actions[i].trim());
            try {
                // A bad number (NumberFormatException is an IllegalArgumentException), an unknown
                // action, a missing view or an absent prompt is printed and the run goes on; a
                // missing argument or an unknown call state is not caught and ends the run.
                act(actions[i].trim().split("\\s+"));
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.out.println("  cannot: " + e.getMessage());
            }
            show();
        }
        // Activities still open are taken down in launch order when the list is done.
        for (ActivityController<? extends Activity> controller : activities) {
            controller.pause().stop().destroy();
        }
    }

    private void act(String[] a) throws Exception {
        switch (a[0]) {
            case "allow":
            case "deny":
                answerPermission(a[0].equals("allow"));
                break;
            case "tap":
                // Start and end points are equal, so touch sends only a down and an up at the
                // view's centre.
                touch(a[1], 0.5f, 0.5f, 0.5f, 0.5f);
                break;
            case "drag":
                touch(a[1], Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4]), Float.parseFloat(a[5]));
                break;
            case "key":
                key(a[1]);
                break;
            case "call":
                TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                // The state name selects a TelephonyManager constant by reflection: "RINGING"
                // reads CALL_STATE_RINGING.
                shadowOf(tm).setCallState(TelephonyManager.class.getField("CALL_STATE_" + a[1]).getInt(null));
                break;
            case "network":
                // Any word other than "on" removes the active network.
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(a[1].equals("on") ? network : null);
                break;
            case "wait":
                // Seconds may be fractional: "wait 1.5" runs 1500 ms. The return skips the extra
                // settling time that other actions get.
                run((long) (Double.parseDouble(a[1]) * 1000));
                return;
            default:
                throw new IllegalArgumentException("unknown action: " + a[0]);
        }
        // Every other action is followed by 600 ms so the app's reactions, such as prepared
        // players or started activities, show up before show prints.
        run(600);
    }

    /** Time passes: the main looper runs, started activities open, the screen is drawn. */
    private void run(long ms) throws InterruptedException {
        // The time is used in whole steps, rounded up: 600 ms gives 12 steps, 1 ms gives one, 0
        // gives none.
        for (long t = 0; t < ms; t += STEP_MS) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Intent started;
            // Every intent started during the step is drained and handed to launch, which may
            // itself run a step.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                launch(started);
            }
            // The loop walks a copy because finished or backgrounded controllers are removed from
            // activities inside it.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                Activity activity = controller.get();
                // A finishing activity is also destroyed; one whose task moved to the back is only
                // paused and stopped, and that case alone leaves inBackground true.
                if (activity.isFinishing() || shadowOf(activity).isTaskMovedToBack()) {
                    inBackground = !activity.isFinishing();
                    controller.pause().stop();
                    if (activity.isFinishing()) {
                        controller.destroy();
                    }
                    activities.remove(controller);
                }
            }
            // Only the top activity is drawn, as only it would be on screen.
            Activity current = current();
            if (current != null) {
                draw(current.getWindow().getDecorView());
            }
        }
    }

    private void launch(Intent intent) throws InterruptedException {
        // A share chooser is printed with the text of the send intent it wraps instead of being
        // opened.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\", text to share: " + send.getStringExtra(Intent.EXTRA_TEXT));
        } else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            // The activity below is paused, as it would be when another one covers it.
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).pause();
            }
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // setup takes the new activity through creation to resumed and visible before it joins
            // the stack.
            activities.add(Robolectric.buildActivity(cls, intent).setup());
            // One step lets the new activity lay out and draw before the caller goes on.
            run(STEP_MS);
        } else if (!"org.robolectric.permissioncontroller".equals(intent.getPackage())) {
            System.out.println("  started " + intent);
        }
    }

    private Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private void draw(View view) {
        // A view that has not been laid out has zero size and is not drawn.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // The bitmap is reused while the window keeps its size and is replaced only when the size
        // changes.
        if (screen == null || screen.getWidth() != view.getWidth() || screen.getHeight() != view.getHeight()) {
            screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // Drawing matters beyond the picture: as MainActivityTest notes, the dial switches the
        // radio only once it has been drawn.
        view.draw(new Canvas(screen));
    }

    private void answerPermission(boolean allow) {
        Activity activity = current();
        // Only the top activity's latest request counts; answering when it was already answered,
        // or when there is none, is reported as an error.
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            throw new IllegalStateException("no permission prompt is showing");
        }
        answered = request;
        // Every permission in the request gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            // Granting comes before the result is delivered, so hasPermissions checks made from
            // the callbacks already see the permission.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The result goes straight to the activity, as the system would deliver it after the
        // person answers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** A touch at fractions of the view's size: down, moves in small steps, up. */
    private void touch(String idName, float x1, float y1, float x2, float y2) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A showing dialog receives the touch instead of the activity behind it.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // getIdentifier gives 0 for a name not in the app, so the name is then looked up among the
        // platform's ids, such as button1 and button2 printed for dialog buttons.
        View view = root.findViewById(id != 0 ? id : app.getResources().getIdentifier(idName, "id", "android"));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // A tap has no moves; a drag is spread over 20 moves.
        int steps = x1 == x2 && y1 == y2 ? 0 : 20;
        for (int i = 0; i <= steps + 1; i++) {
            // For a drag, i = 0 is the down at f = 0, i = 1 to 20 are moves with f = i / 20, and i
            // = 21 is the up at f = 1. For a tap, i = 0 is the down and i = 1 the up, both at f =
            // 0.
            float f = Math.min(i, steps) / (float) Math.max(steps, 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Points are fractions of the view's size offset by its place in the window: 0.5, 0.5
            // on a 200 by 100 view at (10, 40) gives (110, 90).
            float x = at[0] + view.getWidth() * (x1 + (x2 - x1) * f);
            float y = at[1] + view.getHeight() * (y1 + (y2 - y1) * f);
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            // Only drags let 50 ms pass between events; a tap's down and up arrive together.
            if (steps > 0) {
                run(STEP_MS);
            }
        }
    }

    private void key(String name) {
        // A name such as VOLUME_UP becomes KEYCODE_VOLUME_UP.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        Activity activity = current();
        // The down event's return value tells whether the app consumed the key.
        boolean used = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // The system changes the volume for a volume key that the app leaves unconsumed.
        if (!used && (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    code == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        }
    }

    /** Prints what a person would see now. */
    private void show() {
        Activity activity = current();
        if (activity == null) {
            // With no activity left, inBackground tells a backgrounded app from a closed one.
            System.out.println(inBackground ? "  screen: home, the app runs in the background" : "  screen: home, the app is closed");
        } else {
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("  screen: " + activity.getClass().getSimpleName() + " " + texts);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // A request stays printed as a prompt until answerPermission records it in answered.
            if (request != null && request != answered) {
                System.out.println("  permission prompt: " + String.join(", ", request.requestedPermissions));
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            // The labels (button1) and (button2) are the platform ids a tap action can use for the
            // positive and negative buttons.
            System.out.println("  dialog: \"" + shadowOf(dialog).getTitle() + "\" \"" + shadowOf(dialog).getMessage() + "\" buttons: "
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " (button1), " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " (button2)");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("  toast: " + toast);
        }
        // Stored even when null, so a later toast with any text is printed.
        lastToast = toast;
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        System.out.println("  music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                + ", stream: " + stream());
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so none of its texts are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Texts appear in depth-first layout order, each in quotes.
            texts.add("\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String stream() {
        if (StreamMediaPlayer.latest == null) {
            return "none";
        }
        // The shadow's state is printed in lower case, such as "preparing" or "paused", with
        // "started" shown as "playing".
        String state = shadowOf(StreamMediaPlayer.latest).getState().toString().toLowerCase();
        return state.equals("started") ? "playing" : state;
    }
}
