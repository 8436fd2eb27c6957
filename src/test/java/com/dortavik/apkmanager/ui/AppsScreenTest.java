/*
 * Drives the main screen as a user would. Each test installs packages with real APK files, starts
 * MainActivity through startMain, and reads rows by asking the adapter for fresh views. Together
 * the tests cover list order and headers, the size and version text, search filtering, selection
 * and the action mode, reload rescanning, the settings path to the store, the ad banner and
 * Picasso icons.
 */
package com.dortavik.apkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.SearchView;

import com.dortavik.apkmanager.AppTest;
import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.model.SharedPreferenceManager;
import com.dortavik.apkmanager.ui.activities.MainActivity;
import com.dortavik.apkmanager.ui.activities.SettingsActivity;
import com.dortavik.apkmanager.ui.fragments.AppsFragment;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class AppsScreenTest extends AppTest {

    /**
     * Reads the text of the TextView with the given id in a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsUserAppsThenSystemAppsUnderTheirHeaders() throws Exception {
        install("com.example.zeta", "Zeta", "2.1", 1536, false);
        // 3 * 1024 * 1024 / 2 = 1572864 bytes, which the row is expected to show as 1.5 mb; Alpha
        // is the only system app.
        install("com.example.alpha", "Alpha", "9", 3 * 1024 * 1024 / 2, true);
        // The assertions expect 10 bytes to read as "1 kb" and 1536 bytes as "1.5 kb".
        install("com.example.tiny", "Tiny", "1.0", 10, false);
        MainActivity activity = startMain(3);

        View first = row(activity, 0);
        // Tiny comes before Zeta by name, and Alpha, though first alphabetically, comes last as a
        // system app.
        assertEquals("Tiny", text(first, R.id.app_name_tv));
        assertEquals("Size: 1 kb", text(first, R.id.app_size_tv));
        assertEquals("Version: 1.0", text(first, R.id.app_version_tv));
        assertEquals("Zeta", text(row(activity, 1), R.id.app_name_tv));
        assertEquals("Size: 1.5 kb", text(row(activity, 1), R.id.app_size_tv));
        assertEquals("Alpha", text(row(activity, 2), R.id.app_name_tv));
        assertEquals("Size: 1.5 mb", text(row(activity, 2), R.id.app_size_tv));
        // Positions 1 and 2 fall in different groups, so their header texts differ.
        assertEquals("Installed apps", ((TextView) adapter(activity).getHeaderView(1, null, list(activity))).getText());
        assertEquals("System apps", ((TextView) adapter(activity).getHeaderView(2, null, list(activity))).getText());
        // Rows 0 and 1 are both user apps and share a header id, while the system row gets
        // another; the sticky header list groups rows by this id.
        assertEquals(adapter(activity).getHeaderId(0), adapter(activity).getHeaderId(1));
        assertFalse(adapter(activity).getHeaderId(1) == adapter(activity).getHeaderId(2));
    }

    @Test
    public void searchKeepsMatchingNamesAndEmptyTextShowsAll() throws Exception {
        install("com.example.camera", "Camera", "1", 2048, false);
        install("com.example.clock", "Clock", "1", 2048, false);
        MainActivity activity = startMain(2);
        // optionsMenu idles the main looper first, so the menu and its search action view exist.
        SearchView search = (SearchView) optionsMenu(activity).findItem(R.id.action_search).getActionView();

        // Without submitting, only the text-change callback runs; the count is read at once, so
        // the filter must apply synchronously.
        search.setQuery("cam", false);
        assertEquals(1, adapter(activity).getCount());
        assertEquals("Camera", text(row(activity, 0), R.id.app_name_tv));
        // An empty query brings back every row.
        search.setQuery("", false);
        assertEquals(2, adapter(activity).getCount());
    }

    @Test
    public void searchBeforeTheFirstLoadIsLeftToThatLoad() throws Exception {
        // Only created, so the list's first load has not run when the query arrives.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ((AppsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.apps_fragment)).onQueryTextChange("cam");
        // The test has no other assertion: it fails only if the early query throws or the rescan
        // never clears the flag.
        waitUntil(() -> !SharedPreferenceManager.getInstance(app).getBoolean(SharedPreferenceManager.SHOULD_REFRESH_APPS, true));
    }

    @Test
    public void selectingRowsRunsTheActionMode() throws Exception {
        install("com.example.a", "A", "1", 2048, false);
        install("com.example.b", "B", "1", 2048, false);
        install("com.example.c", "C", "1", 2048, false);
        MainActivity activity = startMain(3);
        // The context bar's title shows how many rows are selected.
        ActionBarContextView title = activity.findViewById(R.id.action_context_bar);

        // A tap on a row starts the action mode with that row selected.
        row(activity, 0).performClick();
        Menu mode = actionMode(activity);
        assertEquals("1", title.getTitle().toString());
        // App info is offered while exactly one app is selected.
        assertTrue(mode.findItem(R.id.action_app_info).isVisible());
        ((CheckBox) row(activity, 1).findViewById(R.id.select_app_checkbox)).setChecked(true);
        // Checking a row's checkbox selects it just as a tap does.
        assertEquals("2", title.getTitle().toString());
        assertFalse(mode.findItem(R.id.action_app_info).isVisible());
        // Selections are kept as package names, not labels.
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), adapter(activity).getSelectedItems());

        // Select all lives in the options menu, not in the mode's menu.
        optionsMenu(activity).performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("3", title.getTitle().toString());
        // Views built anew show the checks, so the selection state lives in the adapter.
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) row(activity, i).findViewById(R.id.select_app_checkbox)).isChecked());
        }
        // Deselecting all also ends the mode and empties the selection.
        actionMode(activity).performIdentifierAction(R.id.action_de_select_all, 0);
        assertNull(actionMode(activity));
        assertTrue(adapter(activity).getSelectedItems().isEmpty());

        // Tapping the same row twice selects it and then deselects it, and with nothing left
        // selected the mode ends.
        row(activity, 2).performClick();
        row(activity, 2).performClick();
        assertNull(actionMode(activity));
    }

    @Test
    public void reloadRescansInstalledPackages() throws Exception {
        install("com.example.old", "Old", "1", 2048, false);
        MainActivity activity = startMain(1);
        install("com.example.new", "New", "1", 2048, false);
        // The table still holds only Old until the reload.
        shadowOf(app.getPackageManager()).deletePackage("com.example.old");

        // The menu id is used as spelled in the resources.
        optionsMenu(activity).performIdentifierAction(R.id.action_relaod, 0);
        // The table is checked first, and the list afterwards, since the list reloads only on the
        // provider's notification.
        waitUntil(() -> tableNames().equals(Arrays.asList("New 1")));
        waitUntil(() -> adapter(activity).getCount() == 1 && "New".equals(text(row(activity, 0), R.id.app_name_tv)));
    }

    @Test
    public void settingsOpensTheStorePage() throws Exception {
        // Nothing is installed, so the list is empty.
        MainActivity activity = startMain(0);
        optionsMenu(activity).performIdentifierAction(R.id.action_settings, 0);
        // Robolectric records the started activity rather than running it; it is rebuilt below
        // from the same intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // setup takes the activity through create, start and resume.
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        settingsActivity.findViewById(R.id.rate_app).performClick();
        Intent store = shadowOf(settingsActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The expected URI ends with this app's own package name.
        assertEquals("samsungapps://ProductDetail/com.dortavik.apkmanager", store.getDataString());
    }

    @Test
    public void adBannerIsShownInTheAdsLayout() throws Exception {
        MainActivity activity = startMain(0);
        // The banner is the first child of the ad fragment's root view.
        View adsLayout = activity.getSupportFragmentManager().findFragmentById(R.id.ad_fragment).getView();
        AdView banner = (AdView) ((android.view.ViewGroup) adsLayout).getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void rowsShowTheAppsIcons() throws Exception {
        install("com.example.icon", "Icon", "1", 2048, false);
        // The bitmap is compared by identity later, which checks that the icon handler passes the
        // drawable's own bitmap through.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.icon", new BitmapDrawable(app.getResources(), icon));
        MainActivity activity = startMain(1);

        ImageView iconView = row(activity, 0).findViewById(R.id.app_icon_iv);
        // Picasso loads off the main thread and delivers on the main looper, which waitUntil keeps
        // running.
        waitUntil(() -> iconView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iconView.getDrawable()).getBitmap() == icon);
    }
}
