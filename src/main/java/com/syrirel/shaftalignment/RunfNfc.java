/*
 * Wraps the default NFC adapter in static calls that check availability and switch reader mode on
 * and off for a given activity. Each method looks the adapter up again, and a null adapter counts
 * as unavailable or makes the call a no-op.
 */
package com.syrirel.shaftalignment;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

public class RunfNfc extends org.qtproject.qt5.android.bindings.QtActivity
{

  /**
   * Returns true only when an adapter exists and is currently enabled.
   */
  public static boolean isReaderAvailable(Activity androidActivity)
  {
      // Determine availability of NFC adapter and whether it is currently enabled
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(androidActivity);
      if(nfcAdapter != null)
      {
          return nfcAdapter.isEnabled();
      }
      else
      {
          return false;
      }
  }

  public static void enableReaderMode(Activity androidActivity)
  {
    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(androidActivity);

    // Reader mode is tied to this activity, and the flags OR-ed together below skip the NDEF check
    // and silence platform sounds.
    if (nfcAdapter != null)
    {
        // Enable ReaderMode without NDEF check and with platform sounds disabled
        nfcAdapter.enableReaderMode(androidActivity, new NfcAdapter.ReaderCallback()
        {
            @Override
            public void onTagDiscovered(Tag tag)
            {
            }
        },
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK |
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
    }
  }

  /**
   * Stops the reader mode that enableReaderMode started for the same activity; without an adapter
   * it does nothing.
   */
  public static void disableReaderMode(Activity androidActivity)
  {
    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(androidActivity);

    if (nfcAdapter != null)
    {
      nfcAdapter.disableReaderMode(androidActivity);
    }
  }
}
