/*
 * Stand-in for usb-serial-for-android's UsbSerialPort, which no registry here serves: one serial
 * port of a driver, with the members that the flasher calls. The constants are the CDC line coding
 * values that setParameters sends.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int STOPBITS_1 = 0;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void write(byte[] data, int timeoutMillis) throws IOException;

    /** Returns the number of bytes read, 0 when nothing came within the timeout. */
    int read(byte[] buffer, int timeoutMillis) throws IOException;

    boolean isOpen();

    void close() throws IOException;
}
