/*
 * Stand-in for usb-serial-for-android's CDC-ACM driver, which no registry here serves: a serial port
 * over a device's CDC communication and data interfaces, through Android's USB API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS | 0x01; // host to interface
    private static final int SET_LINE_CODING = 0x20, SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override public UsbDevice getDevice() {
        return device;
    }

    @Override public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface control, data;
        private UsbEndpoint in, out;
        private boolean dtr, rts;

        /**
         * Keeps the last communication interface, data interface and bulk endpoints it sees.
         * Unlike the library, it does not refuse a port that is already open, and it fails on a
         * device without both interfaces.
         */
        @Override public void open(UsbDeviceConnection connection) throws IOException {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = usbInterface;
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) data = usbInterface;
            }
            if (control == null || data == null) throw new IOException("No CDC-ACM interfaces");
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint endpoint = data.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in == null || out == null) throw new IOException("No bulk endpoints");
            if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true))
                throw new IOException("Could not claim the serial interfaces");
            this.connection = connection;
        }

        /**
         * Sends the rate as four little-endian bytes (115200 gives 00 C2 01 00), then stopBits,
         * parity and dataBits as given. The library rejects bad values and maps its stop-bit
         * constants; this stub checks and maps nothing.
         */
        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) stopBits, (byte) parity, (byte) dataBits};
            controlOut(SET_LINE_CODING, 0, coding);
        }

        @Override public void setDTR(boolean value) throws IOException {
            dtr = value;
            controlOut(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override public void setRTS(boolean value) throws IOException {
            rts = value;
            controlOut(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        private void controlOut(int request, int value, byte[] buffer) throws IOException {
            int length = buffer == null ? 0 : buffer.length;
            if (openConnection().controlTransfer(REQUEST_TYPE, request, value, control.getId(), buffer, length, 5000) < 0)
                throw new IOException("Control transfer 0x" + Integer.toHexString(request) + " failed");
        }

        @Override public void write(byte[] bytes, int timeoutMillis) throws IOException {
            for (int offset = 0; offset < bytes.length; ) {
                int written = openConnection().bulkTransfer(out, bytes, offset, bytes.length - offset, timeoutMillis);
                if (written <= 0) throw new IOException("Write failed after " + offset + " of " + bytes.length + " bytes");
                offset += written;
            }
        }

        @Override public int read(byte[] buffer, int timeoutMillis) throws IOException {
            return Math.max(openConnection().bulkTransfer(in, buffer, buffer.length, timeoutMillis), 0);
        }

        @Override public boolean isOpen() {
            return connection != null;
        }

        @Override public void close() throws IOException {
            UsbDeviceConnection open = openConnection();
            connection = null;
            open.releaseInterface(data);
            open.releaseInterface(control);
            open.close();
        }

        private UsbDeviceConnection openConnection() throws IOException {
            if (connection == null) throw new IOException("Port not open");
            return connection;
        }
    }
}
