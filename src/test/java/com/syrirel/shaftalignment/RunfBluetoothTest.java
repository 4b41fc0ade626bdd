/*
 * Runs each RunfBluetooth helper against Robolectric's Bluetooth adapter and checks the adapter's
 * state after it: power, name, discovery, the settings screen, bonded devices, the PIN and
 * bonding. BLUETOOTH_CONNECT and BLUETOOTH_SCAN are granted first, since on newer Android versions
 * the adapter calls need them.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.provider.Settings;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunfBluetoothTest
{
    @Test
    public void adapterIsSwitchedNamedAndDevicesBonded()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();

        RunfBluetooth.enableBluetooth(activity);
        assertTrue(RunfBluetooth.isBluetoothEnabled(activity));
        RunfBluetooth.disableBluetooth(activity);
        assertFalse(RunfBluetooth.isBluetoothEnabled(activity));
        RunfBluetooth.setBluetoothName(activity, "ALIGN-1");
        assertEquals("ALIGN-1", adapter.getName());
        // Discovery is started directly on the adapter, so only the helper's cancel can stop it.
        adapter.startDiscovery();
        RunfBluetooth.cancelDiscovery(activity);
        assertFalse(adapter.isDiscovering());

        RunfBluetooth.openBluetoothSettings(activity);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The helpers take the address as a string; the device made here for that address is the
        // one they are expected to act on.
        BluetoothDevice sensor = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(sensor));
        Set<BluetoothDevice> bonded = RunfBluetooth.getBondedDevices(activity);
        assertEquals(Collections.singleton(sensor), bonded);
        RunfBluetooth.setDevicePin(activity, "00:11:22:AA:BB:CC", "1234");
        assertArrayEquals("1234".getBytes(), shadowOf(sensor).getPin());
        // Makes the adapter report that bonding succeeded, so createBond leaves the device in the
        // bonded state.
        shadowOf(sensor).setCreatedBond(true);
        RunfBluetooth.createBond(activity, "00:11:22:AA:BB:CC");
        assertEquals(BluetoothDevice.BOND_BONDED, sensor.getBondState());
    }
}
