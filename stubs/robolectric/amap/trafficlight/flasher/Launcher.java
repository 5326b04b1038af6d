/*
 * Stand-in for the phone's launcher and its user, run by Robolectric (not picked up by a plain
 * `mvn test`):
 *   mvn -q test -Dtest=Launcher -Dsteps="刷新 USB 设备;检测芯片"
 * It grants the install-time permission that the manifest declares, plugs an Esp32C3Board in
 * (-Dboard.flashMb, default 4; -Dboard.secureBoot=true) and starts MainActivity as the home screen
 * does. Each step then taps the first visible button, switch, dialog button or notification whose
 * text contains it, answers the file picker ("pick <path>"), or restarts the device ("reboot").
 * After each step it waits until the app is idle and prints the screen. The tests share its helpers.
 */
package amap.trafficlight.flasher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    private static final long IDLE_LIMIT_MILLIS = 120_000;
    ActivityController<MainActivity> app;

    @Test public void run() throws InterruptedException {
        start(new Esp32C3Board(Integer.getInteger("board.flashMb", 4), Boolean.getBoolean("board.secureBoot")));
        System.out.println(screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step.trim());
            System.out.println(step(step.trim()));
        }
    }

    /** Installs and starts the app with the board (or none) plugged in. */
    void start(Esp32C3Board board) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        Robolectric.setupContentProvider(PickedFileProvider.class, PickedFileProvider.AUTHORITY);
        if (board != null) plug(board);
        open(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    /** Plugs the board into the phone's USB port. */
    void plug(Esp32C3Board board) {
        Esp32C3Board.attached = board;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(board.device, false);
    }

    /** Performs one step, waits until the app is idle and returns the screen. */
    String step(String step) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        String happened = "";
        if (step.equals("reboot")) {
            if (app != null) app.pause().stop().destroy();
            app = null;
            shadowOf(application).clearNextStartedActivities();
            // Unlike a real reboot, this keeps the same process, so static fields and the plugged
            // board survive, and LOCKED_BOOT_COMPLETED, which Android sends first on direct-boot
            // devices, never arrives.
            application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(application).getNextStartedActivity();
            if (started != null) open(started);
            happened = started != null ? "(MainActivity started after boot)\n" : "(no activity started after boot)\n";
        } else if (step.startsWith("pick ")) {
            ShadowActivity.IntentForResult picker = shadowOf(app.get()).getNextStartedActivityForResult();
            if (picker == null || !Intent.ACTION_OPEN_DOCUMENT.equals(picker.intent.getAction()))
                throw new IllegalStateException("No file picker is open");
            shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().setData(PickedFileProvider.uriFor(new File(step.substring(5).trim()))));
        } else {
            tap(step);
            Intent started = app == null ? null : shadowOf(app.get()).peekNextStartedActivity();
            if (started != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                // The user allows the overlay in the system's setting and goes back to the app.
                shadowOf(app.get()).getNextStartedActivity();
                // Where the system would leave this choice to the user, the overlay is always
                // allowed.
                ShadowSettings.setCanDrawOverlays(true);
                app.pause().stop().restart().resume();
            }
        }
        idle();
        return happened + screen();
    }

    private void tap(String label) {
        Application application = RuntimeEnvironment.getApplication();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<View> views = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            views.add(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
            views.add(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        } else if (app != null) {
            collect(app.get().getWindow().getDecorView(), views);
        }
        for (View view : views) {
            if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().contains(label)) {
                if (view.isEnabled()) view.performClick();
                return;
            }
        }
        for (Notification notification : shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(label)) {
                shadowOf(application).clearNextStartedActivities();
                try {
                    notification.contentIntent.send();
                } catch (android.app.PendingIntent.CanceledException canceled) {
                    throw new IllegalStateException(canceled);
                }
                // The old activity is always destroyed and a new one built from the started
                // intent, whatever its flags say, whereas Android could deliver that intent to the
                // running activity instead.
                if (app != null) app.pause().stop().destroy();
                open(shadowOf(application).getNextStartedActivity());
                return;
            }
        }
        throw new IllegalArgumentException("Nothing to tap: " + label);
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    private void open(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the app's operation has finished, printing its progress meanwhile. */
    void idle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + IDLE_LIMIT_MILLIS;
        String progress = progress();
        while (true) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String now = progress();
                if (!now.equals(progress)) System.out.println("  ... " + (progress = now));
            }
            if (app == null || !ReflectionHelpers.<Boolean>getField(app.get(), "busy")) return;
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("The app is still busy");
            Thread.sleep(10);
        }
    }

    private String progress() {
        if (app == null || app.get().isDestroyed()) return "";
        return ReflectionHelpers.<TextView>getField(app.get(), "operationStatus").getText() + " "
                + ReflectionHelpers.<TextView>getField(app.get(), "progressText").getText();
    }

    /** What the screen shows: texts, buttons, the switch, an open dialog and posted notifications. */
    String screen() {
        StringBuilder out = new StringBuilder();
        List<View> views = new ArrayList<>();
        if (app != null) collect(app.get().getWindow().getDecorView(), views);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog] ").append(shadowOf(dialog).getTitle()).append('\n').append(shadowOf(dialog).getMessage()).append('\n');
            collect(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), views);
            collect(dialog.getButton(DialogInterface.BUTTON_POSITIVE), views);
        }
        for (View view : views) {
            if (!view.isShown()) continue;
            if (view instanceof Switch) {
                out.append("[").append(((Switch) view).getText()).append(((Switch) view).isChecked() ? ": on]\n" : ": off]\n");
            } else if (view instanceof Button) {
                out.append("[").append(((Button) view).getText()).append(view.isEnabled() ? "]\n" : "] (disabled)\n");
            } else if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof Spinner) {
                out.append("<").append(((Spinner) view).getSelectedItem()).append(">\n");
            }
        }
        for (Notification notification : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.append("[notification] ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" · ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }
}
