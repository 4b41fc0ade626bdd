/*
 * Turns power-connect, power-disconnect and battery-change broadcasts into native notifications,
 * but only while this app's process is in the foreground. On connect it reads the sticky battery
 * status to tell a USB host link from a mains charger and calls the matching
 * RunfUsbCablePluggingActivity method. Disconnect and battery change are forwarded directly, and
 * any other action is ignored.
 */
package com.syrirel.shaftalignment;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.List;

public class RunfUsbCablePluggingReceiver extends BroadcastReceiver
{
    private static final String TAG = "libshaftalignmentexe.so" + ": ===RunfUsbCablePluggingReceiver===";
    // plugging/unplugging intent filters
    private static final String UsbCablePlugged   = Intent.ACTION_POWER_CONNECTED;
    private static final String UsbCableUnPlugged = Intent.ACTION_POWER_DISCONNECTED;
    private static final String BatteryChanged    = Intent.ACTION_BATTERY_CHANGED;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Events that arrive while the app is in the background are dropped, not queued.
        if (isAppOnForeground(context) == true) 
        {
            if(intent.getAction() == UsbCablePlugged)
            {
                // With a null receiver nothing is registered; the call only returns the last
                // sticky battery broadcast, whose plugged extra names the power source.
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Only USB and AC sources are forwarded; a wireless source, or the -1 default when
                // the extra is absent, sends nothing.
                if(plugged == BatteryManager.BATTERY_PLUGGED_USB)
                {
                    RunfUsbCablePluggingActivity.JUSBCablePluggedToPC();
                }
                else if(plugged == BatteryManager.BATTERY_PLUGGED_AC)
                {
                    RunfUsbCablePluggingActivity.JUSBCablePluggedToCharger();
                }
            }
            else if(intent.getAction() == UsbCableUnPlugged)
            {
                RunfUsbCablePluggingActivity.JUSBCableUnPlugged();
            }
            else if(intent.getAction() == BatteryChanged)
            {
                RunfUsbCablePluggingActivity.JBatteryChanged();
            }
        }
    }

    /**
     * Returns true only when a running process named exactly like the package has foreground
     * importance; a null process list counts as background.
     */
    private boolean isAppOnForeground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
        {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                appProcess.processName.equals(packageName))
            {
                return true;
            }
        }
        return false;
    }
}
