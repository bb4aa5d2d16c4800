/*
 * Finds nearby devices over Wi-Fi Direct that advertise a DNS-SD service whose TXT record has an
 * "appsharer" key, lists them, and lets the user connect and open the group owner's port 8080 in a
 * browser. enableP2P publishes this device's own service before searching, while discoverP2P only
 * searches. Both switch Wi-Fi on and run init to get the manager, the receiver and a new channel,
 * then discoverService clears records and starts discovery. TXT callbacks append to records, which
 * ListAdapter shows as rows. Connection broadcasts fill groupOwnerAddress and mark the owner's
 * row, and disableP2P tears the group, receiver and local service down.
 */
package webServer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenex.uygulamapaylas.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class P2PManager {

    Activity act;
    ListAdapter adapter;
    /**
     * Backs the list view. The TXT listener adds rows, while discoverService and a disconnect
     * broadcast clear them. getGroupInfo sets isConnected, and a successful removeGroup clears it.
     */
    List<myWifiP2pDevice> records = new ArrayList<>();
    TextView found_peers_title;
    private ListView listview;
    private ProgressBar progressBar;

    WifiP2pManager.Channel mChannel;
    WifiP2pDnsSdServiceRequest serviceRequest;
    WifiP2pDnsSdServiceInfo serviceInfo;

    WifiP2pManager mManager;

    /**
     * Maps a device address to a display name; the service response listener replaces a device's
     * name with the entry found here.
     */
    final HashMap<String, String> buddies = new HashMap<String, String>();
    ConnectionInfoListener connectionListener;

    /**
     * Host address of the group owner, stored only when this device joins a group as a client;
     * each row's Open button builds its URL from it.
     */
    String groupOwnerAddress;
    WiFiDirectBroadcastReceiver receiver;

    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Last peer list copied from requestPeers; the list view shows records, not this list.
     */
    List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    P2PManager(Activity act, ListView listview, ProgressBar progressBar, TextView found_peers_title) {
        this.act = act;
        this.listview = listview;
        this.progressBar = progressBar;
        this.found_peers_title = found_peers_title;
        adapter = new ListAdapter();
    }


    /**
     * Leaves listview, progressBar and found_peers_title null. discoverP2P and enableP2P use
     * listview without a null check, so they need the four-argument constructor.
     */
    P2PManager(Activity act) {
        this.act = act;
        adapter = new ListAdapter();
    }


    public static void searchP2P(final Activity activity) {
    }

    /**
     * disconnect runs first because it still needs mManager and mChannel. The later steps act only
     * on a receiver, channel or local service that an earlier enableP2P or discoverP2P created.
     */
    public void disableP2P() {

        disconnect();

        if (receiver != null) {


            try {
                // Unregistering throws if the receiver is no longer registered. The exception is
                // logged and receiver is still cleared, so the next init registers a new one.
                this.act.unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.d("p2pmanager", e.getMessage());
            }
            receiver = null;
        }

        if (mChannel != null) {
            mManager.cancelConnect(mChannel, null);
        }

        if (serviceInfo != null) mManager.removeLocalService(mChannel, serviceInfo, null);
        // Clearing serviceInfo lets startRegistration skip its removal step on the next run.
        serviceInfo = null;


    }

    public void disconnect() {


        // removeGroup is only requested after requestGroupInfo reports a group. With no group,
        // nothing happens and the rows keep their flags.
        if (mManager != null && mChannel != null) {
            mManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    // The fields are read again here because this callback runs some time after
                    // the request.
                    if (group != null && mManager != null && mChannel != null) {
                        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {
                                // Every row loses its connected state, which brings back Connect
                                // and hides Disconnect and Open.
                                for (myWifiP2pDevice record : records) {
                                    record.isConnected = false;
                                }

                                adapter.notifyDataSetChanged();

                                Log.d("service", "removeGroup onSuccess -");
                            }

                            @Override
                            public void onFailure(int reason) {
                                Log.d("service", "removeGroup onFailure -" + reason);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * init must run before discoverService, which uses mManager and mChannel. The spinner stays
     * visible until the first matching TXT record arrives or a connect request finishes.
     */
    public void discoverP2P() {

        openWifi();
        init();
        discoverService();

        listview.setAdapter(adapter);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }


    }

    public void enableP2P() {

        // Registration comes after init because it needs the channel, and before discovery so this
        // device is advertised while it searches. This path does not show the progress bar.
        openWifi();
        init();
        startRegistration();
        discoverService();
        listview.setAdapter(adapter);

    }

    private void openWifi() {
        WifiManager w = (WifiManager) this.act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The returned result is ignored, so the following steps run whether or not Wi-Fi was
        // switched on.
        w.setWifiEnabled(true);
    }

    private void init() {
        // A fresh channel is requested below on every call; earlier channels are not reused.
        this.mManager = (WifiP2pManager) this.act.getSystemService(Context.WIFI_P2P_SERVICE);

        // Indicates a change in the Wi-Fi P2P status.
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates a change in the list of available peers.
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed.
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates this device's details have changed.
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

        // The receiver reads the outer mManager and mChannel, not its constructor arguments.
        // Creating it before the channel is assigned below therefore still lets it see the
        // channel. A receiver still registered from an earlier call is kept.
        if (this.receiver == null) {
            this.receiver = new WiFiDirectBroadcastReceiver(mManager, mChannel, this);
            this.act.registerReceiver(receiver, intentFilter);
        }

        // Callbacks on this channel are delivered on the main looper, so the view and adapter
        // updates made in them run on the UI thread.
        this.mChannel = this.mManager.initialize(this.act, Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {

            @Override
            public void onChannelDisconnected() {

                Log.d("service", "onChannelDisconnected");


            }
        });

        // Replaced on each init; the receiver reads this field when a connection broadcast
        // arrives.
        connectionListener = new ConnectionInfoListener();
        // The new channel needs its own response listeners and service request.
        this.serviceRequest = null;

    }

    /**
     * Runs only while serviceRequest is null, so the listeners and the request are set up once per
     * channel and then reused.
     */
    private void initDiscoverService() {
        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            /* Callback includes:
             * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
             * record: TXT record dta as a map of key/value pairs.
             * device: The device running the advertised service.
             */

            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomain, Map record, WifiP2pDevice device) {
                Log.d("service", "DnsSdTxtRecord available -" + record.toString());

                // Only records with an "appsharer" key are listed, which is the key
                // startRegistration publishes; other services are ignored. No check is made for an
                // earlier entry of the same device, so repeated reports add rows until
                // discoverService clears the list.
                if (record.get("appsharer") != null) {
                    myWifiP2pDevice peer = new myWifiP2pDevice();
                    peer.wifiP2pDevice = device;
                    // The whole TXT record is kept, including listenport.
                    peer.map = record;
                    records.add(peer);
                    adapter.notifyDataSetChanged();

                    // The spinner hides on the first matching device, not when discovery ends.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        };

        WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                                WifiP2pDevice srcDevice) {

                // Use the name stored in buddies for this device, if there is one.

                srcDevice.deviceName = buddies.containsKey(srcDevice.deviceAddress) ? buddies.get(srcDevice.deviceAddress) : srcDevice.deviceName;
            }
        };

        // The response listeners are set on the channel before the request is added and discovery
        // starts, so this channel's results reach them.
        this.mManager.setDnsSdResponseListeners(this.mChannel, servListener, txtListener);

        // With no arguments the request covers every Bonjour service, and filtering is left to
        // txtListener.
        this.serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();

        this.mManager.addServiceRequest(this.mChannel, this.serviceRequest,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("service", "onSuccess");
                    }

                    // A failure goes unreported while serviceRequest stays set, so discoverService
                    // will not call initDiscoverService again on this channel.
                    @Override
                    public void onFailure(int arg0) {

                    }
                });
    }

    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            // getCount also shows the found-peers title only while records has entries. The list
            // calls getCount again after each notifyDataSetChanged, which keeps the title in step.
            if (found_peers_title != null) {

                if (records.size() <= 0) {
                    found_peers_title.setVisibility(View.GONE);
                } else {
                    found_peers_title.setVisibility(View.VISIBLE);
                }

            }

            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item or id; getView and connect look up records by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and convertView is not reused.
            LinearLayout list_p2p_layout = (LinearLayout) inflater.inflate(R.layout.list_p2p_litems, null);


            Button buttonp2p = list_p2p_layout.findViewById(R.id.button_connect);
            buttonp2p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is fixed when the row is built, while connect reads records
                    // when the button is clicked.
                    connect(position);

                }
            });

            Button button_disconnect = list_p2p_layout.findViewById(R.id.button_disconnect);
            button_disconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the whole group, not just this row's device.
                    disconnect();
                }
            });


            Button button_open = list_p2p_layout.findViewById(R.id.button_open);
            button_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + groupOwnerAddress + ":8080"));
                    act.startActivity(intent);
                }
            });


            myWifiP2pDevice myWifiP2pDeviceitem = records.get(position);

            TextView textView1 = list_p2p_layout.findViewById(R.id.textView1);
            textView1.setText(myWifiP2pDeviceitem.wifiP2pDevice.deviceName);

            // A connected row shows Disconnect and Open; any other row shows only Connect.
            button_disconnect.setVisibility(myWifiP2pDeviceitem.isConnected ? View.VISIBLE : View.GONE);
            buttonp2p.setVisibility(myWifiP2pDeviceitem.isConnected ? View.GONE : View.VISIBLE);
            button_open.setVisibility(myWifiP2pDeviceitem.isConnected ? View.VISIBLE : View.GONE);


            return list_p2p_layout;
        }
    }

    /**
     * Clears old results before every discovery. The service request is created on the first call
     * on each channel and reused afterwards.
     */
    private void discoverService() {

        // Clearing first means each discovery starts from an empty list.
        records.clear();

        adapter.notifyDataSetChanged();


        if (this.serviceRequest == null) {
            initDiscoverService();
        }

        // Results come back through the listeners set in initDiscoverService; this callback only
        // reports whether the request was accepted.
        this.mManager.discoverServices(this.mChannel,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("service", "discoverServices onSuccess");
                    }

                    @Override
                    public void onFailure(int code) {
                        // Command failed; only P2P_UNSUPPORTED is logged
                        if (code == WifiP2pManager.P2P_UNSUPPORTED) {
                            Log.d("service", "P2P isn't supported on this device.");
                        }
                    }
                });
    }

    private void startRegistration() {
        //  Create a string map containing information about your service.


        if (this.serviceInfo != null) {
            // Any earlier local service is withdrawn first, so repeated enableP2P calls leave one
            // advertised service.
            this.mManager.removeLocalService(this.mChannel, this.serviceInfo, null);
        }


        Map record = new HashMap<String, String>();
        record.put("listenport", "8080");
        record.put("appsharer", "appsharer");

        //  Service information.  Pass it an instance name, service type
        //  _protocol._transportlayer , and the map containing
        //  information other devices will want once they connect to this one.
        this.serviceInfo =
                WifiP2pDnsSdServiceInfo.newInstance("App_Sharer", "_presence._tcp", record);

        //  Add the local service, sending the service info, network channel,
        //  and listener that will be used to indicate success or failure of
        //  the request.
        this.mManager.addLocalService(this.mChannel, this.serviceInfo, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("service", "onSuccess");
            }

            @Override
            public void onFailure(int arg0) {
                Log.d("service", "onFailure");
            }
        });
    }

    private void connect(int position) {


        // An empty list returns before records.get is reached.
        if (records.size() <= 0) {
            return;
        }

        WifiP2pDevice device = records.get(position).wifiP2pDevice;

        WifiP2pConfig config = new WifiP2pConfig();
        // Intent 0 is the lowest wish to be group owner. The peer usually becomes owner and this
        // device a client, which is the case where ConnectionInfoListener stores
        // groupOwnerAddress.
        config.groupOwnerIntent = 0;
        config.deviceAddress = device.deviceAddress;
        // Push-button WPS setup, so no PIN has to be entered.
        config.wps.setup = WpsInfo.PBC;

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);


        // Success only means the framework accepted the request. The connection itself is reported
        // later to the receiver as WIFI_P2P_CONNECTION_CHANGED_ACTION.
        this.mManager.connect(this.mChannel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Log.d("service", "onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Toast.makeText(act, "Connection failed", Toast.LENGTH_LONG).show();
                Log.d("service", "onFailure");
            }
        });
    }

    /**
     * One list row: the peer, its TXT record, and whether getGroupInfo found it to be the owner of
     * the group this device joined.
     */
    class myWifiP2pDevice {
        WifiP2pDevice wifiP2pDevice;
        Map map;
        boolean isConnected;
    }

