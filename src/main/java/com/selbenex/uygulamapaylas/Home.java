/*
 * Shows the installed apps in a list or grid with checkboxes, and shares the checked apps, or one
 * app chosen from its row menu, through shr. A ListLoaderTask fills allContents in the background,
 * and search() then copies the matching entries into contents, which the adapter, sorting and
 * getCheckedApps all read. When ads are enabled, each share or web-sharing action first shows a
 * loaded interstitial and sets a flag, and the ad's closed() callback then runs the deferred
 * action. getAdOrder stores ad network orders from Firebase Remote Config in preferences, and
 * getNetworks reads them on a later start. Storage permission is requested before the first load
 * on Android M through P.
 */
package com.selbenex.uygulamapaylas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.zxing.WriterException;
import com.google.zxing.client.androidGScannerFiles.GZxingEncoder;
import com.kobakei.ratethisapp.RateThisApp;
import com.valbeto.MyApplicationUtilities;
import com.valbeto.TypeFace.TypeFaceHelper;
import com.valbeto.advertisement.mediation.AdNetworkType;
import com.valbeto.advertisement.mediation.AdType;
import com.valbeto.advertisement.mediation.Adv;
import com.valbeto.advertisement.mediation.Mediation;
import com.valbeto.advertisement.mediation.Network;
import com.valbeto.advertisement.mediation.networks.OnIntAdListener;
import com.valbeto.analytics.AnaliticsTool;
import com.valbeto.helpers.GooglePlayMarketHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import webServer.SearchWebServer;
import webServer.WebServerStarter;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final int REQUEST_DIRECTORY = 1;
    public static final int REQUEST_DIRECTORY_OBB = 2;
    /**
     * Time the drawer gets to close before the chosen navigation runs, so the user sees the close
     * finish first.
     */
    private static final long DRAWER_CLOSE_DELAY_MS = 250;
    private static final String NAV_ITEM_ID = "navItemId";
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * Comma-separated network names used when the stored order is missing or empty. Only names
     * equal, ignoring case, to the text of Admob, Facebook, UnityAd or Huawei produce Network
     * entries; any other name in the list adds nothing.
     */
    public static final String DEFAULT_BANNER_NETWORK_ORDER = "Admob,Inmobi,Facebook,StartApp,Huawei";
    public static final String DEFAULT_INT_NETWORK_ORDER = "Admob,Facebook,Huawei";
    /**
     * Set to false in onCreate; when true, loadAds shows no ads even for the free version.
     */
    boolean isDebugging;
    AnaliticsTool anlt;
    private ListAdapter adapter;
    /**
     * App picked through its row menu. It stays null when sharing the checked apps, and the
     * closed() ad callback uses that to choose which share call to run.
     */
    AppInfo selectedContent;
    /**
     * Mirrors the "isTiled" preference; getView uses it to pick the tiled or plain row layout, and
     * getIsTiled uses it to pick the grid column width.
     */
    boolean isTiled;
    Applications apps;
    SharerOBB shr;
    ApplicationUtilities util;
    GridView gridView;
    ListView listView;
    /**
     * Set by the interstitial's loaded callback and cleared on close; while it is non-null and
     * loaded, share actions show it before doing their work.
     */
    Adv interstitialAd;
    /**
     * Created on the main thread, so delayed navigation runs on the UI thread.
     */
    private final Handler mDrawerActionHandler = new Handler();
    TextView emptyView;
    /**
     * One of shareClicked, webShareClicked and searchWebShareClicked is set when an ad is shown in
     * place of an action; closed() runs the matching action and clears the flag.
     */
    boolean shareClicked;
    WebServerStarter webServerStarter;
    boolean webShareClicked;
    SearchView searchView;
    /**
     * Built once per activity from preferences by getNetworks and getNetworksInt, then reused.
     */
    List<Network> networks = null;
    ArrayList<Network> networksInt = null;
    Mediation mediation;
    /** The banner's own Mediation; mediation holds the interstitial one. */
    Mediation bannerMediation;
    SearchWebServer searchWebServer;
    boolean searchWebShareClicked;
    /**
     * allContents is the full loaded list. contents is the filtered and sorted copy the adapter
     * shows, and its checked flags define the selection. contents is null until startLoader gets
     * past the permission check.
     */
    private List<AppInfo> allContents;
    private List<AppInfo> contents;
    // navigation drawer
    private DrawerLayout drawerLayout;
    // navigation view
    private NavigationView navigationView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    private int mNavItemId;
    private ListLoaderTask listTask = null;
    /**
     * Starts empty, so the first load shows every app; each reload applies it again so the filter
     * survives a refresh.
     */
    String lastSearchedText = "";
    /**
     * Once either flag is true, startLoader stops calling checkPremission and loads straight away.
     */
    boolean denied = false;
    boolean permissionRequested = false;

    Activity act = this;
    /**
     * Toggled by checkUncheck before use; starting at true makes the first press check every item.
     */
    boolean checkedAll = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main4);//standart main
        // With readAgain false, preference defaults are written only if they have never been
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        anlt = new AnaliticsTool(act, R.string.ga_trackingId);
        anlt.startSession();
        isDebugging = false;

        ApplicationUtilities.CheckLicense(act, anlt, ApplicationUtilities.getFont(), BASE64_PUBLIC_KEY, R.style.AppCompatAlertDialogStyle, (MyApplicationUtilities) getApplication());
        util = new ApplicationUtilities();
        adapter = new ListAdapter();
        // Passing null makes getIsTiled read the stored layout choice instead of writing one.
        setListView(null);
        apps = new Applications(act);
        shr = new SharerOBB(act);
        // loadAds runs before getAdOrder, so this start uses the order stored by an earlier fetch;
        // a fresh fetch only affects later starts.
        loadAds();
        setButtons();
        Window window = this.getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(act, R.color.primary_dark));
        setupNavigationView();
        setFonts();
        setSwipeListview();
        FirebaseApp.initializeApp(this);
        getAdOrder();
    }

    private void getAdOrder() {
        // Only the free, non-pro build needs an ad order.
        if (!ApplicationUtilities.ISPRO && !ApplicationUtilities.ExpectedVersionIsPro) {
            final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

            // Fetch the ad network order and store it for the next start
            mFirebaseRemoteConfig.fetch()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {

                        @Override
                        public void onComplete(Task<Void> task) {

                            // Fetched values are returned only after activate(). On failure,
                            // getString gives the previously active values, or an empty string for
                            // a key that has none.
                            if (task.isSuccessful()) {

                                // After config data is successfully fetched, it must be activated before newly fetched
                                // values are returned.
                                mFirebaseRemoteConfig.activate();

                            }
                            String adOrder = mFirebaseRemoteConfig.getString("adOrder");
                            String adOrderInt = mFirebaseRemoteConfig.getString("adOrderInt");
                            Log.d("Apsharer_Firebase", "adOrder:" + adOrder + ",AdOrderInt:" + adOrderInt);
                            //update with new value
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
                            SharedPreferences.Editor myEdit = sharedPreferences.edit();
                            // An empty string stored here makes getNetworks and getNetworksInt
                            // fall back to their default orders.
                            myEdit.putString("AdOrder", adOrder);
                            myEdit.putString("AdOrderInt", adOrderInt);
                            // commit writes synchronously, so the values are on disk before the
                            // callback returns.
                            myEdit.commit();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.d("FirebaseRemoteConfig", "Failure" + ((e != null && e.getMessage() != null) ? e.getMessage() : "no message"));
                }
            });
        }
    }

    private List<Network> getNetworks() {
        // Returns the cached list, so preference changes made later in this activity's life are
        // not picked up.
        if (null != this.networks)
            return this.networks;
        this.networks = new ArrayList<Network>();
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
            // Missing key gives the default order; an empty stored value is caught by the check
            // below.
            String adOrder = sharedPreferences.getString("AdOrder", DEFAULT_BANNER_NETWORK_ORDER);
            if (adOrder.isEmpty())
                adOrder = DEFAULT_BANNER_NETWORK_ORDER;
            // Names keep their configured order and are compared untrimmed. For example,
            // "Huawei,Admob" yields a Huawei banner followed by an Admob banner.
            String[] nets = adOrder.split(",");
            for (String net : nets) {
                if (net.equalsIgnoreCase(AdNetworkType.Admob.toString()))
                    this.networks.add(new Network(R.string.addmobBannerCode, AdNetworkType.Admob, AdType.Banner));
                else if (net.equalsIgnoreCase(AdNetworkType.Facebook.toString()))
                    this.networks.add(new Network(R.string.facebookBannerCode, R.string.facebookIntCode, AdNetworkType.Facebook, AdType.Banner));
                else if (net.equalsIgnoreCase(AdNetworkType.UnityAd.toString()))
                    this.networks.add(new Network(R.string.unityAdBannerCode, R.string.unityGameID, AdNetworkType.UnityAd, AdType.Banner));
                else if (net.equalsIgnoreCase(AdNetworkType.Huawei.toString()))
                    this.networks.add(new Network(R.string.huaweiBannerAddID, AdNetworkType.Huawei, AdType.Banner));
            }
        } catch (Exception e) {
            // Reached if the preference holds a non-string value, since getString then throws
            // ClassCastException; a fixed Admob and Facebook list replaces whatever was built so
            // far.
            this.networks = new ArrayList<Network>();
            this.networks.add(new Network(R.string.addmobBannerCode, AdNetworkType.Admob, AdType.Banner));
            this.networks.add(new Network(R.string.facebookBannerCode, R.string.facebookIntCode, AdNetworkType.Facebook, AdType.Banner));
        }
        return this.networks;
    }

    /**
     * Same parsing as getNetworks, but for interstitial entries; only Admob, Facebook and Huawei
     * names are recognised.
     */
    private ArrayList<Network> getNetworksInt() {
        if (null != this.networksInt)
            return this.networksInt;
        this.networksInt = new ArrayList<Network>();
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
            String adOrderInt = sharedPreferences.getString("AdOrderInt", DEFAULT_INT_NETWORK_ORDER);
            if (adOrderInt.isEmpty())
                adOrderInt = DEFAULT_INT_NETWORK_ORDER;
            String[] netsInt = adOrderInt.split(",");
            for (String netInt : netsInt) {
                if (netInt.equalsIgnoreCase(AdNetworkType.Admob.toString()))
                    this.networksInt.add(new Network(R.string.addmobIntCode, AdNetworkType.Admob, AdType.InterstitialManuelShow));
                else if (netInt.equalsIgnoreCase(AdNetworkType.Facebook.toString()))
                    this.networksInt.add(new Network(R.string.facebookBannerCode, R.string.facebookIntCode, AdNetworkType.Facebook, AdType.InterstitialManuelShow));
                else if (netInt.equalsIgnoreCase(AdNetworkType.Huawei.toString()))
                    this.networksInt.add(new Network(R.string.huaweiIntersititialAddID, AdNetworkType.Huawei, AdType.InterstitialManuelShow));
            }
        } catch (Exception e) {
            // Fallback when reading the preference throws: Admob, Facebook and Huawei
            // interstitials in that order.
            this.networksInt = new ArrayList<Network>();
            this.networksInt.add(new Network(R.string.addmobIntCode, AdNetworkType.Admob, AdType.InterstitialManuelShow));
            this.networksInt.add(new Network(R.string.facebookBannerCode, R.string.facebookIntCode, AdNetworkType.Facebook, AdType.InterstitialManuelShow));
            this.networksInt.add(new Network(R.string.huaweiIntersititialAddID, AdNetworkType.Huawei, AdType.InterstitialManuelShow));
        }
        return this.networksInt;
    }


    /**
     * Encodes a fixed text as a QR bitmap, saves it as a PNG under the app's files/apks directory,
     * and opens a share chooser for it.
     */
    private void test() {
        final GZxingEncoder encoder = GZxingEncoder.getInstance();


        try {
            encoder.setCharacterEncoding("utf-8");
            Bitmap bitsToQr = encoder.generateQRCode_WithoutEncode("tata");
            File file1 = act.getFilesDir();
            File file2 = new File(file1, "apks");
            if (!file2.exists()) {
                // A failed mkdir only shows a toast; the later file write then throws, and one of
                // the catch blocks reports it.
                if (!file2.mkdir()) {
                    Toast.makeText(act, "Error creating QRcode.", Toast.LENGTH_SHORT).show();
                }
            }
            // Current time in milliseconds makes each file name unique between calls.
            File qrCodeImage1 = new File(file2, System.currentTimeMillis() + ".png");
            FileOutputStream fout = new FileOutputStream(qrCodeImage1);
            bitsToQr.compress(Bitmap.CompressFormat.PNG, 80, fout);
            fout.flush();
            fout.close();

            Intent sendIntent1 = new Intent();
            sendIntent1.setAction(Intent.ACTION_SEND);
            // getUriForFile needs a FileProvider whose authority is the package name and which
            // covers the apks directory.
            sendIntent1.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(act, act.getApplicationContext().getPackageName(), qrCodeImage1));
            sendIntent1.setType("image/PNG");
            // Lets the receiving app read the content URI without storage permission.
            sendIntent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(Intent.createChooser(sendIntent1, "send"));

        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(act, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(act, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(act, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(act, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void GetNullSizes() {
    }

    private void GetNullDates() {
    }


    private void loadInterstitialAd() {
        // Each load gets its own shallow copy of the cached list, so what the Mediation does with
        // its list leaves networksInt unchanged for later copies.
        final ArrayList<Network> networks = getNetworksInt();
        mediation = new Mediation(this, R.id.linearLayout_advertisement, (ArrayList<Network>) networks.clone());
        // loaded stores the ready ad; closed clears it, starts loading the next one and then runs
        // whichever share action was postponed.
        mediation.setOnIntAdListener(new OnIntAdListener() {
            @Override
            public void loaded(Adv ad) {
                interstitialAd = ad;
            }

            @Override
            public void closed() {
                interstitialAd = null;
                // A fresh copy is passed again before reloading, so each interstitial starts from
                // the full network order.
                mediation.setNetworks((ArrayList<Network>) networks.clone());
                mediation.loadAdv();
                // The flags are checked in order and only the first set one runs, because each ad
                // show sets only one of them.
                if (shareClicked) {
                    if (selectedContent == null)
                        shr.share(getCheckedApps());
                    else
                        shr.share(selectedContent);
                    shareClicked = false;
                } else if (webShareClicked) {
                    // false makes WebSharingWithAdd skip the ad check and start the server now.
                    WebSharingWithAdd(false);
                    webShareClicked = false;
                } else if (searchWebShareClicked) {
                    SearchWebSharingWithAdd(false);
                    searchWebShareClicked = false;
                }
            }
        });

        mediation.loadAdv();
    }

    public void loadAds() {
        // The later isDebugging check can only turn ads off further.
        boolean showAd = !ApplicationUtilities.ISPRO && !ApplicationUtilities.ExpectedVersionIsPro;
        if (ApplicationUtilities.ISPRO || ApplicationUtilities.ExpectedVersionIsPro || isDebugging)
            showAd = false;
        if (showAd) {
            List<Network> networks = getNetworks();
            // The banner gets its own Mediation so it is unaffected when the interstitial's
            // networks are reset after each close.
            bannerMediation = new Mediation(this, R.id.linearLayout_advertisement, networks);
            bannerMediation.loadAdv();
            loadInterstitialAd();
            // With ads, the ad container is shown and the image share button hidden; without ads,
            // the reverse.
            findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
            findViewById(R.id.button_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.linearLayout1).setVisibility(View.GONE);
            findViewById(R.id.button_share).setVisibility(View.VISIBLE);
        }
    }


    private void logEvent() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "testid");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "testname");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Reads or stores the layout choice, attaches the adapter, and makes the adapter the click
     * handler for the current AbsListView.
     */
    private void setListView(Boolean isTiled) {
        gridView = findViewById(R.id.gridview);
        getIsTiled(isTiled);
        setAdapter();
        // The adapter itself handles item clicks, passing them to SectionListAdapter.onItemClick.
        getListview().setOnItemClickListener(adapter);
        getListview().setTextFilterEnabled(true);
        getListview().setFastScrollEnabled(true);
        getListview().setEmptyView(emptyView);
        doVertScrollThingy();
    }


    private void setSwipeListview() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until search() turns it off after the loader finishes.
                swipeRefreshLayout.setRefreshing(true);
                startLoader();
            }
        });
    }

    private void setFonts() {
        Button shareButton = findViewById(R.id.btn_uninstallerBig);
        shareButton.setTypeface(ApplicationUtilities.getFont());
        emptyView = findViewById(R.id.emptyView);
        emptyView.setTypeface(ApplicationUtilities.getFont());
    }


    /**
     * Moves the scrollbar to the left edge, clear of the checkboxes.
     */
    public void doVertScrollThingy() {
        if (getListview() != null) {
            getListview().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        }
    }

    /**
     * Runs on the loader's background thread. When deleteCacheOnstart is on (default true), it
     * clears the share cache at most once per calendar day.
     */
    private void checkCacheFiles() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean deleteCacheOnstart = sharedPreferences.getBoolean("deleteCacheOnstart", true);
        if (deleteCacheOnstart) {
            long longLastDate = sharedPreferences.getLong("lastCacheCleanedDate", 0);
            // Zero means the cache has never been cleared, so the date comparison is skipped and
            // clearing happens now.
            if (longLastDate != 0) {
                Date lastCacheCleanedDate = new Date(longLastDate);
                Date today = new Date(System.currentTimeMillis());
                // cache is cleaned at most once a day
                if (lastCacheCleanedDate.getYear() >= today.getYear())
                    if (lastCacheCleanedDate.getMonth() >= today.getMonth())
                        if (lastCacheCleanedDate.getDate() >= today.getDate()) {
                            return;
                        }
            }

            SharerOBB.clearCache(act, null);

            SharedPreferences.Editor myEdit = sharedPreferences.edit();
            // Records this run as the last clearing time so later loads the same day return early.
            myEdit.putLong("lastCacheCleanedDate", System.currentTimeMillis());
            myEdit.apply();
            myEdit.commit();


        }
    }

    /**
     * Rebuilds contents from allContents by a case-insensitive substring match on the app name.
     * For example, "map" keeps "Maps" and "Google Maps". A null or empty text keeps every app.
     */
    private void search(String txt) {
        if (allContents != null) {
            // A new list is built each time, but it holds the same AppInfo objects, so checked
            // flags carry across filter changes.
            contents = new ArrayList<AppInfo>();
            if (txt != null && txt.length() > 0) {
                for (AppInfo app : allContents) {

                    if (app.getAppname().toLowerCase().indexOf(txt.toLowerCase()) > -1)
                        contents.add(app);
                }

            } else {
                contents.addAll(allContents);
            }

            // Ends the pull-to-refresh spinner started by the swipe listener.
            swipeRefreshLayout.setRefreshing(false);
            adapter.notifyDataSetChanged();
        }
        // Runs even when nothing has loaded, so the empty view shows instead of an empty grid.
        setEmptyViewVisibility();
    }

    private void setEmptyViewVisibility() {
        if (contents != null && contents.size() > 0) {
            emptyView.setVisibility(View.GONE);
            getListview().setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            getListview().setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons share; loadAds decides which of the two is visible.
     */
    private void setButtons() {
        Button shareButton = findViewById(R.id.btn_uninstallerBig);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareWithAdd(null);
            }
        });
        // Clearing the transformation method shows the label with its own letter case instead of
        // in capitals.
        shareButton.setTransformationMethod(null);
        ImageButton shareImageButton = findViewById(R.id.button_share);
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareWithAdd(null);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Only apps in contents count, so a checked app hidden by the current search is not included.
     * Returns an empty list, never null.
     */
    private List<AppInfo> getCheckedApps() {
        List<AppInfo> appinfoList = new ArrayList<AppInfo>();
        if (contents != null) {
            for (AppInfo info : contents) {
                if (info.isChecked())
                    appinfoList.add(info);
            }


        }

        return appinfoList;
    }

    /**
     * null means read the stored choice; a non-null value is saved first, then applied. Tiled mode
     * uses the grid_column2 width, list mode uses grid_column.
     */
    private void getIsTiled(Boolean isTiled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (isTiled == null)
            this.isTiled = sharedPreferences.getBoolean("isTiled", false);
        else {
            sharedPreferences.edit().putBoolean("isTiled", isTiled).commit();
            this.isTiled = isTiled;
        }
        gridView = findViewById(R.id.gridview);
        if (this.isTiled) {
            listView = null;
            gridView.setVisibility(View.VISIBLE);
            gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.grid_column2));
        } else {
            gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.grid_column));
        }
    }

    /**
     * Prefers listView when it is set, else gridView; returns null if neither exists.
     */
    private AbsListView getListview() {
        if (listView != null)
            return listView;
        if (gridView != null)
            return gridView;
        return null;
    }

    private void setAdapter() {
        if (listView != null)
            listView.setAdapter(adapter);
        else if (gridView != null)
            gridView.setAdapter(adapter);

    }


    /**
     * Updates the visible checkboxes directly as well as the data, so rows on screen change
     * without a rebind. Trace: checkedAll starts true, the first call makes it false and sets
     * every item to checked, the next call unchecks all.
     */
    private void checkUncheck() {
        // Nothing is loaded yet while the storage permission is pending.
        if (contents == null)
            return;
        checkedAll = !checkedAll;
        for (int i = 0; i < getListview().getChildCount(); i++) {
            ((CheckBox) getListview().getChildAt(i).findViewById(R.id.checkBox1)).setChecked(!checkedAll);
        }
        // Updating each AppInfo makes rows that are bound later show the same state, since getView
        // reads isChecked.
        for (int i = 0; i < contents.size(); i++) {
            contents.get(i).setChecked(!checkedAll);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_application, menu);
        TypeFaceHelper.setMenuFontColor(ApplicationUtilities.getFont(), menu);
        // The search view comes from the menu's action item, so searching is wired up only after
        // the menu is created.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(LocalTypeFaceHelper.getTypefaceString(R.string.searchAlt, act));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Skips a search when only the letter case changed. For example, "Map" after "map"
                // does nothing, because search() ignores case anyway.
                if (lastSearchedText != null && newText != null)
                    if (!lastSearchedText.equalsIgnoreCase(newText)) {
                        lastSearchedText = newText;
                        search(lastSearchedText);
                    }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        try {
            // Reaches the query text field through fixed child positions in the SearchView's
            // layout; if that layout differs, the exception is ignored and the default font
            // remains.
            AutoCompleteTextView textView = (AutoCompleteTextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView
                    .getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
            textView.setTypeface(ApplicationUtilities.getFont());
        } catch (Exception e) {

        }
        // Keeps the tiled-list menu check in step with the loaded preference.
        menu.findItem(R.id.menu_tiledlist).setChecked(isTiled);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The toolbar's home button opens the drawer when it is closed and closes it when it is
        // visible.
        if (item != null && item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;

        }

        if (item.getItemId() == R.id.menu_checkUncheck) {
            checkUncheck();
            return true;
        }
        if (item.getItemId() == R.id.menu_share) {
            ShareWithAdd(null);
            return true;
        }
        if (item.getItemId() == R.id.menu_sort) {
            showSortMenu();
            return true;
        }
        if (item.getItemId() == R.id.menu_refresh) {
            refresh();
            return true;
        }
        if (item.getItemId() == R.id.menu_tiledlist) {
            // The flipped value is persisted through getIsTiled. A new adapter replaces the old
            // one so that rows inflated for the other layout, whose ViewHolder has different
            // fields, are not handed back as convertView.
            isTiled = !isTiled;
            item.setChecked(isTiled);
            getIsTiled(isTiled);
            adapter = new ListAdapter();
            getListview().setAdapter(null);
            getListview().setAdapter(adapter);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * adJustShow true means a loaded ad is shown first and the server starts from closed(); false
     * or no loaded ad starts the server right away.
     */
    private void WebSharingWithAdd(boolean adJustShow) {
        if (adJustShow && !ApplicationUtilities.ISPRO) {
            if (interstitialAd != null && interstitialAd.isIntLoaded()) {
                interstitialAd.showInterstitialAd();
                webShareClicked = true;
                return;
            }
        }
        // Receives the full allContents list, not the filtered contents.
        webServerStarter = new WebServerStarter(act, allContents);
        webServerStarter.show();
    }

    /**
     * Same ad-first pattern as WebSharingWithAdd, but opens a SearchWebServer, which takes no app
     * list.
     */
    private void SearchWebSharingWithAdd(boolean adJustShow) {
        if (adJustShow && !ApplicationUtilities.ISPRO) {
            if (interstitialAd != null && interstitialAd.isIntLoaded()) {
                interstitialAd.showInterstitialAd();
                searchWebShareClicked = true;
                return;
            }
        }
        searchWebServer = new SearchWebServer(act);
        searchWebServer.show();
    }

    /**
     * directContent is a single app from the row menu; null means share the checked apps. Nothing
     * happens when neither exists.
     */
    private void ShareWithAdd(AppInfo directContent) {
        List<AppInfo> appinfoList = getCheckedApps();
        // Stored even when null, so closed() later knows whether this share was for one app or for
        // the checked set.
        selectedContent = directContent;
        if ((appinfoList == null || appinfoList.size() == 0) && directContent == null)
            return;
        // With an ad ready, the share is postponed until the ad closes; otherwise it runs now.
        if (interstitialAd != null && interstitialAd.isIntLoaded()) {
            interstitialAd.showInterstitialAd();
            shareClicked = true;
            return;
        }
        if (directContent != null) {
            shr.share(directContent);
            return;
        }
        shr.share(appinfoList);
    }

    private void refresh() {
        startLoader();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Called on the loader's background thread; the task is passed so that getInstalledApps can
     * report progress through it.
     */
    private void getData(ListLoaderTask task) {
        allContents = apps.getInstalledApps(false, task);
    }

    /**
     * Gives checked rows the list_back_material2 background and unchecked rows list_back_material;
     * only the tiled layout has layout_row.
     */
    private void setSelected(ViewHolder holder, int index) {
        if (contents.get(index).isChecked())
            holder.layout_row.setBackgroundResource(R.drawable.list_back_material2);
        else
            holder.layout_row.setBackgroundResource(R.drawable.list_back_material);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // contents stays null if checkPremission returned false, so the next onStart tries the
        // load again.
        if (contents == null)
            startLoader();
        RateThisApp.onStart(this);
        // If the criteria are satisfied, "Rate this app" dialog will be shown
        RateThisApp.showRateDialogIfNeeded(this, ApplicationUtilities.getFont(), R.style.AppCompatAlertDialogStyle);
    }

    private void startLoader() {
        // Once a request has been made or denied, the check is skipped and loading goes ahead
        // whatever the outcome.
        if (!denied && !permissionRequested)
            if (!checkPremission())
                return;
        // Setting an empty list marks that a load has begun, so onStart does not start another,
        // and the adapter shows no rows until search() refills it.
        contents = new ArrayList<>();
        // A still-running task is cancelled so only the newest load finishes and calls search().
        if (listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED)
            listTask.cancel(true);
        listTask = new ListLoaderTask();
        listTask.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Failures while ending the analytics session are ignored.
            anlt.stopSession();
        } catch (Exception ex) {

        }
    }



    /**
     * Shows the six sort orders and a close item, all in the app font.
     */
    private void showSortMenu() {
        final SpannableString[] items = new SpannableString[7];
        items[0] = LocalTypeFaceHelper.getTypefaceString(R.string.byNameAsc, act);
        items[1] = LocalTypeFaceHelper.getTypefaceString(R.string.byNameDsc, act);
        items[2] = LocalTypeFaceHelper.getTypefaceString(R.string.byDateAsc, act);
        items[3] = LocalTypeFaceHelper.getTypefaceString(R.string.byDateDsc, act);
        items[4] = LocalTypeFaceHelper.getTypefaceString(R.string.bySizeAsc, act);
        items[5] = LocalTypeFaceHelper.getTypefaceString(R.string.bySizeDsc, act);
        items[6] = LocalTypeFaceHelper.getTypefaceString(R.string.close, act);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), getResources().getString(R.string.select)));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                SortType type = null;
                // The tapped entry is matched back to its SortType by comparing its text with the
                // string resources; the close item matches none, so type stays null.
                if (getResources().getString(R.string.byNameAsc).equals(items[item].toString()))
                    type = SortType.byNameAsc;
                else if (getResources().getString(R.string.byNameDsc).equals(items[item].toString()))
                    type = SortType.byNameDsc;
                else if (getResources().getString(R.string.byDateDsc).equals(items[item].toString()))
                    type = SortType.byDateDsc;
                else if (getResources().getString(R.string.byDateAsc).equals(items[item].toString()))
                    type = SortType.byDateAsc;
                else if (getResources().getString(R.string.bySizeAsc).equals(items[item].toString()))
                    type = SortType.bySizeAsc;
                else if (getResources().getString(R.string.bySizeDsc).equals(items[item].toString()))
                    type = SortType.bySizeDsc;
                if (type != null) {
                    // contents is still null while the storage permission is pending.
                    if (contents != null)
                        Collections.sort(contents, new Comparer(type));
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Row menu for one app: share it, start it, or close. Closing or cancelling clears
     * selectedContent so a later ad close shares the checked apps instead.
     */
    private void showContentMenu(final AppInfo content) {
        final SpannableString[] items = new SpannableString[3];
        items[0] = LocalTypeFaceHelper.getTypefaceString(R.string.share, act);
        items[1] = LocalTypeFaceHelper.getTypefaceString(R.string.startApp, act);
        items[2] = LocalTypeFaceHelper.getTypefaceString(R.string.close, act);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), getResources().getString(R.string.select)));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by label text, the same way as in showSortMenu.
                if (getResources().getString(R.string.startApp).equals(items[item].toString()))
                    apps.startApplication(content.getPackageName());
                else if (getResources().getString(R.string.share).equals(items[item].toString()))
                    ShareWithAdd(content);
                else if (getResources().getString(R.string.close).equals(items[item].toString()))
                    selectedContent = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectedContent = null;
            }
        });
        builder.create().show();
    }


    /**
     * Request 0 reloads the list and is also forwarded to shr. REQUEST_DIRECTORY and
     * REQUEST_DIRECTORY_OBB go only to shr. Other codes are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // See which child activity is calling us back.
        switch (requestCode) {
            case 0:
                startLoader();
                // super is called only for request 0.
                super.onActivityResult(requestCode, resultCode, data);
                shr.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_DIRECTORY:
            case REQUEST_DIRECTORY_OBB:
                shr.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both Mediation instances are released, each only if it was created.
        if (mediation != null)
            mediation.onDestroy();
        if (bannerMediation != null)
            bannerMediation.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the drawer on each return to the activity, for example after coming back from
        // settings.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void setupNavigationView() {
        // initializing navigation menu
        mNavItemId = R.id.navigation_home;
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        // Applies the app font to the existing action bar title.
        getSupportActionBar().setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), (String) getSupportActionBar().getTitle()));
        getSupportActionBar().setShowHideAnimationEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navigationView.setNavigationItemSelectedListener(this);
        MenuItem homeMenu = navigationView.getMenu().findItem(R.id.navigation_home);
        MenuItem buyPro = navigationView.getMenu().findItem(R.id.navigation_buypro);
        if (homeMenu != null)
            homeMenu.setChecked(true);
        if (buyPro != null)
            buyPro.setVisible(!ApplicationUtilities.ISPRO);
        //Setting the actionbarToggle to drawer layout
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        //calling sync state is necessary or else your hamburger icon wont show up
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Syncs the toggle's icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
        Menu m = navigationView.getMenu();
        TypeFaceHelper.setMenuFontColor(ApplicationUtilities.getFont(), ContextCompat.getColor(act, R.color.primary_dark), m);

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the last chosen drawer item id across recreation.
        outState.putInt(NAV_ITEM_ID, mNavItemId);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {

        // Home stays highlighted, since each other entry either opens a separate screen or dialog
        // or does nothing here.
        navigationView.getMenu().findItem(R.id.navigation_home).setChecked(true);
        navigationView.setCheckedItem(R.id.navigation_home);
        mNavItemId = menuItem.getItemId();

        // allow some time after closing the drawer before performing real navigation
        // so the user can see what is happening
        drawerLayout.closeDrawer(GravityCompat.START);
        // Navigation runs DRAWER_CLOSE_DELAY_MS (250 ms) later on the UI handler.
        mDrawerActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigate(menuItem.getItemId());
            }
        }, DRAWER_CLOSE_DELAY_MS);


        return true;
    }

    /**
     * Ids not listed here, such as home, do nothing.
     */
    private void navigate(int navId) {
        if (navId == R.id.navigation_settings)
            startActivity(new Intent(act, SettingsActivity.class));
        else if (navId == R.id.navigation_buypro)
            GooglePlayMarketHelper.sendToGooglePlayApp(this, "com.selbenex.uygulamapaylaspro");
        else if (navId == R.id.navigation_websharing)
            WebSharingWithAdd(!ApplicationUtilities.ISPRO);
        else if (navId == R.id.navigation_searchwebsharing)
            SearchWebSharingWithAdd(!ApplicationUtilities.ISPRO);
    }


    /**
     * Returns true when no runtime request is needed: on Q and later, and below M, where
     * permissions are granted at install. Returns false while the rationale dialog is up or a
     * request is pending. The rationale path requests and sets permissionRequested only when its
     * OK is pressed, so until then every later startLoader checks again.
     */
    private boolean checkPremission() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            return true;
        else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readStoragePermission = ContextCompat.checkSelfPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Both read and write must be granted; either one missing leads to a request.
            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED && readStoragePermission == PackageManager.PERMISSION_GRANTED)
                return true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(R.string.permission_description);
                builder.setPositiveButton(LocalTypeFaceHelper.getTypefaceString(R.string.ok, act), (di, also) -> {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            100);
                    permissionRequested = true;
                });
                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        100);
                permissionRequested = true;
            }
        } else
            return true;
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // Both permissions start as denied, so a permission missing from the result
                // arrays, for example when the request is interrupted and the arrays are empty,
                // counts as refused.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Both granted: load now. Because permissionRequested is already true,
                    // startLoader skips the check.
                    startLoader();
                    // All Permissions Granted
                } else {
                    // Permission Denied
                    denied = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(R.string.give_permission);
                    builder.setPositiveButton(LocalTypeFaceHelper.getTypefaceString(R.string.ok, act), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface p1, int p2) {
                        }
                    });
                    builder.show();
                    startLoader();
                }
            }
            break;
            case 101: {
                // Request codes 101 and 102 are handled by shr and webServerStarter respectively.
                shr.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            case 102: {
                webServerStarter.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            default: {
            }
        }
    }

    /**
     * Row view cache stored in each row's tag. Tiled rows fill title, image, checkbox and
     * layout_row; plain rows fill title, image, checkbox, installation date, size and attachment.
     */
    public class ViewHolder {
        TextView textView_title;
        ImageView imageView_image;
        CheckBox checkBox1;
        ImageView imageView_attachment;
        TextView textView_instalitionDate;
        TextView textView_size;
        LinearLayout layout_row;


    }

    /**
     * Single-section adapter over contents; section 0 is the only one used, and its row count
     * follows contents.size().
     */
    private class ListAdapter extends SectionListAdapter {
        private static final int CONTENTS = 0;

        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case CONTENTS:
                    // Before the first load, contents is null, so zero rows are reported.
                    if (contents == null) return 0;
                    return contents.size();
            }
            return 0;
        }

        @Override
        public boolean isEnabled(int section, int row) {
            switch (section) {
                case CONTENTS:
                    return true;
            }

            return true;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int section, int rIndex, long id) {

            // Returning false leaves long clicks unconsumed.
            return false;

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section,
                                int rIndex, long id) {

            super.onItemClick(parent, view, section, rIndex, id);

        }

        /**
         * Binds contents[rIndex] to a row, reusing convertView's ViewHolder when one is given.
         * Tiled rows toggle their check on tap; plain rows open the content menu on tap. Errors
         * are logged and the view is returned as it stands.
         */
        @Override
        public View getView(int section, final int rIndex, View convertView,
                            ViewGroup parent) {
            View view = convertView;
            final ViewHolder viewHolder;
            if (isTiled) {
                try {
                    // Reuse assumes convertView came from the same layout; the tiled toggle swaps
                    // the adapter so views of the other layout are not reused.
                    if (convertView != null) {
                        viewHolder = (ViewHolder) convertView.getTag();
                    } else {
                        viewHolder = new ViewHolder();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.listview_item_tiled, null);
                        viewHolder.textView_title = view.findViewById(R.id.textView_appname);
                        viewHolder.imageView_image = view.findViewById(R.id.imageView_appicon);
                        viewHolder.checkBox1 = view.findViewById(R.id.checkBox1);
                        viewHolder.layout_row = view.findViewById(R.id.layout_row);
                        view.setTag(viewHolder);
                    }
                    final AppInfo content = contents.get(rIndex);
                    // The icon loads in the background and is set on this holder when done.
                    new ImageTask(viewHolder, content).execute();

                    // The old listener is removed first; otherwise setChecked would fire the
                    // listener left by the row this view showed before, changing that app's flag.
                    viewHolder.checkBox1.setOnCheckedChangeListener(null);
                    viewHolder.checkBox1.setChecked(contents.get(rIndex).isChecked());
                    setSelected(viewHolder, rIndex);
                    viewHolder.textView_title.setText(content.getAppname() + " " + content.getVersionName());


                    // The listener captures this rIndex, so a check change always updates this
                    // row's AppInfo and background.
                    viewHolder.checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            contents.get(rIndex).setChecked(isChecked);
                            setSelected(viewHolder, rIndex);
                        }
                    });
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Flips the item's flag, then mirrors it into the checkbox. The
                            // checkbox listener then sets the same value again, which changes
                            // nothing.
                            contents.get(rIndex).setChecked(!contents.get(rIndex).isChecked());
                            viewHolder.checkBox1.setChecked(contents.get(rIndex).isChecked());
                            setSelected(viewHolder, rIndex);
                        }
                    });
                    // Rows use the app's font.
                    viewHolder.textView_title.setTypeface(ApplicationUtilities.getFont());
                    viewHolder.layout_row.refreshDrawableState();


                } catch (Exception e) {
                    e.printStackTrace();
                }


                return view;


            } else {
                try {
                    if (convertView != null) {
                        viewHolder = (ViewHolder) convertView.getTag();
                    } else {
                        viewHolder = new ViewHolder();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.listview_item, null);
                        viewHolder.textView_instalitionDate = view.findViewById(R.id.textView_instalitionDate);
                        viewHolder.textView_size = view.findViewById(R.id.textView_size);
                        viewHolder.textView_title = view.findViewById(R.id.textView_appname);
                        viewHolder.imageView_image = view.findViewById(R.id.imageView_appicon);
                        viewHolder.checkBox1 = view.findViewById(R.id.checkBox1);

                        viewHolder.imageView_attachment = view.findViewById(R.id.imageView_attachment);

                        view.setTag(viewHolder);
                    }
                    final AppInfo content = contents.get(rIndex);
                    new ImageTask(viewHolder, content).execute();
                    // Plain rows also start a size lookup that fills textView_size.
                    new Applications.GetSizeTask(content, viewHolder).execute();

                    viewHolder.checkBox1.setOnCheckedChangeListener(null);
                    viewHolder.checkBox1.setChecked(contents.get(rIndex).isChecked());

                    viewHolder.textView_title.setText(content.getAppname() + " " + content.getVersionName());
                    // The date is set only when one is known.
                    if (content.getInstallitionDate() != null)
                        viewHolder.textView_instalitionDate.setText(content.getHumanreadableInstallitionDate());


                    viewHolder.checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Plain rows have no background to update, only the item's flag.
                            contents.get(rIndex).setChecked(isChecked);
                        }
                    });
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores the app first so a share from the menu, or the ad close that
                            // follows it, targets this app.
                            selectedContent = content;
                            showContentMenu(content);
                        }
                    });
                    viewHolder.textView_instalitionDate.setTypeface(ApplicationUtilities.getFont());
                    viewHolder.textView_size.setTypeface(ApplicationUtilities.getFont());
                    viewHolder.textView_title.setTypeface(ApplicationUtilities.getFont());


                } catch (Exception e) {
                    e.printStackTrace();
                }
                return view;
            }
        }


    }

    /**
     * Loads an app's icon off the UI thread and shows it in the given holder.
     */
    class ImageTask extends AsyncTask<Integer, Integer, Exception> {
        private ViewHolder viewHolder;
        private AppInfo content;

        public ImageTask(ViewHolder viewHolder, AppInfo content) {
            this.viewHolder = viewHolder;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Exception doInBackground(Integer... params) {
            // The icon is cached on the AppInfo, so later binds of the same app skip the lookup.
            if (content.getIcon() == null) {
                Drawable icon = Applications.getIcon(act, content);
                content.setIcon(icon);
            }

            return null;

        }

        @Override
        protected void onPostExecute(Exception result) {
            // Runs on the UI thread after the lookup; sets the cached icon, possibly null if none
            // was found.
            viewHolder.imageView_image.setImageDrawable(content.getIcon());
        }
    }


    /**
     * Loads installed apps in the background behind a non-cancelable horizontal progress dialog,
     * then applies the current search to fill contents.
     */
    public class ListLoaderTask extends AsyncTask<Integer, Integer, Void> {
        ProgressDialog prgd;

        public ListLoaderTask() {
            prgd = new ProgressDialog(act);
            prgd.setProgress(0);
            prgd.setMax(0);
            prgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            prgd.setIndeterminate(false);
            // The user cannot dismiss the dialog; only onPostExecute closes it.
            prgd.setCancelable(false);
            prgd.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.loading)));

        }

        /**
         * Can be called from the background work; publishProgress delivers the value to
         * onProgressUpdate on the UI thread.
         */
        public void progress(int size) {
            publishProgress(size);
        }

        @Override
        protected void onPreExecute() {
            prgd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The first published value becomes the dialog's progress.
            prgd.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Integer... arg0) {

            // Loading the apps comes before the daily cache check, both on the worker thread.
            getData(this);
            checkCacheFiles();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            try {
                prgd.hide();
                prgd.dismiss();
                // Fills contents from the new allContents with the last query and refreshes the
                // adapter, the spinner and the empty view. Exceptions here are ignored.
                search(lastSearchedText);
            } catch (Exception e) {

            }

        }
    }

}
