/*
 * Drives Home's web-sharing and search dialogs under Robolectric and checks their effects from
 * outside: HTTP requests and socket connects against the served port, Wi-Fi Direct calls recorded
 * by the P2pService shadow, and Wi-Fi state held by the WifiManager shadow. Each test starts Home,
 * often writes a free port into the preferences with freePort, opens a drawer entry with open and
 * clicks buttons with press, and both helpers idle the app so background work finishes before
 * anything is asserted. Peers are faked by calling the TXT listener the app registered on its
 * channel, and Wi-Fi joins by setting connection info and broadcasting the change.
 */
package webServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.selbenex.uygulamapaylas.Home;
import com.selbenex.uygulamapaylas.R;
import com.selbenex.uygulamapaylas.TestApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Web sharing and connect-to-web-sharing, opened from Home's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSharingTest.P2pService.class)
public class WebSharingTest {

    /**
     * Robolectric's Wi-Fi Direct shadow hands out a bare channel, so the service calls it leaves
     * to the framework fail; these stand in for the Wi-Fi Direct service and remember the calls.
     */
    @Implements(WifiP2pManager.class)
    public static class P2pService extends ShadowWifiP2pManager {
        /**
         * The service info last passed to addLocalService, or null after removeLocalService; tests
         * read it to see whether the app is advertising.
         */
        WifiP2pServiceInfo advertised;
        /**
         * Set by discoverServices and never cleared, so it shows only that discovery was started
         * at least once on this manager.
         */
        boolean discovering;
        /**
         * Address from the last connect call, set before the shadow reports the result, so it is
         * filled in even when that connect fails.
         */
        String connectedTo;

