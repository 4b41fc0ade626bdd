/*
 * Exposes static Bluetooth helpers that each fetch the default adapter from the BluetoothManager
 * system service of the passed Context and forward a single call to it. No state is kept between
 * calls, so the helpers can be called in any order. Pairing with a known device is done through
 * setDevicePin and createBond, which both resolve the device from its MAC address string.
 */
package com.syrirel.shaftalignment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Set;

public class RunfBluetooth extends org.qtproject.qt5.android.bindings.QtActivity
{
  private static final String TAG = "libshaftalignmentexe.so: ===RunfBluetooth===";

  /**
   * Empty constructor, because all helpers are static and need no instance.
   */
  public RunfBluetooth()
  {
  }

  public static void cancelDiscovery(Context context)
  {
    BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    mBluetoothAdapter.cancelDiscovery();
  }

  public static void setBluetoothName(Context context, String deviceName)
  {
    BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    mBluetoothAdapter.setName(deviceName);
  }

  /**
   * Opens the system Bluetooth settings screen through an intent. Any exception raised while
   * starting it is logged at verbose level and swallowed, so the caller gets no sign of failure.
   */
  public static void openBluetoothSettings(Context context)
  {
    try
    {
      Intent bluetoothSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
      context.startActivity(bluetoothSettingsIntent);
    }
    catch(Exception e)
    {
      Log.v(TAG, "CANNOT START SYSTEM BLUETOOTH: " + e.toString());
    }
  }

  public static boolean isBluetoothEnabled(Context context)
  {
    BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    return mBluetoothAdapter.isEnabled();
  }

  public static void disableBluetooth(Context context)
  {
    BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    mBluetoothAdapter.disable();
  }

  public static void enableBluetooth(Context context)
  {
    BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    mBluetoothAdapter.enable();
  }

  /**
   * Returns the adapter's set of paired devices as the adapter reports it.
   */
  public static Set<BluetoothDevice> getBondedDevices(Context context)
  {
    BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    return mBluetoothAdapter.getBondedDevices();
  }

  /**
   * The PIN string is encoded as UTF-8 bytes before it is handed to the device. The mac argument
   * goes unchanged to getRemoteDevice, which looks the device up by its hardware address.
   */
  public static void setDevicePin(Context context, String mac, String pin)
  {
    BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
    device.setPin(pin.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Starts pairing with the device at the given MAC address; the boolean result of createBond is
   * not passed back to the caller.
   */
  public static void createBond(Context context, String mac)
  {
    BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
    device.createBond();
  }
}
