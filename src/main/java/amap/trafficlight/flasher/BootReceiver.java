/*
 * Handles the boot-completed broadcast. When the auto-start preference is on, it either launches
 * MainActivity directly or posts a tap-to-open notification that leads to the same activity. The
 * static helpers share one preference file and one notification id, so turning auto start off with
 * setEnabled also removes any notification posted here.
 */
package amap.trafficlight.flasher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/** After boot, opens the app or posts a notification for it when auto start is enabled. */
public final class BootReceiver extends BroadcastReceiver {
@Override public void onReceive(Context context, Intent intent) {
// Other actions and a missing preference both stop here, so nothing happens unless
// setEnabled(true) ran earlier.
if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !isEnabled(context))
return;
Intent launch = new Intent(context, MainActivity.class)
.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
// The direct launch happens only when canOpenApp holds. Otherwise the notification path runs, and
// it is skipped entirely if the user has turned notifications off.
if (canOpenApp(context)) context.startActivity(launch);
else {
NotificationManager manager = context.getSystemService(NotificationManager.class);
if (!manager.areNotificationsEnabled()) return;
// The channel is created again on each boot, and the notification below must use the same CHANNEL
// id.
manager.createNotificationChannel(new NotificationChannel(CHANNEL, "开机启动",
NotificationManager.IMPORTANCE_DEFAULT));
PendingIntent action = PendingIntent.getActivity(context, 0, launch,
PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
// A fixed NOTIFICATION_ID means a later post replaces this one and cancelNotification can remove
// it.
manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL)
.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("信号灯固件烧录")
.setContentText("点此打开烧录工具").setContentIntent(action).setAutoCancel(true).build());
}
}

private static final String PREFERENCES = "startup";
private static final String AUTO_START = "auto_start";
private static final String CHANNEL = "boot_start";
private static final int NOTIFICATION_ID = 1;

static boolean isEnabled(Context context) {
return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(AUTO_START, false);
}

static void setEnabled(Context context, boolean enabled) {
context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(AUTO_START, enabled).apply();
if (!enabled) cancelNotification(context);
}

static boolean canOpenApp(Context context) {
// Before Q this is always true; from Q on it also requires the overlay permission.
return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context);
}

static void cancelNotification(Context context) {
context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
}
}
