package com.syrirel.shaftalignment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class RunfUsbStickPluggingReceiver11 extends BroadcastReceiver
{
    private static final String TAG = "libshaftalignmentexe.so" + ": ===RunfUsbStickPluggingReceiver11===";
    // plugging/unplugging intent filters
    private static final String UsbAttached = UsbManager.ACTION_USB_DEVICE_ATTACHED;
    private static final String UsbDetached = UsbManager.ACTION_USB_DEVICE_DETACHED;

    /**
     * The major release, as RunfTools reads it: "11" gives 11 and a dotted release such as
     * "8.1.0" gives 8.
     */
    public static int getAndroidVersionCode()
    {
        return RunfTools.getAndroidVersionCode();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction() == UsbAttached)
        {
            // Attach and detach are acted on only when the parsed release is above 9. Older
            // releases rely on the media mount receiver.
            if (getAndroidVersionCode() > 9)
            {
                Log.v(TAG, "USB pendrive receiver USB ATTACHED");
                // wait for usb detected and mounted
                try { Thread.sleep(3000); } catch(Exception e) { }
                // treat as it handles MOUNTED event
                Log.v(TAG, "USB pendrive receiver USB ATTACHED - treat as MOUNTED");
                RunfUsbStickPluggingActivity11.JPendrivePlugged(true);
            }
        }
        else if(intent.getAction() == UsbDetached)
        {
            if (getAndroidVersionCode() > 9)
            {
                // only handled for Android versions above 9
                Log.v(TAG, "USB pendrive receiver USB DETACHED");
                RunfUsbStickPluggingActivity11.JPendrivePlugged(false);
            }
        }
    }
}
