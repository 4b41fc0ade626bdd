// Replacement for usb-serial-for-android's UsbSerialDriver: not that library's code. A CDC-ACM
// device and its one serial port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver
{
    private final UsbDevice device;
    private final UsbSerialPort port;

    UsbSerialDriver(UsbDevice device, UsbSerialPort port)
    {
        this.device = device;
        this.port = port;
    }

    public UsbDevice getDevice()
    {
        return device;
    }

    public List<UsbSerialPort> getPorts()
    {
        return Collections.singletonList(port);
    }
}
