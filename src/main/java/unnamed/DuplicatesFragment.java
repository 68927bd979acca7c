/*
 * Shows groups of duplicate files as a grid, one row per group, and lets the user delete extra
 * copies, share them, or move or copy them to a chosen folder. The activity's view model drives
 * the fragment through LiveData observers registered in onActivityCreated; a loaded map of groups
 * becomes the items list through setDuplicateGroups. Deletes pass through confirmation dialogs
 * whose answers come back in onDialogResult, keyed by dialog id. Permission results, the folder
 * picker result and dialogs that cannot open while paused are parked in pending fields and
 * replayed in onResume.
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
import java.util.Map;

public class DuplicatesFragment
        extends BaseStorageFragment
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Non-null only while the selection bar is shown; updateEmptyState, canSwipeRefresh and
     * onDestroyActionMode all test or reset it.
     */
    private ActionMode actionMode;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private FileItemAdapter adapter;
    /**
     * One row per duplicate group; null until groups load, and null again when a loaded map is
     * null or empty.
     */
    private List<FileItem> items;
    private SelectionCallback selectionCallback;
    /**
     * Mirrors the last setUserVisibleHint value, so UI updates from the view model only reach the
     * shared activity chrome while this page is the one shown.
     */
    private boolean visibleToUser;
    /**
     * Positions saved when a move starts, read back in transferFiles after the folder picker and
     * move dialog return; null means no move is waiting.
     */
    private List<Integer> selectedPositions;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The three pending flags mark an action held back by a permission request or a paused
     * fragment; onResume replays each one and the confirm methods clear their own flag.
     */
    private boolean pendingScan;
    private boolean pendingDelete;
    private boolean pendingDeleteSelected;
    /**
     * Folder chosen in the picker, held until onResume can show the move dialog.
     */
    private Bundle pendingMoveArgs;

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
        refreshActionUi();
    }

    /**
     * Toggles between the empty text and the grid, and shows the FAB only on the visible page with
     * no selection active.
     */
    private void updateEmptyState() {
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
        // Clearing a header-only list keeps later checks such as canSwipeRefresh treating it as
        // empty.
        if (empty) {
            if (items != null)
                items.clear();
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (visibleToUser) fab.hide();
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (visibleToUser) {
                if (actionMode == null)
                    fab.show();
                else
                    fab.hide();
            }
        }
    }

    /**
     * Clears its flag first so onResume does not open the dialog twice. Dialog id 3 returns to
     * onDialogResult case 3; without storage access it asks with request code 3 instead.
     */
    private void confirmDeleteSelected() {
        pendingDeleteSelected = false;
        if (hasStorageAccess()) {
            String title = getNavigatorActivity().title;
            String message = getString(R.string.message_confirm_clear_duplicated_selected, title);
            showDialogWithOptions(3, getString(R.string.title_confirm_clear_duplicated),
                    message, R.string.message_confirm_keep_one_copy, true, true, false, false, null);
        } else
            requestStorageAccess(3);
    }

    /**
     * Same flow as confirmDeleteSelected, but dialog id 1 deletes every group and the permission
     * request uses code 2.
     */
    private void confirmClearDuplicated() {
        pendingDelete = false;
        if (hasStorageAccess()) {
            String title = getNavigatorActivity().title;
            String message = getString(R.string.message_confirm_clear_duplicated, title);
            showDialogWithOptions(1, getString(R.string.title_confirm_clear_duplicated),
                    message, R.string.message_confirm_keep_one_copy, true, true, false, false, null);
        } else
            requestStorageAccess(2);
    }

    private boolean removeSelectedItems(boolean keepOne) {
        return removeItems(adapter.getSelectedPositions(), true, keepOne);
    }

    // Returns true when the removed positions were contiguous and the adapter was notified of the removal
    private boolean removeItems(List<Integer> positions, boolean confirm, boolean keepOne) {
        List<FileItem> list = this.items;
        List<String> files = new ArrayList<>();

        boolean contiguous = true;
        if (positions != null && positions.size() > 0) {
            int removed = 0;
            int first = -1, last = -1;
            for (Integer selected : positions) {
                FileItem item = list.remove(selected.intValue() - removed);
                removed++;
                // Only confirmed deletes collect paths; a move passes confirm false, so the delete
                // call below gets an empty list.
                if (confirm) {
                    List<DuplicateEntry> values = item.duplicates;
                    if (values != null) {
                        int count = values.size();
                        // Index 0 is the copy the row displays, so keepOne starts at 1 and spares
                        // it. A group of three with keepOne deletes entries 1 and 2.
                        for (int i = keepOne ? 1 : 0; i < count; i++) {
                            files.add(values.get(i).getPath());
                        }
                    }
                }
                if (first == -1) {
                    first = selected;
                } else if (contiguous && selected - last > 1)
                    contiguous = false;
                last = selected;
            }
            if (contiguous) {
                if (first != last)
                    adapter.notifyItemRangeRemoved(first, positions.size());
                else
                    adapter.notifyItemRemoved(first);
            }
        }

        getNavigatorActivity().viewModel.deleteTreeQuietly(files);

        return contiguous;
    }

    private static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(context, "br.com.solvenex.android.wcleaner.provider", file);
        else
            return Uri.fromFile(file);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is not built here but in onActivityCreated, because it needs the activity's
        // view model and caches.
        View root = inflater.inflate(R.layout.fragment_file_navigator_all, container, false);

        setupRecyclerView(root);
        findEmptyView(root);
        createSelectionCallback();

        return root;
    }

    private void findFab() {
        // The FAB belongs to the activity layout, not this fragment's view, so its click handler
        // is rebound for whichever page is current.
        fab = getActivity().findViewById(R.id.fab);

        setupFabClick();
    }

    /**
     * Without storage access, asks with request code 1, whose grant re-arms pendingScan. With
     * access, reloads only if a scan was pending; the flag is cleared either way.
     */
    private void runPendingScan() {
        if (hasStorageAccess()) {
            if (pendingScan)
                getNavigatorActivity().reloadSecondTab();
        } else
            requestStorageAccess(1);
        pendingScan = false;
    }

    private void setupRecyclerView(View root) {
        layoutManager = new GridLayoutManager(requireActivity(), 1);

        recyclerView = root.findViewById(R.id.recycler_view);

        // Header and footer rows take the whole row width; every other row takes one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // The bound check guards against positions beyond the current list.
                int n = items.size();
                if (i < n) {
                    final FileItem item = items.get(i);
                    if (item.isHeader() || item.isFooter()) {
                        return layoutManager.getSpanCount();
                    }
                }
                return 1;
            }
        });
        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        // Works out the column count once, from the first measured layout, and then unregisters
        // itself.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = recyclerView.getMeasuredWidth();
                // A view not yet measured reports width 0, so the display width stands in.
                if (width == 0) {
                    try {
                        WindowManager wm = (WindowManager) getNavigatorActivity().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        width = size.x;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Columns are the width divided by the item width, rounded down, never below 1. A
                // width of 1080 with a 300 item width gives 3; a width of 200 gives 0, raised to
                // 1.
                int span = (int) Math.max(1, Math.floor(width / getResources().getDimension(R.dimen.recycler_view_item_width)));
                layoutManager.setSpanCount(span);
                // A relayout is only requested once there are items to place in the new columns.
                if (items != null)
                    layoutManager.requestLayout();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is left as it is during a load, and otherwise allowed only at
                // the top of the list with the app bar fully expanded.
                final boolean isLoading;
                boolean fullyExpanded;
                FileNavigatorActivity activity = getNavigatorActivity();
                if (activity != null) {
                    isLoading = getNavigatorActivity().isRefreshing();
                    fullyExpanded = getNavigatorActivity().isAppBarExpanded();
                    // The activity's SwipeRefreshLayout is looked up lazily, on the first scroll
                    // with an activity attached.
                    if (swipeRefreshLayout == null)
                        swipeRefreshLayout = getNavigatorActivity().swipeRefreshLayout;
                } else {
                    isLoading = false;
                    fullyExpanded = true;
                }
                if (!isLoading && swipeRefreshLayout != null && layoutManager != null)
                    swipeRefreshLayout.setEnabled(canSwipeRefresh() && fullyExpanded);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    private void createSelectionCallback() {
        selectionCallback = new SelectionCallback();
    }

    protected FileNavigatorActivity getNavigatorActivity() {
        return (FileNavigatorActivity) getActivity();
    }

    private void findEmptyView(View root) {
        emptyView = root.findViewById(R.id.text);
    }

    protected HashMap<String, Integer> getSoundInfoCache() {
        return getNavigatorActivity().getSoundInfoCache();
    }

    /**
     * Refresh is blocked during a selection. Otherwise it is allowed when the list is empty or its
     * first row is fully visible.
     */
    public boolean canSwipeRefresh() {
        final boolean empty = items == null || items.size() == 0;
        final boolean top = layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        return actionMode == null && (empty || top);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored before refreshActionUi, which does nothing unless the page is visible.
        this.visibleToUser = isVisibleToUser;

        refreshActionUi();
    }

    /**
     * Only the visible page drives the activity's refresh indicator, so a hidden tab's load cannot
     * start or stop it.
     */
    private void onLoadingChanged(Boolean loading) {
        if (visibleToUser) {
            if (loading) {
                getNavigatorActivity().beginRefresh();
            } else {
                getNavigatorActivity().finishRefresh();
            }
        }
    }

    /**
     * When deleting ends, the empty state is rechecked before the progress dialog closes, and the
     * view model's delete state is reset.
     */
    private void onRefreshChanged(Boolean refreshing) {
        if (visibleToUser) {
            if (refreshing) {
                getNavigatorActivity().showProgressDialog();
            } else {
                updateEmptyState();
                getNavigatorActivity().dismissProgressDialog();
                getNavigatorActivity().viewModel.clearDeleteState();
            }
        }
    }

    /**
     * A null map shows an empty list and an error; a non-null map only rebuilds the list.
     */
    private void onDuplicatesLoaded(HashMap map) {
        setDuplicateGroups(map);
        if (map == null)
            getNavigatorActivity().showDuplicateCheckError();
    }

    /**
     * A position of -1 carries no row to refresh.
     */
    private void onPositionChanged(PositionEvent positionEvent) {
        if (positionEvent.getPosition() != -1)
            adapter.notifyItemChanged(positionEvent.getPosition());
    }

    /**
     * Codes 1, 2 and 3 come from runPendingScan, confirmClearDuplicated and confirmDeleteSelected.
     * On denial, when a rationale may be shown, the snackbar retries directly. Otherwise it opens
     * the app's system settings and sets the matching pending flag, so onResume resumes the action
     * on return.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean showMessage = shouldShowPermissionRationale();
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The request cleared pendingScan, so it is set again for the scan to run.
                    pendingScan = true;
                    if (getActivity() != null) {
                        runPendingScan();
                    } else {
                        pendingScan = true;
                    }
                } else {
                    if (showMessage) {
                        Snackbar snack = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snack.setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runPendingScan();
                            }
                        });
                        snack.show();
                    } else {
                        Snackbar snack = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snack.setAction(R.string.open_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingScan = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(intent);
                            }
                        });
                        snack.show();
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A confirmation dialog cannot be shown while the fragment is paused, so it is
                    // flagged and shown from onResume.
                    if (isResumed()) {
                        confirmClearDuplicated();
                    } else {
                        pendingDelete = true;
                    }
                } else {
                    if (showMessage) {
                        Snackbar snack = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snack.setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmClearDuplicated();
                            }
                        });
                        snack.show();
                    } else {
                        Snackbar snack = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snack.setAction(R.string.open_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingDelete = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(intent);
                            }
                        });
                        snack.show();
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isResumed()) {
                        confirmDeleteSelected();
                    } else {
                        pendingDeleteSelected = true;
                    }
                } else {
                    if (showMessage) {
                        Snackbar snack = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snack.setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDeleteSelected();
                            }
                        });
                        snack.show();
                    } else {
                        Snackbar snack = Snackbar.make(recyclerView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG);
                        snack.setAction(R.string.open_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingDeleteSelected = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(intent);
                            }
                        });
                        snack.show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The positions are kept in selectedPositions because the selection ends before the folder
     * picker returns. Request code 1 is handled in onActivityResult.
     */
    private void startMoveSelected() {
        List<Integer> selectedItems = adapter.getSelectedPositions();
        selectedPositions = selectedItems;
        if (selectedItems != null && selectedItems.size() > 0) {
            Intent intent = new Intent(getActivity().getApplicationContext(), FileExplorerActivity.class);
            startActivityForResult(intent, 1);
        } else
            selectedPositions = null;
    }

    /**
     * Turns a long-press selection into an ActionMode menu of delete, share, move and toggle-all.
     */
    private class SelectionCallback implements ActionMode.Callback {
        /**
         * Set from removeItems's result in onDialogResult case 3, just before the mode is
         * finished, so onDestroyActionMode knows whether rows were already notified.
         */
        public boolean removalNotified;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_file_navigator_cab, menu);
            // Move is hidden from Android R on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                MenuItem item = menu.findItem(R.id.action_move);
                if (item != null) item.setVisible(false);
            }
            // Status bar colour is changed for the selection bar and set back to toolbarColor in
            // onDestroyActionMode.
            getNavigatorActivity().applyStatusBarColor(0x333333);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            // Delete with nothing selected just ends the selection; otherwise the mode stays open
            // until dialog case 3 finishes it.
            if (itemId == R.id.action_delete) {
                if (adapter.getSelectedCount() > 0) {
                    confirmDeleteSelected();
                } else {
                    actionMode.finish();
                }
            } else if (itemId == R.id.action_share) {
                // Share and move read the selection before finishing the mode, since finishing
                // clears it.
                shareSelected();
                actionMode.finish();
            } else if (itemId == R.id.action_move) {
                startMoveSelected();
                actionMode.finish();
            } else if (itemId == R.id.action_toggle_selection) {
                int count;
                // If any row is unselected, all are selected; only a full selection is cleared.
                // The visible position range is passed to the adapter along with the request.
                if (adapter.getSelectedCount() != items.size()) {
                    adapter.selectAll(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
                    count = items.size();
                } else {
                    adapter.deselectAll(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition(), true);
                    count = 0;
                }
                updateActionTitle(count);
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            getNavigatorActivity().applyStatusBarColor(getNavigatorActivity().toolbarColor);
            // Cleared before updateEmptyState so the FAB can show again.
            actionMode = null;

            updateEmptyState();
            // The adapter is fully refreshed only when the removal was not already announced as
            // contiguous, then removalNotified is handed on as its negation.
            adapter.clearSelection(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition(), !removalNotified);
        }
    }

    /**
     * Binds the FAB only when this fragment's Position argument matches the activity's current
     * tab, so each click reaches the page on screen.
     */
    private void setupFabClick() {
        if (fab != null && getNavigatorActivity() != null && getArguments() != null) {
            int position = getArguments().getInt("Position");

            if (getNavigatorActivity().getCurrentTabIndex() == position)
                fab.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmClearDuplicated();
                            }
                        });
        }
    }

    /**
     * Runs only on the visible page with an activity attached. The scan step also asks for storage
     * access when it is missing.
     */
    private void refreshActionUi() {
        if (getActivity() != null && visibleToUser) {
            setupFabClick();
            updateEmptyState();
            runPendingScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshActionUi();

        // These flags are set when the app returns from the settings screen or when a grant
        // arrived while paused.
        if (pendingScan) {
            runPendingScan();
        }
        if (pendingDelete) {
            confirmClearDuplicated();
        }
        if (pendingDeleteSelected) {
            confirmDeleteSelected();
        }

        // Dialog id 2 is answered in onDialogResult case 2, where the value means copy instead of
        // move. The args are cleared so the dialog shows once.
        if (pendingMoveArgs != null) {
            showDialogWithOptions(2, getString(R.string.title_confirm_move),
                    getString(R.string.message_confirm_move), R.string.message_confirm_move_just_copy,
                    false, true, false, false, pendingMoveArgs);
            pendingMoveArgs = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's selection, whether a selection was active and any positions waiting for a
        // move are saved, so onActivityCreated can rebuild them.
        outState.putBundle("adapter_state", adapter.saveState());
        outState.putBoolean("action_mode", actionMode != null);
        if (selectedPositions != null)
            outState.putIntegerArrayList("selected_positions", new ArrayList<>(selectedPositions));
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        // The adapter is created over items, which may still be null here; setDuplicateGroups
        // hands it the list once groups load.
        adapter = new FileItemAdapter(items, getSoundInfoCache(),
                getNavigatorActivity().viewModel,
                getNavigatorActivity().getPicasso());
        adapter.setOnClickListener(this);
        adapter.setOnLongClickListener(this);

        findFab();

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed and
        // are added again with a new view.
        getNavigatorActivity().viewModel.getDuplicateLoading().observe(getViewLifecycleOwner(), this::onLoadingChanged);
        getNavigatorActivity().viewModel.getDeleting().observe(getViewLifecycleOwner(), this::onRefreshChanged);
        getNavigatorActivity().viewModel.getDuplicates().observe(getViewLifecycleOwner(), this::onDuplicatesLoaded);
        getNavigatorActivity().viewModel.getSelection().observe(getViewLifecycleOwner(), this::onPositionChanged);

        if (b != null) {
            selectedPositions = b.getIntegerArrayList("selected_positions");
            adapter.restoreState(b.getBundle("adapter_state"));
            // The selection bar is reopened only when the restored adapter still has selected
            // rows.
            if (b.getBoolean("action_mode")) {
                fab.hide();
                startActionMode();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                // The chosen folder is kept until resume, where the move dialog can be shown.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle args = new Bundle();
                    args.putString("extra_direcotry",
                            intent.getStringExtra("extra_direcotry"));
                    pendingMoveArgs = args;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogResult(int which, boolean value, Bundle arguments) {
        // Dialog ids: 1 deletes all groups, 2 moves or copies to a folder, 3 deletes the selected
        // groups. The boolean is the dialog's option: keep one copy for 1 and 3, copy instead of
        // move for 2.
        switch (which) {
            case 1:
                // Header rows are skipped. Each group gives up all its paths, or all but the
                // displayed copy when value is true.
                List<String> files = new ArrayList<>();
                for (FileItem item : items) {
                    if (!item.isHeader()) {
                        List<DuplicateEntry> values = item.duplicates;
                        if (values != null) {
                            int count = values.size();
                            for (int i = value ? 1 : 0; i < count; i++) {
                                files.add(values.get(i).getPath());
                            }
                        }
                    }
                }
                getNavigatorActivity().viewModel.deleteTreeQuietly(files);
                // The list is emptied at once; the grid is redrawn when the deleting state ends in
                // onRefreshChanged.
                if (items != null)
                    items.clear();
                getNavigatorActivity().setSelectionActive(false);
                break;
            case 2:
                transferFiles(arguments.getString("extra_direcotry"), value);
                getNavigatorActivity().setSelectionActive(true);
                break;
            case 3:
                // removalNotified receives the contiguity result. When the removal was not contiguous, the
                // destroy callback clears the selection with a full notify instead.
                selectionCallback.removalNotified = removeSelectedItems(value);
                actionMode.finish();
                getNavigatorActivity().setSelectionActive(true);
                break;
        }
    }

    /**
     * One item is sent with ACTION_SEND and its own MIME type. Several go through
     * ACTION_SEND_MULTIPLE, typed by the first item's path alone. Each item uses its stored URI if
     * it has one, or a file URI otherwise.
     */
    private void shareSelected() {

        Intent sendIntent = null;
        List<Integer> list = adapter.getSelectedPositions();
        int size = list.size();
        if (size == 1) {
            int i = list.get(0);
            FileItem item = items.get(i);
            File file = new File(item.getPath());
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(item.getMimeType());
            if (item.getUri() == null)
                sendIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(requireActivity(), file));
            else
                sendIntent.putExtra(Intent.EXTRA_STREAM, item.getUri());
        } else if (size > 1) {
            FileItem item = items.get(list.get(0));
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType(MimeTypeUtil.getMimeType(item.getPath()));
            ArrayList<Uri> files = new ArrayList<>();
            for (int i : list) {
                item = items.get(i);
                if (item.getUri() == null) {
                    File file = new File(item.getPath());
                    files.add(getFileUri(requireActivity(), file));
                } else
                    files.add(item.getUri());
            }
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        if (sendIntent != null) {
            try {
                // From Android N on, a titled chooser is shown instead of sending the intent
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    startActivity(sendIntent);
                else
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_item,
                            getNavigatorActivity().title)));
                getNavigatorActivity().setSelectionActive(false);
            } catch (Exception e) {
                Snackbar.make(recyclerView,
                        getString(R.string.unable_to_share,
                                getNavigatorActivity().title), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDialogCancelled(int which, boolean value, Bundle arguments) {
        // Cancelling the move dialog drops the stored positions, so no later transfer runs.
        switch (which) {
            case 2:
                selectedPositions = null;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // In selection mode a click only updates the title with the adapter's count, and a count
        // of 0 ends the selection. Outside it, the tapped file opens with ACTION_VIEW.
        boolean selectMode = adapter.isSelectionMode();
        if (selectMode) {
            int count = adapter.getSelectedCount();
            if (count > 0) {
                updateActionTitle(count);
            } else {
                actionMode.finish();
            }
        } else {
            FileItem file = ((ItemViewHolder) view.getTag()).item;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A stored URI is passed with a read grant; a plain path is turned into data and type
            // through FileShareUtil.
            if (file.getUri() != null) {
                intent.setDataAndType(file.getUri(), file.getMimeType());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                FileShareUtil.setDataAndType(getActivity(), "br.com.solvenex.android.wcleaner.provider", intent,
                        new File(file.getPath()), file.getMimeType());
            }

            try {
                startActivity(intent);
                getNavigatorActivity().setSelectionActive(false);
            } catch (ActivityNotFoundException e) {
                Snackbar.make(view, R.string.preview_app_not_found, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Paths are read from items before removeItems runs, because removal shifts the positions.
     */
    private void transferFiles(String dir, boolean copy) {
        List<Integer> positions = selectedPositions;

        // Null after the move dialog was cancelled or nothing was selected.
        if (positions == null)
            return;

        int count = positions.size();

        if (count > 0) {
            String[] paths = new String[count];
            for (int i = 0; i < count; i++) {
                paths[i] = items.get(positions.get(i)).getPath();
            }
            MoveFilesService.start(requireActivity(), paths, dir, copy);
            if (copy) {
                Snackbar.make(recyclerView, getString(R.string.copying_files),
                        Snackbar.LENGTH_LONG).show();
            } else {
                // A move takes the rows off the list at once, while a copy leaves them in place. A
                // gapped removal is not notified by removeItems, so the whole list is redrawn.
                if (!removeItems(positions, false, false))
                    adapter.notifyDataSetChanged();
                updateEmptyState();
                Snackbar.make(recyclerView, getString(R.string.moving_files),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The FAB is hidden first; startActionMode opens the bar only when the adapter already
        // reports a selection.
        fab.hide();
        startActionMode();
        return true;
    }

    /**
     * With no selected rows no mode starts and actionMode stays null.
     */
    private void startActionMode() {
        final int count = adapter.getSelectedCount();
        if (count > 0) {
            actionMode = getNavigatorActivity().startSupportActionMode(selectionCallback);
            updateActionTitle(count);
        }
    }

    private void updateActionTitle(int count) {
        // Must only run while actionMode is non-null. The title is the selected count as text, for
        // example 3 becomes "3".
        actionMode.setTitle(String.valueOf(count));
    }

    /**
     * The adapter is attached to the grid only once a non-empty list exists; after that, and for
     * empty lists, it is just notified.
     */
    private void updateAdapter() {
        if (items != null && items.size() > 0) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each group with at least two entries becomes one row showing its first entry, and the whole
     * list is kept as duplicates for the delete paths. Row order follows the HashMap's iteration
     * order, which is not fixed. A group of one is skipped; if all are skipped, the list is empty
     * and the empty view shows.
     */
    public void setDuplicateGroups(HashMap<String, List<DuplicateEntry>> duplicateGroups) {
        if(duplicateGroups != null && duplicateGroups.size() > 0) {
            items = new ArrayList<>();

            for (Map.Entry<String, List<DuplicateEntry>> entry : duplicateGroups.entrySet()) {
                List<DuplicateEntry> values = entry.getValue();
                if (values != null && values.size() > 1){
                    DuplicateEntry entry1 = values.get(0);
                    FileItem item = new FileItem(entry1.getMimeType(), entry1.getPath(), getNavigatorActivity().placeholderImage, entry1.getUri());
                    item.duplicates = values;
                    items.add(item);
                }
            }
        } else {
            // A null or empty map leaves no list at all rather than an empty one.
            items = null;
        }
        adapter.setItems(items);
        updateAdapter();
        updateEmptyState();
    }
}
