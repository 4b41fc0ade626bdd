/*
 * Maps storage mount and unmount broadcasts to RunfUsbStickPluggingActivity.JPendrivePlugged with
 * true or false, logging each one; any other action is ignored.
 */
package com.syrirel.shaftalignment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RunfUsbStickPluggingReceiver extends BroadcastReceiver
{
    private static final String TAG = "libshaftalignmentexe.so" + ": ===RunfUsbStickPluggingReceiver===";
    // plugging/unplugging intent filters
    private static final String UsbMounted   = Intent.ACTION_MEDIA_MOUNTED;
    private static final String UsbUnmounted = Intent.ACTION_MEDIA_UNMOUNTED;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction() == UsbMounted)
        {
            Log.v(TAG, "USB pendrive receiver MOUNTED");
            // Only the mount state is passed on; which volume was mounted is not read from the
            // intent.
            RunfUsbStickPluggingActivity.JPendrivePlugged(true);
        }
        else if(intent.getAction() == UsbUnmounted)
        {
            Log.v(TAG, "USB pendrive receiver UNMOUNTED");
            RunfUsbStickPluggingActivity.JPendrivePlugged(false);
        }
    }
}
