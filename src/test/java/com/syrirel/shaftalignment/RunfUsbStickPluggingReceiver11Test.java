/*
 * Checks that USB device attach and detach broadcasts reach QtCoreLog as CPendrivePlugged11 with
 * true and false, and that an attach adds nothing once the release is set to 8.1.0.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RunfUsbStickPluggingReceiver11Test
{
    @Test
    public void attachedAndDetachedDevicesReachTheQtCore()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // One looper run delivers both broadcasts in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CPendrivePlugged11(true)", "CPendrivePlugged11(false)"), QtCoreLog.lines());
        // Releases up to 9 are left to the media mount receiver, dotted ones too
        ShadowBuild.setVersionRelease("8.1.0");
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at the two earlier lines.
        assertEquals(2, QtCoreLog.lines().size());
    }
}
