/*
 * Shows a non-cancelable dialog that starts and stops an embedded web server serving the given app
 * list, and shows the address to reach it. Each press of the positive button runs a Task. The
 * Task's constructor builds the address strings through setIP. Its background step either creates
 * and runs a SimpleWebServer or, when one already exists, tears it down with close(). Its
 * post-execute step then sets the button label, status text and P2P switch from the outcome. The
 * dialog listeners and the Task share myServer, task and the dialog views, so show() must run
 * before any Task or close().
 */
package webServer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.selbenex.uygulamapaylas.AppInfo;
import com.selbenex.uygulamapaylas.ApplicationUtilities;
import com.selbenex.uygulamapaylas.Applications;
import com.selbenex.uygulamapaylas.R;
import com.valbeto.TypeFace.TypeFaceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import webServer.util.ServerRunner;

public class WebServerStarter {
    Button btn_positive;
    /**
     * Port for the server; stays 8080 when the preference is missing or not a number.
     */
    int pref_port = 8080;
    Activity act;
    AlertDialog alertDialog;
    SimpleWebServer myServer;
    List<AppInfo> allContents;
    SharedPreferences prefs;
    ProgressBar prgd;
    Switch p2p_Switch;
    ListView listView;
    P2PManager p2PManager;
    TextView textview_webserverstatus;
    String webSharingAddress;
    String webserverstarted;
    String webserverstopped;
    String webserverstartingerror;
    String webserverstarting;
    /**
     * Latest start/stop task; a new click cancels it if it has not finished.
     */
    Task task;
    Applications applications;
    public WebServerStarter(final Activity act, List<AppInfo> allContents){
        this.act = act;
        this.allContents = allContents;
        prefs = PreferenceManager.getDefaultSharedPreferences(act);
        // The port preference is stored as a string. A value such as "abc" throws here and is
        // swallowed, leaving the port at 8080.
        try{
            pref_port = Integer.parseInt(prefs.getString("pref_port", "8080"));
        }catch (Exception e){

        }
    }

    /**
     * Clearing myServer makes the next Task start a new server instead of stopping one. This is
     * called on dismiss, from doInBackground when a server exists, and after a task ends with the
     * dialog gone.
     */
    public void close(){
        if(myServer != null){
            myServer.stop();
            myServer = null;
        }
        // p2PManager is only created in show(), so this needs show() to have run first.
        disableP2P();
    }

