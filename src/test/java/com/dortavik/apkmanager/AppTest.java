package com.dortavik.apkmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.dortavik.apkmanager.model.AppsContentProvider;
import com.dortavik.apkmanager.model.SharedPreferenceManager;
import com.dortavik.apkmanager.ui.activities.MainActivity;
import com.dortavik.apkmanager.ui.views.AppsListAdapter;
import com.dortavik.apkmanager.ui.views.StickyHeaderJizzyListView;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would under Robolectric: packages with real APK files, the launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Installs a package whose APK file holds the given number of bytes. */
    protected void install(String packageName, String label, String version, int apkBytes, boolean system) throws IOException {
        File apk = File.createTempFile(packageName, ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkBytes]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Lets the loaders' and Picasso's threads work and runs the main looper, where they report,
     * until the condition holds. The clock moves on too, for Picasso's delayed batches.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Starts the launcher and waits for its list. A rescan that onCreate starts is let finish
     * before the list's first load: Robolectric notifies content changes at once, so one could come
     * between that load's query and its observer's registration, and be missed.
     */
    protected MainActivity startMain(int expectedRows) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        waitUntil(() -> !SharedPreferenceManager.getInstance(app).getBoolean(SharedPreferenceManager.SHOULD_REFRESH_APPS, true));
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        waitUntil(() -> adapter(activity) != null && adapter(activity).getCount() == expectedRows);
        return activity;
    }

    protected static StickyHeaderJizzyListView list(MainActivity activity) {
        // The <fragment> tag gives the fragment's root view the fragment's id.
        return (StickyHeaderJizzyListView) activity.getSupportFragmentManager().findFragmentById(R.id.apps_fragment).getView();
    }

    protected static AppsListAdapter adapter(MainActivity activity) {
        return (AppsListAdapter) list(activity).getAdapter();
    }

    protected static View row(MainActivity activity, int position) {
        return adapter(activity).getView(position, null, list(activity));
    }

    protected static Menu optionsMenu(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** The menu of the running action mode, as its bar shows it; null when no mode runs. */
    protected static Menu actionMode(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bar = activity.findViewById(R.id.action_context_bar);
        if (bar.getVisibility() != View.VISIBLE) return null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) return ((ActionMenuView) bar.getChildAt(i)).getMenu();
        }
        return null;
    }

    /** The display names in the apps table, in the list's order. */
    protected List<String> tableNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(AppsContentProvider.CONTENT_URI, null, null, null, "type desc,display_name asc")) {
            while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("display_name")) + " " + cursor.getString(cursor.getColumnIndex("version_name")));
        }
        return names;
    }

    /** Runs the IntentService that the app started last on the intent it was started with. */
    @SuppressWarnings("unchecked")
    protected Intent runStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends android.app.IntentService> service = (Class<? extends android.app.IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        return intent;
    }

    /** MyApp sets Picasso's singleton once per application, and the test's application is new each time. */
    @After
    public void dropPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) picasso.shutdown();
    }
}
