/*
 * Forwards a pendrive mounted or unmounted flag to native code; if the native function is not
 * linked, the UnsatisfiedLinkError is logged and the event dropped instead of reaching the
 * receiver.
 */
package com.syrirel.shaftalignment;

import android.util.Log;

import org.qtproject.qt5.android.bindings.QtActivity;

public class RunfUsbStickPluggingActivity extends QtActivity
{
    static final String TAG = "libshaftalignmentexe.so" + ": ===RunfUsbStickPluggingActivity===";

    public static void JPendrivePlugged(boolean isMounted)
    {
        try
        {
            CPendrivePlugged(isMounted);
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.v(TAG, e.toString());
        }
    }

    private static native void CPendrivePlugged(boolean isMounted);
}
