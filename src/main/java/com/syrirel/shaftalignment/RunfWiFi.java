/*
 * Static helpers that the Qt side calls with a Context to query and drive Wi-Fi through
 * WifiManager, plus one shared network callback that reports connectivity changes to native code.
 * Each helper fetches the system service again and keeps no state; the only shared object is
 * networkCallback, which monitorNetworkUsage registers. Saved networks are matched by their SSID
 * wrapped in double quotes, the same form connectToWiFi writes. The radio is never toggled
 * directly: enableWiFi and disableWiFi only open the system Wi-Fi panel when the current state
 * differs from the one asked for. getWiFiState folds the supplicant state into the WIFI_STATUS_*
 * codes.
 */
package com.syrirel.shaftalignment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

//class for checking networks information
public class RunfWiFi extends QtActivity
{
    private static final String TAG = "libshaftalignmentexe.so" + ": ===RunfWiFi===";

    /**
     * Codes produced by getWiFiState from the supplicant state.
     */
    public static final int WIFI_STATUS_UNDEFINED    = 0;
    public static final int WIFI_STATUS_AUTHENTICATING = 1;
    public static final int WIFI_STATUS_CONNECTED    = 2;
    public static final int WIFI_STATUS_DISCONNECTED = 3;
    public static final int WIFI_STATUS_SCANNING     = 4;
    public static final int WIFI_STATUS_INACTIVE     = 5;
    public static final int WIFI_STATUS_SAVED        = 6;

    /**
     * Shared by all three callback events; a missing native link is logged rather than thrown, so
     * the callback itself does not fail.
     */
    public static void JNetworkStatusChanged()
    {
        try
        {
            CNetworkStatusChanged();
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.v(TAG, e.toString());
        }
    }

    private static native void CNetworkStatusChanged();

/* observe network connectivity changes */
    private static ConnectivityManager.NetworkCallback networkCallback
     = new ConnectivityManager.NetworkCallback()
    {
        // No network details reach native code, since the call takes no arguments; any current
        // state has to be read back through the getters below.
        @Override
        public void onAvailable(Network network)
        {
            super.onAvailable(network);
            RunfWiFi.JNetworkStatusChanged();
        }

        @Override
        public void onLost(Network network)
        {
            super.onLost(network);
            RunfWiFi.JNetworkStatusChanged();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
        {
            super.onCapabilitiesChanged(network, networkCapabilities);

            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);

            RunfWiFi.JNetworkStatusChanged();
        }
    };

    /**
     * Internet capability is required over Wi-Fi or cellular, where either transport satisfies the
     * request; requestNetwork keeps networkCallback registered for later changes.
     */
    public static void monitorNetworkUsage(Context context)
    {
        NetworkRequest request =
        new NetworkRequest
        .Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .build();
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        connectivityManager.requestNetwork(request, networkCallback);
    }

    /**
     * Opens the on-screen Wi-Fi panel where the user switches the radio; if the launch throws, the
     * error is only logged.
     */
    public static void openWiFiSettings(Context context)
    {
        try
        {
            // start WiFi setting panel
            Intent intent = new Intent(android.provider.Settings.Panel.ACTION_WIFI);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            Log.v(TAG, "CANNOT START SYSTEM WIFI: " + e.toString());
        }
    }

    /**
     * Only opens the panel, so the radio turns on only if the user does it, and isWiFiEnabled
     * straight after may still be false.
     */
    public static void enableWiFi(Context context)
    {
        if(!isWiFiEnabled(context))
        {
            openWiFiSettings(context);
        }
    }

    /**
     * Like enableWiFi, the panel opens only while the radio is on, and the user must turn it off.
     */
    public static void disableWiFi(Context context)
    {
        if(isWiFiEnabled(context))
        {
            openWiFiSettings(context);
        }
    }

    public static boolean isWiFiEnabled(Context context)
    {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    /**
     * Disables and removes every saved network, saves, then opens the panel if the radio is still
     * on. A null list skips the loop, but the save and panel steps still run.
     */
    public static void forgetAllWiFiNetworks(Context context)
    {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifi.getConfiguredNetworks();
        if (list != null)
        {
            for (WifiConfiguration config : list)
            {
                int networkId = config.networkId;
                wifi.disableNetwork(networkId);
                wifi.removeNetwork(networkId);
            }
        }
        wifi.saveConfiguration();
        disableWiFi(context);
    }
    
    /**
     * Acts only while the radio is on and removes at most one saved entry, the first whose quoted
     * SSID matches. The starting netId of 0 is never used, because removal runs only after a match
     * sets bNetworkPresent.
     */
    public static void forgetWiFi(Context context, String ssid)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);       
        boolean bNetworkPresent = false;
        int netId = 0; 

