/*
 * Same forwarding as RunfUsbStickPluggingActivity, but to CPendrivePlugged11;
 * RunfUsbStickPluggingReceiver11 calls it on USB attach and detach, and a missing native link is
 * only logged.
 */
package com.syrirel.shaftalignment;

import android.util.Log;

import org.qtproject.qt5.android.bindings.QtActivity;

public class RunfUsbStickPluggingActivity11 extends QtActivity
{
    static final String TAG = "libshaftalignmentexe.so" + ": ===RunfUsbStickPluggingActivity11===";

    public static void JPendrivePlugged(boolean isMounted)
    {
        try
        {
            CPendrivePlugged11(isMounted);
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.v(TAG, e.toString());
        }
    }

    private static native void CPendrivePlugged11(boolean isMounted);
}
