/*
 * Checks that Home's grid shows each installed app as its label and version joined by a space. It
 * installs two apps, starts Home, lays out the grid and gathers every text beneath it.
 */
package com.selbenex.uygulamapaylas;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Collects texts depth first: a view's own text comes before its children's texts. ShareTest
     * does not use it; it stays package-visible.
     */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    @Test
    public void listShowsInstalledAppsWithVersions() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 2048, 1000L);
        TestApps.install("com.example.beta", "Beta", "2.5", 4096, 2000L);
        Home home = TestApps.startHome().get();
        GridView list = home.findViewById(R.id.gridview);
        // GridView creates its row views only during layout, so measure and layout must come
        // before the texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> shown = texts(list);
        // The whole collected list is the failure message, so a failure shows every text that was
        // found.
        assertTrue(shown.toString(), shown.contains("Alpha 1.0"));
        assertTrue(shown.toString(), shown.contains("Beta 2.5"));
    }
}
