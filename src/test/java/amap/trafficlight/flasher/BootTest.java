/*
 * Exercises boot auto-start in two ways. Launcher taps the switch and the overlay button and
 * simulates a reboot, while the last two tests call BootReceiver's static setEnabled and isEnabled
 * and its onReceive directly. After boot the app either opens MainActivity, when drawing over
 * other apps is allowed, or posts a notification whose tap opens it.
 */
package amap.trafficlight.flasher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The boot setting, and what BootReceiver does after boot. */
@RunWith(RobolectricTestRunner.class)
public final class BootTest {
    private final Launcher launcher = new Launcher();
    private final Application application = RuntimeEnvironment.getApplication();

    @Test public void switchStoresAutoStartAndAsksForNotifications() throws Exception {
        launcher.start(null);
        String on = launcher.step("开机自动启动");
        assertTrue(BootReceiver.isEnabled(application));
        // Turning the switch on shows a status line starting "Android 10 " right under it and a
        // button for the overlay permission, and the request checked next must ask for
        // POST_NOTIFICATIONS alone.
        assertTrue(on, on.contains("[开机自动启动: on]\nAndroid 10 ") && on.contains("[允许开机打开界面]"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(launcher.app.get()).getLastRequestedPermission().requestedPermissions);
        // Launcher answers the overlay settings intent this tap starts by granting the overlay and
        // restarting the activity, so the allow button is gone afterwards.
        String allowed = launcher.step("允许开机打开界面");
        assertFalse(allowed, allowed.contains("[允许开机打开界面]"));
        String off = launcher.step("开机自动启动");
        assertFalse(BootReceiver.isEnabled(application));
        // The status line must read differently in all three states: on without the overlay, on
        // with it, and off.
        assertEquals(3, new HashSet<>(Arrays.asList(bootStatus(on), bootStatus(allowed), bootStatus(off))).size());
    }

    private static String bootStatus(String screen) {
        // Takes the line right after the switch line, because the class o[nf]+ matches both "on"
        // and "off"; without a switch line, index 1 throws.
        return screen.split("\\[开机自动启动: o[nf]+]\n")[1].split("\n")[0];
    }

    @Test public void afterBootTheAppOpensWhenItMayDrawOverOthers() throws Exception {
        launcher.start(null);
        launcher.step("开机自动启动");
        launcher.step("允许开机打开界面");
        String screen = launcher.step("reboot");
        assertTrue(screen, screen.startsWith("(MainActivity started after boot)\n") && !screen.contains("[notification]"));
    }

    @Test public void afterBootATappedNotificationOpensTheApp() throws Exception {
        launcher.start(null);
        launcher.step("开机自动启动");
        String screen = launcher.step("reboot");
        // No activity runs after this reboot, so the screen holds only the reboot note and the
        // notification.
        assertTrue(screen, screen.equals("(no activity started after boot)\n[notification] 信号灯固件烧录 · 点此打开烧录工具\n"));
        screen = launcher.step("点此打开烧录工具");
        assertTrue(screen, screen.contains("[开机自动启动: on]") && !screen.contains("[notification]"));
    }

    @Test public void nothingHappensWithAutoStartOffOrForAnotherAction() throws Exception {
        launcher.start(null);
        assertEquals("(no activity started after boot)\n", launcher.step("reboot"));
        BootReceiver.setEnabled(application, true);
        // Even with auto-start on, the locked-boot action must start nothing and post nothing.
        new BootReceiver().onReceive(application, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test public void turningAutoStartOffRemovesThePostedNotification() {
        BootReceiver.setEnabled(application, true);
        new BootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, notifications().getActiveNotifications().length);
        BootReceiver.setEnabled(application, false);
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    private NotificationManager notifications() {
        return application.getSystemService(NotificationManager.class);
    }
}
