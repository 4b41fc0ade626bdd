/*
 * Checks that RunfNfc sees a reader only when NFC hardware exists, the NFC feature is declared and
 * the adapter is on, and that reader mode then switches on and off. The hardware flag is static in
 * ShadowNfcAdapter, so the test sets it both ways itself.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class RunfNfcTest
{
    @Test
    public void readerIsAvailableOnlyWhenPresentAndOnAndItsModeSwitches()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertFalse(RunfNfc.isReaderAvailable(activity));
        // With no hardware, enabling reader mode must return without throwing.
        RunfNfc.enableReaderMode(activity);

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The adapter exists only once the hardware flag and the feature are both set.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(false);
        assertFalse(RunfNfc.isReaderAvailable(activity));
        shadowOf(adapter).setEnabled(true);
        assertTrue(RunfNfc.isReaderAvailable(activity));

        RunfNfc.enableReaderMode(activity);
        assertTrue(shadowOf(adapter).isInReaderMode());
        RunfNfc.disableReaderMode(activity);
        assertFalse(shadowOf(adapter).isInReaderMode());
    }
}
