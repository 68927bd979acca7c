/*
 * Main screen of a storage cleaner: it groups a fixed set of media, document, call and database
 * folders into categories, shows each category's size on a card, and lets the user browse some
 * categories and delete others. onCreate binds the views first, builds a FileCategory for each
 * card from them, and then creates the view model, whose repository gets the root paths of every
 * category except the total one. Folder summaries from the view model flow into
 * updateCategorySizes, which rebuilds each card's numbers and derives the total card from the
 * others. Deletion starts from a confirm dialog whose request code picks the folders, which are
 * stored in rootFoldersToDelete. That list survives activity recreation through the saved state,
 * so deletion can resume after a storage permission request.
 */
package br.com.solvenex.android.wcleaner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileCategory;
import unnamed.MainActivityViewModel;
import unnamed.MarketParams;
import unnamed.FolderSummaryRepository;
import unnamed.FolderSummary;
import unnamed.ViewModelFactory;

public class MainActivity extends BaseCleanerActivity {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private FloatingActionButton fab;
    private View contentView;
    /**
     * Holds all ten categories, with totalCategory added last; loops that compute sizes or
     * repository paths skip totalCategory by identity.
     */
    private List<FileCategory> categories;
    /**
     * Covers the parent folder of every other category; its size is never summed from summaries
     * directly but set to the sum of the other categories.
     */
    private FileCategory totalCategory;
    private FileCategory imagesCategory;
    private FileCategory audioCategory;
    private FileCategory videoCategory;
    private FileCategory voiceCategory;
    private FileCategory wallpapersCategory;
    private FileCategory profilePicturesCategory;
    private FileCategory documentsCategory;
    private FileCategory callsCategory;
    private FileCategory databasesCategory;
    /**
     * The card, subtitle, progress and button-text fields are filled by findViewById in onCreate
     * and handed to the FileCategory constructors, so they must be bound before setupCategories
     * runs.
     */
    private CardView imagesCard;
    private CardView audioCard;
    private CardView videoCard;
    private CardView voiceCard;
    private CardView wallpapersCard;
    private CardView profilePicturesCard;
    private CardView documentsCard;
    private CardView callsCard;
    private CardView databasesCard;
    private CardView totalCard;
    private TextView imagesSubTitle;
    private TextView audioSubTitle;
    private TextView videoSubTitle;
    private TextView voiceSubTitle;
    private TextView wallpapersSubTitle;
    private TextView profilePicturesSubTitle;
    private TextView documentsSubTitle;
    private TextView callsSubTitle;
    private TextView databasesSubTitle;
    private TextView totalSubTitle;
    private ProgressBar imagesProgress;
    private ProgressBar audioProgress;
    private ProgressBar videoProgress;
    private ProgressBar voiceProgress;
    private ProgressBar wallpapersProgress;
    private ProgressBar profilePicturesProgress;
    private ProgressBar documentsProgress;
    private ProgressBar callsProgress;
    private ProgressBar databasesProgress;
    private ProgressBar totalProgress;
    private TextView imagesButtonText;
    private TextView audioButtonText;
    private TextView videoButtonText;
    private TextView voiceButtonText;
    private TextView wallpapersButtonText;
    private TextView profilePicturesButtonText;
    private TextView documentsButtonText;
    private TextView callsButtonText;
    private TextView databasesButtonText;
    /**
     * Obtained through ViewModelProvider, so it is the same instance across configuration changes
     * while the activity's owner lives.
     */
    private MainActivityViewModel scanViewModel;
    /**
     * Folders waiting to be deleted; set by onDialogResult, saved in onSaveInstanceState and
     * restored in onCreate, so a deletion interrupted by a permission request can still run after
     * recreation. Null until a delete is first confirmed.
     */
    private List<String> rootFoldersToDelete;