/**
 * The BroadcastReceiver that notifies of important wifi p2p events
 */

    class WiFiDirectBroadcastReceiver extends BroadcastReceiver {


        public WiFiDirectBroadcastReceiver(WifiP2pManager mManager, WifiP2pManager.Channel mChannel, P2PManager p2PManager) {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Call WifiP2pManager.requestPeers() to get a list of current peers
                if (mManager != null)
                    mManager.requestPeers(mChannel, peerListListener);

                Log.d("service", "P2P peers changed");

            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Respond to new connection or disconnections
                if (mManager == null) {
                    return;
                }


                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                // On a connection three requests run: connection info fills groupOwnerAddress,
                // group info marks the owner's row, and a peer request refreshes peers.
                if (networkInfo.isConnected()) {


                    mManager.requestConnectionInfo(mChannel, connectionListener);

                    getGroupInfo();

                    if (mManager != null)
                        mManager.requestPeers(mChannel, peerListListener);

                } else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    // A disconnect empties both lists, so the user must search again to see
                    // devices.
                    peers.clear();
                    records.clear();
                    adapter.notifyDataSetChanged();
                } else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.FAILED) {

                    Toast.makeText(act, "Connection failed", Toast.LENGTH_LONG).show();

                }


            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // Respond to this device's wifi state changing
                WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                // Any record whose address matches the broadcast device, ignoring case, takes the
                // new device object and with it the new name and status.
                for (myWifiP2pDevice myWifiP2pDevice : records) {
                    if (wifiP2pDevice.deviceAddress.equalsIgnoreCase(myWifiP2pDevice.wifiP2pDevice.deviceAddress)) {

                        myWifiP2pDevice.wifiP2pDevice = wifiP2pDevice;
                    }
                }


            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {

            }


        }
    }

    /**
     * Logs each peer's status and copies the list into peers when it differs from the current
     * contents; the list view is not refreshed here.
     */
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            Collection<WifiP2pDevice> refreshedPeers = peerList.getDeviceList();


            Iterator<WifiP2pDevice> iterator = refreshedPeers.iterator();

            while (iterator.hasNext()) {
                WifiP2pDevice wifiP2pDevice = iterator.next();

                Log.i("peer status", wifiP2pDevice.status + "");

            }


            if (!refreshedPeers.equals(peers)) {
                peers.clear();
                peers.addAll(refreshedPeers);

            }

            if (peers.size() == 0) {

            }
        }
    };

    class ConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener {

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {

            // Only a client stores the owner's address; on the owner the field keeps its earlier
            // value.
            if (!info.isGroupOwner) {
                groupOwnerAddress = info.groupOwnerAddress.getHostAddress();
            }

            if (info.groupFormed && info.isGroupOwner) {

            } else if (info.groupFormed) {

            }
        }
    }

    /**
     * Uses mManager without a null check; its only caller is the receiver, after its own mManager
     * check.
     */
    private void getGroupInfo() {


        mManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                // Acts only when this device is a client. The row whose address equals the owner's
                // is marked connected, which shows its Open button.
                if (group != null && mManager != null && mChannel != null && !group.isGroupOwner()) {


                    for (myWifiP2pDevice record : records) {

                        if (group.getOwner().deviceAddress.equalsIgnoreCase(record.wifiP2pDevice.deviceAddress)) {
                            record.isConnected = true;
                        }

                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
