/*
 * Checks RunfUsb.CopyFileToUSB, which copies a file from /sdcard/Download into the Reports folder
 * under the app's own data folder on a named storage volume. The call returns false while no USB
 * device is attached and when the source file is absent. The test writes to real host paths and
 * removes them again in its finally block.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunfUsbTest
{
    /**
     * Deletes children first because a folder must be empty before it can be removed; listFiles
     * gives null for a plain or missing file, which ends the recursion.
     */
    static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    @Test
    public void reportIsCopiedToTheSticksReportsFolderOnlyWithADevice() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File download = new File("/sdcard/Download");
        // null when /sdcard already existed, so cleanup deletes it only if this test created it.
        File madeSdcard = new File("/sdcard").exists() ? null : new File("/sdcard");
        File volume = new File("/storage/RUNFTEST-1");
        File source = new File(download, "runf-usb-test.pdf");
        try
        {
            download.mkdirs();
            Files.write(source.toPath(), "report".getBytes(StandardCharsets.UTF_8));
            assertFalse(RunfUsb.CopyFileToUSB(app, "RUNFTEST-1", source.getName()));

            // Attaching the device built by RunfSerialTest.cdcAcmDevice lets the same call
            // succeed.
            shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(RunfSerialTest.cdcAcmDevice(), true);
            assertTrue(RunfUsb.CopyFileToUSB(app, "RUNFTEST-1", source.getName()));
            File copy = new File(volume, "Android/data/com.syrirel.shaftalignment/files/Reports/" + source.getName());
            assertEquals("report", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
            assertFalse(RunfUsb.CopyFileToUSB(app, "RUNFTEST-1", "missing.pdf"));
        }
        finally
        {
            source.delete();
            deleteTree(volume);
            if (madeSdcard != null) deleteTree(madeSdcard);
        }
    }
}
