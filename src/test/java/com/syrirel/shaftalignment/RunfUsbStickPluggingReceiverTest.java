/*
 * Checks that media mount and unmount broadcasts for a storage volume URI become
 * CPendrivePlugged(true) and CPendrivePlugged(false) in QtCoreLog, after confirming the manifest
 * routes both actions to RunfUsbStickPluggingReceiver.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunfUsbStickPluggingReceiverTest
{
    @Test
    public void mountedAndUnmountedSticksReachTheQtCore()
    {
        Application app = RuntimeEnvironment.getApplication();
        Uri stick = Uri.parse("file:///storage/1A2B-3C4D");
        for (String action : new String[] { Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED })
        {
            // Robolectric registers manifest receivers by action alone, so a media intent with its
            // file data is resolved through the manifest and handed to the receiver it names.
            Intent intent = new Intent(action, stick);
            String receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
            assertEquals(RunfUsbStickPluggingReceiver.class.getName(), receiver);
            // The receiver is called directly with the application as context, so the lines follow
            // the loop's order: mounted, then unmounted.
            new RunfUsbStickPluggingReceiver().onReceive(app, intent);
        }
        assertEquals(Arrays.asList("CPendrivePlugged(true)", "CPendrivePlugged(false)"), QtCoreLog.lines());
    }
}
