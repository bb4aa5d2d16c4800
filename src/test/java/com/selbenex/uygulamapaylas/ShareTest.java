/*
 * Goes through each choice of the share menu the way a user does: select app rows, press the share
 * button, close the ad, then pick menu entries. The choices are link plus APK for one or several
 * apps, links as text, copy to a chosen folder, a QR code PNG, OBB sharing, a partly failed copy,
 * fast share on two SDK levels, and the drawer's web sharing entries. row, share, pick and closeAd
 * act on the screen. chooser unwraps the intent sent through the system chooser. sizes reads file
 * sizes back through the content resolver to show which files were sent. TestApps.install writes
 * files with known sizes, so sizes such as 3000 and 5000 identify each app.
 */
package com.selbenex.uygulamapaylas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Every choice of SharerOBB's share menu, reached from Home as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The shared links are this prefix followed by the package name, e.g. MARKET +
     * "com.example.alpha".
     */
    private static final String MARKET = "https://play.google.com/store/apps/details?id=";

    /** FileProvider caches each authority's roots in a static map; each test has new folders. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Starts Home with storage permission granted, as after the user allowed it. */
    private static Home home() {
        // Both storage permissions are granted before Home starts, so it proceeds without asking
        // for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return TestApps.startHome().get();
    }

    private static View row(Home home, String label) {
        // The grid is laid out at 1080×1920 so its rows exist as child views.
        GridView list = home.findViewById(R.id.gridview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The name view starts with the label and a space, as in "Beta 2.5", so the trailing space
        // keeps "Alpha" from matching a label that only begins with it. An AssertionError carrying
        // the label is thrown when no row matches.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.textView_appname)).getText().toString().startsWith(label + " "))
                return list.getChildAt(i);
        throw new AssertionError(label);
    }

    /** Checks the apps' rows, presses the share button and closes the ad that comes first. */
    private static void share(Home home, String... labels) {
        // Each named row's checkbox is clicked. btn_uninstallerBig is the button that starts
        // sharing here, and an ad always comes before the share menu.
        for (String label : labels)
            row(home, label).findViewById(R.id.checkBox1).performClick();
        home.findViewById(R.id.btn_uninstallerBig).performClick();
        closeAd();
    }

    private static void closeAd() {
        // The ad is a framework AlertDialog, not an appcompat one, identified by its message "Ad".
        // Dismissing it and idling lets the share flow go on.
        android.app.AlertDialog ad = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ad", shadowOf(ad).getMessage().toString());
        ad.dismiss();
        TestApps.idle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Picks items of the latest list dialog by their text. */
    private static void pick(int... ids) {
        // The latest dialog is fetched again for each id, because picking one entry can open
        // another list, as with others followed by link. Items are matched by their string text,
        // and the click passes a null view with the position as id.
        for (int id : ids) {
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int i = 0;
            while (!items.getItemAtPosition(i).toString().equals(text(id)))
                i++;
            items.performItemClick(null, i, i);
        }
        TestApps.idle();
    }

    private static Intent chooser(Home home) {
        // The app starts the system chooser; the real share intent is carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The sizes that the FileProvider reports for the shared URIs. */
    private static List<Integer> sizes(List<Uri> uris) {
        List<Integer> sizes = new ArrayList<>();
        // Each URI is queried and the size column of its first row is read; the cursor is closed
        // by try-with-resources.
        for (Uri uri : uris)
            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
                cursor.moveToFirst();
                sizes.add(cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
        return sizes;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestApps.idle();
    }

    private static String title(Dialog dialog) {
        // alertTitle is appcompat's title view, so this works only on appcompat dialogs.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The folder chooser was started with the request code; the user picks a folder. */
    private static File chooseFolder(Home home, int requestCode) {
        // Simulates the folder chooser. The test checks the request code, answers with
        // RESULT_CODE_DIR_SELECTED and a "Chosen" folder under external storage, and then expects
        // the copied folder path dialog.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(DirectoryChooserActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        File folder = new File(Environment.getExternalStorageDirectory(), "Chosen");
        shadowOf(home).receiveResult(request.intent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, folder.getPath()));
        TestApps.idle();
        assertEquals(text(R.string.copiedFolderPath), title(ShadowDialog.getLatestDialog()));
        return folder;
    }

    @Test
    public void linkAndApkSendsCopiedApksWithLinks() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 3000, 1000L);
        TestApps.install("com.example.beta", "Beta", "2.5", 5000, 2000L);
        Home home = home();
        share(home, "Alpha", "Beta");
        pick(R.string.linkAndApk);
        Intent send = chooser(home);
        // Two apps give ACTION_SEND_MULTIPLE. The subject is the labels joined by a comma, and the
        // APK copies stay in files/apks, one per app.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Alpha,Beta", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(MARKET + "com.example.alpha") && body.contains(MARKET + "com.example.beta"));
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(3000, 5000), sizes(uris));
        assertEquals(2, new File(home.getFilesDir(), "apks").list().length);

        // One app, from its row's menu: ACTION_SEND with a single stream.
        row(home, "Beta").performClick();
        // Tapping a row opens that app's own menu. Its share entry shows the ad before the share
        // menu, and a single app gives ACTION_SEND with one EXTRA_STREAM.
        pick(R.string.share);
        closeAd();
        pick(R.string.linkAndApk);
        send = chooser(home);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Beta", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Arrays.asList(5000), sizes(Arrays.asList((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    @Test
    public void othersLinkSendsTheLinksAsText() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 3000, 1000L);
        Home home = home();
        share(home, "Alpha");
        // Others opens a second list; its link entry sends the links as plain text and attaches no
        // file.
        pick(R.string.others, R.string.link);
        Intent send = chooser(home);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(MARKET + "com.example.alpha"));
    }

    @Test
    public void othersCopyToFolderCopiesApksAndOffersThePath() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 3000, 1000L);
        Home home = home();
        share(home, "Alpha");
        pick(R.string.others, R.string.copyOnylFolder);
        // The copy is named label_version_package.apk. The neutral button of the path dialog puts
        // the folder's path on the clipboard.
        File folder = chooseFolder(home, Home.REQUEST_DIRECTORY);
        assertEquals(3000, new File(folder, "Alpha_1.0_com.example.alpha.apk").length());
        press(DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(folder.getPath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void othersQrCodeSharesAPngOfTheLinks() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 3000, 1000L);
        Home home = home();
        // On a device the public Pictures folder lies in external storage; Robolectric puts it apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Native graphics mode is on for this test so the QR image has real pixels that ZXing can
        // decode.
        share(home, "Alpha");
        pick(R.string.others, R.string.qrcode);
        Uri uri = chooser(home).getParcelableExtra(Intent.EXTRA_STREAM);
        // Removing the last path segment must leave the FileProvider's pictures prefix; that
        // segment is also the file's name in the public Pictures folder.
        assertEquals("content://com.selbenex.uygulamapaylas/pictures/", uri.toString().replace(uri.getLastPathSegment(), ""));
        byte[] bytes = Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()).toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int[] pixels = new int[png.getWidth() * png.getHeight()];
        png.getPixels(pixels, 0, png.getWidth(), 0, 0, png.getWidth(), png.getHeight());
        // The PNG's ARGB pixels are fed to ZXing's QR reader, and the decoded text must contain
        // the app's link.
        String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText();
        assertTrue(qr, qr.contains(MARKET + "com.example.alpha"));
    }

    @Test
    public void obbShareSendsApkAndObbFiles() throws Exception {
        // Two OBB files of 700 and 900 bytes are installed with the app. The OBB entry is expected
        // first in the menu, and the streams come as the APK, then the OBBs in order: 3000, 700,
        // 900.
        TestApps.install("com.example.game", "Game", "3.0", 3000, 1000L, 700, 900);
        Home home = home();
        share(home, "Game");
        assertEquals(text(R.string.obb), ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0).toString());
        pick(R.string.obb);
        Intent send = chooser(home);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(3000, 700, 900), sizes(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void copyToFolderWithObbCopiesApkAndObbFiles() throws Exception {
        TestApps.install("com.example.game", "Game", "3.0", 3000, 1000L, 700);
        Home home = home();
        share(home, "Game");
        pick(R.string.others, R.string.copyOnylFolderOBB);
        File folder = chooseFolder(home, Home.REQUEST_DIRECTORY_OBB);
        assertEquals(3000, new File(folder, "Game_3.0_com.example.game.apk").length());
        // The OBB copy keeps its own file name next to the renamed APK.
        assertEquals(700, new File(folder, "main.1.com.example.game.obb").length());
    }

    @Test
    public void failedCopyShowsErrorsAndOkSharesWhatWasCopied() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 3000, 1000L);
        TestApps.install("com.example.beta", "Beta", "2.5", 5000, 2000L);
        Home home = home();
        // Deleting Beta's installed APK makes its copy fail. The errors dialog must name the
        // missing copy, and OK then shares only Alpha's 3000 bytes with ACTION_SEND, since one
        // file is left.
        new File(home.getCacheDir(), "installed/com.example.beta.apk").delete();
        share(home, "Alpha", "Beta");
        pick(R.string.linkAndApk);
        AlertDialog errors = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.errors), title(errors));
        assertTrue(((TextView) errors.findViewById(android.R.id.message)).getText().toString().contains("Beta_2.5_com.example.beta.apk"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent send = chooser(home);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Arrays.asList(3000), sizes(Arrays.asList((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    @Test
    public void fastShareSharesInstalledFilesInPlaceBelowOOnly() throws Exception {
        TestApps.install("com.example.game", "Game", "3.0", 3000, 1000L, 700);
        // fastShare is stored before Home starts, so it is in place for the first share.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("fastShare", true).commit();
        Home home = home();
        share(home, "Game");
        pick(R.string.obb);
        // O and later: the preference is off, so the files are copied and sent through the FileProvider.
        assertEquals(Arrays.asList(3000, 700), sizes(chooser(home).getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        // No insert statements recorded on the content resolver shows that the media store was not
        // used at this SDK level.
        assertTrue(shadowOf(home.getContentResolver()).getInsertStatements().isEmpty());

        // Below O (only this SDK's jar is at hand, and its fake media store refuses a file's path, as Q and later do):
        // the installed files are sent in place, through the media store.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // That media store answers here with the path it was given, as a file URI.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            // This provider replaces the media store for the rest of the test; query and the other
            // calls return nothing.
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            // insert turns the DATA path it is given into a file URI, so the URIs that are sent
            // can be compared with the installed files' own paths.
            public Uri insert(Uri u, ContentValues v) { return Uri.fromFile(new File(v.getAsString(MediaStore.MediaColumns.DATA))); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // No labels are passed, so only the share button is pressed; the selection from the first
        // share still stands, and the ad is closed again.
        share(home);
        pick(R.string.obb);
        List<Uri> uris = chooser(home).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Expected: the APK under cache/installed and the OBB under external Android/obb, exactly
        // where TestApps.install wrote them.
        assertEquals(Arrays.asList(Uri.fromFile(new File(home.getCacheDir(), "installed/com.example.game.apk")),
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game/main.1.com.example.game.obb"))), uris);
    }

    @Test
    public void drawerWebSharingWaitsForTheAd() throws Exception {
        Home home = home();
        NavigationView drawer = home.findViewById(R.id.navigation);
        // Each pair holds a drawer item and the title of the dialog expected once the ad is
        // closed; ISPRO is not set, so the ad comes first.
        int[][] jobs = {{R.id.navigation_websharing, R.string.websharing}, {R.id.navigation_searchwebsharing, R.string.connect_websharing}};
        for (int[] job : jobs) {
            home.onNavigationItemSelected(drawer.getMenu().findItem(job[0]));
            // The 300 ms advance matches SettingsTest.drawer and lets work the drawer posts with a
            // delay run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            closeAd();
            assertEquals(text(job[1]), title(ShadowDialog.getLatestDialog()));
        }
    }
}
