/*
 * Shows one page of a host activity's file listing in a grid and keeps its empty, loading and list
 * views in step with the host's view model. Multi-select actions (delete, share, move or copy) run
 * through a support action mode. The view model's LiveData feeds setItems and the loading,
 * deleting, freed-space and selection callbacks, and updateViewState then picks which views show.
 * Destructive actions first check storage permission under request codes 1 to 3, then confirm
 * through dialogs whose ids 1 to 3 are answered in onDialogResult. Work that cannot run yet is
 * parked in the pending flags and the pending move bundle, and onResume replays it.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.solvenex.android.wcleaner.BaseStorageFragment;
import br.com.solvenex.android.wcleaner.FileExplorerActivity;
import br.com.solvenex.android.wcleaner.FileNavigatorActivity;
import br.com.solvenex.android.wcleaner.R;
import br.com.solvenex.android.wcleaner.services.MoveFilesService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileNavigatorFragment extends BaseStorageFragment
        implements View.OnClickListener, View.OnLongClickListener {

    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private FileItemAdapter adapter;
    private FloatingActionButton fab;
    private SelectionActionCallback actionCallback;
    private TextView emptyText;
    private TextView countText;
    private TextView loadingText;

    private ActionMode actionMode;

    /**
     * Snapshot of the adapter's selection, taken when the move picker opens, because finishing the
     * action mode clears the adapter's own selection. moveOrCopyFiles reads it after the picker
     * returns, and it is saved across recreation.
     */
    private List<Integer> selectedPositions;
    private List<FileItem> items;
    /**
     * Holds the directory picked in the move picker until onResume shows the move-or-copy dialog;
     * null when no move is waiting.
     */
    private Bundle pendingMoveBundle;
    /**
     * Set when a storage load, clear-all or clear-selection request must be retried later;
     * onResume replays each flag that is set.
     */
    private boolean pendingStorageLoad;
    private boolean pendingClearRequest;
    private boolean pendingDeleteRequest;
    /**
     * Mirrors setUserVisibleHint. FAB changes, refresh indicators and progress dialogs are applied
     * only while it is true, since the FAB belongs to the activity and is shared by every page.
     */
    private boolean fragmentVisible;
    /**
     * Latest value from the view model's loading LiveData; updateViewState uses it to choose
     * between the loading text and the list or empty text.
     */
    private boolean loading;

    /**
     * Picks which of the empty, loading and list views show, from items, loading and whether
     * action mode is active. For example, a header-only list while loading shows only the loading
     * text; once loading ends, only the empty text.
     */
    private void updateViewState() {
        // the list counts as empty when it holds nothing but headers
        boolean empty = true;
        if (items != null) {
            for (FileItem item : items) {
                if (!item.isHeader()) {
                    empty = false;
                    break;
                }
            }
        }

        if (empty) {
            if (items != null) {
                // The header-only list is emptied, so later checks such as canSwipeRefresh see a
                // size of zero.
                items.clear();
            }
            emptyText.setVisibility(loading ? View.GONE : View.VISIBLE);
            countText.setVisibility(View.GONE);
            loadingText.setVisibility(loading ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (fragmentVisible) fab.hide();
        } else {
            emptyText.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
            loadingText.setVisibility(loading ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
            // The FAB stays hidden during action mode, so it cannot start clear-all while rows are
            // selected.
            if (fragmentVisible) {
                if (actionMode == null) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_navigator_all, container, false);
        setupRecyclerView(view);
        findTextViews(view);
        initActionCallback();
        return view;
    }

    /**
     * Casts the hosting activity, so the host must be a FileNavigatorActivity; the result is null
     * while the fragment is detached, which the scroll listener checks for.
     */
    protected FileNavigatorActivity getHostActivity() {
        return (FileNavigatorActivity) getActivity();
    }

    protected HashMap<String, Integer> getSoundInfoCache() {
        return getHostActivity().getSoundInfoCache();
    }

    /**
     * Allows pull-to-refresh only outside action mode, and only when the list is empty or its
     * first row is fully visible. With a null layoutManager and a non-empty list, it returns
     * false.
     */
    public boolean canSwipeRefresh() {
        boolean isEmpty = items == null || items.size() == 0;
        boolean isTop = layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        boolean actionModeNull = actionMode == null;
        return actionModeNull && (isEmpty || isTop);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A visibility change rebinds the FAB, updates the views and retries any pending load for
        // the page now shown.
        this.fragmentVisible = isVisibleToUser;
        refreshUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The rationale flag is whether the system would show a rationale for the write
        // permission (shouldShowPermissionRationale returns that). When it is false, the user
        // is sent to the app settings screen and the pending flag is set, so that onResume retries
        // the request.
        boolean shouldShowRationale = shouldShowPermissionRationale();
        // Request codes match the callers: 1 from performPendingLoad, 2 from confirmClear, 3 from
        // confirmClearSelected.
        switch (requestCode) {
            case 1: // storage access for loading
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The request cleared pendingStorageLoad, so it is set again for the load to
                    // run. If the fragment is detached, the load waits for onResume.
                    pendingStorageLoad = true;
                    if (getActivity() != null) {
                        performPendingLoad();
                    } else {
                        pendingStorageLoad = true;
                    }
                } else if (shouldShowRationale) {
                    Snackbar.make(recyclerView, R.string.need_write_to_external_permission,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.try_again, view -> performPendingLoad())
                            .show();
                } else {
                    Snackbar.make(recyclerView, R.string.need_write_to_external_permission,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.open_settings, view -> {
                                pendingStorageLoad = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .show();
                }
                break;
            case 2: // storage access for clearing everything
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With access granted, the confirmation opens at once if the fragment is
                    // resumed; otherwise it waits in pendingClearRequest for onResume.
                    if (isFragmentResumed()) {
                        confirmClear();
                    } else {
                        pendingClearRequest = true;
                    }
                } else if (shouldShowRationale) {
                    Snackbar.make(recyclerView, R.string.need_write_to_external_permission,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.try_again, view -> confirmClear())
                            .show();
                } else {
                    Snackbar.make(recyclerView, R.string.need_write_to_external_permission,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.open_settings, view -> {
                                // The flag makes onResume reopen the confirmation when the user
                                // comes back from the settings screen.
                                pendingClearRequest = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .show();
                }
                break;
            case 3: // storage access for clearing the selection
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isFragmentResumed()) {
                        confirmClearSelected();
                    } else {
                        // Same deferral as case 2, using pendingDeleteRequest.
                        pendingDeleteRequest = true;
                    }
                } else if (shouldShowRationale) {
                    Snackbar.make(recyclerView, R.string.need_write_to_external_permission,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.try_again, view -> confirmClearSelected())
                            .show();
                } else {
                    Snackbar.make(recyclerView, R.string.need_write_to_external_permission,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.open_settings, view -> {
                                pendingDeleteRequest = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Clears the pending flag first, so onResume does not ask twice. With storage access it opens
     * dialog 1, which onDialogResult answers with clearItems. Without access it requests
     * permission under code 2, and that result leads back to this method.
     */
    private void confirmClear() {
        pendingClearRequest = false;
        if (hasStorageAccess()) {
            String title = getHostActivity().title;
            showSimpleDialog(
                    1,
                    getString(R.string.title_confirm_clear, title),
                    getString(R.string.message_confirm_clear, title),
                    true);
        } else {
            requestStorageAccess(2);
        }
    }

    /**
     * Same flow as confirmClear, for the selection: dialog 3 when access is held, a permission
     * request under code 3 otherwise.
     */
    private void confirmClearSelected() {
        pendingDeleteRequest = false;
        if (hasStorageAccess()) {
            String title = getHostActivity().title;
            showSimpleDialog(
                    3,
                    getString(R.string.title_confirm_clear_selected),
                    getString(R.string.message_confirm_clear_selected, title),
                    true);
        } else {
            requestStorageAccess(3);
        }
    }

    private void clearItems() {
        // The host's folders are deleted through the view model and the local items are emptied.
        getHostActivity().viewModel.deleteTree(getHostActivity().folders);
        if (items != null) {
            items.clear();
        }
        getHostActivity().setSelectionActive(false);
    }

    /**
     * Removes the rows at positions from items and, when includePath is true, collects their paths
     * for the view model to delete; with false, an empty list is passed. Positions must be
     * ascending: each removal shifts later rows up by one, which offset undoes, so [2, 3, 5]
     * removes indices 2, 2 and 3. Returns true when the positions form one unbroken run, and the
     * adapter has then been notified; on false the caller must redraw. A null or empty list
     * removes nothing and returns true.
     */
    private boolean removeItems(List<Integer> positions, boolean includePath) {
        List<String> paths = new ArrayList<>();
        boolean adjacent = true;

        if (positions != null && positions.size() > 0) {
            int previous = -1;
            int start = -1;
            int offset = 0;
            for (int position : positions) {
                FileItem item = items.remove(position - offset++);
                if (includePath) {
                    paths.add(item.getPath());
                }
                if (start == -1) {
                    start = position;
                } else if (adjacent && position - previous > 1) {
                    adjacent = false;
                }
                previous = position;
            }

            if (adjacent) {
                if (start != previous) {
                    // For [4, 5, 6] this reports three rows removed starting at 4; a single
                    // position uses notifyItemRemoved instead.
                    adapter.notifyItemRangeRemoved(start, positions.size());
                } else {
                    adapter.notifyItemRemoved(start);
                }
            }
        }

        getHostActivity().viewModel.deleteTreeQuietly(paths);
        return adjacent;
    }

    private static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "br.com.solvenex.android.wcleaner.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * The FAB lives in the activity's layout, not this fragment's, so this runs from
     * onActivityCreated, after the activity view exists.
     */
    private void initFab() {
        fab = getActivity().findViewById(R.id.fab);
        bindFabClick();
    }

    /**
     * With storage access, reloads the host's first tab only if a load was pending; without
     * access, requests permission under code 1. The flag is cleared either way, which is why the
     * permission result sets it again before calling back here.
     */
    private void performPendingLoad() {
        if (hasStorageAccess()) {
            if (pendingStorageLoad) {
                getHostActivity().reloadFirstTab();
            }
        } else {
            requestStorageAccess(1);
        }
        pendingStorageLoad = false;
    }

    private void setupRecyclerView(View view) {

        // Starts with one column; the real span count is set once the list is measured.
        this.layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header and footer rows take the whole row and every other item takes one cell;
                // positions past the end of items fall back to one cell.
                int spanCount = 1;
                if (position < items.size()) {
                    FileItem item = items.get(position);
                    if (item.isHeader() || item.isFooter()) {
                        spanCount = layoutManager.getSpanCount();
                    }
                }
                return spanCount;
            }
        });
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself, so the column count is computed only on the
                    // first layout; before Jelly Bean the older method name is used.
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int width = recyclerView.getMeasuredWidth();
                // Before measurement the width can be 0, so the display width is used; if that
                // lookup fails, the width stays 0 and one column results.
                if (width == 0) {
                    try {
                        WindowManager wm = (WindowManager) getHostActivity().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        width = size.x;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                float itemWidth = getResources().getDimension(R.dimen.recycler_view_item_width);
                // For example, a width of 1080 with items 360 wide gives 3 columns; a width of 300
                // gives floor(0.83) = 0, which is raised to 1.
                int spanCount = (int) Math.max(1, Math.floor(width / itemWidth));
                layoutManager.setSpanCount(spanCount);
                if (items != null) {
                    layoutManager.requestLayout();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean refreshing = false;
                boolean appBarExpanded = true;
                FileNavigatorActivity activity = getHostActivity();
                if (activity != null) {
                    // The activity check covers scroll callbacks after detach; the swipe layout
                    // belongs to the host and is looked up lazily.
                    refreshing = getHostActivity().isRefreshing();
                    appBarExpanded = getHostActivity().isAppBarExpanded();
                    if (swipeRefresh == null) {
                        swipeRefresh = getHostActivity().swipeRefreshLayout;
                    }
                }
                // While a refresh runs, the enabled state is left alone.
                if (!refreshing && swipeRefresh != null && layoutManager != null) {
                    swipeRefresh.setEnabled(canSwipeRefresh() && appBarExpanded);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    private void initActionCallback() {
        actionCallback = new SelectionActionCallback();
    }

    private void findTextViews(View view) {
        emptyText = view.findViewById(R.id.text);
        countText = view.findViewById(R.id.text2);
        loadingText = view.findViewById(R.id.text3);
    }

    /**
     * Receives the view model's loading flag. The value is unboxed, so it must be non-null. Only
     * the visible page drives the host's refresh indicator.
     */
    private void onLoadingChanged(Boolean loading) {
        this.loading = loading;
        if (fragmentVisible) {
            if (loading) {
                getHostActivity().beginRefresh();
            } else {
                getHostActivity().finishRefresh();
            }
        }
        updateViewState();
    }

    /**
     * When deleting ends, the host's progress dialog is dismissed and the view model's delete
     * state is cleared; both steps run only on the visible page.
     */
    private void onProgressChanged(Boolean progress) {
        if (fragmentVisible) {
            if (progress) {
                getHostActivity().showProgressDialog();
            } else {
                getHostActivity().dismissProgressDialog();
                getHostActivity().viewModel.clearDeleteState();
            }
        }
    }

    /**
     * A position of -1 carries no row, so nothing is redrawn; any other position redraws just that
     * row.
     */
    private void onPositionChanged(PositionEvent event) {
        if (event.getPosition() != -1) {
            adapter.notifyItemChanged(event.getPosition());
        }
    }

    /**
     * Snapshots the selection before the caller finishes the action mode, then opens the picker
     * under request code 1, which onActivityResult answers. With nothing selected, the snapshot is
     * dropped and no picker opens.
     */
    private void openMovePicker() {
        selectedPositions = adapter.getSelectedPositions();
        if (selectedPositions != null && selectedPositions.size() > 0) {
            Intent intent = new Intent(getActivity().getApplicationContext(), FileExplorerActivity.class);
            startActivityForResult(intent, 1);
        } else {
            selectedPositions = null;
        }
    }

    /**
     * Binds the shared FAB to clear-all only when this page's Position argument equals the host's
     * current tab index, so the FAB acts on the page on screen; otherwise the existing listener is
     * left in place.
     */
    private void bindFabClick() {
        if (fab != null && getHostActivity() != null &&
                getArguments() != null && getHostActivity().getCurrentTabIndex() == getArguments().getInt("Position")) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmClear();
                }
            });
        }
    }

    /**
     * Runs only while attached and visible: it rebinds the FAB, updates the views, then retries
     * any pending load.
     */
    private void refreshUi() {
        if (getActivity() != null && fragmentVisible) {
            bindFabClick();
            updateViewState();
            performPendingLoad();
        }
    }

    /**
     * Builds ACTION_SEND for one selected row and ACTION_SEND_MULTIPLE for several. Each row's own
     * URI is used when it has one, and a FileProvider URI from its path otherwise. With several
     * rows, the first row's MIME type is used for all. Nothing is sent when no row is selected.
     */
    private void shareSelected() {
        Intent shareIntent;
        List<Integer> selectedPositions = adapter.getSelectedPositions();
        int selectionCount = selectedPositions.size();
        if (selectionCount == 1) {
            FileItem firstItem = items.get(selectedPositions.get(0));
            File file = new File(firstItem.getPath());

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(firstItem.getMimeType());
            if (firstItem.getUri() == null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, getUriForFile(getContext(), file));
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, firstItem.getUri());
            }
        } else if (selectionCount > 1) {
            FileItem firstItem = items.get(selectedPositions.get(0));
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType(firstItem.getMimeType());
            ArrayList<Uri> uris = new ArrayList<>();
            for (Integer selected : selectedPositions) {
                FileItem item = items.get(selected);
                if (item.getUri() == null) {
                    File file = new File(item.getPath());
                    Uri uri = getUriForFile(getContext(), file);
                    uris.add(uri);
                } else {
                    uris.add(item.getUri());
                }
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shareIntent = null;
        }

        if (shareIntent != null) {
            try {
                // From Android N the intent is wrapped in a chooser titled with the host's title.
                // The selection flag is reset only when the launch succeeds; a failure shows a
                // snackbar instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    startActivity(shareIntent);
                } else {
                    shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_item, getHostActivity().title));
                    startActivity(shareIntent);
                }
                getHostActivity().setSelectionActive(false);
            } catch (Exception e) {
                Snackbar.make(recyclerView, getString(R.string.unable_to_share, getHostActivity().title),
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Uses the snapshot from openMovePicker, not the adapter, because the action mode has ended by
     * now. The paths go to MoveFilesService. A copy leaves the list as it is; a move drops the
     * rows locally without deleting any path, since removeItems gets includePath false.
     */
    private void moveOrCopyFiles(String directory, boolean copy) {
        int selectedCount = selectedPositions != null ? selectedPositions.size() : 0;
        if (selectedCount > 0) {
            String[] selectedPaths = new String[selectedCount];
            for (int i = 0; i < selectedCount; i++) {
                Integer selected = selectedPositions.get(i);
                selectedPaths[i] = items.get(selected).getPath();
            }
            MoveFilesService.start(getContext(), selectedPaths, directory, copy);

            if (copy) {
                Snackbar.make(recyclerView, getString(R.string.copying_files), Snackbar.LENGTH_LONG).show();
            } else {
                // The paths were collected above, before removal shifts the positions. A gapped
                // removal is not notified by removeItems, so the whole list is redrawn.
                if (!removeItems(selectedPositions, false)) {
                    adapter.notifyDataSetChanged();
                }
                updateViewState();
                Snackbar.make(recyclerView, getString(R.string.moving_files), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts action mode only when the adapter holds a selection, titled with the count; with
     * nothing selected, actionMode stays null.
     */
    private void startActionMode() {
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount > 0) {
            actionMode = getHostActivity().startSupportActionMode(actionCallback);
            updateActionModeTitle(selectedCount);
        }
    }

    /**
     * Needs actionMode to be non-null.
     */
    private void updateActionModeTitle(int count) {
        actionMode.setTitle(String.valueOf(count));
    }

    /**
     * The adapter is attached to the RecyclerView only once a non-empty list arrives; empty lists
     * and every later list just notify a full change.
     */
    private void updateAdapterVisibility() {
        if (items == null || items.size() <= 0) {
            adapter.notifyDataSetChanged();
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Called by the host on every page change: a selection does not outlive its page, and the FAB
     * is bound again for the page now shown.
     */
    public void onTabChanged() {
        finishActionMode();
        refreshUi();
    }

    /**
     * A positive freed-space value shows the count text and the FAB instead of the list; zero or
     * less shows the empty text and hides the FAB. The value is unboxed, so it must be non-null.
     */
    private void onFreedSpaceChanged(Long freedSpace) {
        if (freedSpace > 0) {
            emptyText.setVisibility(View.GONE);
            countText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (fragmentVisible) fab.show();
        } else {
            emptyText.setVisibility(View.VISIBLE);
            countText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (fragmentVisible) fab.hide();
        }
    }

    /**
     * When task 2 reports back, the selection snapshot is dropped, whether or not the task
     * succeeded.
     */
    @Override
    public void onTaskDone(int taskIdentifier, boolean succeed, Bundle data) {
        if (taskIdentifier == 2) {
            selectedPositions = null;
        }
    }

    @Override
    public void onResume() {
        // refreshUi runs first, so a pending load may already be handled there before the check
        // below; each pending confirmation then reopens its dialog.
        super.onResume();
        refreshUi();
        if (pendingStorageLoad) {
            performPendingLoad();
        }
        if (pendingClearRequest) {
            confirmClear();
        }
        if (pendingDeleteRequest) {
            confirmClearSelected();
        }
        // The directory picked in onActivityResult becomes dialog 2, whose answer goes to
        // moveOrCopyFiles; the bundle is cleared so the dialog shows only once.
        if (pendingMoveBundle != null) {
            showDialogWithOptions(2,
                    getString(R.string.title_confirm_move),
                    getString(R.string.message_confirm_move),
                    R.string.message_confirm_move_just_copy,
                    false,
                    true,
                    false,
                    false,
                    pendingMoveBundle);
            pendingMoveBundle = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's selection state, whether action mode was open, and the move
        // snapshot; onActivityCreated restores all three.
        outState.putBundle("adapter_state", adapter.saveState());

        boolean actionModeActive = actionMode != null;
        outState.putBoolean("action_mode", actionModeActive);

        if (this.selectedPositions != null) {
            outState.putIntegerArrayList("selected_positions", new ArrayList<>(this.selectedPositions));
        }
    }

    /**
     * Observer of the view model's details: it keeps this list for position lookups and hands it
     * to the adapter.
     */
    public void setItems(List<FileItem> items) {
        this.items = items;
        adapter.setItems(items);
        updateAdapterVisibility();
    }

    @Override
    public void onClick(View view) {
        // In selection mode a tap only updates the action-mode title, and ends the mode when the
        // selection drops to zero; otherwise the row opens with ACTION_VIEW.
        if (adapter.isSelectionMode()) {
            int selectedCount = adapter.getSelectedCount();
            if (selectedCount > 0) {
                updateActionModeTitle(selectedCount);
            } else {
                actionMode.finish();
            }
        } else {
            FileItem item = ((ItemViewHolder) view.getTag()).item;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (item.getUri() != null) {
                intent.setDataAndType(item.getUri(), item.getMimeType());
                // A row with its own content URI needs the read grant for the viewer app; a
                // path-only row goes through FileShareUtil with the FileProvider authority.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                FileShareUtil.setDataAndType(getActivity(), "br.com.solvenex.android.wcleaner.provider", intent, new File(item.getPath()), item.getMimeType());
            }
            try {
                startActivity(intent);
                getHostActivity().setSelectionActive(false);
            } catch (ActivityNotFoundException e) {
                Snackbar.make(view,
                        R.string.preview_app_not_found,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns true to consume the long press; the FAB is hidden even if startActionMode finds
        // no selection.
        fab.hide();
        startActionMode();
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here, before the observers below whose callbacks use it and the
        // FAB, because it needs the host's view model and image loader.
        adapter = new FileItemAdapter(this.items, this.getSoundInfoCache(),
                getHostActivity().viewModel, getHostActivity().getPicasso());
        adapter.setOnClickListener(this);
        adapter.setOnLongClickListener(this);

        initFab();
        // Observers are tied to the view lifecycle, so they stop with the view.
        getHostActivity().viewModel.getDetailsLoading().observe(getViewLifecycleOwner(),
                this::onLoadingChanged);
        getHostActivity().viewModel.getDeleting().observe(getViewLifecycleOwner(),
                this::onProgressChanged);
        getHostActivity().viewModel.getDetails().observe(getViewLifecycleOwner(),
                this::setItems);
        getHostActivity().viewModel.getFreedSpace().observe(getViewLifecycleOwner(),
                this::onFreedSpaceChanged);
        getHostActivity().viewModel.getSelection().observe(getViewLifecycleOwner(),
                this::onPositionChanged);

        if (savedInstanceState != null) {
            selectedPositions = savedInstanceState.getIntegerArrayList("selected_positions");
            adapter.restoreState(savedInstanceState.getBundle("adapter_state"));
            // If action mode was open, it is reopened from the restored adapter selection, with
            // the FAB hidden.
            if (savedInstanceState.getBoolean("action_mode")) {
                fab.hide();
                startActionMode();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the move picker counts; the directory is parked until
        // onResume shows the move dialog.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            pendingMoveBundle = new Bundle();
            pendingMoveBundle.putString("extra_direcotry", data.getStringExtra("extra_direcotry"));
        }
    }

    @Override
    public void onDialogResult(int id, boolean okSelected, Bundle data) {
        if (id == 1) { // clear everything
            clearItems();
        } else if (id == 2) { // move or copy the selection
            // okSelected is passed as the copy flag: true copies, false moves.
            moveOrCopyFiles(data.getString("extra_direcotry"), okSelected);
            getHostActivity().setSelectionActive(true);
        } else if (id == 3) { // clear the selection
            List<Integer> selectedPositions = adapter.getSelectedPositions();
            // When every row is selected, the whole folder tree is cleared instead of the rows
            // being removed one by one.
            if (selectedPositions != null
                    && items != null
                    && selectedPositions.size() == items.size()) {
                actionCallback.keepSelectionSuppressed = true;
                clearItems();
            } else {
                // The result is stored here and passed, negated, to clearSelection when the action
                // mode is destroyed just below: true after an unbroken run, false after a gapped
                // removal.
                actionCallback.keepSelectionSuppressed = removeItems(selectedPositions, true);
            }
            actionMode.finish();
            getHostActivity().setSelectionActive(true);
        }
    }

    /**
     * Action-mode callback for the selection menu. However the mode finishes, it ends in
     * onDestroyActionMode, which resets the status bar, actionMode and the visible selection.
     */
    private class SelectionActionCallback implements ActionMode.Callback {

        /**
         * Set only by the clear-selection result in onDialogResult and kept until the next one;
         * onDestroyActionMode passes its negation to clearSelection.
         */
        public boolean keepSelectionSuppressed;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_file_navigator_cab, menu);
            // From Android R, the move action is hidden from the menu.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                MenuItem moveItem = menu.findItem(R.id.action_move);
                if (moveItem != null) {
                    moveItem.setVisible(false);
                }
            }
            getHostActivity().applyStatusBarColor(0x333333);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // The menu is not changed after creation, so nothing needs redrawing.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int menuItemId = menuItem.getItemId();
            // Delete with an empty selection just ends the mode; otherwise it goes through
            // confirmClearSelected, which may ask for permission first.
            if (menuItemId == R.id.action_delete) {
                int selectionCount = adapter.getSelectedCount();
                if (selectionCount > 0) {
                    confirmClearSelected();
                } else {
                    FileNavigatorFragment.this.actionMode.finish();
                }
            } else if (menuItemId == R.id.action_share) {
                shareSelected();
                FileNavigatorFragment.this.actionMode.finish();
            } else if (menuItemId == R.id.action_move) {
                // openMovePicker snapshots the selection before finish clears it.
                openMovePicker();
                FileNavigatorFragment.this.actionMode.finish();
            } else if (menuItemId == R.id.action_toggle_selection) {
                int selectionCount = adapter.getSelectedCount();
                int newSelectionCount = 0;
                // When not everything is selected, every row is selected. Otherwise every row is
                // unselected. Only the visible range is redrawn.
                if (selectionCount != items.size()) {
                    adapter.selectAll(layoutManager.findFirstVisibleItemPosition(),
                            layoutManager.findLastVisibleItemPosition());
                    newSelectionCount = items.size();
                } else {
                    adapter.deselectAll(layoutManager.findFirstVisibleItemPosition(),
                            layoutManager.findLastVisibleItemPosition(),
                            true);
                }
                // After deselecting everything, the title shows 0.
                updateActionModeTitle(newSelectionCount);
            }
            // Returns false for every item.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            getHostActivity().applyStatusBarColor(getHostActivity().toolbarColor);
            // Clearing actionMode before updateViewState lets the FAB show again on a non-empty
            // list.
            FileNavigatorFragment.this.actionMode = null;
            updateViewState();
            adapter.clearSelection(layoutManager.findFirstVisibleItemPosition(),
                    layoutManager.findLastVisibleItemPosition(),
                    !keepSelectionSuppressed);
        }
    }
}
