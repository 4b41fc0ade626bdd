/*
 * Copies a report file from the shared Download folder onto a removable volume and returns whether
 * it worked. CopyFileToUSB goes ahead only when UsbManager lists an attached USB device, but it
 * builds the target path from the volume name passed in. copyFile then creates the destination
 * folders and file and streams the source into it through FileChannels.
 */
package com.syrirel.shaftalignment;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;

import org.qtproject.qt5.android.bindings.QtActivity;

public class RunfUsb extends QtActivity
{
  private static final String TAG = "libshaftalignmentexe.so:===RunfUsb===";
  private static final String ACTION_USB_PERMISSION = "com.syrirel.shaftalignment.USB_PERMISSION";
  private static boolean bResult = true; //try to copy file as default

  public static boolean CopyFileToUSB(Context context, String usb_device, String FileName)
  {
    // The flag is static, so it is reset here; otherwise a false left by an earlier failed call
    // would be returned after a good copy.
    bResult = true;
    //discover new USB devices detected by OS
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
    Collection<UsbDevice> devices = deviceList.values();
    UsbDevice device = null;
    // The loop leaves device set to the last listed entry, and it stays null only when no USB
    // device is attached.
    for(UsbDevice d : devices)
    {
      device = d;
    }
    if(device != null)
    {
      Log.v(TAG, context.getExternalFilesDir("").getPath());
      //read file path
      File fread = new File("/sdcard/Download/" + FileName);

      //write file path
      File fwrite = new File("/storage/" + usb_device + "/Android/data/com.syrirel.shaftalignment/files/Reports/" + FileName);

      // For example, usb_device "X" and FileName "r.pdf" write to files/Reports/r.pdf under
      // /storage/X/Android/data.
      try
      {
        RunfUsb.copyFile(fread, fwrite);
      }
      catch(IOException e)
      {
        bResult = false;
        e.printStackTrace();        
      }
    }
    else
    {
      bResult = false;
    }
    return bResult;
  }

  public static void copyFile(File src, File dst) throws IOException
  {
    FileChannel inChannel = null;
    FileChannel outChannel = null;

    if (!dst.getParentFile().exists())
    {
      dst.getParentFile().mkdirs(); //create all missing directories in path
    }
    if (!dst.exists())
    {
      dst.createNewFile();
    }
    try
    {
        inChannel = new FileInputStream(src).getChannel();
        outChannel = new FileOutputStream(dst).getChannel();
        // Opening the output stream truncates any older file, and the transfer asks for the
        // source's full size starting at position 0.
        outChannel.transferFrom(inChannel, 0, inChannel.size());
    }
    finally
    {
        // A channel that never opened stays null and is skipped, so a failed open does not also
        // raise a close error.
        if (inChannel != null)
          inChannel.close();
        if (outChannel != null)
          outChannel.close();
    }
  }
}
