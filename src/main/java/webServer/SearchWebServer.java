/*
 * Runs two Wi-Fi flows from an Activity. show() opens a dialog whose Search button creates a
 * P2PManager with the dialog's list, progress bar and title views and starts discovery; dismissing
 * the dialog disables it. connectShareOverTethering() first needs the write-settings permission.
 * It then registers one NetworkStateChanged receiver for the target SSID, asks WifiApManager to
 * search for that hotspot and starts a Wi-Fi scan. The outer fields wifimanager, ext, wifiApID and
 * networkStateChanged are shared with the inner receivers, which read and reset them as broadcasts
 * arrive.
 */
package webServer;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.selbenex.uygulamapaylas.ApplicationUtilities;
import com.selbenex.uygulamapaylas.R;
import com.valbeto.TypeFace.TypeFaceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchWebServer {
    Activity act;
    int pref_port=8080;
    ProgressBar prgd;
    AlertDialog alertDialog;
    P2PManager p2PManager;
    ListView listView;
    TextView found_peers_title;
    TextView textview_webserverstatus;
    WifiManager wifimanager;
    android.widget.Switch aSwitch;
    String webSharingAddress;
    Button btn_positive;
    SharedPreferences prefs;
    /**
     * Suffix counter for the hotspot name, from 0 up to 9; the receiver advances it.
     */
    int wifiApID=0;
    /**
     * Either empty or the decimal form of wifiApID, appended to WifiApManager.networkSSID to form
     * the target name.
     */
    String ext="";
    /**
     * The single registered state receiver; null means none is registered, and
     * connectShareOverTethering registers a new one in that case.
     */
    NetworkStateChanged networkStateChanged;
    public SearchWebServer(Activity act){
        this.act=act;
        prefs= PreferenceManager.getDefaultSharedPreferences(act);

    }
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(act,R.style.AppCompatAlertDialogStyle).setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.connect_websharing)));
        builder.setIcon(R.drawable.tethering_tint_icon);
        // A null listener here lets onShow attach its own click handler, so a Search tap runs
        // discovery without closing the dialog.
        builder.setPositiveButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.search)), null);
        builder.setNegativeButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.cancel)), null);
        FrameLayout frameView = new FrameLayout(act);
        builder.setView(frameView);
        // Back presses and outside touches do not close the dialog; only the negative button
        // dismisses it, which triggers the dismiss listener.
        builder.setCancelable(false);
        alertDialog = builder.create();
        LayoutInflater layoutInflater = alertDialog.getLayoutInflater();
        // Inflating into frameView attaches the layout as its child, so the views found below
        // belong to the dialog.
        View dialoglayout = layoutInflater.inflate(R.layout.search_sharing, frameView);
        prgd = dialoglayout.findViewById(R.id.progressBar);
        listView = dialoglayout.findViewById(R.id.list_connected);
        found_peers_title=dialoglayout.findViewById(R.id.found_peers);
        found_peers_title.setVisibility(View.GONE);
        textview_webserverstatus=dialoglayout.findViewById(R.id.textview_webserverstatus);
        textview_webserverstatus.setTypeface(ApplicationUtilities.getFont());
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // p2PManager stays null until Search has been tapped at least once.
                if(p2PManager!=null)
                p2PManager.disableP2P();
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Dialog buttons exist only after the dialog is shown, so they are wired up here
                // rather than in the builder.
                btn_positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Each tap builds a new manager and replaces the field, so the dismiss
                            // listener disables only the latest one.
                            p2PManager = new P2PManager(act, listView, prgd, found_peers_title);
                            p2PManager.discoverP2P();
                        }catch(Exception ex){

                        }
                    }
                });
                // The null checks skip any button the dialog does not return.
                Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if(btn!=null)
                    btn.setTypeface(ApplicationUtilities.getFont());
                btn=alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if(btn!=null)
                    btn.setTypeface(ApplicationUtilities.getFont());
                btn=alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if(btn!=null)
                    btn.setTypeface(ApplicationUtilities.getFont());
            }
        });
        alertDialog.show();


    }

    private boolean checkWifiConnected() {
        boolean isWifiConnected=isOnWifi(act);
        if(!isWifiConnected){
           Toast.makeText(act,R.string.connecttoWIFI,Toast.LENGTH_LONG).show();
        }
        return isWifiConnected;
    }
    /**
     * Returns true only when the active network's type is TYPE_WIFI. With no active network, or
     * with mobile or any other type, it returns false.
     */
    public static boolean isOnWifi(Context context) {
        boolean isWIFI=false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            int nType = networkInfo.getType();
            //If WIFI is on
            if (nType == ConnectivityManager.TYPE_WIFI) {
                isWIFI = true;
            }
            //If Cellular is on
            else if (nType == ConnectivityManager.TYPE_MOBILE) {
                isWIFI = false;
            }
        }
        return isWIFI;
    }
    public void close(){

    }
    /**
     * If the permission is missing, this returns without doing anything else, apart from the
     * permission prompt that checkPremission starts, so it must be called again once the
     * permission is granted. Example: with wifiApID 0 and ext empty, the target is the bare base
     * name.
     */
    public void connectShareOverTethering() throws Exception {

        if (checkPremission()) {
            if (this.networkStateChanged == null) {
                this.networkStateChanged = new NetworkStateChanged(WifiApManager.networkSSID + this.ext);
                // The receiver is registered on the Activity and later unregisters itself, either
                // on a match or after the last retry.
                this.act.registerReceiver(this.networkStateChanged, new IntentFilter("android.net.wifi.STATE_CHANGE"));

            } else {
                this.networkStateChanged.setNetworkSSID(WifiApManager.networkSSID + this.ext);
            }
            WifiApManager.searchHotspot(this.act, WifiApManager.networkSSID + this.ext);
            checkNetworks(this.act);
        }
    }
    /**
     * Turns Wi-Fi on, then scans. Results arrive later through WifiReceiver. Each call registers a
     * new one, which unregisters itself once the results arrive.
     */
    public void checkNetworks(Context ctx) {
        wifimanager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        wifimanager.setWifiEnabled(true);
        ctx.registerReceiver(new WifiReceiver(false, null),new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifimanager.startScan();
    }
    /**
     * On Android M and later, write-settings is a special permission. It is checked with
     * Settings.System.canWrite and granted by opening the system settings screen after the user
     * agrees. On older versions it goes through the normal runtime request. Either way, a missing
     * permission returns false at once, before the user has answered. Request code 102 matches the
     * case in onRequestPermissionsResult.
     */
    private boolean checkPremission() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission =Settings.System.canWrite(act);
        } else {
            hasPermission =  ContextCompat.checkSelfPermission(act,Manifest.permission.WRITE_SETTINGS)== PackageManager.PERMISSION_GRANTED;
        }
        if(!hasPermission){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //show dialog and go
                AlertDialog.Builder builder = new AlertDialog.Builder(act,R.style.AppCompatAlertDialogStyle);
                builder.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.askSettingsWritePermisinon)));
                builder.setPositiveButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.yes)),new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String packageName=act.getPackageName();
                        Intent intent =  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen for this app only.
                        intent.setData(Uri.parse("package:" + packageName));
                        act.startActivityForResult(intent, 102);

                    }

                });

                builder.setNegativeButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.no)),null);
                FrameLayout frameView = new FrameLayout(act);
                builder.setView(frameView);
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();

                alertDialog.show();


            }
            else
                ActivityCompat.requestPermissions(act,new String[]{Manifest.permission.WRITE_SETTINGS} ,102);
            return false;
        }
        return true;
    }
    /**
     * For request 102, every entry starts as granted for WRITE_SETTINGS and is then overwritten by
     * the results for each permission in the request.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 102: {
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.WRITE_SETTINGS, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                perms.get(Manifest.permission.WRITE_SETTINGS).intValue();
                break;
            }
        }
    }
    /**
     * Handles one scan-results broadcast. It gathers the SSIDs that contain the base name, so
     * suffixed names such as the base plus "3" match too.
     */
    class WifiReceiver extends BroadcastReceiver {
        boolean connect;
        String ssid;

        public WifiReceiver(boolean connect, String ssid) {
            this.connect = connect;
            this.ssid = ssid;
        }

        public void onReceive(Context c, Intent intent) {
            ArrayList networkItems = new ArrayList();
            List<ScanResult> scanResults = wifimanager.getScanResults();
            for(int i=0;i<scanResults.size();i++){
                if(scanResults.get(i).SSID.contains(WifiApManager.networkSSID))
                    networkItems.add(scanResults.get(i).SSID);
            }
            // Unregistering here pairs each checkNetworks registration with exactly one scan
            // result.
            c.unregisterReceiver(this);
        }

    }
    /**
     * Watches Wi-Fi state changes until the device joins the expected hotspot name, trying the
     * next numeric suffix each time it joins some other network.
     */
    class NetworkStateChanged extends BroadcastReceiver {
        String networkSSID;

        public NetworkStateChanged(String networkSSID) {
         this.networkSSID = networkSSID;
        }
        public void onReceive(Context context, Intent intent) {
            WifiManager wifim = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifim.getConnectionInfo();

            SupplicantState state = wifiInfo.getSupplicantState();
            // Only a completed association is examined; every other supplicant state is ignored.
            if (state == SupplicantState.COMPLETED) {
                // The platform reports the name wrapped in quotes.
                String ssid = wifiInfo.getSSID().replace("\"", "");
                // The comparison ignores case; a match stops the receiver and clears the field so
                // the next connect call registers afresh.
                if (ssid.equalsIgnoreCase(this.networkSSID)) {
                    context.unregisterReceiver(networkStateChanged);
                    networkStateChanged = null;

                } else {
                    // Trace: with wifiApID 0, a wrong network sets it to 1, ext to "1", and the
                    // target to the base name plus "1". The ninth mismatch reaches base plus "9",
                    // and the next one stops the receiver. Neither wifiApID nor ext is reset, so a
                    // later connectShareOverTethering call starts from the last suffix.
                    if( wifiApID<9) {
                        wifiApID++;
                        ext = String.valueOf(wifiApID);
                        this.networkSSID = WifiApManager.networkSSID + ext;
                        WifiApManager.searchHotspot(context, this.networkSSID);
                    }
                    else{
                        // After nine retries the receiver stops listening, and the next
                        // connectShareOverTethering call registers a fresh one.
                        act.unregisterReceiver(networkStateChanged);
                        networkStateChanged = null;
                    }
                }
            }

        }

        /**
         * Used when a receiver is already registered, so the target name changes without a second
         * registration.
         */
        public void setNetworkSSID(String networkSSID) {
            this.networkSSID = networkSSID;
        }

    }



}
