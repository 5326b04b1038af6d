/*
 * Stand-in for usb-serial-for-android's UsbSerialProber, which no registry here serves: finds the
 * attached devices that have a CDC-ACM serial interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches only a communication interface of subclass 2, not the vendor and product table of the
 * library's default prober.
 */
public final class UsbSerialProber {
    private static final int ACM_SUBCLASS = 2;

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                        && device.getInterface(i).getInterfaceSubclass() == ACM_SUBCLASS) {
                    drivers.add(new CdcAcmSerialDriver(device));
                    break;
                }
            }
        }
        return drivers;
    }
}