        // check if WiFi switched on
        if(wifiManager.isWifiEnabled())
        {
            // check if network is configured and if so get its network id
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list != null)
            {
                for( Iterator<WifiConfiguration> it = list.iterator(); it.hasNext(); )
                {
                    WifiConfiguration config = it.next();
                    // For ssid Lab this matches a stored SSID of "Lab" including its quote
                    // characters; an entry stored without quotes never matches.
                    if(config.SSID != null && config.SSID.equals("\"" + ssid + "\""))
                    {
                        netId = config.networkId;
                        bNetworkPresent = true;
                        break;
                    }
                }
            }
            // if network is already configured remove it
            if(bNetworkPresent)
            {
                wifiManager.disableNetwork(netId);
                wifiManager.removeNetwork(netId);
                wifiManager.saveConfiguration();
            }
        }
    }

    public static void disconnectWiFi(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // check if WiFi switched on
        if(wifiManager.isWifiEnabled())
        {
            wifiManager.disconnect();
        }
    }

    /**
     * Reuses a saved network with the same quoted SSID, or else builds and adds one whose key
     * settings follow security (WEP or PSK, either case, anything else treated as open), then
     * switches to it. A reused entry keeps its stored key, so the password argument is ignored
     * then. Nothing happens while the radio is off.
     */
    public static void connectToWiFi(Context context, String ssid, String password, String security)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean bNetworkPresent = false;
        int netId = 0; 

        // check if WiFi switched on
        if(wifiManager.isWifiEnabled())
        {
            // check if network is configured and if so get its network id
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list != null)
            {
                for( Iterator<WifiConfiguration> it = list.iterator(); it.hasNext(); )
                {
                    WifiConfiguration config = it.next();
                    if(config.SSID != null && config.SSID.equals("\"" + ssid + "\""))
                    {
                        netId = config.networkId;
                        bNetworkPresent = true;
                        break;
                    }
                }
            }
            // if network is not configured configure it and get its network id
            if(!bNetworkPresent)
            {
                WifiConfiguration wfc = new WifiConfiguration();
                if(security.equalsIgnoreCase("WEP"))
                {
                    // The WEP key goes into slot 0 in quotes, the ASCII form; password abc is
                    // stored as "abc" with the quote marks.
                    wfc.wepKeys[0] = String.format("\"%s\"", password);
                    wfc.wepTxKeyIndex = 0;
                    wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                }
                else if(security.equalsIgnoreCase("PSK"))
                {
                    // The passphrase is quoted the same way. hiddenSSID makes the device probe for
                    // the name even if the access point does not broadcast it. WPA and RSN, with
                    // TKIP and CCMP ciphers, are all allowed, so either router mode is accepted.
                    wfc.preSharedKey = String.format("\"%s\"", password);
                    wfc.hiddenSSID = true;
                    wfc.status = WifiConfiguration.Status.ENABLED;
                    wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                }
                else
                {
                    // Any other security string, for example NONE, gives an open network with no
                    // key management.
                    wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                wfc.SSID = String.format("\"%s\"", ssid);
                // addNetwork returns the new id, or -1 on failure, which the check below uses.
                netId = wifiManager.addNetwork(wfc);
            }
            // Dropping the current link first makes the reconnect target netId. enableNetwork with
            // true also disables the other saved networks. When adding failed (-1), the current link
            // is kept.
            if(netId != -1)
            {
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
            }
        }
    }

    public static void startScan(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // check if WiFi switched on
        if(wifiManager.isWifiEnabled())
        {
            // Only requests a scan; the list is read later through getScanResults.
            wifiManager.startScan();
        }
    }

    public static void saveConfiguration(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.saveConfiguration();
    }

    public static List<ScanResult> getScanResults(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getScanResults();
    }

    public static List<WifiConfiguration> getConfiguredNetworks(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConfiguredNetworks();
    }

    public static String getCurrentSSID(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The name comes back in double quotes when it decodes as UTF-8, for example "Lab", so
        // compare it in that form.
        return wifiManager.getConnectionInfo().getSSID();
    }

    public static String getCurrentBSSID(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Null when no access point is associated.
        return wifiManager.getConnectionInfo().getBSSID();
    }

    public static String getCurrentMAC(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String getCurrentIP(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d",
        (ip & 0xff), (ip >> 8 & 0xff),
        (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    public static int getCurrentNetworkId(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns -1 when no saved network is in use.
        return wifiManager.getConnectionInfo().getNetworkId();
    }

    // WifiInfo.getSupplicantState()
    public static SupplicantState getSupplicantState(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSupplicantState();
    }

    public static int getWiFiState(Context context)
    {
        // A mid-handshake state such as FOUR_WAY_HANDSHAKE maps to AUTHENTICATING; only COMPLETED
        // counts as connected, which can be before an IP address is assigned.
        SupplicantState state = getSupplicantState(context);
        switch(state)
        {
            // Unknown or switched off state:
            case INVALID:
            case UNINITIALIZED:
            case INACTIVE:
            case INTERFACE_DISABLED:
                return WIFI_STATUS_INACTIVE;
            // Disconnected state:
            case DISCONNECTED:
            case DORMANT:
                return WIFI_STATUS_DISCONNECTED;
            // Searching for network state:
            case SCANNING:
                return WIFI_STATUS_SCANNING;
            // One of authentication phases:
            case ASSOCIATING:
            case ASSOCIATED:
            case AUTHENTICATING:
            case FOUR_WAY_HANDSHAKE:
            case GROUP_HANDSHAKE:
                return WIFI_STATUS_AUTHENTICATING;
            // Connected state:
            case COMPLETED:
                return WIFI_STATUS_CONNECTED;
            // Nothing above as state of WiFi:
            default:
                return WIFI_STATUS_UNDEFINED;
        }
    }

    public static int getWiFiSignalStrength(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // RSSI in dBm, a negative value where nearer zero is stronger, so -50 beats -80; it is not
        // scaled to a level.
        return wifiManager.getConnectionInfo().getRssi();
    }
}
