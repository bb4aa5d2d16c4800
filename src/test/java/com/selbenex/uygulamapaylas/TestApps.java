/*
 * Helpers for the tests. They install fake apps whose APK and OBB files really exist on disk, and
 * they control when AsyncTask background work runs. install writes the files and registers a
 * PackageInfo whose sourceDir points at the APK. pauseBackground routes AsyncTasks to a paused
 * executor that only idle() drains, so tests can check states between steps. startHome pauses,
 * starts Home and idles, so Home's list has loaded when it returns.
 */
package com.selbenex.uygulamapaylas;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Installs apps with real APK (and OBB) files in Robolectric's PackageManager, and runs Home.
 */
public class TestApps {

    /**
     * The APK goes to cache/installed/<package>.apk, seeded with the package name's hash. OBB
     * number i goes to external Android/obb/<package>/main.<i+1>.<package>.obb; two sizes, for
     * example, give main.1 and main.2. Both timestamps are set to installTime.
     */
    public static PackageInfo install(String packageName, String label, String version, int apkBytes, long installTime, int... obbBytes) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "installed");
        dir.mkdirs();
        File apk = new File(dir, packageName + ".apk");
        write(apk, apkBytes, packageName.hashCode());
        for (int i = 0; i < obbBytes.length; i++) {
            File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
            obbDir.mkdirs();
            write(new File(obbDir, "main." + (i + 1) + "." + packageName + ".obb"), obbBytes[i], i);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.firstInstallTime = installTime;
        info.lastUpdateTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Byte i is (i*31 + seed) cut to a byte, so files of equal length with different seeds differ.
     * Zero bytes writes an empty file, and an existing file is overwritten.
     */
    static void write(File file, int bytes, int seed) throws IOException {
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            data[i] = (byte) (i * 31 + seed);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Stays null until pauseBackground. Each call replaces it, so tasks still queued on the
     * previous executor are left behind.
     */
    private static PausedExecutorService background;

    /** AsyncTasks run their background part on the test's thread, in idle(). */
    public static void pauseBackground() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs background tasks and the main looper until both are idle. */
    public static void idle() {
        // The main looper and the paused executor are drained in turn for as long as any
        // background task ran, since a finished task can post to the main looper, which can start
        // further tasks.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background != null && background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts Home as the launcher does and waits until the list has loaded. */
    public static ActivityController<Home> startHome() {
        // Pausing comes before setup, so the tasks Home starts while loading are queued, and the
        // idle() call below runs them before the controller is returned.
        pauseBackground();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        idle();
        return controller;
    }
}
