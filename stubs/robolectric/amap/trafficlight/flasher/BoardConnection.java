/*
 * Stand-in for the USB link to the attached Esp32C3Board. Robolectric's own UsbDeviceConnection
 * shadow cannot hand bulk data back to a reader, so this one replaces it: bulk OUT transfers reach
 * the board, bulk IN transfers return its replies, waiting up to the timeout.
 */
package amap.trafficlight.flasher;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class BoardConnection extends ShadowUsbDeviceConnection {
    @Implementation @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            Esp32C3Board.attached.receive(buffer, offset, length);
            return length;
        }
        try {
            return Esp32C3Board.attached.send(buffer, offset, length, timeout);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Implementation @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
