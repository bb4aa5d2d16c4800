/*
 * Takes a PNG screenshot of the app's start screen with two sample apps installed. It installs the
 * apps, finds the launcher activity through the package manager's launch intent for this package,
 * and starts it with AsyncTasks paused. It then drains those tasks, lays out and draws the decor
 * view at 1080×1920 into a bitmap, and writes the result as a PNG. Pausing before the build and
 * idling after it lets the background loading finish before anything is drawn.
 */
package com.selbenex.uygulamapaylas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (the manifest's launcher entry) and writes a PNG of its
 * window to target/home.png. Run with: mvn test -Dtest=HomeScreenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenshot {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 2048, 1000L);
        TestApps.install("com.example.beta", "Beta", "2.5", 4096, 2000L);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the launch intent's component, so the screenshot follows
        // whichever activity the manifest marks as launcher; this cast is the unchecked one the
        // annotation suppresses.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        TestApps.pauseBackground();
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestApps.idle();
        View window = activity.getWindow().getDecorView();
        // The decor view is measured and laid out with exact specs at the bitmap's own size, so
        // that drawing fills the whole 1080×1920 canvas.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the process's working directory.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
