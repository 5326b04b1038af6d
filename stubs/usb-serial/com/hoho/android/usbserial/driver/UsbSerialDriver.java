/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver, which no registry here serves: a driver
 * for one attached USB device, with the members that the flasher calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
