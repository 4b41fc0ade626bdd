/*
 * Robolectric tests for RunfWiFi against the shadowed WifiManager and ConnectivityManager: network
 * callbacks, the Wi-Fi settings panel, saved network configurations, scans, connection details,
 * and how supplicant states map to RunfWiFi's status codes. Each test starts a fresh activity with
 * Wi-Fi on, calls RunfWiFi, and reads back the shadow's state or the broadcasts and activities the
 * app produced.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RunfWiFiTest
{
    Activity activity;
    WifiManager wifi;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wifi = activity.getSystemService(WifiManager.class);
        // Wi-Fi starts enabled; tests that need it off switch it off themselves.
        wifi.setWifiEnabled(true);
    }

    WifiConfiguration saved(String ssid)
    {
        // Saved configurations keep the SSID in double quotes, so the lookup quotes the name; it
        // gives null when no network matches.
        return wifi.getConfiguredNetworks().stream().filter(c -> c.SSID.equals("\"" + ssid + "\"")).findFirst().orElse(null);
    }

    long scansAnnounced()
    {
        // Counts the scan-result broadcasts sent on the application since the test began.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction())).count();
    }

    @Test
    public void networkChangesReachTheQtCore()
    {
        RunfWiFi.monitorNetworkUsage(activity);
        // The test takes the single callback that monitorNetworkUsage registered and drives it by
        // hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(1));
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), ShadowNetworkCapabilities.newInstance());
        callback.onLost(ShadowNetwork.newInstance(1));
        // Available, capabilities changed and lost each give one CNetworkStatusChanged() line.
        assertEquals(Collections.nCopies(3, "CNetworkStatusChanged()"), QtCoreLog.lines());
    }

    @Test
    public void wifiPanelOpensOnlyWhenTheStateAsksForIt()
    {
        // The panel opens only when the requested state differs from the current one;
        // getNextStartedActivity takes each started activity off, so null means nothing was
        // started.
        RunfWiFi.enableWiFi(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        RunfWiFi.disableWiFi(activity);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
        wifi.setWifiEnabled(false);
        RunfWiFi.disableWiFi(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        RunfWiFi.enableWiFi(activity);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void networksAreConnectedReusedAndForgotten()
    {
        RunfWiFi.connectToWiFi(activity, "Wep", "wepkey", "wep");
        RunfWiFi.connectToWiFi(activity, "Psk", "secret", "PSK");
        RunfWiFi.connectToWiFi(activity, "Open", "", "none");
        // WEP uses the WEP104 group cipher with the key quoted in slot 0, PSK stores the quoted
        // password under WPA_PSK, and none allows no key management.
        assertTrue(saved("Wep").allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104));
        assertEquals("\"wepkey\"", saved("Wep").wepKeys[0]);
        assertEquals("\"secret\"", saved("Psk").preSharedKey);
        assertTrue(saved("Psk").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(saved("Open").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The network enabled last is the one connected last.
        assertEquals(saved("Open").networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // Connecting again to a saved SSID reuses its entry: the count stays 3 and the enabled ID
        // is the existing one.
        RunfWiFi.connectToWiFi(activity, "Psk", "other", "PSK");
        assertEquals(3, RunfWiFi.getConfiguredNetworks(activity).size());
        assertEquals(saved("Psk").networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // Forgetting a network removes its entry and saves the configuration.
        RunfWiFi.forgetWiFi(activity, "Psk");
        assertNull(saved("Psk"));
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        RunfWiFi.forgetAllWiFiNetworks(activity);
        assertTrue(RunfWiFi.getConfiguredNetworks(activity).isEmpty());
    }

    @Test
    public void scanResultsAndTheConnectionAreReported() throws Exception
    {
        ScanResult result = new ScanResult();
        result.SSID = "Shop";
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        // With Wi-Fi off, startScan announces nothing; once Wi-Fi is on, one broadcast follows
        // after the looper runs.
        wifi.setWifiEnabled(false);
        RunfWiFi.startScan(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scansAnnounced());
        wifi.setWifiEnabled(true);
        RunfWiFi.startScan(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scansAnnounced());
        assertEquals("Shop", RunfWiFi.getScanResults(activity).get(0).SSID);

        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID("Shop");
        shadow.setBSSID("00:11:22:33:44:55");
        shadow.setMacAddress("66:77:88:99:aa:bb");
        shadow.setInetAddress(InetAddress.getByAddress(new byte[] { 127, 1, 2, 3 }));
        shadow.setNetworkId(7);
        shadow.setRssi(-55);
        shadowOf(wifi).setConnectionInfo(info);
        // The SSID comes back quoted although it was set without quotes.
        assertEquals("\"Shop\"", RunfWiFi.getCurrentSSID(activity));
        assertEquals("00:11:22:33:44:55", RunfWiFi.getCurrentBSSID(activity));
        assertEquals("66:77:88:99:aa:bb", RunfWiFi.getCurrentMAC(activity));
        assertEquals("127.1.2.3", RunfWiFi.getCurrentIP(activity));
        assertEquals(7, RunfWiFi.getCurrentNetworkId(activity));
        assertEquals(-55, RunfWiFi.getWiFiSignalStrength(activity));

        // Each supplicant state is paired with the status code it must map to: a disabled
        // interface gives inactive, dormant gives disconnected, scanning gives scanning, the
        // handshake gives authenticating and completed gives connected.
        SupplicantState[] states = { SupplicantState.INTERFACE_DISABLED, SupplicantState.DORMANT, SupplicantState.SCANNING,
                SupplicantState.FOUR_WAY_HANDSHAKE, SupplicantState.COMPLETED };
        int[] codes = { RunfWiFi.WIFI_STATUS_INACTIVE, RunfWiFi.WIFI_STATUS_DISCONNECTED, RunfWiFi.WIFI_STATUS_SCANNING,
                RunfWiFi.WIFI_STATUS_AUTHENTICATING, RunfWiFi.WIFI_STATUS_CONNECTED };
        for (int i = 0; i < states.length; i++)
        {
            shadow.setSupplicantState(states[i]);
            assertEquals(states[i], RunfWiFi.getSupplicantState(activity));
            assertEquals(codes[i], RunfWiFi.getWiFiState(activity));
        }

        RunfWiFi.disconnectWiFi(activity);
        RunfWiFi.saveConfiguration(activity);
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
    }
}
