/*
 * A directory picker: it lists the writable subdirectories of the current directory, or the names
 * of the storage roots when no directory is chosen, and returns the chosen absolute path as an
 * activity result. The storage roots live in the static StoragePaths arrays; when they are not
 * loaded yet, the view model is asked to find them, and its loading-status observer performs the
 * first refresh. Write permission is checked before listing (request code 1) and before returning
 * a result (request code 2). If a grant arrives while the activity is not in the foreground, or
 * the user leaves for the settings screen, the pendingRefresh and pendingFinish flags defer that
 * work to onResume.
 */
package br.com.solvenex.android.wcleaner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.FileAdapter;
import unnamed.FileExplorerActivityViewModel;
import unnamed.FileNameComparator;
import unnamed.FileSystemRepository;
import unnamed.StoragePaths;
import unnamed.ViewModelFactory;

public class FileExplorerActivity extends BaseCleanerActivity {

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    /**
     * appBarParams and appBarBehavior are looked up lazily by scrollToTop and then cached.
     */
    private CoordinatorLayout.LayoutParams appBarParams;
    private AppBarLayout.Behavior appBarBehavior;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private Toolbar toolbar;
    private FileAdapter adapter;
    /**
     * This is the same list the adapter is built with in onCreate. populateList clears and refills
     * it in place, so each caller follows refresh with adapter.notifyDataChanged.
     */
    private ArrayList<File> files;
    /**
     * Null means the level that lists the storage roots. The value is restored from the
     * saved-instance bundle in onCreate.
     */
    private File currentDirectory;

    public FileExplorerActivityViewModel viewModel;

    private TextView pathText;
    private FloatingActionButton fab;

    /**
     * Set when a permission result must be acted on later. onResume reruns setupContent or
     * returnSelectedDirectory, and each of those paths clears its own flag.
     */
    private boolean pendingRefresh, pendingFinish;

