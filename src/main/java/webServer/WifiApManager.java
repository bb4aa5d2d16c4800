/*
 * Controls the device's Wi-Fi hotspot and joins a named hotspot through WifiManager, reaching its
 * hidden hotspot methods by reflection. The static helpers take a Context and look up the method
 * on every call. An instance resolves setWifiApEnabled, getWifiApConfiguration and getWifiApState
 * once in its constructor and reuses them. Both paths switch station Wi-Fi off before turning the
 * hotspot on. Outside the constructor, reflection failures become false, null or the failed state
 * instead of exceptions.
 */
package webServer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Preconditions;

import java.lang.reflect.Method;
import java.util.List;

public class WifiApManager {

    /**
     * Shared by the hotspot creator and the joiner, so both sides use the same network name and
     * passphrase.
     */
    public static String networkSSID = "appsharer_xcvbn";
    public static String networkPass = "WIFI_AP_PASSWORD_PLACEHOLDER";
    WifiManager mainWifi;
    private final WifiManager mWifiManager;
    private Method wifiControlMethod;
    private Method wifiApConfigurationMethod;
    private Method wifiApState;

    private final String TAG = "Wifi Access Manager";
    /**
     * Returned by getWifiApState when the reflective call fails.
     */
    private static final int WIFI_AP_STATE_FAILED = 4;

    /**
     * Uses getDeclaredMethod plus setAccessible to call isWifiApEnabled; any Throwable, including
     * a missing method, gives false.
     */
    public static boolean isApOn(Context context) {
        WifiManager wifimanager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifimanager.getClass().getDeclaredMethod(
                    "isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifimanager);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Builds a WPA-PSK configuration from the shared name and passphrase, saves it, then toggles
     * the hotspot. Returns true when no exception was thrown, not the value returned by
     * setWifiApEnabled.
     */
    public static boolean configApState(Context context) {
        WifiManager wifimanager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wificonfiguration = null;
        try {
            wificonfiguration = new WifiConfiguration();
            wificonfiguration.SSID = networkSSID;
            wificonfiguration.wepKeys[0] = networkPass;
            wificonfiguration.wepTxKeyIndex = 0;
            wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            // WPA-PSK pre-shared key
            wificonfiguration.preSharedKey = "\"" + networkPass + "\"";

            wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifimanager.addNetwork(wificonfiguration);
            // Station Wi-Fi is switched off before the hotspot is turned on.
            if (!WifiApManager.isApOn(context)) {
                wifimanager.setWifiEnabled(false);
            }
            Method method = wifimanager.getClass().getMethod(
                    "setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The enable flag is the opposite of the current state, so a running hotspot is turned
            // off and a stopped one is turned on.
            method.invoke(wifimanager, wificonfiguration, !WifiApManager.isApOn(context));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void disableConfigApState(Activity context) {
    }

    /**
     * Turns Wi-Fi on, saves a network for the quoted SSID, then looks for a saved entry with that
     * exact quoted name. On a match it disconnects, enables that network with the others disabled,
     * and returns reconnect's result. Without the location permission, or with no match, it
     * returns false.
     */
    public static boolean searchHotspot(Context context,String search){
        WifiManager wifimanager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        wifimanager.setWifiEnabled(true);
        WifiConfiguration wificonfiguration = new WifiConfiguration();
        // Saved networks take the SSID wrapped in quotes.
        wificonfiguration.SSID = "\"" + search + "\"";
        wificonfiguration.wepKeys[0] = networkPass;
        wificonfiguration.wepTxKeyIndex = 0;
        wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        // WPA-PSK pre-shared key
        wificonfiguration.preSharedKey = "\"" + networkPass + "\"";

        wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifimanager.addNetwork(wificonfiguration);
        // The saved networks are only listed to an app holding fine location.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            List<WifiConfiguration> list = wifimanager.getConfiguredNetworks();
            if(list != null) {
                for (WifiConfiguration config : list) {
                    if (config.SSID != null && config.SSID.equals("\"" + search + "\"")) {
                        wifimanager.disconnect();
                        wifimanager.enableNetwork(config.networkId, true);
                        return wifimanager.reconnect();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Throws NoSuchMethodException if any of the three hidden methods is absent, so no instance
     * exists with unresolved methods.
     */
    public WifiApManager(Context context)
            throws SecurityException, NoSuchMethodException {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Hidden WifiManager methods are looked up by reflection
        wifiControlMethod = mWifiManager.getClass().getMethod(
                "setWifiApEnabled", WifiConfiguration.class, boolean.class);

        wifiApConfigurationMethod = mWifiManager.getClass().getMethod(
                "getWifiApConfiguration");
        wifiApState = mWifiManager.getClass().getMethod("getWifiApState");
    }

    /**
     * Starts or stops access point mode with the specified configuration.
     * Station mode is turned off before enabling the access point.
     *
     * @param wifiConfig SSID, security and channel details as part of
     *                   WifiConfiguration
     * @return {@code true} if the operation succeeds, {@code false}
     * otherwise
     */
    public boolean setWifiApState(WifiConfiguration wifiConfig,
                                  boolean isEnable) {

        // A null configuration is rejected before any Wi-Fi state changes.
        wifiConfig = Preconditions.checkNotNull(wifiConfig);
        try {
            if (isEnable) {
                // Runs only when enabling, so it always passes false; turning the hotspot off
                // leaves station Wi-Fi as it is.
                mWifiManager.setWifiEnabled(!isEnable);
            }
            // Returns the hidden method's own boolean; an exception is logged and gives false.
            return (Boolean) wifiControlMethod.invoke(mWifiManager, wifiConfig, isEnable);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }

    /**
     * Gets the current access point configuration, or null if it cannot be read.
     */
    public WifiConfiguration getWifiApConfiguration() {
        try {
            return (WifiConfiguration) wifiApConfigurationMethod.invoke(mWifiManager);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the raw integer from the hidden method, or 4 when the call fails.
     */
    public int getWifiApState() {
        try {
            return (Integer) wifiApState.invoke(mWifiManager);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return WIFI_AP_STATE_FAILED;
        }
    }


}
