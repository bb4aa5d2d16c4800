/*
 * Builds an AppInfo record for each installed package and works out icons and sizes for the list.
 * getInstalledApps uses runOnUiThread to set the loader task's progress maximum and reports one
 * step per package. It fills each record with the label, version, install and update times, and
 * the expansion files found under external storage. It then sizes the record with calculateSize.
 * getIcon and loadBigIcons draw icons from the stored ApplicationInfo. GetSizeTask fills a row's
 * size text off the UI thread.
 */
package com.selbenex.uygulamapaylas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the installed apps from the PackageManager, with their icons, sizes and expansion (OBB)
 * files.
 */
public class Applications {
    private static final int ICON_DP = 48;
    Activity act;

    public Applications(Activity act) {
        this.act = act;
    }

    /**
     * Every installed app (system apps only when asked), reporting each one to the loader task.
     */
    public List<AppInfo> getInstalledApps(boolean withSystemApps, final Home.ListLoaderTask task) {
        PackageManager pm = act.getPackageManager();
        final List<PackageInfo> packages = pm.getInstalledPackages(0);
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.prgd.setMax(packages.size());
            }
        });
        List<AppInfo> result = new ArrayList<>();
        int count = 0;
        for (PackageInfo packageInfo : packages) {
            // A cancel stops the walk and returns the apps gathered so far.
            if (task.isCancelled())
                break;
            // The count rises before any package is skipped, so the bar still reaches
            // packages.size() when packages are filtered out.
            task.progress(++count);
            ApplicationInfo info = packageInfo.applicationInfo;
            // Packages without an ApplicationInfo are left out of the result.
            if (info == null)
                continue;
            // Only apps with FLAG_SYSTEM set and FLAG_UPDATED_SYSTEM_APP clear count as system
            // apps. An updated system app has both flags, so the masked value differs from
            // FLAG_SYSTEM and the app is listed even when withSystemApps is false.
            boolean system = (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == ApplicationInfo.FLAG_SYSTEM;
            if (system && !withSystemApps)
                continue;
            AppInfo app = new AppInfo();
            CharSequence label = info.loadLabel(pm);
            app.setAppname(label == null ? packageInfo.packageName : label.toString());
            app.setPackageName(packageInfo.packageName);
            app.setVersionName(packageInfo.versionName == null ? "" : packageInfo.versionName);
            app.setVersionCode(packageInfo.versionCode);
            app.setApplicationInfo(info);
            if (info.sourceDir != null)
                app.setSourceDir(info.sourceDir);
            if (info.publicSourceDir != null)
                app.setPublicSourceDir(info.publicSourceDir);
            app.setInstallitionDate(new Date(packageInfo.firstInstallTime));
            app.setInstallitionDateLong(packageInfo.firstInstallTime);
            app.setLastUpdate(new Date(packageInfo.lastUpdateTime));
            ArrayList<String> expansions = new ArrayList<>();
            // listFiles returns null when the package has no OBB folder, which leaves the list
            // empty. Only plain files are kept, not subfolders.
            File[] obbs = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageInfo.packageName).listFiles();
            if (obbs != null)
                for (File obb : obbs)
                    if (obb.isFile())
                        expansions.add(obb.getAbsolutePath());
            app.setExpansions(expansions);
            app.setHasExpansion(!expansions.isEmpty());
            app.setSize(calculateSize(app));
            result.add(app);
        }
        return result;
    }

    /**
     * The bytes of the APK and of its expansion files.
     */
    static long calculateSize(AppInfo app) {
        // File.length gives 0 for a missing file, so an absent APK or OBB adds nothing to the
        // total.
        long size = new File(app.getPublicSourceDir()).length();
        if (app.getExpansions() != null)
            for (String obb : app.getExpansions())
                size += new File(obb).length();
        return size;
    }

    /**
     * The app's icon scaled to list size.
     */
    public static Drawable getIcon(Activity act, AppInfo app) {
        Drawable icon = app.getApplicationInfo().loadIcon(act.getPackageManager());
        // Converts dp to pixels. At a density of 2.0 the bitmap is 96 by 96.
        int size = (int) (ICON_DP * act.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds fill the whole square, so every icon is drawn at the same size whatever its
        // own dimensions.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return new BitmapDrawable(act.getResources(), bitmap);
    }

    /**
     * Full-size icons, for the web page.
     */
    public static void loadBigIcons(Activity act, List<AppInfo> apps) {
        PackageManager pm = act.getPackageManager();
        for (AppInfo app : apps) {
            // An icon already loaded is kept, so repeated calls load each app's icon at most once.
            if (app.getIconNonResized() == null)
                app.setIconNonResized(app.getApplicationInfo().loadIcon(pm));
        }
    }

    public void startApplication(String packageName) {
        // getLaunchIntentForPackage returns null for packages with no launcher entry, and then
        // nothing is started.
        Intent intent = act.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
            act.startActivity(intent);
    }

    /**
     * Shows an app's size in its list row.
     */
    public static class GetSizeTask extends AsyncTask<Integer, Integer, String> {
        private final AppInfo app;
        private final Home.ViewHolder viewHolder;

        public GetSizeTask(AppInfo app, Home.ViewHolder viewHolder) {
            this.app = app;
            this.viewHolder = viewHolder;
        }

        @Override
        protected String doInBackground(Integer... params) {
            // A size of 0 is taken to mean not yet computed, so an app whose files total 0 bytes
            // is measured again on every run.
            if (app.getSize() == 0)
                app.setSize(calculateSize(app));
            return app.getHumanreadableSize();
        }

        @Override
        protected void onPostExecute(String size) {
            // The row may have no size view, and then the result is dropped.
            if (viewHolder.textView_size != null)
                viewHolder.textView_size.setText(size);
        }
    }
}
