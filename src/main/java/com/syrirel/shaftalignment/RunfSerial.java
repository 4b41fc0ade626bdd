/*
 * Opens the first USB serial device found by UsbSerialProber and configures it for 115200 baud, 8
 * data bits, one stop bit and no parity. It then reads one block of up to 16 bytes with a
 * one-second timeout, logs the byte count and closes the port. Each failing step is logged and
 * ends the attempt.
 */
package com.syrirel.shaftalignment;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class RunfSerial
{
  private Activity mActivity;
  private static final String TAG = "libshaftalignmentexe.so: ===USB_SERIAL_TEST===";

  public RunfSerial(Activity activity)
  {
    mActivity = activity;
  }

  public void start()
  {
    // Find all available drivers from attached devices.
    UsbManager usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
    List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
    // With no matching driver there is nothing to open, so start logs and returns.
    if (availableDrivers.isEmpty())
    {
      Log.d(TAG, "No Usb Serial drivers!");
      return;
    }

    // Open a connection to the first available driver.
    UsbSerialDriver driver = availableDrivers.get(0);
    UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
    // A null connection means the device could not be opened; start logs and returns without
    // touching a port.
    if (connection == null)
    {
      Log.d(TAG, "Failed to open device!");
      return; 
    }

    UsbSerialPort port = driver.getPorts().get(0);
    try
    {
      // Open USB device!
      port.open(connection);
      port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

      // Read USB device!
      byte buffer[] = new byte[16];
      // Blocks for up to 1000 ms. numBytesRead tells how many of the 16 buffer bytes were filled,
      // for example 0 when nothing arrived in time.
      int numBytesRead = port.read(buffer, 1000);
      Log.d(TAG, "Read " + numBytesRead + " bytes.");
    }
    catch (IOException e)
    {
      Log.d(TAG, "Exception:" + e.getMessage());
    }
    
    // Close USB device!
    try
    {
      port.close();
    }
    catch (IOException e)
    {
      Log.d(TAG, "Exception:" + e.getMessage());
    }
  }
}
