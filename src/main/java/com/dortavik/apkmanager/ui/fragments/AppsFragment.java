/*
 * Lists installed applications read from a content provider through a cursor loader, filters them
 * by display name as the search text changes, and runs actions on selected rows from a contextual
 * action mode. The adapter reports selection counts through selectedCountChange, and
 * actionModeActionBar being null or not decides whether a mode is started, updated or finished.
 * Share and backup first store the chosen packages and action in lastSelectedApps and lastAction,
 * then request storage permissions if needed, so the permission result can resume the same action.
 * Share copies each APK into an external cache folder and offers content URIs to a chooser; backup
 * passes the package list to the FilesLocalExtract service.
 */
package com.dortavik.apkmanager.ui.fragments;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.controller.FilesLocalExtract;
import com.dortavik.apkmanager.model.ApplicationsLoader;
import com.dortavik.apkmanager.model.AppsContentProvider;
import com.dortavik.apkmanager.ui.activities.SettingsActivity;
import com.dortavik.apkmanager.ui.views.AppsListAdapter;
import com.dortavik.apkmanager.ui.views.StickyHeaderJizzyListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AppsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AppsListAdapter.IActionModeStarter, SearchView.OnQueryTextListener {
    /**
     * Loader id, also checked in onLoadFinished to accept only this loader's results.
     */
    private static final int LOAD = 100;
    private PackageManager packageManager;
    private StickyHeaderJizzyListView appsList;
    private AppsListAdapter adapter;
    /**
     * Bundle key for the first visible row, written in onSaveInstanceState and read in onCreate;
     * on a fresh start firstIndexPosition stays 0.
     */
    private String firstIndexPositionKey = "firstIndexPositionKey";
    private int firstIndexPosition;
    private ActionMode actionModeActionBar;
    private String[] projection = new String[]{
            "_id",
            "package_name",
            "display_name",
            "apk_size",
            "version_name",
            "type"
    };
    /**
     * Rows are grouped by type in descending order, then sorted alphabetically by display name
     * within each group.
     */
    private String orderByKey = "type desc,display_name asc";
    private final String[] PERMISSIONS = {
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE
    };
    /**
     * These two values also serve as permission request codes, which is how
     * onRequestPermissionsResult recognises its own requests.
     */
    private int ACTION_SHARE = 1;
    private int ACTION_SAVE_LOCAL = 2;
    /**
     * A copy of the selection, so it stays intact after the action mode finishes and
     * onDestroyActionMode clears the adapter's selections.
     */
    private ArrayList<String> lastSelectedApps;
    private int lastAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search and select-all items
        // never appear.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            firstIndexPosition = savedInstanceState.getInt(firstIndexPositionKey);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        packageManager = getActivity().getPackageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apps_list, null);
        appsList = view.findViewById(R.id.apps_list);
        // A recreated view gets the adapter the fragment kept. initLoader with the same id reuses an
        // existing loader, so it reconnects to it instead of starting a new load.
        if (adapter != null) {
            appsList.setAdapter(adapter);
        }
        load();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            searchItem.setIcon(R.drawable.ic_action_search);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (item.getItemId() == R.id.action_select_all) {
            // onCreateActionMode sets the title to 1; selectAll then overwrites it with the full
            // row count.
            startActionMode(R.menu.apk_single_item_selected_menu);
            selectAll();
        } else if (item.getItemId() == R.id.action_relaod) {
            // An open mode is finished before reloading, which also clears the adapter's
            // selections.
            if (actionModeActionBar != null) {
                actionModeActionBar.finish();
            }
            new ApplicationsLoader(getActivity()).forceLoad();
        }
        return super.onOptionsItemSelected(item);
    }

    private void load() {
        // Registered on the activity's loader manager with this fragment as the callbacks.
        getActivity().getSupportLoaderManager().initLoader(LOAD, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new CursorLoader(getActivity(), AppsContentProvider.CONTENT_URI, projection, null, null, orderByKey);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOAD) {
            // The first result creates the adapter and later results only swap the cursor. A
            // filter request on the adapter just calls load(); name filtering is done by runQuery
            // instead.
            if (adapter == null) {
                adapter = new AppsListAdapter(getActivity(), data, this);
                adapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        load();
                        return null;
                    }
                });
                appsList.setAdapter(adapter);

                // The saved scroll position is restored only here, when the adapter is first
                // attached.
                appsList.setSelectionFromTop(firstIndexPosition, 0);
            } else {
                adapter.swapCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void runQuery(String name) {
        // The adapter is created by the first onLoadFinished; text typed before that is dropped.
        if (adapter == null) {
            return;
        }
        // The term is wrapped in % on both sides and escaped, so "cam" matches any display name
        // containing "cam", and a quote in the input is doubled inside the SQL string.
        // loadInBackground runs synchronously on the calling thread.
        CursorLoader loader = new CursorLoader(getActivity(), AppsContentProvider.CONTENT_URI, projection, "display_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%"), null, orderByKey);
        adapter.swapCursor(loader.loadInBackground());
    }


    private void startActionMode(final int selectedActionModeID) {
        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(selectedActionModeID, menu);
                // This stays non-null until onDestroyActionMode; selectedCountChange uses null to
                // decide whether to start a new mode.
                actionModeActionBar = mode;
                // The title starts at 1, because a mode is opened either by the first selected row
                // or just before selectAll.
                updateActionModeTitle(1);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                handleMenuItemClick(item);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionModeActionBar = null;
                // Finishing the mode by any path clears every selection.
                adapter.removeAllSelections();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }
        });
    }

    protected void handleMenuItemClick(MenuItem item) {
        // Every action except select all and deselect all finishes the action mode once its work
        // has been started.
        switch (item.getItemId()) {
            case R.id.action_select_all:
                selectAll();
                break;
            case R.id.action_de_select_all:
                deSelectAll();
                break;
            case R.id.action_uninstall:
                // One uninstall request is started per selected package.
                for (String packageName : adapter.getSelectedItems()) {
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
                actionModeActionBar.finish();
                break;
            case R.id.action_app_info:
                // updateActionModeTitle shows this item only when the count is 1, so index 0 is
                // the only selected package.
                String packageName = adapter.getSelectedItems().get(0);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", packageName, null);
                intent.setData(uri);
                startActivity(intent);
                actionModeActionBar.finish();
                break;
            case R.id.action_Sahre:
                // checkPermission copies the selection before finish() clears it.
                checkPermission(ACTION_SHARE, adapter.getSelectedItems());
                actionModeActionBar.finish();
                break;
            case R.id.action_local_backup:
                checkPermission(ACTION_SAVE_LOCAL, adapter.getSelectedItems());
                actionModeActionBar.finish();
                break;
        }
    }

    protected void updateActionModeTitle(int selectedCount) {
        // With 10 rows, a count of 1 shows app info; a count of 4 hides app info and shows select
        // all; a count of 10 shows deselect all instead. At a count of 1, the select and deselect
        // items keep their previous visibility.
        actionModeActionBar.setTitle(selectedCount + "");
        if (selectedCount == 1) {
            actionModeActionBar.getMenu().findItem(R.id.action_app_info).setVisible(true);
        } else if (selectedCount < adapter.getCount()) {
            actionModeActionBar.getMenu().findItem(R.id.action_app_info).setVisible(false);
            actionModeActionBar.getMenu().findItem(R.id.action_select_all).setVisible(true);
            actionModeActionBar.getMenu().findItem(R.id.action_de_select_all).setVisible(false);
        } else if (selectedCount == adapter.getCount()) {
            actionModeActionBar.getMenu().findItem(R.id.action_select_all).setVisible(false);
            actionModeActionBar.getMenu().findItem(R.id.action_de_select_all).setVisible(true);
            actionModeActionBar.getMenu().findItem(R.id.action_app_info).setVisible(false);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling; filtering has already
        // run on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        runQuery(newText);
        return true;
    }

    /**
     * With the adapter null, runQuery ignores input and the next onLoadFinished builds a new
     * adapter.
     */
    public void nullME() {
        appsList = null;
        adapter = null;
    }

    @Override
    public void onDestroy() {
        nullME();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The position is saved only once the adapter exists, that is, once the list has been
        // filled.
        if (adapter != null) {
            savedInstanceState.putInt(firstIndexPositionKey, appsList.getFirstVisiblePosition());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void selectedCountChange(int count) {
        // A count of 0 finishes the mode, which clears the selections. The first non-zero count
        // with no open mode starts one, whose title begins at 1. Any later count updates the
        // title.
        if (count == 0) {
            actionModeActionBar.finish();
        } else if (actionModeActionBar == null) {
            startActionMode(R.menu.apk_single_item_selected_menu);
        } else {
            updateActionModeTitle(count);
        }
    }

    private void selectAll() {
        adapter.setSelectAll(true);
        updateActionModeTitle(adapter.getCount());
    }

    private void deSelectAll() {
        adapter.setSelectAll(false);
        actionModeActionBar.finish();
    }

    public void shareApks() throws PackageManager.NameNotFoundException {
        ArrayList<Uri> uriArrayList = new ArrayList<>();
        for (String packageName : lastSelectedApps) {
            // A NameNotFoundException here leaves the method before the chooser opens; failures
            // inside the try only skip that package.
            ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(packageName, 0);
            File appSrcFile = new File(ai.sourceDir);
            try {
                // Each APK is named after its label, lowercased with spaces removed, so "My App"
                // becomes myapp.apk. If the label lookup fails, getAppAPKName returns "" and the
                // name is just ".apk".
                File exportFilesDir = new File(getActivity().getExternalCacheDir() + "/ExtractedApk");
                // If the folder can't be created, the method returns without opening the chooser.
                if (!exportFilesDir.isDirectory() && !exportFilesDir.mkdirs()) {
                    return;
                }

                File apkFile = new File(exportFilesDir.getPath() + "/" + getAppAPKName(ai.packageName).replace(" ", "").toLowerCase() + ".apk");

                if (!apkFile.exists() && !apkFile.createNewFile()) {
                    return;
                }

                // FileOutputStream truncates any file already there, so an earlier copy with the
                // same name is replaced.
                try (InputStream in = new FileInputStream(appSrcFile); OutputStream out = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                // The authority has to match the FileProvider authority, here the app's package
                // name plus ".fileprovider", or getUriForFile throws and the package is skipped.
                uriArrayList.add(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apkFile));
            } catch (Exception e) {
                Log.d("ERR", "_________________________________");
                e.printStackTrace();
                Log.d("ERR", "_________________________________");
            }
        }
        for (Uri uri : uriArrayList) {
            getActivity().grantUriPermission(getActivity().getPackageManager().toString(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("*/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
        getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_app)));
    }

    private String getAppAPKName(String packageName) {
        ApplicationInfo applicationInformation;
        try {
            applicationInformation = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(applicationInformation).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package is not found; the caller then builds a file name from the
        // empty label.
        return "";
    }

    private void checkPermission(int actionId, ArrayList<String> selectedItems) {
        lastSelectedApps = new ArrayList<>(selectedItems);
        lastAction = actionId;
        // Runtime permission requests exist only from API 23; below that, storage permissions are
        // granted at install, so the action runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(getContext(), PERMISSIONS)) {
                // The action id is the request code, and lastAction also records it, so the result
                // callback knows what to resume.
                requestPermissions(PERMISSIONS, actionId);
            } else {
                if (actionId == ACTION_SHARE) {
                    try {
                        shareApks();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (actionId == ACTION_SAVE_LOCAL) {
                    saveLocal();
                }
            }
        } else {
            if (actionId == ACTION_SHARE) {
                try {
                    shareApks();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (actionId == ACTION_SAVE_LOCAL) {
                saveLocal();
            }
        }
    }

    private void saveLocal() {
        Intent intent = new Intent(getActivity(), FilesLocalExtract.class);
        // The package list travels under the extra key "a", which the service has to read with the
        // same key.
        intent.putExtra("a", lastSelectedApps);
        getActivity().startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTION_SAVE_LOCAL || requestCode == ACTION_SHARE) {
            // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE, the first
            // entry in PERMISSIONS. An empty result array counts as denied and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (lastAction == ACTION_SHARE) {
                    try {
                        shareApks();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (lastAction == ACTION_SAVE_LOCAL) {
                    saveLocal();
                }
            } else {
                Toast.makeText(getContext(), R.string.storag_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean hasPermissions(Context context, String... permissions) {
        // Returns true below API 23 or when context or permissions is null; otherwise it returns
        // false at the first permission not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
