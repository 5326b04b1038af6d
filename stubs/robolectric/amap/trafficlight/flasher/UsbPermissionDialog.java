/*
 * Stand-in for Android's USB permission dialog, which Robolectric leaves out of UsbManager: the user
 * allows the request, so the permission is granted and the app's PendingIntent is sent with the
 * device and EXTRA_PERMISSION_GRANTED, as Android does.
 */
package amap.trafficlight.flasher;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
        grantPermission(device);
        intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }
}
