/*
 * Robolectric tests that drive Home's app list as a user would: loading, tiled mode, search,
 * sorting, checking, refresh, the row menu, the daily cache cleaning and the storage permission
 * flow. The tests install fake packages through TestApps, start Home, and then lay out its window
 * at a fixed size so that the GridView builds real row views to read. Background tasks are run
 * explicitly with TestApps.idle after each action, so every assertion sees the finished result.
 * Row titles are compared only for the apps installed here, so other packages on the emulated
 * device do not affect the expected lists.
 */
package com.selbenex.uygulamapaylas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The jobs of Home's app list, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class HomeListTest {

    /**
     * The three rows the tests install, in name order, in the "name version" form shown on a row.
     */
    private static final List<String> MINE = Arrays.asList("Alpha 1.0", "Beta 1.0", "Gamma 1.0");

    /** Lays out the window as a 1080x1920 screen and runs the rows' icon and size tasks. */
    private static GridView lay(Home home) {
        View window = home.getWindow().getDecorView();
        // An exact 1080 by 1920 measure and layout is what makes the GridView create child rows;
        // without it getChildCount stays 0.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        // Runs the icon and size tasks started by binding the rows, so rows read afterwards show
        // their final values.
        TestApps.idle();
        return home.findViewById(R.id.gridview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Titles of the rows on screen, in order, keeping only the apps these tests installed. */
    private static List<String> titles(Home home) {
        GridView grid = lay(home);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(text(grid.getChildAt(i), R.id.textView_appname));
        // Drops rows of packages not installed by these tests, and keeps the on-screen order of
        // the rest.
        titles.retainAll(MINE);
        return titles;
    }

    private static View row(Home home, String title) {
        GridView grid = lay(home);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (text(grid.getChildAt(i), R.id.textView_appname).equals(title))
                return grid.getChildAt(i);
        // Only on-screen children are searched, so a row that is off the laid-out area also ends
        // up here.
        throw new AssertionError(title + " not on screen");
    }

    private static android.view.MenuItem item(Home home, int id) {
        return ((Toolbar) home.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /**
     * Calls the handler directly instead of clicking, then runs any reload that the item started.
     */
    private static void menu(Home home, int id) {
        home.onOptionsItemSelected(item(home, id));
        TestApps.idle();
    }

    /**
     * Arguments read as package, label, version, APK size, install time and optional OBB size. For
     * example, Gamma is 1024 + 3072 = 4096 bytes with its install time at 2000 ms.
     */
    private static void installThree() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 2048, 1000L);
        TestApps.install("com.example.beta", "Beta", "1.0", 1536, 3000L);
        TestApps.install("com.example.gamma", "Gamma", "1.0", 1024, 2000L, 3072);
    }

    @Test
    public void loadingShowsProgressThenRowsWithVersionDateSizeAndIcon() throws Exception {
        TestApps.install("com.example.gamma", "Gamma", "1.0", 1024, 2000L, 3072);
        // Paused before setup so that the progress dialog can be seen while loading is still
        // pending.
        TestApps.pauseBackground();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestApps.idle();
        assertFalse(progress.isShowing());
        // The dialog's maximum is the number of installed packages, not only the ones these tests
        // added.
        assertEquals(home.getPackageManager().getInstalledPackages(0).size(), progress.getMax());
        View row = row(home, "Gamma 1.0");
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(2000L)), text(row, R.id.textView_instalitionDate));
        // 4096 bytes is shown as "4.0 kB", so the displayed unit is 1024 bytes.
        assertEquals("4.0 kB", text(row, R.id.textView_size)); // APK and OBB: 4 KiB
        assertNotNull(((ImageView) row.findViewById(R.id.imageView_appicon)).getDrawable());
    }

    @Test
    public void tiledModeFromMenuNarrowsColumnsAndIsKeptForNextStart() throws Exception {
        Home home = TestApps.startHome().get();
        int tiledWidth = home.getResources().getDimensionPixelSize(R.dimen.grid_column2);
        // List mode uses grid_column; choosing tiled switches to grid_column2.
        assertEquals(home.getResources().getDimensionPixelSize(R.dimen.grid_column), lay(home).getRequestedColumnWidth());
        menu(home, R.id.menu_tiledlist);
        assertEquals(tiledWidth, lay(home).getRequestedColumnWidth());
        // A second Home reads the mode back, so the choice has to be stored outside the first
        // activity.
        Home next = TestApps.startHome().get();
        assertEquals(tiledWidth, lay(next).getRequestedColumnWidth());
        assertTrue(item(next, R.id.menu_tiledlist).isChecked());
        // Tiled rows have no size view, so findViewById returns null there.
        assertEquals(null, lay(next).getChildAt(0).findViewById(R.id.textView_size));
    }

    @Test
    public void searchFiltersNamesIgnoringCaseAndEmptyTextRestoresAll() throws Exception {
        installThree();
        Home home = TestApps.startHome().get();
        SearchView search = (SearchView) item(home, R.id.action_search).getActionView();
        // "aLP" matches "Alpha" only, which shows that matching ignores case and works on part of
        // the name.
        search.setQuery("aLP", false);
        assertEquals(Arrays.asList("Alpha 1.0"), titles(home));
        search.setQuery("nothing like it", false);
        // When nothing matches, the empty view replaces the grid rather than showing an empty
        // grid.
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.gridview).getVisibility());
        search.setQuery("", false);
        assertEquals(MINE, titles(home));
        assertEquals(View.GONE, home.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void sortDialogOrdersByNameDateAndSize() throws Exception {
        installThree();
        Home home = TestApps.startHome().get();
        // Expected orders for the six dialog items, using the sizes and dates from installThree.
        // Dates are Alpha 1000, Gamma 2000, Beta 3000; sizes are Beta 1536, Alpha 2048, Gamma
        // 4096. That gives name asc, name desc, date asc, date desc, size asc and size desc.
        String[][] orders = {{"Alpha", "Beta", "Gamma"}, {"Gamma", "Beta", "Alpha"}, {"Alpha", "Gamma", "Beta"},
                {"Beta", "Gamma", "Alpha"}, {"Beta", "Alpha", "Gamma"}, {"Gamma", "Alpha", "Beta"}};
        for (int i = 0; i < orders.length; i++) {
            menu(home, R.id.menu_sort);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            TestApps.idle();
            List<String> expected = new ArrayList<>();
            for (String name : orders[i])
                expected.add(name + " 1.0");
            assertEquals("order " + i, expected, titles(home));
        }
    }

    @Test
    public void comparerOrdersNamesIgnoringCaseAndSizesPastFourGigabytes() {
        // Plain AppInfo objects with no installation date set, so the date checks below can
        // compare apps with and without a date.
        AppInfo alpha = new AppInfo(), beta = new AppInfo(), gamma = new AppInfo();
        alpha.setAppname("Alpha");
        beta.setAppname("beta");
        gamma.setAppname("Gamma");
        // 5L << 30 is 5 GiB, beyond an int's range, so the size checks only pass if ordering keeps
        // the full long value.
        alpha.setSize(5L << 30);
        beta.setSize(1L << 30);
        assertTrue(new Comparer(SortType.byNameAsc).compare(alpha, beta) < 0);
        // "beta" before "Gamma" only holds when case is ignored; a plain comparison would put
        // lowercase 'b' after 'G'.
        assertTrue(new Comparer(SortType.byNameAsc).compare(beta, gamma) < 0);
        assertTrue(new Comparer(SortType.byNameDsc).compare(beta, gamma) > 0);
        assertTrue(new Comparer(SortType.bySizeAsc).compare(beta, alpha) < 0);
        assertTrue(new Comparer(SortType.bySizeDsc).compare(beta, alpha) > 0);
        assertEquals(0, new Comparer(SortType.bySizeAsc).compare(alpha, alpha));

        // An app without an installation date goes last, whichever way dates are sorted.
        beta.setInstallitionDate(new Date(1000L));
        for (SortType byDate : new SortType[]{SortType.byDateAsc, SortType.byDateDsc}) {
            assertTrue(new Comparer(byDate).compare(alpha, beta) > 0);
            assertTrue(new Comparer(byDate).compare(beta, alpha) < 0);
            // Two apps that both lack a date compare as equal under either date order.
            assertEquals(0, new Comparer(byDate).compare(alpha, gamma));
        }
    }

    @Test
    public void checkAllThenUncheckAllFromMenu() throws Exception {
        installThree();
        Home home = TestApps.startHome().get();
        // The same menu item is pressed twice: the first press checks every row and the second
        // unchecks them.
        for (boolean checked : new boolean[]{true, false}) {
            menu(home, R.id.menu_checkUncheck);
            GridView grid = lay(home);
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            grid = lay(home);
            for (int i = 0; i < grid.getChildCount(); i++)
                assertEquals(checked, ((CheckBox) grid.getChildAt(i).findViewById(R.id.checkBox1)).isChecked());
        }
    }

    @Test
    public void tiledRowTapTogglesItsCheck() throws Exception {
        installThree();
        Home home = TestApps.startHome().get();
        menu(home, R.id.menu_tiledlist);
        row(home, "Beta 1.0").performClick();
        assertTrue(((CheckBox) row(home, "Beta 1.0").findViewById(R.id.checkBox1)).isChecked());
        ((BaseAdapter) lay(home).getAdapter()).notifyDataSetChanged();
        assertTrue(((CheckBox) row(home, "Beta 1.0").findViewById(R.id.checkBox1)).isChecked());
        row(home, "Beta 1.0").performClick();
        assertFalse(((CheckBox) row(home, "Beta 1.0").findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void refreshFromMenuAndBySwipeReloadsTheList() throws Exception {
        Home home = TestApps.startHome().get();
        // Installed after Home has loaded, so the row can only appear through the refresh.
        TestApps.install("com.example.alpha", "Alpha", "1.0", 2048, 1000L);
        menu(home, R.id.menu_refresh);
        assertEquals(Arrays.asList("Alpha 1.0"), titles(home));
        TestApps.install("com.example.beta", "Beta", "1.0", 1536, 3000L);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 100 to 1500 in steps of 50 pixels, far enough to pass the
        // pull-to-refresh threshold.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int y = 150; y <= 1500; y += 50)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 1500, 0));
        // Robolectric draws with a still clock: the spinner's settle animation, whose end starts
        // the refresh, is made to be over; it ends on the second draw.
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i).getAnimation() != null)
                swipe.getChildAt(i).getAnimation().setStartTime(-1000);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        home.getWindow().getDecorView().draw(canvas);
        home.getWindow().getDecorView().draw(canvas);
        // Runs the reload that the finished animation started, before the titles are read.
        TestApps.idle();
        assertEquals(Arrays.asList("Alpha 1.0", "Beta 1.0"), titles(home));
        // The spinner must be stopped once the reload is done.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void rowTapOpensMenuWhoseStartLaunchesTheApp() throws Exception {
        TestApps.install("com.example.alpha", "Alpha", "1.0", 2048, 1000L);
        ComponentName main = new ComponentName("com.example.alpha", "com.example.alpha.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the package gives it a launch intent for the row
        // menu to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        Home home = TestApps.startHome().get();
        row(home, "Alpha 1.0").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second entry of the row menu is the start-app choice.
        assertEquals(home.getString(R.string.startApp), dialog.getListView().getAdapter().getItem(1).toString());
        dialog.getListView().performItemClick(null, 1, 1);
        // Picking that entry starts the launcher activity registered above.
        assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void cacheIsClearedOnLoadOnceADayUnlessTurnedOff() throws Exception {
        Home home = TestApps.startHome().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // Midnight today, used as a stored cleaning date that already counts as today.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        // stored date (null: none), cleaning on, file kept
        Object[][] cases = {{null, true, false}, {now - day, true, false}, {now - 366 * day, true, false},
                {today.getTimeInMillis(), true, true}, {null, false, true}};
        File cached = new File(home.getFilesDir(), "apks/com.example.alpha.apk");
        for (Object[] c : cases) {
            // Each case clears the stored date first, so a date written by the previous case's
            // load cannot leak into this one.
            SharedPreferences.Editor edit = prefs.edit().putBoolean("deleteCacheOnstart", (Boolean) c[1]).remove("lastCacheCleanedDate");
            if (c[0] != null)
                edit.putLong("lastCacheCleanedDate", (Long) c[0]);
            edit.commit();
            cached.getParentFile().mkdirs();
            // The file is recreated before each refresh, so the assertion reflects only this
            // case's load.
            TestApps.write(cached, 10, 0);
            menu(home, R.id.menu_refresh);
            assertEquals(Arrays.toString(c), c[2], cached.exists());
        }
    }

    @Test
    public void storageDenialShowsGivePermissionDialogAndStillLoads() throws Exception {
        Home home = TestApps.startHome().get();
        TestApps.install("com.example.alpha", "Alpha", "1.0", 2048, 1000L);
        // Request code 100 with both storage permissions denied, as the system would report it.
        home.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog alert = null;
        // Keeps the last AlertDialog shown, skipping the progress dialog from loading.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog)
                alert = (AlertDialog) d;
        assertEquals(home.getString(R.string.give_permission), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        TestApps.idle();
        // The list still loads after the denial.
        assertEquals(Arrays.asList("Alpha 1.0"), titles(home));
    }

    @Test
    public void pendingStoragePermissionKeepsMenusWorkingAndRationaleOkAsksAgain() throws Exception {
        // Runs Home as on API 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        installThree();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        TestApps.pauseBackground();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class);
        // Set before setup so that Home's first permission check already sees that a rationale
        // should be shown.
        shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        Home home = controller.setup().get();
        TestApps.idle();
        AlertDialog rationale = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.findViewById(android.R.id.message) != null
                    && home.getString(R.string.permission_description).equals(((TextView) d.findViewById(android.R.id.message)).getText().toString()))
                rationale = (AlertDialog) d;
        // The rationale dialog is found by its message text among all dialogs shown.
        assertNotNull(rationale);

        // Check-all and sorting are used while the permission is still pending and must not fail.
        menu(home, R.id.menu_checkUncheck);
        menu(home, R.id.menu_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApps.idle();

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        // Answering yes on the rationale sends a new request with code 100 for both storage
        // permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(storage), Arrays.asList(request.requestedPermissions));
        home.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestApps.idle();
        // After the grant, the list shows all three installed apps.
        assertEquals(MINE, titles(home));
    }
}