    /**
     * When StoragePaths.paths is still null, nothing is listed here; the loading-status observer
     * later calls onStateChanged, which refreshes and attaches the adapter once the paths exist.
     */
    private void setupContent() {
        if (StoragePaths.paths == null) {
            viewModel.determineStorageOptions();
        } else {
            refresh();
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Three cases: root level, an existing directory, or neither. In the last case, such as a
     * directory deleted meanwhile, the list stays empty.
     */
    private void populateList() {
        File currentDir = currentDirectory;
        files.clear();
        if (currentDir == null) {
            // With exactly one storage root, the root list is skipped: currentDirectory becomes
            // that root and refresh runs again. That second pass rechecks permission and takes the
            // directory branch.
            if (StoragePaths.names.length == 1) {
                currentDirectory = new File(StoragePaths.paths[0]);
                refresh();
            } else {
                pathText.setText("");
                // Each root name is wrapped in a File so that getName returns it. onFileClick then
                // maps the name back to its index in StoragePaths.paths.
                for (String name : StoragePaths.names) {
                    files.add(new File(name));
                }
            }
        } else if (currentDir.exists() && currentDir.isDirectory()) {
            File[] localFiles = currentDir.listFiles();
            pathText.setText(currentDirectory.getAbsolutePath());
            // listFiles returns null if the directory cannot be read. In that case, or when it is
            // empty, only the parent entry is shown.
            if (localFiles != null && localFiles.length > 0) {
                for (final File file : localFiles) {
                    // Plain files are left out, and so are directories that are not writable.
                    if (file.isDirectory() && file.exists() && file.canWrite()) {
                        files.add(file);
                    }
                }
            }
            // The list is sorted before the parent entry is inserted, so that entry stays at index
            // 0.
            Collections.sort(files, new FileNameComparator());
            // An entry with an empty name stands for the parent directory.
            if (!isRootDirectory(currentDirectory)) {
                files.add(0, new File(""));
            }
        }
        // Makes onPrepareOptionsMenu run again, so the new-folder item follows the current level.
        this.invalidateOptionsMenu();
    }

    /**
     * pendingFinish is cleared first so that onResume does not repeat the call. At the root level
     * (currentDirectory null) nothing happens. Without permission, a code-2 request is made, and
     * its grant calls back here.
     */
    private void returnSelectedDirectory() {
        pendingFinish = false;
        if (hasWritePermission()) {
            if (currentDirectory != null) {
                Intent data = new Intent();
                // The caller reads the path under this exact key string.
                data.putExtra("extra_direcotry", currentDirectory.getAbsolutePath());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else {
            requestWritePermission(2);
        }
    }

    private void scrollToTop() {
        if (appBarParams == null) {
            appBarParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        }
        if (appBarParams != null && appBarBehavior == null) {
            appBarBehavior = (AppBarLayout.Behavior) appBarParams.getBehavior();
        }
        // A strong upward fling expands the app bar again.
        if (appBarBehavior != null) appBarBehavior.onNestedFling(coordinatorLayout, appBarLayout, null, 0, -1000, true);
        recyclerView.scrollToPosition(0);
    }

    private void findCoordinatorViews() {
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        appBarLayout = findViewById(R.id.app_bar_layout);
    }

    private void setupFab() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedDirectory();
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    // With several storage roots the list of roots sits above them, so only a single root counts as the top.
    private boolean isRootDirectory(File file) {
        // Examples: with one path, that path is the top and Back leaves the activity. With two
        // paths, a root is not the top, because Back leads to the root list. A null directory is
        // always the top.
        boolean isStorageRoot = isStorageRoot(file);
        boolean onlyOneStoragePath = StoragePaths.paths == null || StoragePaths.paths.length < 2;
        return file == null || (isStorageRoot && onlyOneStoragePath);
    }

    /**
     * A null file counts as a storage root. Matching ignores case on the absolute path; before
     * StoragePaths.paths is loaded, no other file is a root.
     */
    private boolean isStorageRoot(File file) {
        // Before StoragePaths.paths is loaded, the loop runs over an empty array, so every
        // non-null file returns false.
        if (file != null) {
            String[] storagePaths = StoragePaths.paths != null ? StoragePaths.paths : new String[0];
            String absPath = file.getAbsolutePath();
            for (String path : storagePaths) {
                if (absPath.equalsIgnoreCase(path)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The loading value itself is ignored; only whether StoragePaths.paths has been filled
     * matters.
     */
    private void onStateChanged(Boolean loading) {
        if (StoragePaths.paths != null) {
            refresh();
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Also called from the "try again" snackbar action. Without permission, the fab is hidden, so
     * no result can be returned until the directory is listed.
     */
    public void refresh() {
        pendingRefresh = false;
        if (hasWritePermission()) {
            fab.show();
            populateList();
        } else {
            fab.hide();
            requestWritePermission(1);
        }
    }

    @Override
    public String getBannerAdUnitId() {
        return getString(R.string.activity_file_explorer_banner_unit_id);
    }

    @Override
    public void onBackPressed() {
        // Below the top, a storage root goes back to the root list (null) and any other directory
        // goes to its parent. For example, /storage/emulated/0/Download goes to
        // /storage/emulated/0.
        if(isRootDirectory(currentDirectory)) {
            super.onBackPressed();
        } else {
            currentDirectory = isStorageRoot(currentDirectory) ? null : currentDirectory.getParentFile();
            refresh();
            adapter.notifyDataChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.primary));
        setContentView(R.layout.activity_file_explorer);
        // Restores the directory saved by onSaveInstanceState. A saved null leaves
        // currentDirectory null.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("saved_instance_absolute_path_key");
            if (path != null) {
                currentDirectory = new File(path);
            }
        }
        findCoordinatorViews();
        setupRecyclerView();
        setupToolbar();
        setupFab();
        setupBannerAd();

        // files, pathText, the adapter, the fab and the view model must all exist before
        // setupContent, because it may call refresh or determineStorageOptions.
        files = new ArrayList<>();
        pathText = findViewById(R.id.text_path);
        adapter = new FileAdapter(files, getString(R.string.parent_directory));
        adapter.setOnItemClickListener(new FileAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(View v, File file) {
                // At the root level, the clicked name is matched against StoragePaths.names, and
                // its index selects the path. For example, names {"A","B"} and a click on "B" give
                // i=1, so the directory is paths[1]. If no name matches, the directory stays null
                // and the roots are listed again.
                if (currentDirectory == null) {
                    int i = 0;
                    for (String pathName : StoragePaths.names) {
                        if (pathName.equals(file.getName())) {
                            currentDirectory = new File(StoragePaths.paths[i]);
                            break;
                        } else {
                            i++;
                        }
                    }
                    refresh();
                    adapter.notifyDataChanged();
                    scrollToTop();
                } else if (file.getName() == null || file.getName().length() == 0) {
                    currentDirectory = isStorageRoot(currentDirectory) ? null : currentDirectory.getParentFile();
                    refresh();
                    adapter.notifyDataChanged();
                    scrollToTop();
                } else if (file.isDirectory()) {
                    currentDirectory = file;
                    refresh();
                    adapter.notifyDataChanged();
                    scrollToTop();
                }
            }
        });

        // The view model is created through a factory that is given a FileSystemRepository.
        // ViewModelProvider returns the existing instance for this activity when there is one.
        viewModel = new ViewModelProvider(this, new ViewModelFactory(getApplication(), new FileSystemRepository(
                getApplication(),
                getDataStore()
        ))).get(FileExplorerActivityViewModel.class);
        // The observer is bound to this activity's lifecycle, so onStateChanged runs only while
        // the activity is active.
        viewModel.getLoadingStatus().observe(this, loading -> onStateChanged(loading));
        setupContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_file_explorer_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_new_folder) {
            showInputDialog(1, R.string.title_new_folder, R.string.message_new_folder, "");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Creating a folder needs a parent directory, so the item is hidden at the root level.
        menu.findItem(R.id.action_new_folder).setVisible(currentDirectory != null);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Computed once for both request codes. When it is true, the snackbar offers to ask again;
        // otherwise it offers the app settings screen.
        boolean shouldShowRationale = shouldShowPermissionRationale();
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Refreshing is deferred to onResume while the activity is not in the
                    // foreground.
                    if (isInForeground()) {
                        refresh();
                    } else {
                        pendingRefresh = true;
                    }
                } else {
                    if(shouldShowRationale) {
                        Snackbar snackbar = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refresh();
                            }
                        });
                        snackbar.show();
                    } else {
                        Snackbar snackbar = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.open_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Set before opening settings, so that returning to the activity
                                // reruns setupContent through onResume.
                                pendingRefresh = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });

                        snackbar.show();
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isInForeground()) {
                        returnSelectedDirectory();
                    } else {
                        pendingFinish = true;
                    }
                } else {
                    if(shouldShowRationale) {
                        Snackbar snackbar = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                returnSelectedDirectory();
                            }
                        });
                        snackbar.show();
                    } else {
                        Snackbar snackbar = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.open_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Set before opening settings, so that returning to the activity
                                // retries returning the directory through onResume.
                                pendingFinish = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });

                        snackbar.show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pendingRefresh goes through setupContent, not refresh, so the storage paths are loaded
        // first if they are still missing.
        if (pendingRefresh) {
            setupContent();
        }

        if (pendingFinish) {
            returnSelectedDirectory();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null at the root level; onCreate then keeps currentDirectory null.
        outState.putString("saved_instance_absolute_path_key",
                currentDirectory != null ? currentDirectory.getAbsolutePath() : null);
    }

    @Override
    public void onInputDialogResult(int id, String result, Bundle bundle) {
        // Id 1 matches the showInputDialog call made by the new-folder menu item.
        if(id == 1) {
            if (result == null || result.length() <= 0) {
                Snackbar.make(recyclerView, R.string.failed_to_create_folder, Snackbar.LENGTH_LONG).show();
            } else {
                // The name is resolved against currentDirectory. Because mkdirs creates
                // intermediate directories, a name such as a/b creates both. Success is judged by
                // exists() after the call, not by mkdirs' return value.
                File newFolder = new File(currentDirectory, result);
                if (!newFolder.exists()) {
                    newFolder.mkdirs();
                    if(newFolder.exists()) {
                        // On success, the explorer moves into the new folder and scrolls back to
                        // the top.
                        currentDirectory = newFolder;
                        refresh();
                        adapter.notifyDataChanged();
                        scrollToTop();
                        Snackbar.make(recyclerView, R.string.folder_created, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(recyclerView, R.string.failed_to_create_folder, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(recyclerView, R.string.folder_already_exists, Snackbar.LENGTH_LONG).show();
                }

            }
        }
    }
}