    public void show(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act,R.style.AppCompatAlertDialogStyle).
                setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.websharing)));
        alertDialogBuilder.setIcon(R.drawable.web_tint_icon);
        // The listener is null here and attached in onShow through getButton. A listener given to
        // the builder would dismiss the dialog on every click, and this button must keep the
        // dialog open to toggle the server.
        alertDialogBuilder.setPositiveButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.start)),null);
        alertDialogBuilder.setNegativeButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.cancel)), null);

        FrameLayout view = new FrameLayout(act);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);

        alertDialog = alertDialogBuilder.create();
        LayoutInflater inflater = alertDialog.getLayoutInflater();

        // Inflating into the FrameLayout already passed to setView attaches the layout as its
        // child, so the lookups below find views inside the dialog.
        View dialogView = inflater.inflate(R.layout.web_sharing,view);
        prgd = dialogView.findViewById(R.id.progressBar);
        listView = dialogView.findViewById(R.id.list_connected);
        p2PManager = new P2PManager(act,listView,null,null);
        p2p_Switch = dialogView.findViewById(R.id.switch_p2p);
        // Stays disabled until a server has started; onPostExecute enables it only on success.
        p2p_Switch.setEnabled(false);
        p2p_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    enableP2P();
                }else{
                    disableP2P();
                }
            }
        });
        textview_webserverstatus = dialogView.findViewById(R.id.textview_webserverstatus);
        textview_webserverstatus.setTypeface(ApplicationUtilities.getFont());

        // The started message is not loaded here because it needs the address, which setIP formats
        // in.
        webserverstartingerror = act.getString(R.string.webserverstartingerror);
        webserverstopped = act.getString(R.string.webserverstopped);
        webserverstarting = act.getString(R.string.webserverstarting);

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                close();
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Dialog buttons only exist once the dialog is shown, so the click handler is
                // attached here.
                btn_positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cellular preference defaults to true. Only when it is false does
                        // starting require an active Wi-Fi connection; otherwise
                        // checkWifiConnected shows a toast and the click does nothing.
                        if(!prefs.getBoolean(act.getString(R.string.webShareUsingCellularKey),true)){
                                if (!WebServerStarter.this.checkWifiConnected()) {
                                    return;
                                }

                        }
                        // The same button both starts and stops: the new Task starts a server when
                        // myServer is null and stops it otherwise.
                        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED){
                            task.cancel(true);
                        }
                        task = new Task();
                        task.execute();
                    }
                });
                // Each button is null-checked because a dialog without that button, such as the
                // neutral one here, returns null for it.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTypeface(ApplicationUtilities.getFont());
                }
                button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setTypeface(ApplicationUtilities.getFont());
                }
                button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (button != null) {
                    button.setTypeface(ApplicationUtilities.getFont());
                }
            }
        });
        alertDialog.show();
    }

    private boolean checkWifiConnected() {
        boolean isConnected = isOnWifi(act);
        if(!isConnected){
            Toast.makeText(act,R.string.connecttoWIFI,Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A missing manager, a null array or
     * any exception gives false.
     */
    public static boolean isConnectingToInternet(Context context) {


        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] ni = cm.getAllNetworkInfo();
                if (ni != null) {
                    for (int i = 0; i < ni.length; i++) {
                        if (ni[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return false;
    }


    /**
     * Only an active network of TYPE_WIFI gives true; mobile, any other type, or no active network
     * all give false.
     */
    public static boolean isOnWifi(Context context) {
        boolean isWifi = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                isWifi = true;
            }else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                isWifi = false;
            }
        }
        return isWifi;
    }

    public static void connectToWifi(Activity activity, String networkSSID, String networkPass) {
    }

    private void setIP() {
        MyNetworkInfo controller = Utils.getIPAddress(act);
        // display IP on the screen:
        String addrString = "";
        if(controller!=null)
            addrString = "http://"+controller.getIp()+":"+pref_port;
        webSharingAddress = addrString;


        // The format receives the local address, before addrString is reused for the tethering
        // address below.
        webserverstarted = String.format(act.getString(R.string.webserverstarted),addrString);


        WifiManager wm = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // While the device shares Wi-Fi as a hotspot, a second line with the tethering address is
        // added to the message.
        if(Utils.isSharingWiFi(wm)) {
            String tempIP = Utils.getTetheringIpAddress(act);
            addrString = "http://" + tempIP + ":" + pref_port;
            webserverstarted += "\n" + String.format(act.getString(R.string.webserverstartedTethering), addrString);
        }
    }

    public void enableP2P(){
        p2PManager.enableP2P();
    }
    private void disableP2P(){
        p2PManager.disableP2P();
    }


    /**
     * Returns true only when writing system settings is already allowed. Otherwise it starts a
     * request and returns false whatever the user later decides: from API 23 through a dialog that
     * opens the system settings screen, and below that through the permission request. Both paths
     * use request code 102.
     */
    private boolean checkPremission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(act) : ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.askSettingsWritePermisinon)));
                builder.setPositiveButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + act.getPackageName()));
                        act.startActivityForResult(intent,102);

                    }
                });
                builder.setNegativeButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.no)), null);
                FrameLayout view = new FrameLayout(act);
                builder.setView(view);
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }else {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_SETTINGS},
                        102);
            }
        }
        return  false;
    }

    /**
     * For code 102, the results are merged into a map seeded with WRITE_SETTINGS as granted. If
     * the results do not list that permission, it counts as granted.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 102: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.WRITE_SETTINGS, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (permissions.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(Manifest.permission.WRITE_SETTINGS)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Permission granted

                    } else {
                        // Permission denied

                    }
                }
            }
            break;
            default: {
            }
        }
    }

    /**
     * One instance runs per click. Its constructor runs on the UI thread and calls setIP, so the
     * messages reflect the network at the moment of the click.
     */
    public class Task extends AsyncTask<Integer,Integer,Boolean>{
        boolean iconsLoaded = false;

        public Task(){
            setIP();
        }

        @Override
        protected void onPreExecute() {
            // The button is disabled while the task runs so a second click cannot start a parallel
            // Task; onPostExecute re-enables it.
            btn_positive.setEnabled(false);
            prgd.setVisibility(View.VISIBLE);
            textview_webserverstatus.setText(webserverstarting);
        }



        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            prgd.setProgress(values[0]);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // started defaults to true, so the stop path reports success. onPostExecute then tells
            // a stop from a start by whether myServer is null.
            boolean started = true;
            if(myServer == null){
                if(!iconsLoaded){
                    // Large icons are loaded before the server is built because the server is
                    // handed the same allContents list.
                    Applications.loadBigIcons(act,allContents);
                    iconsLoaded = true;
                }
                myServer = new SimpleWebServer(act,pref_port,false,allContents);
                // ServerRunner decides whether the server came up; its boolean is passed straight
                // to onPostExecute.
                started = ServerRunner.executeInstance(myServer);
                // A server that could not start is dropped, so the next Start tries again.
                if(!started) myServer = null;
            }else{
                close();
            }
            return started;
        }



        @Override
        protected void onPostExecute(Boolean result) {
            try{
                // Three outcomes: false means the start failed; true with no server means it was
                // stopped; true with a server means it is running, so the button becomes Stop and
                // P2P may be switched on.
                if(!result){
                    btn_positive.setText(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.start)));
                    textview_webserverstatus.setText(webserverstartingerror);
                    p2p_Switch.setEnabled(false);
                    p2PManager.disableP2P();
                    p2p_Switch.setChecked(false);
                }else if(myServer == null){
                    btn_positive.setText(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.start)));
                    textview_webserverstatus.setText(webserverstopped);
                    p2p_Switch.setEnabled(false);
                    p2PManager.disableP2P();
                    p2p_Switch.setChecked(false);
                }else {
                    btn_positive.setText(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),act.getResources().getString(R.string.stop)));
                    textview_webserverstatus.setText(webserverstarted);
                    p2p_Switch.setEnabled(true);

                }
                // If the dialog was dismissed while the task ran, the dismiss-time close() may
                // have run before the server existed. Closing again here stops that server.
                if(!alertDialog.isShowing()){
                    close();

                }
                btn_positive.setEnabled(true);
                prgd.setVisibility(View.GONE);
            }catch(Exception e){}

        }
    }
}
