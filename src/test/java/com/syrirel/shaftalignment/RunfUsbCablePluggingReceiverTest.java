/*
 * Checks that RunfUsbCablePluggingReceiver forwards power and battery broadcasts to QtCoreLog only
 * while the app's process is in the foreground, and that it tells a PC from a charger by the plug
 * type. The helpers send a broadcast and then run the main looper, so registered receivers handle
 * it before the assertions.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunfUsbCablePluggingReceiverTest
{
    Application app = RuntimeEnvironment.getApplication();

    void send(String action)
    {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void battery(int plugged)
    {
        // Sent as a sticky broadcast, so later lookups of the battery state see this plug type.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void powerEventsReachTheQtCoreOnlyInTheForeground()
    {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // In the background, neither the battery change nor the power event produces a line.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(Collections.emptyList(), QtCoreLog.lines());

        // The test changes the same process object it handed to the shadow, so the app now reports
        // foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        send(Intent.ACTION_POWER_CONNECTED);
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        send(Intent.ACTION_POWER_CONNECTED);
        send(Intent.ACTION_POWER_DISCONNECTED);
        // The USB plug type gives the PC call, the battery broadcast gives its own call, and the
        // AC plug type gives the charger call.
        assertEquals(Arrays.asList("CUSBCablePluggedToPC()", "CBatteryChanged()", "CUSBCablePluggedToCharger()", "CUSBCableUnPlugged()"),
                QtCoreLog.lines());
    }
}