    @Override
    public String getBannerAdUnitId() {
        // Returns the banner ad unit id from string resources.
        return getString(R.string.activity_main_banner_unit_id);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only API 30 and above is handled here; on older versions the result is only passed to
        // the superclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Request code 1 is the same code onCreate passes to requestStoragePermission; with
            // RESULT_OK the scan restarts, and any other request code or result on these versions
            // closes the activity.
            if (requestCode == 1 && resultCode == RESULT_OK) {
                // reset the categories before scanning again
                for (FileCategory cat : categories) {
                    // Each card is put back to an empty, loading state so the next summary redraws
                    // it from zero.
                    cat.reset();
                    cat.setSize(0);
                    cat.showLoading();
                }

                scanViewModel.refreshSummary();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first, so back only leaves the screen once the
        // drawer is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // change the main color
        int primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.primary);
        // The colour is set before setContentView, ahead of any view creation.
        setPrimaryColor(primaryColor);

        setContentView(R.layout.activity_main);

        contentView = findViewById(R.id.content);

        this.setupFab();

        // setupCardClicks also assigns the card fields, which setupCategories reads, so it must
        // run before setupCategories.
        this.setupCardClicks();

        this.bindSubTitles();

        this.bindProgressBars();

        this.bindButtonTexts();

        // setupCategories must come after the card and bind calls, because it passes those views
        // into each FileCategory, and before the view model is created, whose repository is built
        // from getSelectedFilesFromCategories and would find the category list still null.
        this.setupCategories();

        // The toolbar field set here is passed to the ActionBarDrawerToggle in
        // setupNavigationDrawer, so the toolbar must be set up first.
        this.setupToolbar();

        this.setupNavigationDrawer();

        this.setupBannerAd();

        // create the view model
        scanViewModel = new ViewModelProvider(this, new ViewModelFactory(getApplication(), new FolderSummaryRepository(getDataStore(), getSelectedFilesFromCategories())))
                .get(MainActivityViewModel.class);
        // ViewModelProvider keeps the same view model across configuration changes, so the factory
        // and its FolderSummaryRepository are only used when none exists yet for this activity.
        scanViewModel.getFolders().observe(this, scannedFiles -> onFilesLoaded(scannedFiles));
        // While a scan runs the floating delete button is hidden, so the user cannot start a
        // clear-all on partial sizes.
        scanViewModel.getLoadingLiveData().observe(this, isScanning -> onScanningChanged(isScanning));
        // The deleting flag drives a blocking progress dialog for the duration of a delete.
        scanViewModel.getDeletingLiveData().observe(this, isBusy -> onBusyChanged(isBusy));

        // check if we have the permission to write to the external storage
        if (!hasStoragePermission()) {
            // The answer comes back under request code 1, which restarts the scan when the
            // permission is granted.
            this.requestStoragePermission(1);
        }

        // check if the state was saved
        if (savedInstanceState != null) {
            // The key matches the one written in onSaveInstanceState; a missing key leaves
            // rootFoldersToDelete null.
            ArrayList<String> stored = savedInstanceState.getStringArrayList("si_root_folder_to_delete");
            if (stored != null) {
                rootFoldersToDelete = new ArrayList<String>();
                rootFoldersToDelete.addAll(stored);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is enabled in setupToolbar, so its click arrives here and opens
                // the drawer.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Read after the user has answered: a denial with no rationale to show is treated as
        // permanent and sends the user to the app settings instead of asking again.
        boolean noRationale = !shouldShowPermissionRationale();

        // Only the first result is checked; an empty grant array, as when the request is
        // interrupted, counts as a denial.
        boolean success = (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        boolean permanentlyDenied = !success && noRationale;

        // Request code 1 is the initial request from onCreate and restarts the scan once granted.
        // Code 2 comes from deleteFoldersIfPermitted and resumes the pending deletion. Any other code
        // goes to the superclass.
        switch (requestCode) {
            case 1:
                if (success) {
                    scanViewModel.refreshSummary();
                } else if (permanentlyDenied) {
                    // The action opens this app's system details page, the only place a
                    // permanently denied permission can still be granted.
                    Snackbar snackbar = Snackbar.make(contentView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.open_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                } else {
                    Snackbar snackbar = Snackbar.make(contentView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.try_again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying reuses code 1, so a later grant still triggers the rescan
                            // above.
                            requestStoragePermission(1);
                        }
                    });
                    snackbar.show();
                }
                break;
            case 2:
                if (success) {
                    // Resumes the delete that was waiting on the permission, using the stored
                    // rootFoldersToDelete.
                    deleteFoldersIfPermitted();
                } else if (permanentlyDenied) {
                    Snackbar snackbar = Snackbar.make(contentView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.open_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                } else {
                    Snackbar snackbar = Snackbar.make(contentView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.try_again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying goes through deleteFoldersIfPermitted, which asks again
                            // with code 2 if the permission is still missing.
                            deleteFoldersIfPermitted();
                        }
                    });
                    snackbar.show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Single entry point for every delete: it deletes at once when storage access is held,
     * otherwise asks for it with code 2 so onRequestPermissionsResult can call back here.
     */
    protected void deleteFoldersIfPermitted() {
        // check if we have all the needed permissions
        if (hasStoragePermission()) {
            // Passes a fresh copy of the pending folders, or an empty list when none are pending.
            scanViewModel.deleteFolders(getRootFoldersToDelete());
        } else {
            this.requestStoragePermission(2);
        }
    }

    /**
     * Shows every category empty before the clear-all delete: its rescan finds no files, and an
     * empty result leaves the cards as they were.
     */
    private void prepareDeleteAll(boolean showLoading) {
        for (FileCategory group : categories) {
            group.reset();
            group.setSize(0);
            // onDialogResult calls this with false, so the cards show zero count and size with no
            // spinner while the delete runs.
            if (showLoading) group.showLoading(); else group.hideLoading();
            group.showCount(0);
            group.showSize(0);
            group.refreshViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including right after onCreate, so sizes are
        // refreshed after visits to the file browser or the settings page.
        scanViewModel.refreshSummary();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store data to delete
        if (rootFoldersToDelete != null) {
            // A new ArrayList is stored because putStringArrayList needs an ArrayList; the key
            // must match the one read in onCreate.
            outState.putStringArrayList("si_root_folder_to_delete", new ArrayList<String>(rootFoldersToDelete));
        }
    }

    private void setupFab() {
        // setup the floating button.
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button asks for a clear-all confirmation with request code 1 only when the
                // total card has a size; for example, a total of 0 shows the no-files message
                // instead.
                if (totalCategory.getSize() > 0) {
                    String appName = getString(R.string.whatsapp);
                    showConfirmDialog(1,
                            getString(R.string.title_confirm_clear, appName),
                            getString(R.string.message_confirm_clear, appName));
                } else {
                    Snackbar.make(contentView, R.string.no_files, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupCardClicks() {
        imagesCard = findViewById(R.id.whatsapp_images_card_view);
        imagesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the category reports it is ready, so the browser never
                // opens on a half-built file list.
                if (!imagesCategory.isReady()) {
                    return;
                }
                // The first six categories open a file browser with their own files, colour,
                // placeholder and title; the two booleans differ per category and are passed
                // through as given.
                FileNavigatorActivity.launch(
                        MainActivity.this,
                        imagesCategory.getFiles(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_images_bg),
                        R.drawable.placeholder_image,
                        R.string.whatsapp_images,
                        true,
                        false
                );
            }
        });
        audioCard = findViewById(R.id.whatsapp_audio_card_view);
        audioCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!audioCategory.isReady()) {
                    return;
                }
                FileNavigatorActivity.launch(
                        MainActivity.this,
                        audioCategory.getFiles(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_audio_bg),
                        R.drawable.placeholder_audio,
                        R.string.whatsapp_audio,
                        true,
                        true
                );
            }
        });
        videoCard = findViewById(R.id.whatsapp_video_card_view);
        videoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!videoCategory.isReady()) {
                    return;
                }
                FileNavigatorActivity.launch(
                        MainActivity.this,
                        videoCategory.getFiles(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_video_bg),
                        R.drawable.placeholder_video,
                        R.string.whatsapp_video,
                        true,
                        false
                );
            }
        });
        voiceCard = findViewById(R.id.whatsapp_voice_card_view);
        voiceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!voiceCategory.isReady()) {
                    return;
                }
                FileNavigatorActivity.launch(
                        MainActivity.this,
                        voiceCategory.getFiles(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_voice_bg),
                        R.drawable.placeholder_voice,
                        R.string.whatsapp_voice,
                        false,
                        false
                );
            }
        });
        wallpapersCard = findViewById(R.id.whatsapp_wallpapers_card_view);
        wallpapersCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!wallpapersCategory.isReady()) {
                    return;
                }
                FileNavigatorActivity.launch(
                        MainActivity.this,
                        wallpapersCategory.getFiles(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_wallpapers_bg),
                        R.drawable.placeholder_wallpaper,
                        R.string.whatsapp_wallpapers,
                        false,
                        true
                );
            }
        });
        profilePicturesCard = findViewById(R.id.whatsapp_profile_pictures_card_view);
        profilePicturesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!profilePicturesCategory.isReady()) {
                    return;
                }
                FileNavigatorActivity.launch(
                        MainActivity.this,
                        profilePicturesCategory.getFiles(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_profile_pictures_bg),
                        R.drawable.placeholder_profile,
                        R.string.whatsapp_profile_pictures,
                        false,
                        false
                );
            }
        });
        documentsCard = findViewById(R.id.whatsapp_documents_card_view);
        documentsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!documentsCategory.isReady()) {
                    return;
                }
                // Documents, calls and databases are deleted as a whole rather than browsed; their
                // dialog codes 2, 3 and 4 are mapped back to the category in onDialogResult.
                if (documentsCategory.getSize() > 0) {
                    String categoryName = getString(R.string.whatsapp_documents);
                    showConfirmDialog(2,
                            getString(R.string.title_confirm_clear, categoryName),
                            getString(R.string.message_confirm_clear, categoryName));
                } else {
                    Snackbar.make(contentView, R.string.no_files, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        callsCard = findViewById(R.id.whatsapp_calls_card_view);
        callsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!callsCategory.isReady()) {
                    return;
                }
                if (callsCategory.getSize() > 0) {
                    String categoryName = getString(R.string.whatsapp_calls);
                    showConfirmDialog(3,
                            getString(R.string.title_confirm_clear, categoryName),
                            getString(R.string.message_confirm_clear, categoryName));
                } else {
                    Snackbar.make(contentView, R.string.no_files, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        databasesCard = findViewById(R.id.whatsapp_databases_card_view);
        databasesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!databasesCategory.isReady()) {
                    return;
                }
                if (databasesCategory.getSize() > 0) {
                    String categoryName = getString(R.string.whatsapp_databases);
                    showConfirmDialog(4,
                            getString(R.string.title_confirm_clear, categoryName),
                            getString(R.string.message_confirm_clear, categoryName));
                } else {
                    Snackbar.make(contentView, R.string.no_files, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        // The total card gets no click listener; it is looked up only so setupCategories can give
        // it to totalCategory.
        totalCard = findViewById(R.id.whatsapp_total_card_view);
    }

    private void bindSubTitles() {
        imagesSubTitle = findViewById(R.id.whatsapp_images_sub_title_text);
        audioSubTitle = findViewById(R.id.whatsapp_audio_sub_title_text);
        videoSubTitle = findViewById(R.id.whatsapp_video_sub_title_text);
        voiceSubTitle = findViewById(R.id.whatsapp_voice_sub_title_text);
        wallpapersSubTitle = findViewById(R.id.whatsapp_wallpapers_sub_title_text);
        profilePicturesSubTitle = findViewById(R.id.whatsapp_profile_pictures_sub_title_text);
        documentsSubTitle = findViewById(R.id.whatsapp_documents_sub_title_text);
        callsSubTitle = findViewById(R.id.whatsapp_calls_sub_title_text);
        databasesSubTitle = findViewById(R.id.whatsapp_databases_sub_title_text);
        totalSubTitle = findViewById(R.id.whatsapp_total_sub_title_text);
    }

    private void bindProgressBars() {
        imagesProgress = findViewById(R.id.whatsapp_images_progress);
        audioProgress = findViewById(R.id.whatsapp_audio_progress);
        videoProgress = findViewById(R.id.whatsapp_video_progress);
        voiceProgress = findViewById(R.id.whatsapp_voice_progress);
        wallpapersProgress = findViewById(R.id.whatsapp_wallpapers_progress);
        profilePicturesProgress = findViewById(R.id.whatsapp_profile_pictures_progress);
        documentsProgress = findViewById(R.id.whatsapp_documents_progress);
        callsProgress = findViewById(R.id.whatsapp_calls_progress);
        databasesProgress = findViewById(R.id.whatsapp_databases_progress);
        totalProgress = findViewById(R.id.whatsapp_total_progress);
    }

    /**
     * There is no button text for the total card, so totalCategory receives null in that slot.
     */
    private void bindButtonTexts() {
        imagesButtonText = findViewById(R.id.whatsapp_images_button_text);
        audioButtonText = findViewById(R.id.whatsapp_audio_button_text);
        videoButtonText = findViewById(R.id.whatsapp_video_button_text);
        voiceButtonText = findViewById(R.id.whatsapp_voice_button_text);
        wallpapersButtonText = findViewById(R.id.whatsapp_wallpapers_button_text);
        profilePicturesButtonText = findViewById(R.id.whatsapp_profile_pictures_button_text);
        documentsButtonText = findViewById(R.id.whatsapp_documents_button_text);
        callsButtonText = findViewById(R.id.whatsapp_calls_button_text);
        databasesButtonText = findViewById(R.id.whatsapp_databases_button_text);
    }

    /**
     * Builds one FileCategory per card, each with its root folder paths and colours, and fills the
     * categories list in the order the cards are later summed and refreshed.
     */
    private void setupCategories() {
        String rootPath = "";
        // On API 30 and above rootPath keeps its initial value and no folder checks run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            File whatsappDir = new File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/");
            File databasesDir = new File(whatsappDir, "WhatsApp/Databases/");
            File mediaDir = new File(whatsappDir, "WhatsApp/Media/");
            // Both subfolders must exist to use the media location; for example, if only the Media
            // folder is there, the root falls back to the top of external storage.
            if (databasesDir.exists() && mediaDir.exists()) {
                // the whatsapp files are inside the Android/media folder, use it
                rootPath = whatsappDir.getAbsolutePath();
            } else {
                rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }

        // create the files groups wrappers
        categories = new ArrayList<FileCategory>();

        // images group
        List<String> imagePaths = new ArrayList<String>();
        // A category may span several folders; images covers two and profile pictures covers
        // three.
        imagePaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/WhatsApp Images/"));
        imagePaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/WhatsApp Animated Gifs/"));
        imagesCategory = new FileCategory(
                imagePaths,
                imagesCard,
                imagesSubTitle,
                imagesProgress,
                imagesButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_images_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_images_highlight)
        );
        categories.add(imagesCategory);

        // audio group
        List<String> audioPaths = new ArrayList<String>();
        audioPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/WhatsApp Audio/"));
        audioCategory = new FileCategory(
                audioPaths,
                audioCard,
                audioSubTitle,
                audioProgress,
                audioButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_audio_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_audio_highlight)
        );
        categories.add(audioCategory);

        // video group
        List<String> videoPaths = new ArrayList<String>();
        videoPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/WhatsApp Video/"));
        videoCategory = new FileCategory(
                videoPaths,
                videoCard,
                videoSubTitle,
                videoProgress,
                videoButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_video_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_video_highlight)
        );
        categories.add(videoCategory);

        // voice group
        List<String> voicePaths = new ArrayList<String>();
        voicePaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/WhatsApp Voice Notes/"));
        voiceCategory = new FileCategory(
                voicePaths,
                voiceCard,
                voiceSubTitle,
                voiceProgress,
                voiceButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_voice_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_voice_highlight)
        );
        categories.add(voiceCategory);

        // wallpapers group
        List<String> wallpaperPaths = new ArrayList<String>();
        wallpaperPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/Wallpaper/"));
        wallpapersCategory = new FileCategory(
                wallpaperPaths,
                wallpapersCard,
                wallpapersSubTitle,
                wallpapersProgress,
                wallpapersButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_wallpapers_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_wallpapers_highlight)
        );
        categories.add(wallpapersCategory);

        // profile pictures group
        List<String> profilePicturesPaths = new ArrayList<String>();
        profilePicturesPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Profile Pictures/"));
        profilePicturesPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/WhatsApp Profile/"));
        profilePicturesPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/WhatsApp Profile Photos/"));
        profilePicturesCategory = new FileCategory(
                profilePicturesPaths,
                profilePicturesCard,
                profilePicturesSubTitle,
                profilePicturesProgress,
                profilePicturesButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_profile_pictures_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_profile_pictures_highlight)
        );
        categories.add(profilePicturesCategory);

        // documentsCard group
        List<String> documentsPaths = new ArrayList<String>();
        documentsPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/WhatsApp Documents/"));
        documentsCategory = new FileCategory(
                documentsPaths,
                documentsCard,
                documentsSubTitle,
                documentsProgress,
                documentsButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_documents_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_documents_highlight)
        );
        categories.add(documentsCategory);

        // callsCard group
        List<String> callPaths = new ArrayList<String>();
        callPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Media/Calls/"));
        callsCategory = new FileCategory(
                callPaths,
                callsCard,
                callsSubTitle,
                callsProgress,
                callsButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_calls_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_calls_highlight)
        );
        categories.add(callsCategory);

        // databasesCard group
        List<String> databasePaths = new ArrayList<String>();
        databasePaths.add(getDataStore().joinPath(rootPath, "WhatsApp/Databases/"));
        databasesCategory = new FileCategory(
                databasePaths,
                databasesCard,
                databasesSubTitle,
                databasesProgress,
                databasesButtonText,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_databases_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_databases_highlight)
        );
        categories.add(databasesCategory);

        // total group
        List<String> totalPaths = new ArrayList<String>();
        // The total category points at the parent folder of all other categories' paths.
        totalPaths.add(getDataStore().joinPath(rootPath, "WhatsApp/"));
        totalCategory = new FileCategory(
                totalPaths,
                totalCard,
                totalSubTitle,
                totalProgress,
                null,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_total_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_total_highlight)
        );
        // Added last so it is shown after every other card has been refreshed in each update pass.
        categories.add(totalCategory);
    }

    private void setupToolbar() {
        // add the toolbar
        toolbar = findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        // customize the toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow stays hidden while the home button remains clickable, leaving the
            // drawer toggle's icon in place.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Asks the package manager for the package and turns any Throwable, such as the not-found
     * exception for a missing package, into false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable ex) {
        }
        return false;
    }

    private void onFilesLoaded(List<FolderSummary> scannedFiles) {
        // A null or empty summary list is treated as a failed scan: a retry message is shown and
        // the cards keep whatever they showed before, which is why prepareDeleteAll clears them
        // before a clear-all.
        if (scannedFiles == null || scannedFiles.size() == 0) {
            Snackbar snackbar = Snackbar.make(contentView, R.string.unable_to_load, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.try_again, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanViewModel.refreshSummary();
                }
            });
            snackbar.show();
            return;
        } else {
            updateCategorySizes(scannedFiles);
            // The button is shown again here as well as in onScanningChanged, so it reappears once
            // sizes are present.
            fab.show();
        }
    }

    private void onScanningChanged(Boolean isScanning) {
        // The Boolean is unboxed here, so the LiveData is expected to carry true or false.
        if (isScanning) {
            fab.hide();
        } else {
            fab.show();
        }
    }

    private void onBusyChanged(Boolean isBusy) {
        if (isBusy) {
            showProgressDialog();
        } else {
            dismissProgressDialog();
        }
    }

    private void setupNavigationDrawer() {
        // add the navigation drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        if (navigationView != null) {
            // Header view 0 is the first drawer header; its text1 view shows the app title with
            // version when present.
            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                TextView version = headerView.findViewById(android.R.id.text1);
                if (version != null)
                    version.setText(getAppTitleWithVersion());
            }
            navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem) {
                            int id = menuItem.getItemId();
                            if (id == R.id.more_apps) {
                                try {
                                    // Opens a store search through the market scheme; when no app
                                    // handles that scheme a message is shown instead of crashing.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:exampledev")));
                                } catch (ActivityNotFoundException ex) {
                                    Snackbar.make(contentView, R.string.unable_to_show_more_apps, Snackbar.LENGTH_LONG).show();
                                }
                            } else if (id == R.id.rate_app) {
                                try {
                                    // Builds the store page link from this app's own package name,
                                    // so it follows the installed package.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException ex) {
                                    Snackbar.make(contentView, R.string.unable_to_show_more_apps, Snackbar.LENGTH_LONG).show();
                                }
                            } else if (id == R.id.privacy_policy) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse("http://www.exampledev.example/privacy-policy.html"));
                                startActivity(browserIntent);
                            } else if (id == R.id.about) {
                                // About and translate screens are started with the application
                                // context as the intent's context.
                                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                            } else if (id == R.id.translate_app) {
                                startActivity(new Intent(getApplicationContext(), TranslateThisAppActivity.class));
                            }
                            // close navigation drawer
                            drawerLayout.closeDrawers();

                            // if true the item becomes selected
                            return true;
                        }
                    }
            );
        }

        // app_name is used for both the open and close accessibility descriptions.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name
        );
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState matches the toolbar icon to the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Rebuilds every card from scratch in three passes: reset all, sum each non-total category
     * from matching summaries, then set the total and redraw. For example, summaries of 300 for
     * images, 200 for video and 50 for databases give those cards 300, 200 and 50 and the total
     * card 550.
     */
    protected void updateCategorySizes(List<FolderSummary> scannedFiles) {
        long totalSize = 0;

        // first reset all groups total
        for (FileCategory group : categories) {
            // Clearing first keeps sizes from adding up over repeated scans, since onResume starts
            // a new scan on every return.
            group.reset();
            group.setSize(0);
            group.hideLoading();
        }

        // sum up all groups total
        for (FileCategory group : categories) {
            // The total is skipped here because its parent path would match every summary; it gets
            // the sum of the others instead.
            if (group == totalCategory) {
                continue;
            }
            for (FolderSummary file : scannedFiles) {
                if (group.containsPath(file.getPath())) {
                    totalSize += file.getSize();
                    group.addSize(file.getSize());
                }
            }
        }

        // sum up the total group
        totalCategory.addSize(totalSize);

        // update the UI
        for (FileCategory group : categories) {
            group.showCount(group.getCount());
            group.showSize(group.getSize());
            group.refreshViews();
        }

        // show dialog promoting cleaning of duplicated files
        showDuplicateFilesPromo();
    }

    private void showDuplicateFilesPromo() {
        // Nothing is shown when the promoted package is already installed.
        if (isPackageInstalled("br.com.exampledev.duplicatedfilesfinder")) {
            return;
        }

        // check if we should show the promo dialog
        long now = System.currentTimeMillis();
        // The 1000L makes the product a long, giving 604,800,000 ms for one week.
        long oneWeek = 1000L * 60 * 60 * 24 * 7;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean saved = prefs.contains("SAVED_DUPLICATED_FILES_FINDER_TIME");
        // When nothing is stored, savedTime defaults to now, so the elapsed time is 0 and the
        // first call only records the time in the else branch below.
        long savedTime = prefs.getLong("SAVED_DUPLICATED_FILES_FINDER_TIME", now);
        long savedTimeToRemember = prefs.getLong("SAVED_DUPLICATED_FILES_FINDER_TIME_TO_REMEMBER",
                oneWeek); // remember for at least one week

        // check if we should show the dialog (based on the time to remember since we last shown it);
        if (now - savedTime > savedTimeToRemember) {
            // lets increase the time to remember up to 4 weeks
            if (savedTimeToRemember < oneWeek * 4) {
                savedTimeToRemember += oneWeek;
            }

            // save the preferences and shows the dialog
            prefs.edit()
                    .putLong("SAVED_DUPLICATED_FILES_FINDER_TIME", now)
                    .putLong("SAVED_DUPLICATED_FILES_FINDER_TIME_TO_REMEMBER", savedTimeToRemember)
                    .apply();
            // Request code 5 routes the positive answer to the store link in onDialogResult.
            showMessageDialog(5,
                    null,
                    getString(R.string.dff_message),
                    true);
        } else if (!saved) {
            // save when we called this method for the first time
            prefs
                    .edit()
                    .putLong("SAVED_DUPLICATED_FILES_FINDER_TIME", now)
                    .apply();
        }
    }

    /**
     * Collects the root paths of every category except the total, in list order; with the paths
     * set up above that is 12 paths. It reads categories, so it must not run before
     * setupCategories.
     */
    public List<String> getSelectedFilesFromCategories() {
        List<String> paths = new ArrayList<String>();
        for (FileCategory group : categories) {
            if (group == totalCategory) {
                continue;
            }
            paths.addAll(group.getRootPaths());
        }
        return paths;
    }

    /**
     * Returns a new list each time, empty when no delete is pending, so callers cannot change
     * rootFoldersToDelete through it.
     */
    public List<String> getRootFoldersToDelete() {
        List<String> paths = new ArrayList<String>();
        if (rootFoldersToDelete != null && rootFoldersToDelete.size() > 0) {
            paths.addAll(rootFoldersToDelete);
        }
        return paths;
    }

    /**
     * A cancelled dialog does nothing, leaving any pending rootFoldersToDelete as it was.
     */
    @Override
    public void onDialogCancelled(int requestCode, boolean okSelected, Bundle args) {
    }

    @Override
    public void onDialogResult(int requestCode, boolean okSelected, Bundle args) {
        if (requestCode == 1) {
            // Clear-all collects the root paths of all ten categories, the total's parent folder
            // included, and skips any category whose path list is null.
            rootFoldersToDelete = new ArrayList<String>();
            for (FileCategory group : categories) {
                if (group.getRootPaths() != null) {
                    rootFoldersToDelete.addAll(group.getRootPaths());
                }
            }
            // prepareDeleteAll runs only when the permission is already held. deleteFoldersIfPermitted
            // then deletes, or asks for permission with code 2.
            if (hasStoragePermission()) prepareDeleteAll(false);
            deleteFoldersIfPermitted();
        } else if (requestCode == 3) {
            // Codes 2, 3 and 4 store the chosen category's path list and go through the same
            // permission check as clear-all, but without clearing the cards first.
            rootFoldersToDelete = callsCategory.getRootPaths();
            deleteFoldersIfPermitted();
        } else if (requestCode == 4) {
            rootFoldersToDelete = databasesCategory.getRootPaths();
            deleteFoldersIfPermitted();
        } else if (requestCode == 2) {
            rootFoldersToDelete = documentsCategory.getRootPaths();
            deleteFoldersIfPermitted();
        } else if (requestCode == 5) {
            try {
                // Opens the store page of the promoted app with fixed campaign parameters followed
                // by the MarketParams suffix; when no app can open it, an error is shown on the
                // drawer layout.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=br.com.exampledev.duplicatedfilesfinder&utm_source=wcleaner&utm_medium=dialog&utm_content=startup_dialog&utm_campaign=wcleaner" + MarketParams.getTrackingSuffix(this))));
            } catch (ActivityNotFoundException ex) {
                Snackbar.make(drawerLayout, R.string.error_no_google_play_component, Snackbar.LENGTH_LONG).show();
            }
        }
    }

}
