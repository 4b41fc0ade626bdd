/*
 * Static Java entry points for USB-cable and battery events, each forwarding with no arguments and
 * no state to the native function of matching name; RunfUsbCablePluggingReceiver is the caller.
 */
package com.syrirel.shaftalignment;

import org.qtproject.qt5.android.bindings.QtActivity;

public class RunfUsbCablePluggingActivity extends QtActivity
{
    public static void JUSBCablePluggedToPC()
    {
        CUSBCablePluggedToPC();
    }

    private static native void CUSBCablePluggedToPC();

    public static void JUSBCablePluggedToCharger()
    {
        CUSBCablePluggedToCharger();
    }

    private static native void CUSBCablePluggedToCharger();

    public static void JUSBCableUnPlugged()
    {
        CUSBCableUnPlugged();
    }

    private static native void CUSBCableUnPlugged();

    public static void JBatteryChanged()
    {
        CBatteryChanged();
    }

    private static native void CBatteryChanged();
}