        /**
         * Neither of these two calls its listener; they only record or clear the advertised
         * service.
         */
        @Implementation protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo s, WifiP2pManager.ActionListener l) { advertised = s; }
        @Implementation protected void removeLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo s, WifiP2pManager.ActionListener l) { advertised = null; }
        /**
         * These three do nothing and never call their listeners, so the app sees neither success
         * nor failure from them.
         */
        @Implementation protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest r, WifiP2pManager.ActionListener l) { }
        @Implementation protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { discovering = true; }
        @Implementation protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { }
        @Implementation protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) { }
        @Implementation protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener l) {
            connectedTo = config.deviceAddress;
            // Handing on to the shadow keeps its result reporting, so setNextActionFailure still
            // reaches the app's listener.
            super.connect(c, config, l);
        }
    }

    /**
     * Address of every fake peer made by txtRecord; connectedPeerRowOpensItsPageAndDisconnects
     * reports the group owner with it in upper case and still expects the row to match.
     */
    static final String PEER = "aa:bb:cc:00:11:22";

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed again and the number
     * is stored as a string under pref_port for the server to use.
     */
    private static int freePort(Home home) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // commit writes synchronously, so the port is in the preferences before the dialog is
        // opened.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("pref_port", "" + port).commit();
        return port;
    }

    /** Opens a drawer entry as a user does, closing the ad shown first. */
    private static AlertDialog open(Home home, int navId) {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.navigation)).getMenu().findItem(navId));
        // Advancing the main looper 300 ms lets the selection's posted and delayed work run, so
        // the first dialog exists before it is dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().dismiss();
        TestApps.idle();
        // With the first dialog gone, the latest dialog is the sharing or search dialog itself.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a dialog button, lets the work it starts finish, and returns the status line for
     * comparison with a string resource.
     */
    private static String press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestApps.idle();
        return ((TextView) dialog.findViewById(R.id.textview_webserverstatus)).getText().toString();
    }

    /** The answer's status code, and its body in out. */
    private static int fetch(int port, String path, ByteArrayOutputStream out) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Five-second limits make a server that accepts but never answers fail the test instead of
        // hanging it.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for error codes, so bodies of 400 and above
        // are read from the error stream.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(out);
        }
        return code;
    }

    /**
     * True when something accepts a TCP connection on loopback at this port; any failure to
     * connect counts as not listening.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fails with the path as message unless the answer is 200, and returns the body bytes.
     */
    private static byte[] get(int port, String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(path, 200, fetch(port, path, out));
        return out.toByteArray();
    }

    @Test
    public void webSharingServesTheAppsUntilStopped() throws Exception {
        // Beta gets an extra 700, which the obb assertion below expects as the size of its one
        // expansion file; Alpha has none.
        TestApps.install("com.example.alpha", "Alpha", "1.0", 3000, 1000L);
        TestApps.install("com.example.beta", "Beta", "2.0", 5000, 2000L, 700);
        Home home = TestApps.startHome().get();
        int port = freePort(home);
        AlertDialog dialog = open(home, R.id.navigation_websharing);
        MyNetworkInfo ip = Utils.getIPAddress(home);
        // The expected status embeds the server address, or an empty string when
        // Utils.getIPAddress gives null.
        assertEquals(home.getString(R.string.webserverstarted, ip == null ? "" : "http://" + ip.getIp() + ":" + port),
                press(dialog, AlertDialog.BUTTON_POSITIVE));

        String page = new String(get(port, "/"), "UTF-8");
        // The page shows the app's own name and each installed app in bold.
        for (String name : new String[]{"App Sharer", "Alpha", "Beta"})
            assertTrue(name, page.contains("<b>" + name + "</b>"));
        assertTrue(page.contains("href=\"/apk/com.example.alpha.apk\""));
        String obb = "/obb/com.example.beta/main.1.com.example.beta.obb";
        assertTrue(page.contains("href=\"" + obb + "\""));
        assertFalse(page.contains("/obb/com.example.alpha"));
        File apk = new File(home.getPackageManager().getApplicationInfo("com.example.alpha", 0).publicSourceDir);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), get(port, "/apk/com.example.alpha.apk"));
        assertEquals(700, get(port, obb).length);
        byte[] png = get(port, "/icon/com.example.beta.png");
        // Bytes 1 to 3 of every PNG signature spell PNG, so this checks the icon really is a PNG
        // image.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals(404, fetch(port, "/apk/com.example.gamma.apk", new ByteArrayOutputStream()));
        // A path that climbs out of the obb folder with .. must be refused like an unknown
        // package.
        assertEquals(404, fetch(port, "/obb/com.example.beta/../../beta.apk", new ByteArrayOutputStream()));

        // The same button stops a running server, after which nothing accepts on the port.
        assertEquals(home.getString(R.string.webserverstopped), press(dialog, AlertDialog.BUTTON_POSITIVE));
        assertFalse(listening(port));
    }

    @Test
    public void dismissingWebSharingStopsTheServer() throws Exception {
        Home home = TestApps.startHome().get();
        int port = freePort(home);
        AlertDialog dialog = open(home, R.id.navigation_websharing);
        // Cancelling while the server runs frees the port.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(listening(port));
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(listening(port));

        // Cancel while the server is still starting: it is stopped as soon as it is up.
        dialog = open(home, R.id.navigation_websharing);
        // No idle between the two clicks, so the server is still starting when cancel is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(listening(port));
    }

    @Test
    public void takenPortShowsTheErrorAndStartWorksOnceFree() throws Exception {
        Home home = TestApps.startHome().get();
        int port = freePort(home);
        AlertDialog dialog = open(home, R.id.navigation_websharing);
        View p2pSwitch = dialog.findViewById(R.id.switch_p2p);
        // While this socket holds the port the start fails and the P2P switch stays disabled, as
        // it does whenever no server runs.
        try (ServerSocket taken = new ServerSocket(port)) {
            assertEquals(home.getString(R.string.webserverstartingerror), press(dialog, AlertDialog.BUTTON_POSITIVE));
            assertFalse(p2pSwitch.isEnabled());
        }
        // The try block has closed the socket, so the same start button now succeeds.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(p2pSwitch.isEnabled());
        assertTrue(listening(port));
        // Stopped so the server does not keep the port after the test.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void cellularOnlyWithoutCellularSharingAsksForWifi() throws Exception {
        Home home = TestApps.startHome().get();
        int port = freePort(home);
        // With cellular sharing off and only a mobile network active, start must refuse: status
        // stays stopped, a toast asks for Wi-Fi and nothing listens.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean(home.getString(R.string.webShareUsingCellularKey), false).commit();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AlertDialog dialog = open(home, R.id.navigation_websharing);
        assertEquals(home.getString(R.string.webserverstopped), press(dialog, AlertDialog.BUTTON_POSITIVE));
        assertEquals(home.getString(R.string.connecttoWIFI), ShadowToast.getTextOfLatestToast());
        assertFalse(listening(port));
    }

    /** Tells the app's P2P manager that a peer advertises a TXT record with these entries. */
    private static void txtRecord(P2PManager p2p, String name, String... keyValues) {
        Map<String, String> record = new HashMap<>();
        // keyValues alternate key and value; an odd count reads past the end and throws.
        for (int i = 0; i < keyValues.length; i += 2)
            record.put(keyValues[i], keyValues[i + 1]);
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = PEER;
        // The app's own DNS-SD TXT listener, read from its channel, is called directly as the
        // framework would on a discovery result.
        WifiP2pManager.DnsSdTxtRecordListener listener = ReflectionHelpers.getField(p2p.mChannel, "mDnsSdTxtListener");
        listener.onDnsSdTxtRecordAvailable(name + "._presence._tcp.local.", record, device);
        // Idling lets the app update its peer list before the caller inspects it.
        TestApps.idle();
    }

    private static View row(ListView list, int id) {
        // Builds a fresh view for the first row with nothing to recycle, so its visibility
        // reflects the adapter's current data.
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    @Test
    public void p2pSwitchWorksWhileTheServerRuns() throws Exception {
        Home home = TestApps.startHome().get();
        freePort(home);
        AlertDialog dialog = open(home, R.id.navigation_websharing);
        Switch p2pSwitch = dialog.findViewById(R.id.switch_p2p);
        assertFalse(p2pSwitch.isEnabled());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(p2pSwitch.isEnabled());
        p2pSwitch.performClick();
        TestApps.idle();
        WebServerStarter starter = ReflectionHelpers.getField(home, "webServerStarter");
        // The shadow is taken from the manager the app holds, so its fields show the app's own
        // calls.
        P2pService service = Shadow.extract(starter.p2PManager.mManager);
        assertNotNull(service.advertised);
        assertTrue(service.discovering);

        // A found peer's Connect works here too, where the list has no progress bar.
        txtRecord(starter.p2PManager, "Tablet", "appsharer", "appsharer");
        row(starter.listView, R.id.button_connect).performClick();
        TestApps.idle();
        assertEquals(PEER, service.connectedTo);

        // Off and on again: discovery on the new channel still lists the peers.
        p2pSwitch.performClick();
        p2pSwitch.performClick();
        TestApps.idle();
        txtRecord(starter.p2PManager, "Phone", "appsharer", "appsharer");
        assertEquals(1, starter.listView.getAdapter().getCount());

        // Stopping the server also turns P2P off: the switch ends unchecked and disabled and the
        // advertised service is removed.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(p2pSwitch.isEnabled());
        assertFalse(p2pSwitch.isChecked());
        assertNull(service.advertised);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void searchListsOnlyAppSharerPeers() throws Exception {
        Home home = TestApps.startHome().get();
        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts disabled to check that the search turns it back on.
        wifi.setWifiEnabled(false);
        AlertDialog dialog = open(home, R.id.navigation_searchwebsharing);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        P2PManager p2p = ((SearchWebServer) ReflectionHelpers.getField(home, "searchWebServer")).p2PManager;
        assertTrue(wifi.isWifiEnabled());
        assertTrue(((P2pService) Shadow.extract(p2p.mManager)).discovering);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());

        // A record without the appsharer key, like this printer, is not listed.
        txtRecord(p2p, "Printer", "listenport", "631");
        ListView list = dialog.findViewById(R.id.list_connected);
        assertEquals(0, list.getAdapter().getCount());
        // Once a matching peer is listed, the progress bar gives way to the found-peers header,
        // and the row offers Connect but not Open.
        txtRecord(p2p, "Tablet", "appsharer", "appsharer", "listenport", "8080");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tablet", ((TextView) row(list, R.id.textView1)).getText().toString());
        assertEquals(View.VISIBLE, row(list, R.id.button_connect).getVisibility());
        assertEquals(View.GONE, row(list, R.id.button_open).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.found_peers).getVisibility());
    }

    @Test
    public void connectedPeerRowOpensItsPageAndDisconnects() throws Exception {
        Home home = TestApps.startHome().get();
        AlertDialog dialog = open(home, R.id.navigation_searchwebsharing);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        P2PManager p2p = ((SearchWebServer) ReflectionHelpers.getField(home, "searchWebServer")).p2PManager;
        txtRecord(p2p, "Tablet", "appsharer", "appsharer");
        ListView list = dialog.findViewById(R.id.list_connected);
        P2pService service = Shadow.extract(p2p.mManager);
        // The next action fails with BUSY, which the app must show as a Connection failed toast.
        service.setNextActionFailure(WifiP2pManager.BUSY);
        row(list, R.id.button_connect).performClick();
        TestApps.idle();
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());

        // The peer became group owner: the framework reports the connection with its group.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        service.setConnectionInfo(p2p.mChannel, info);
        WifiP2pDevice owner = new WifiP2pDevice();
        // Given in upper case, the owner address must still match the peer listed with the
        // lower-case PEER.
        owner.deviceAddress = PEER.toUpperCase();
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(owner);
        service.setGroupInfo(p2p.mChannel, group);
        home.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        TestApps.idle();
        assertEquals(View.GONE, row(list, R.id.button_connect).getVisibility());
        assertEquals(View.VISIBLE, row(list, R.id.button_disconnect).getVisibility());
        row(list, R.id.button_open).performClick();
        // The page is the group owner's address with port 8080, although this peer's record had no
        // listenport entry.
        assertEquals("http://192.168.49.1:8080", shadowOf(home).getNextStartedActivity().getDataString());

        row(list, R.id.button_disconnect).performClick();
        TestApps.idle();
        // Disconnecting returns the row to its Connect state.
        assertEquals(View.VISIBLE, row(list, R.id.button_connect).getVisibility());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
    }

    /** The phone joins this network: the platform reports it, quoted, and broadcasts the change. */
    private static void join(Home home, WifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // COMPLETED marks the join as finished rather than in progress.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        home.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        TestApps.idle();
    }

    /**
     * Matches the SSID exactly as saved, so callers include quotes when the network was saved
     * quoted; null when none matches.
     */
    private static WifiConfiguration saved(WifiManager wifi, String quotedSsid) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks())
            if (c.SSID.equals(quotedSsid))
                return c;
        return null;
    }

    private static boolean listening(Home home, String action) {
        // Whether any receiver is still registered for the action, showing when the app has
        // stopped watching scan results or network changes.
        return shadowOf(home.getApplication()).hasReceiverForIntent(new Intent(action));
    }

    @Test
    public void tetheringSearchTriesSuffixesUntilTheHotspotIsJoined() throws Exception {
        Home home = TestApps.startHome().get();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String base = WifiApManager.networkSSID;
        SearchWebServer search = new SearchWebServer(home);
        search.connectShareOverTethering();
        // The first attempt saves the hotspot SSID in quotes, secured with WPA-PSK, and enables
        // that network.
        WifiConfiguration config = saved(wifi, "\"" + base + "\"");
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertFalse(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // An empty scan result ends the watch on scan results.
        shadowOf(wifi).setScanResults(new ArrayList<>());
        home.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TestApps.idle();
        assertFalse(listening(home, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Landing on another network moves on to the SSID with suffix 1; joining that one ends the
        // watch on network changes.
        join(home, wifi, "home");
        assertNotNull(saved(wifi, "\"" + base + "1\""));
        join(home, wifi, base + "1");
        assertFalse(listening(home, WifiManager.NETWORK_STATE_CHANGED_ACTION));

        // Searching again goes on from the suffix reached, and gives up after the ninth.
        search.connectShareOverTethering();
        // Resuming at suffix 1, the first wrong join saves suffix 2.
        join(home, wifi, "home");
        assertNotNull(saved(wifi, "\"" + base + "2\""));
        // These eight wrong joins save suffixes 3 to 9 and then, on suffix 9, give up, so the
        // watch on network changes ends.
        for (int i = 3; i <= 10; i++)
            join(home, wifi, "home");
        assertFalse(listening(home, WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // A new search registers the watch again after giving up.
        search.connectShareOverTethering();
        assertTrue(listening(home, WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Test
    public void hotspotStartTurnsStationWifiOffAndUsesWpa() {
        Home home = TestApps.startHome().get();
        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Starting the hotspot must turn station Wi-Fi off; its configuration is found under the
        // unquoted SSID, secured with WPA-PSK.
        WifiApManager.configApState(home);
        assertFalse(wifi.isWifiEnabled());
        WifiConfiguration config = saved(wifi, WifiApManager.networkSSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertFalse(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }
}
