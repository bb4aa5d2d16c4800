package webServer;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The addresses this device can be reached at by other devices, for the web sharing page.
 */
public class Utils {

    /**
     * This device's first IPv4 address on a network interface other than loopback, or null.
     */
    public static MyNetworkInfo getIPAddress(Context context) {
        String ip = findIPv4(null);
        return ip == null ? null : new MyNetworkInfo(ip);
    }

    /**
     * Whether this device is a Wi-Fi hotspot (WifiManager's hidden isWifiApEnabled); false when
     * that cannot be read.
     */
    public static boolean isSharingWiFi(WifiManager manager) {
        try {
            return (Boolean) manager.getClass().getMethod("isWifiApEnabled").invoke(manager);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The IPv4 address of the hotspot's interface (ap*, swlan*, softap*, wlan*), or null.
     */
    public static String getTetheringIpAddress(Context context) {
        return findIPv4("(ap|swlan|softap|wlan)\\d*");
    }

    private static String findIPv4(String interfaceNames) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback() || !networkInterface.isUp())
                    continue;
                if (interfaceNames != null && !networkInterface.getName().matches(interfaceNames))
                    continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
