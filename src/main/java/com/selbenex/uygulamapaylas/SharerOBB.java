/*
 * Lets a user share one or more installed apps. share() stores the app list and opens a menu
 * dialog, and each choice becomes a SharingType job. A SearchTask runs the job in the background
 * through doTask and moveApks. moveApks either copies each APK, and optionally its expansion
 * files, into the private apks folder or a chosen folder, or points at the installed files in
 * place. The task then starts a send intent, a plain-text share, or a dialog showing the copied
 * folder. The fields apps, Paths, Subject, Body, errorList, selectedDir and lastJobId carry state
 * between the dialog, the task and the two result callbacks, which the host activity has to
 * forward because this class is not an Activity.
 */
package com.selbenex.uygulamapaylas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.appcompat.app.AlertDialog;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.google.zxing.client.androidGScannerFiles.GZxingEncoder;
import com.selbenex.uygulamapaylaslibrary.R;
import com.valbeto.TypeFace.TypeFaceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SharerOBB {
    /**
     * Static, and overwritten by every constructor with the absolute path of the app's files/apks
     * folder plus a trailing slash, so the initial literal is only seen before any instance
     * exists.
     */
    static String cacheDir = "/mnt/sdcard/AppSharer/";
    Activity act;
    String marketBaseUrl = "";
    List<AppInfo> apps;
    SearchTask searchTask;
    int proMBLimit = 100000000;
    /**
     * Bytes of every source file that copyfile counted as copied, including files skipped because
     * an equal-length copy already existed; share() resets it to zero.
     */
    int totalSize = 0;
    /**
     * Destination of the copy-only jobs, replaced by the folder returned from the directory
     * chooser in onActivityResult.
     */
    String selectedDir = "/mnt/sdcard/AppSharer/";
    SharedPreferences prefs;
    File apks_folder;
    /**
     * Subject and Body are rebuilt by doTask from apps on each run and read later on the UI thread
     * by startShareIntent.
     */
    String Subject = "";
    String Body = "";
    /**
     * Files produced by the last doTask run; empty for a LINK job, which only needs Subject and
     * Body.
     */
    List<Apkfile> Paths = new ArrayList<>();
    /**
     * Copy failures gathered during one run. showErrors and the task's onCancelled both replace it
     * with a new empty list, so errors never carry over into the next run.
     */
    List<Error> errorList = new ArrayList<>();
    /**
     * Job waiting for the storage permission, so onRequestPermissionsResult can start it again
     * after the user grants it.
     */
    SharingType lastJobId = null;

    /**
     * Needs an Activity because the menu, progress and error dialogs, the permission request and
     * the chooser results all go through it. The private cache is a folder named apks under its
     * internal files directory.
     */
    public SharerOBB(Activity act) {
        this.act = act;
        marketBaseUrl = this.act.getResources().getString(R.string.marketBaseUrl);
        prefs = PreferenceManager.getDefaultSharedPreferences(act);
        apks_folder = new File(this.act.getFilesDir(), "apks");
        cacheDir = apks_folder.getAbsolutePath() + "/";
    }

    /**
     * Deletes depth first, because File.delete removes a directory only when it is empty. The
     * first child that fails stops the walk and returns false.
     */
    public static boolean deleteDir(File dir, SettingsActivity.GeneralPreferenceFragment.ClearCacheTask sender) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++){
                // A cancelled sender skips the remaining children rather than breaking, and the
                // final dir.delete() is still attempted on a folder that may not be empty.
                if (null==sender || !sender.isCancelled()) {
                    boolean success = deleteDir(new File(dir, children[i]), sender);
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Total byte size of everything under files/apks, summed recursively by calculateDirSize.
     */
    public static long calculateCacheSize(Activity act, SettingsActivity.GeneralPreferenceFragment.ClearCacheTask sender) {
        File dir = new File(act.getFilesDir(), "apks");
        return calculateDirSize(dir, sender);
    }

    /**
     * dir.list() returns null for a missing folder or a plain file, so a cache that was never
     * created measures 0. After cancellation the loop keeps running but adds nothing, so the
     * partial sum is returned.
     */
    private static long calculateDirSize(File dir, SettingsActivity.GeneralPreferenceFragment.ClearCacheTask sender) {
        long size = 0;
        String[] children = dir.list();
        if (null != children) {
            for (int i = 0; i < children.length; i++) {
                if (null == sender || !sender.isCancelled()) {
                    File child = new File(dir, children[i]);
                    if (child.isDirectory()) {
                        size += calculateDirSize(child, sender);
                    }
                    size+= child.length();
                }
            }
        }
        return size;
    }

    /**
     * Number of entries under files/apks, found by calculateDirFileSize.
     */
    public static int calculateFileCount(Activity act, SettingsActivity.GeneralPreferenceFragment.ClearCacheTask sender) {
        File dir = new File(act.getFilesDir(), "apks");
        return calculateDirFileSize(dir, sender);
    }

    /**
     * Counts every file and directory entry. A directory counts as one plus everything under it,
     * so an apks folder holding one file and one subfolder with two files gives 1 + (2 + 1) = 4.
     */
    private static int calculateDirFileSize(File dir, SettingsActivity.GeneralPreferenceFragment.ClearCacheTask sender) {
        int size = 0;
        String[] children = dir.list();
        if (null != children) {
            for (int i = 0; i < children.length; i++) {
                if (null == sender || !sender.isCancelled()) {
                    File child = new File(dir, children[i]);
                    if (child.isDirectory()) {
                        size+=calculateDirFileSize(child, sender);
                    }
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Goes over the top-level entries of files/apks. Plain files report progress to the sender
     * before deletion, and cancellation ends the loop at the next entry. Delete results are not
     * checked.
     */
    public static void clearCache(Activity act, SettingsActivity.GeneralPreferenceFragment.ClearCacheTask sender) {
        File pdir = new File(act.getFilesDir(), "apks");
        File[] dirs = pdir.listFiles();
        if (null != dirs) {
            for( File dir : dirs) {
                if (null == sender || !sender.isCancelled()) {
                    if (dir.isDirectory()) {
                        if (dir.getAbsolutePath().equalsIgnoreCase(pdir.getAbsolutePath())) {
                            deleteDir(dir, sender);
                        }
                    } else {
                        if (null != sender){
                            sender.updateProgress();
                        }
                        dir.delete();
                    }
                }
                else {
                    break;
                }
            }
        }
    }


    /**
     * Wraps a single app in a one-element list so both entry points take the same path.
     */
    public void share(AppInfo app) {
        List<AppInfo> listApps = new ArrayList<>();
        listApps.add(app);
        share(listApps);
    }

    /**
     * Keeps the list for the background job that a later menu choice starts. An empty list opens
     * no menu.
     */
    public void share(List<AppInfo> listApps) {
        totalSize =0;
        this.apps = listApps;
        if (listApps.size() > 0) {
            boolean hasAny = hasAnyExpansion(listApps);
            showContentMenu(hasAny);
        }
    }

    /**
     * Uses a non-short-circuit OR over every app, giving true when at least one app reports an
     * expansion.
     */
    private boolean hasAnyExpansion(List<AppInfo> listApps) {
        boolean hasAny = false;
        for (AppInfo app : listApps) {
            hasAny |= app.hasExpansion();
        }
        return hasAny;
    }

    /**
     * Runs on the SearchTask's background thread. The job type picks the two flags passed to
     * getFilePaths: LINKANDAPP is (no expansions, cache), LINKANDAPPOBB is (expansions, cache),
     * LINKANDAPPOBBONLYCOPY is (expansions, chosen folder), and LINKANDAPPONLYCOPY is (no
     * expansions, chosen folder). LINK matches none of them and leaves Paths empty.
     */
    public void doTask(SharingType JobID, SearchTask task) throws FolderCouldNotCreatedException {
        Paths = new ArrayList<>();
        if (apps.size() > 0) {
            Subject = getSubject(apps);
            Body = getBody(apps);

            if (JobID == SharingType.LINKANDAPP) {
                Paths = getFilePaths(apps, task, false,false,JobID);
            } else if (JobID == SharingType.LINKANDAPPOBB) {
                Paths = getFilePaths(apps, task ,true,false,JobID);
            } else if (JobID ==  SharingType.LINKANDAPPOBBONLYCOPY) {
                Paths = getFilePaths(apps, task, true, true,JobID);
            } else if (JobID == SharingType.LINKANDAPPONLYCOPY) {
                Paths = getFilePaths(apps, task, false, true,JobID);
            }
        }
    }

    /**
     * Starts a fresh SearchTask for the job after cancelling any task still running. The four file
     * jobs first need external write permission. Without it, the job is only remembered in
     * lastJobId and a request with code 101 goes out, and onRequestPermissionsResult starts it
     * once both permissions are granted. A LINK job needs no permission and starts at once.
     */
    private void startTask(SharingType jobID) {
        lastJobId = jobID;
        if (null != searchTask)
            searchTask.cancel(true);
        if (jobID == SharingType.LINKANDAPP || jobID == SharingType.LINKANDAPPOBB || jobID == SharingType.LINKANDAPPOBBONLYCOPY || jobID == SharingType.LINKANDAPPONLYCOPY){
            if (ContextCompat.checkSelfPermission( act,Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(act,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},101);
            }
            else {
                searchTask = new SearchTask(jobID);
                searchTask.execute();
            }
        }
        else {
            searchTask = new SearchTask(jobID);
            searchTask.execute();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==101) {
            // Starts with both permissions counted as granted and then overwrites them with the
            // real results, so only a permission that comes back denied blocks the restart.
            Map<String, Integer> perms = new HashMap<>();
            // Initial
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionChecker.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionChecker.PERMISSION_GRANTED);

            // Fill with results
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);

            // Check for READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE
            boolean readGranted = perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) ==  PermissionChecker.PERMISSION_GRANTED;
            boolean writeGranted = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==  PermissionChecker.PERMISSION_GRANTED;

            if (readGranted && writeGranted) {
                // All Permissions Granted
                if (null != lastJobId) {
                    // startTask stores the job in lastJobId again, so it is cleared afterwards to
                    // keep a later grant from rerunning the same job.
                    startTask(lastJobId);
                    lastJobId = null;
                }
            } else {
                // On denial the job is not started. The dialog only explains, and lastJobId stays
                // set.
                AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(R.string.give_permission);
                builder.setPositiveButton(LocalTypeFaceHelper.getTypefaceString(R.string.ok,act), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }


        }
    }

    /**
     * Builds a three-item menu: the main file action, "others" and "close". The main action is the
     * expansion share when any app has expansions, otherwise APK with link. Choices are dispatched
     * by comparing an item's text with resource strings, so every label in one language must
     * differ from the others.
     */
    private void showContentMenu(boolean hasAny) {
        SpannableString[] firstItems = {};
        if (hasAny){
            firstItems = new SpannableString[]{LocalTypeFaceHelper.getTypefaceString(R.string.obb,act), LocalTypeFaceHelper.getTypefaceString(R.string.others,act), LocalTypeFaceHelper.getTypefaceString(R.string.close,act)};
        }
        else {
            firstItems = new SpannableString[]{LocalTypeFaceHelper.getTypefaceString(R.string.linkAndApk,act), LocalTypeFaceHelper.getTypefaceString(R.string.others,act), LocalTypeFaceHelper.getTypefaceString(R.string.close,act)};
        }

        final SpannableString[] items = firstItems;

        // Items shown after "others" is tapped. With expansions the final list is obb, linkAndApk,
        // link, copyOnylFolder, copyOnylFolderOBB, close. Without them it is linkAndApk, link,
        // copyOnylFolder, qrcode, close.
        SpannableString[] more_items = {};
        if (hasAny){
            more_items = new SpannableString[]{LocalTypeFaceHelper.getTypefaceString(R.string.linkAndApk,act),  LocalTypeFaceHelper.getTypefaceString(R.string.link,act), LocalTypeFaceHelper.getTypefaceString(R.string.copyOnylFolder,act), LocalTypeFaceHelper.getTypefaceString(R.string.copyOnylFolderOBB,act)};
        }
        else {
            more_items = new SpannableString[]{LocalTypeFaceHelper.getTypefaceString(R.string.link,act), LocalTypeFaceHelper.getTypefaceString(R.string.copyOnylFolder,act), LocalTypeFaceHelper.getTypefaceString(R.string.qrcode,act)};
        }

        final SpannableString[] othersItems = more_items;


        ArrayAdapter<SpannableString> adapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1);
        for(SpannableString s : items) {
            adapter.add(s);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.share)));
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int i) {
                String item = adapter.getItem(i).toString();
                if (act.getResources().getString(R.string.obb).equals(item)) {
                    // CheckFileSize returns false, so this condition holds for free and pro users
                    // alike and the job always starts.
                    if (ApplicationUtilities.ISPRO || ((!ApplicationUtilities.ISPRO && !CheckFileSize(SharingType.LINKANDAPPOBB)))) {
                        SharerOBB.this.startTask(SharingType.LINKANDAPPOBB);
                    }
                    dialog.dismiss();
                }
                else if (act.getResources().getString(R.string.linkAndApk).equals(item)) {
                    SharerOBB.this.startTask(SharingType.LINKANDAPP);
                    dialog.dismiss();
                }
                else if (act.getResources().getString(R.string.link).equals(item)) {
                    SharerOBB.this.startTask(SharingType.LINK);
                    dialog.dismiss();
                }
                else if (act.getResources().getString(R.string.copyOnylFolder).equals(item)) {
                    // Copy-only jobs first ask for a target folder; the job itself starts later
                    // from onActivityResult.
                    SharerOBB.this.selectDirectory(false);
                    dialog.dismiss();
                }
                else if (act.getResources().getString(R.string.copyOnylFolderOBB).equals(item)) {
                    if (ApplicationUtilities.ISPRO || ((!ApplicationUtilities.ISPRO && !CheckFileSize(SharingType.LINKANDAPPOBBONLYCOPY)))) {
                        SharerOBB.this.selectDirectory(true);
                    }
                    dialog.dismiss();
                }
                else if (act.getResources().getString(R.string.qrcode).equals(item)) {
                    // Encodes the same app names and store links as the share body into a QR
                    // bitmap. The bitmap is saved as a PNG named by the current time in
                    // milliseconds in the public Pictures folder and then shared. Failures are
                    // only printed, and the menu closes either way.
                    GZxingEncoder encoder = GZxingEncoder.getInstance();
                    try {
                        encoder.setCharacterEncoding("utf-8");
                        Bitmap img = encoder.generateQRCode_WithoutEncode(getQrcodeText(SharerOBB.this.apps));

                        File path  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File file =  new File(path, System.currentTimeMillis() + ".png");
                        FileOutputStream stream = new FileOutputStream(file);
                        // PNG is lossless, so Bitmap.compress ignores the quality value here.
                        img.compress(Bitmap.CompressFormat.PNG, 80, stream);
                        stream.flush();
                        stream.close();
                        initShareIntent(file);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
                else if (act.getResources().getString(R.string.others).equals(item)) {
                    // "close" is the last item. It is taken out, "others" is found by its label
                    // and removed, the extra items are appended, and "close" goes back at the end
                    // so it stays last.
                    SpannableString more = items[items.length-1];
                    adapter.remove(more);

                    SpannableString other = SharerOBB.this.indexOfItem(adapter,R.string.others);
                    adapter.remove(other);

                    adapter.addAll(othersItems);
                    adapter.add(more);
                    adapter.notifyDataSetInvalidated();

                }
                else if (act.getResources().getString(R.string.close).equals(item)) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the adapter item whose text matches the resource string, ignoring case, or null when
     * none matches.
     */
    private SpannableString indexOfItem(ArrayAdapter<SpannableString> arrayAdapter, int id) {
        String item = act.getResources().getString(id);
        for (int i = 0; i<arrayAdapter.getCount(); i++){
            if (arrayAdapter.getItem(i).toString().equalsIgnoreCase(item)){
                return arrayAdapter.getItem(i);
            }
        }
        return null;
    }

    /**
     * Shares the image through a FileProvider content URI whose authority is the package name,
     * with read permission granted to the receiving app; a file that does not exist is not shared.
     */
    private void initShareIntent(File file) {
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            Uri uri = FileProvider.getUriForFile(act, act.getApplicationContext().getPackageName(), file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(Intent.createChooser(intent, "send"));
        }
    }

    /**
     * Final step of a job, called from onPostExecute or from the OK button of the error dialog.
     * The two share jobs send the files in Paths, LINK sends only text, and the copy-only jobs
     * show where the files went. Any exception thrown while starting these is caught and dropped.
     */
    private void startShareIntent(SharingType jobID) {
        try {
            if (jobID == SharingType.LINKANDAPP || jobID == SharingType.LINKANDAPPOBB) {
                email(act, "", "", Subject, Body, Paths);
            }
            else if (jobID == SharingType.LINK) {
                link(act, Subject, Body);
            }
            else if (jobID ==  SharingType.LINKANDAPPOBBONLYCOPY || jobID == SharingType.LINKANDAPPONLYCOPY){
                showCopiedFolderPath(act, Paths);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Shows selectedDir with three buttons: OK, copy the path to the clipboard, and open the
     * folder through a chooser built on a file URI.
     */
    private void showCopiedFolderPath(Activity act, List<Apkfile> paths) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.copiedFolderPath)));
        builder.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), selectedDir));
        builder.setPositiveButton(LocalTypeFaceHelper.getTypefaceString(R.string.ok,act), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNeutralButton(LocalTypeFaceHelper.getTypefaceString(R.string.copyToClipboard,act), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Path", selectedDir);
                clipboard.setPrimaryClip(clip);
            }
        });
        builder.setNegativeButton(LocalTypeFaceHelper.getTypefaceString(R.string.showFolder,act), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File f = new File(selectedDir);
                Intent intentShareFile = new Intent(Intent.ACTION_VIEW);
                intentShareFile.setDataAndType(Uri.fromFile(f),"*/*");
                act.startActivity(Intent.createChooser(intentShareFile,LocalTypeFaceHelper.getTypefaceString(R.string.showFolder,act)));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Joins app names with commas and cuts off the trailing one: apps "A" and "B" give "A,B," and
     * then "A,B". An empty list gives "".
     */
    private String getSubject(List<AppInfo> appList) {
        String subj = "";
        for (AppInfo appInfo : appList){
            subj+=appInfo.getAppname() + ",";
        }
        return subj.length()>0 ? subj.substring(0,subj.length()-1) : subj;
    }

    /**
     * Each app adds an HTML fragment with its name and store link, marketBaseUrl plus package
     * name, turned into text by Html.fromHtml and appended as a String. The last character of the
     * joined text is removed.
     */
    private String getQrcodeText(List<AppInfo> appList){
        String body ="";
        for (AppInfo appInfo : appList){
            String link = marketBaseUrl + appInfo.getPackageName();
            body+= Html.fromHtml("<div>" + appInfo.getAppname() + "</div><div><a href=\""+link+"\">"+link+"</a></div></br>");
        }
        return body.length()>0 ? body.substring(0, body.length()-1) : body;
    }

    /**
     * Builds the same text as getQrcodeText; it becomes the share text for the link and file jobs.
     */
    private String getBody(List<AppInfo> appList) {

        String body ="";
        for (AppInfo appInfo : appList){
            String link = marketBaseUrl + appInfo.getPackageName();
            body+= Html.fromHtml("<div>" + appInfo.getAppname() + "</div><div><a href=\""+link+"\">"+link+"</a></div></br>");
        }
        return body.length()>0 ? body.substring(0, body.length()-1) : body;
    }

    /**
     * One unit per APK plus one per expansion file when withObb is set. Two apps, one of them with
     * two expansions, give 4. The count goes into task.totalFile, which progress() divides by.
     */
    private int CalculateFileCount(List<AppInfo> appList,SearchTask task, boolean withObb) {
        int count = 0;
        for (AppInfo appInfo : appList){
            if (withObb) {
                count += appInfo.getExpansions().size();
            }
            count++;
        }
        task.totalFile = count;
        return count;
    }

    /**
     * Collects the files to share or copy and advances the task's progress by one for each APK and
     * each expansion, whether or not the file was found or copied. This keeps the counter in step
     * with totalFile. Cancellation ends the walk with the files gathered so far.
     */
    private List<Apkfile> moveApks(List<AppInfo> appList, SearchTask task, boolean withObb, boolean onlyCopyToSelected, SharingType jobID) throws FolderCouldNotCreatedException {
        int current;
        CalculateFileCount(appList,task, withObb);
        List<Apkfile> result = new ArrayList<>();
        String dir = cacheDir;
        if (onlyCopyToSelected){
            // The chosen folder gets a slash appended so that dir plus a file name forms a valid
            // path.
            dir = selectedDir + "/";
        }
        current = 0;
        task.progress(current);
        // Fast share hands out the installed files in place instead of copying them
        if (isFastShare() && jobID!=SharingType.LINKANDAPPOBBONLYCOPY && jobID!=SharingType.LINKANDAPPONLYCOPY) {
            for (AppInfo appInfo : appList) {
                if (!checkCancelled(task)) {
                    // The installed APK and expansion files are used at their own paths, and each
                    // one gets a URI from a MediaStore insert.
                    String destination = appInfo.getPublicSourceDir();
                    Log.d("app_destination", "destination:" + destination);
                    File testFile = new File(destination);
                    if (testFile.exists()) {
                        current++;
                        task.progress(current);
                        // The APK is renamed to name_version_package.apk, e.g.
                        // "Notes_1.2_com.example.notes.apk" for app Notes at version 1.2.
                        String fixedFileName = appInfo.getAppname() + "_" + appInfo.getVersionName() + "_" + appInfo.getPackageName() + ".apk";
                        Apkfile apkfile = new Apkfile(destination, fixedFileName);
                        apkfile.setFileUri(getUri(apkfile));
                        result.add(apkfile);
                        if (withObb) {
                            for (String obb : appInfo.getExpansions()) {
                                if (!checkCancelled(task)) {
                                    File fObb = new File(obb);
                                    if (fObb.exists()) {
                                        String fObbname = fObb.getName();
                                        Apkfile obbfile = new Apkfile(obb, fObbname);
                                        obbfile.setFileUri(getUri(obbfile));
                                        result.add(obbfile);
                                    }
                                    // Advances even when this expansion file is missing, for the
                                    // reason given in the method comment.
                                    current++;
                                    task.progress(current);
                                } else {
                                    break;
                                }
                            }
                        }
                    } else {
                        // The installed APK is missing. Its own unit and every expansion unit are
                        // still counted so the bar reaches the end.
                        current++;
                        task.progress(current);
                        if (withObb) {
                            for (String obb : appInfo.getExpansions()) {
                                current++;
                                task.progress(current);
                            }
                        }

                    }
                } else {
                    return result;
                }
            }
        }
        else {
            for (AppInfo appInfo : appList) {
                if (!checkCancelled(task)) {
                    File file = new File(dir);
                    boolean created = true;
                    if (!file.exists()) {
                        // mkdir creates one level only, so a missing parent makes this fail and
                        // the whole job ends with FolderCouldNotCreatedException.
                        created = file.mkdir();
                    }
                    if (!created) {
                        throw new FolderCouldNotCreatedException();
                    }

                    String fixedFileName = appInfo.getAppname() + "_" + appInfo.getVersionName() + "_" + appInfo.getPackageName() + ".apk";
                    // Outside copy-only mode the target is apks_folder, which is the same folder
                    // as cacheDir without its trailing slash.
                    File destFile = new File(onlyCopyToSelected ? file : apks_folder, fixedFileName);
                    Uri uri;
                    if (onlyCopyToSelected) {
                        uri = Uri.fromFile(destFile);
                    } else {
                        // Cache copies are sent through FileProvider content URIs, while copies in
                        // a chosen folder keep a file URI and are not shared by the copy-only
                        // jobs.
                        uri = FileProvider.getUriForFile(act, act.getPackageName(), destFile);
                    }
                    if (copyfile(appInfo.getPublicSourceDir(), destFile.getAbsolutePath(), task)) {
                        current++;
                        task.progress(current);
                        Apkfile apkfile = new Apkfile(uri, fixedFileName);
                        apkfile.setFilePath(destFile.getPath());
                        result.add(apkfile);
                        if (withObb) {
                            for (String obb : appInfo.getExpansions()) {
                                if (!checkCancelled(task)) {
                                    File fObb = new File(obb);
                                    // Expansion files keep their original names and go into dir,
                                    // the cache or chosen folder. Only cache copies get a content
                                    // URI, so in copy-only mode the entry holds just its path.
                                    String fObbDestination = dir + fObb.getName();
                                    boolean copied = copyfile(obb, fObbDestination, task);
                                    if (copied) {
                                        String fObbname = fObb.getName();
                                        Apkfile obbfile = new Apkfile(fObbDestination, fObbname);
                                        if (!onlyCopyToSelected) {
                                            obbfile.setFileUri(FileProvider.getUriForFile(act, act.getPackageName(), new File(fObbDestination)));
                                        }
                                        result.add(obbfile);
                                    }
                                    current++;
                                    task.progress(current);
                                } else {
                                    break;
                                }
                            }
                        }
                    } else {
                        // A failed APK copy still counts its unit and all its expansion units. Its
                        // expansion files are not copied.
                        current++;
                        task.progress(current);
                        if (withObb) {
                            for (String obb : appInfo.getExpansions()) {
                                current++;
                                task.progress(current);
                            }
                        }

                    }
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Registers the file in MediaStore under its visible name and path and returns the new row's
     * URI. It tries the internal files table, then the external one, then an audio table chosen
     * for the path, and finally falls back to a plain file URI. Each step runs only when the
     * previous insert returned null.
     */
    private Uri getUri(Apkfile apkfile) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, apkfile.getFileVisibleName());
        values.put(MediaStore.MediaColumns.DATA, apkfile.getFilePath());

        ContentResolver resolver = act.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Files.getContentUri("internal"), values);
        if (uri == null) {
            uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
        }
        if (uri == null) {
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath("file:///" + apkfile.getFilePath()), values);
        }
        if (uri == null) {
            uri = Uri.parse("file:///" + apkfile.getFilePath());
        }
        return uri;
    }

    /**
     * Copies in 1024-byte chunks, reporting the percentage done to the task's secondary bar after
     * each chunk. It returns true on success or when the destination already has the source's
     * length. Any exception is recorded in errorList with its kind, completes the secondary bar
     * and returns false.
     */
    private boolean copyfile(String srFile, String dtFile, SearchTask task){
        InputStream in = null;
        OutputStream out = null;
        try{
            File f1 = new File(srFile);
            File f2 = new File(dtFile);
            // Only lengths are compared, not contents. Two empty files also match here, and an
            // empty source that reaches the loop never divides, since the first read returns -1.
            if (f2.exists() && f2.length()==f1.length()){
                totalSize+=f1.length();
                return true;
            }

            in = new FileInputStream(f1);
            out = new FileOutputStream(f2);

            byte[] buf = new byte[1024];
            int len;
            double copied = 0;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
                copied += len;
                // Share of the source copied so far: after two chunks of a 4096-byte file, 2048 /
                // 4096 * 100 = 50.
                int percentage = (int) ((copied/(double)f1.length()) * 100.0);
                task.progressSecondary(percentage);
                if (checkCancelled(task)){
                    // Drop the partial copy; the task's cancel state stops the caller
                    in.close();
                    out.close();
                    f2.delete();
                    break;
                }
            }
            in.close();
            out.close();
            System.out.println("File copied.");
            totalSize+=f1.length();
            task.progressSecondary(100);
            return true;
        }
        catch(FileNotFoundException ex){
            System.out.println(ex.getMessage() + " in the specified directory.");
            addToErrorList(srFile, dtFile, ex, KnowException.FileNotFound);
            task.progressSecondary(100);
            return false;
        }
        catch(IOException e){
            System.out.println(e.getMessage());
            // A write that fails for lack of disk space shows up as an IOException caused by
            // ErrnoException ENOSPC. It is tagged NOSPACE so showErrors can print the dedicated
            // message.
            boolean noSpace = e.getCause() instanceof ErrnoException && ((ErrnoException)e.getCause()).errno == OsConstants.ENOSPC;
            if (noSpace) {
                addToErrorList(srFile, dtFile, e, KnowException.NOSPACE);
            }
            else {
                addToErrorList(srFile, dtFile, e, KnowException.NON);
            }
            task.progressSecondary(100);
            return false;
        }
        catch(Exception ex) {
            System.out.println(ex.getMessage());
            addToErrorList(srFile, dtFile, ex, KnowException.NON);
            task.progressSecondary(100);
            return false;
        }
        finally {
            // A read or write that throws skips the closes above, so the streams are closed here.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void addToErrorList(String srFile, String dtFile, Exception ex, KnowException knowException) {
        errorList.add(new Error(srFile,dtFile,ex, knowException));
    }

    /**
     * Lists every failure, using the noSpace text formatted with the destination path for
     * full-disk errors and "path:message" for everything else. OK still runs the share with
     * whatever files did succeed, and Cancel drops the job. The list is emptied right after the
     * dialog is shown.
     */
    private void showErrors(SharingType JobID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AppCompatAlertDialogStyle);
        String str = "";
        for (int i = 0; i<errorList.size(); i++){
            Error err = errorList.get(i);
            if (err.getKnowException() == KnowException.NOSPACE) {
                str += String.format(act.getString(R.string.noSpace), err.getDtFile());
            }
            else {
                str += "\n" + err.getDtFile() + ":" + err.getException().getLocalizedMessage();
            }
        }
        builder.setMessage(LocalTypeFaceHelper.getTypefaceString(str));
        builder.setTitle(LocalTypeFaceHelper.getTypefaceString(R.string.errors,act));
        builder.setPositiveButton(LocalTypeFaceHelper.getTypefaceString(act.getResources().getString(R.string.ok).toLowerCase()), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startShareIntent(JobID);
            }
        });
        builder.setNegativeButton(LocalTypeFaceHelper.getTypefaceString(R.string.cancel,act), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        errorList = new ArrayList<>();
    }

    /**
     * Read between chunks and between files, so a cancel from the progress dialog takes effect at
     * the next check.
     */
    private boolean checkCancelled(SearchTask task) {
        return task.isCancelled();
    }

    /**
     * Same as the five-argument form with onlyCopyToSelected false.
     */
    private List<Apkfile> getFilePaths(List<AppInfo> appList, SearchTask task, boolean withObb,SharingType jobID) throws FolderCouldNotCreatedException {
        return getFilePaths(appList, task, withObb,false,jobID);
    }

    private List<Apkfile> getFilePaths(List<AppInfo> appList, SearchTask task, boolean withObb,boolean onlyCopyToSelected, SharingType jobID) throws FolderCouldNotCreatedException {
        return moveApks(appList, task, withObb, onlyCopyToSelected,jobID);
    }

    /**
     * Shares only body as plain text through a chooser titled with the shareWith string.
     */
    public static void link(Context context, String link, String body) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.shareWith)));
    }

    /**
     * Uses ACTION_SEND for exactly one file and ACTION_SEND_MULTIPLE otherwise. The URIs go in
     * EXTRA_STREAM as a list for several files, as a single value for one file, and are left out
     * for none. The recipient and CC extras each hold a one-element array with whatever string is
     * passed in.
     */
    public void email(Context context, String emailTo, String emailCC, String subject, String emailText, List<Apkfile> Paths) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        if (Paths.size()==1){
            emailIntent.setAction(Intent.ACTION_SEND);
        }
        emailIntent.setType("*/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailTo});
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] {emailCC});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

        {
            final ArrayList<Uri> uris = new ArrayList<>();
            if (Paths.size()>1) {
                for (Apkfile apkfile : Paths) {
                    uris.add(apkfile.getFileUri());
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            else {
                    if (Paths.size()>0) {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Paths.get(0).getFileUri());
                    }
            }
        }
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.shareWith)));
    }

    /**
     * Always off on Android 8.0 (API 26) and later. On earlier versions it follows the "fastShare"
     * preference, which defaults to off.
     */
    private boolean isFastShare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        }
        return prefs.getBoolean("fastShare", false);
    }

    /**
     * Runs doTask off the UI thread behind a two-bar progress dialog and then hands the result to
     * the share step. The second value of each published pair is a tag: -1 targets the main bar
     * and -2 the per-file bar.
     */
    class SearchTask extends AsyncTask<Integer,Integer,Exception> {
        ProgressDialog prgd;
        SharingType JobID;
        /**
         * primaryProgress is the number of finished units and secondaryProgress is the current
         * file's percentage; both are kept so either call can recompute the main bar.
         */
        int primaryProgress;
        int secondaryProgress;
        /**
         * Inside the dialog's anonymous listener, this would mean the listener, so the task keeps
         * a reference to itself here for the cancel button.
         */
        SearchTask searchTask = this;
        /**
         * Set by CalculateFileCount before the first progress call; progress() divides by it.
         */
        public int totalFile;

        public SearchTask(SharingType jobID){
            this.JobID = jobID;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[1] == -1) {
                prgd.setProgress(values[0]);
            }
            else if (values[1] == -2) {
                prgd.setSecondaryProgress(values[0]);
            }
        }

        public void progress(int i) {
            primaryProgress = i;
            // Each finished file is worth 100/totalFile points, and the running copy adds its share
            // of that. With 4 files, 1 done and the current one 50% copied, this is
            // (100*1 + 50)/4 = 37.
            publishProgress((100 * i + secondaryProgress) / totalFile, -1);
        }

        /**
         * Puts the file's own percentage on the secondary bar, then recomputes the main bar so the
         * partial file also moves it.
         */
        public void progressSecondary(int percentage) {
            secondaryProgress = percentage;
            publishProgress(percentage, -2);
            progress(primaryProgress);
        }

        @Override
        protected void onPreExecute() {
            // A modal dialog from 0 to 100 that Back cannot dismiss. Its only way out during a run
            // is the cancel button, which calls cancel(true) and so also interrupts the background
            // thread.
            prgd = new ProgressDialog(act);
            prgd.setSecondaryProgress(0);
            prgd.setProgress(0);
            prgd.setMax(100);
            prgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            prgd.setIndeterminate(false);
            prgd.setCancelable(false);
            prgd.setMessage(LocalTypeFaceHelper.getTypefaceString(R.string.preparing,act));
            prgd.setButton(DialogInterface.BUTTON_POSITIVE, LocalTypeFaceHelper.getTypefaceString(R.string.cancel_label,act), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    searchTask.cancel(true);
                }
            });
            prgd.show();
        }

        @Override
        protected void onCancelled(Exception aVoid) {
            super.onCancelled(aVoid);
            // Errors of a cancelled run are not shown, and not carried into the next one.
            errorList = new ArrayList<>();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @SuppressLint("WrongThread")
        @Override
        protected Exception doInBackground(Integer... params) {
            try {
                doTask(JobID, this);
            } catch (FolderCouldNotCreatedException e) {
                return e;
            } catch (Exception e) {
                Log.e("error", e.getMessage());
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception aVoid) {
            if (null!= prgd && prgd.isShowing())
                prgd.dismiss();
            if (isCancelled())
                return;
            if (aVoid == null) {
                if (errorList.size()>0){
                    showErrors(JobID);
                }
                else {
                    startShareIntent(JobID);
                }
            }
            else if (aVoid instanceof FolderCouldNotCreatedException){
                Toast.makeText(act,"Cache folder could not create.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean CheckFileSize(SharingType jobID) {
        return false;
    }

    public DirectoryChooserFragment directoryChooserDialog;


    /**
     * Thrown by moveApks when the target folder is missing and cannot be created, and turned into
     * a toast by onPostExecute.
     */
    class FolderCouldNotCreatedException extends Exception {

    }

    /**
     * Opens the directory chooser with read-only folders disallowed and an editable name for a new
     * folder; true marks the copy job that includes expansion files.
     */
    private void selectDirectory(boolean onlyInternal) {
        boolean allowReadOnly = false;
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(act.getString(R.string.newfolder))
                .allowReadOnlyDirectory(allowReadOnly)
                .allowNewDirectoryNameModification(true)
                .build();
        final Intent intent = new Intent(act, DirectoryChooserActivity.class);
        intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        // The request code tells onActivityResult which copy job to start.
        act.startActivityForResult(intent,onlyInternal ? Home.REQUEST_DIRECTORY_OBB:Home.REQUEST_DIRECTORY);
    }

    /**
     * Must be called from the host activity's onActivityResult. A selected folder replaces
     * selectedDir and starts the matching copy job. Any other result code, such as a cancelled
     * chooser, leaves everything unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Home.REQUEST_DIRECTORY) {
            Log.i("dirchooser", String.format("Return from DirChooser with result %d", resultCode));
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                selectedDir = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                startTask(SharingType.LINKANDAPPONLYCOPY);
            }
        }
        else if (requestCode==Home.REQUEST_DIRECTORY_OBB) {
            Log.i("dirchooser", String.format("Return from DirChooser with result %d", resultCode));
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                selectedDir = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                startTask(SharingType.LINKANDAPPOBBONLYCOPY);
            }
        }
    }
    /**
     * Holds the file's path and, for sending, its URI: a content URI for a file copied into the
     * apks folder, a media store URI for a file shared in place. An APK copied into a chosen folder
     * holds a file URI.
     */
    class Apkfile {
        private String filePath;

        public String getFilePath() {
            return filePath;
        }

        public String getFileVisibleName() {
            return fileVisibleName;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public Uri getFileUri() {
            return fileUri;
        }

        public void setFileUri(Uri fileUri) {
            this.fileUri = fileUri;
        }

        private Uri fileUri;
        private String fileVisibleName;

        public void setFileVisibleName(String fileVisibleName) {
            this.fileVisibleName = fileVisibleName;
        }

        /**
         * Used for copies, whose path is set afterwards with setFilePath.
         */
        public Apkfile(Uri fileUri, String fileVisibleName) {
            this.fileUri = fileUri;
            this.fileVisibleName = fileVisibleName;
        }

        /**
         * Used for in-place files and expansion copies; the URI stays null until setFileUri is
         * called.
         */
        public Apkfile(String filePath, String fileVisibleName) {
            this.filePath = filePath;
            this.fileVisibleName = fileVisibleName;
        }



    }
    /**
     * Kind of a copy failure. NOSPACE comes from an ENOSPC cause, FileNotFound from a stream that
     * could not be opened, and NON from everything else; only NOSPACE gets its own message.
     */
    enum KnowException {
        NOSPACE,FileNotFound,NON;
    }
    /**
     * One failed copy: source path, destination path, the exception and its kind, as listed by
     * showErrors.
     */
    class Error {
        Exception exception;
        KnowException knowException;
        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public KnowException getKnowException() {
            return knowException;
        }

        public void setKnowException(KnowException knowException) {
            this.knowException = knowException;
        }

        public String getSrFile() {
            return srFile;
        }

        public void setSrFile(String srFile) {
            this.srFile = srFile;
        }

        public String getDtFile() {
            return dtFile;
        }

        public void setDtFile(String dtFile) {
            this.dtFile = dtFile;
        }

        String srFile;
        String dtFile;
        public Error(String srFile, String dtFile, Exception ex, KnowException knowException){
            this.srFile = srFile;
            this.dtFile = dtFile;
            this.exception = ex;
            this.knowException = knowException;
        }
    }
    /**
     * LINK shares only the text. LINKANDAPP and LINKANDAPPOBB also send the APKs, the second one
     * with their expansion files. The two ONLYCOPY jobs copy the same sets into a chosen folder
     * and show its path instead of sharing.
     */
    enum SharingType {
        LINK,
        LINKANDAPP,
        LINKANDAPPOBB,
        LINKANDAPPOBBONLYCOPY,
        LINKANDAPPONLYCOPY

    }
}
