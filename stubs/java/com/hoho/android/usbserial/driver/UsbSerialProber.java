// Replacement for usb-serial-for-android's UsbSerialProber: not that library's code. It finds the
// attached USB devices that are CDC-ACM serial devices (a communications interface of the ACM
// subclass beside a CDC data interface).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Only CDC-ACM devices come back as drivers, while the library's default prober also matches
 * several vendor-specific serial chips through its probe table.
 */
public class UsbSerialProber
{
    private static final int ACM_SUBCLASS = 2;

    public static UsbSerialProber getDefaultProber()
    {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager)
    {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values())
        {
            UsbInterface control = null;
            UsbInterface data = null;
            for (int i = 0; i < device.getInterfaceCount(); i++)
            {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && usbInterface.getInterfaceSubclass() == ACM_SUBCLASS)
                {
                    control = usbInterface;
                }
                else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                {
                    data = usbInterface;
                }
            }
            if (control != null && data != null)
            {
                drivers.add(new UsbSerialDriver(device, new UsbSerialPort(control, data)));
            }
        }
        return drivers;
    }
}
