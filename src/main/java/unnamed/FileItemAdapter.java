package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import br.com.solvenex.android.wcleaner.R;

/**
 * The rows of the files and duplicates tabs: headers, and files with their thumbnail (and, for
 * audio, its duration). A long press starts selection mode; in it a tap toggles a row.
 */
public class FileItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FILE = 1;

    private List<FileItem> items;
    /**
     * Audio durations in milliseconds by path, filled by the view model's loadSoundInfo.
     */
    private final HashMap<String, Integer> soundInfoCache;
    private final FileNavigatorActivityViewModel viewModel;
    private final Picasso picasso;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    /**
     * Sorted, so the selected positions come out ascending.
     */
    private final TreeSet<Integer> selected = new TreeSet<>();
    private boolean selectionMode;

    public FileItemAdapter(List<FileItem> items, HashMap<String, Integer> soundInfoCache,
                           FileNavigatorActivityViewModel viewModel, Picasso picasso) {
        this.items = items;
        this.soundInfoCache = soundInfoCache;
        this.viewModel = viewModel;
        this.picasso = picasso;
    }

    /**
     * The list is kept, not copied: the fragments remove rows from it and then notify.
     */
    public void setItems(List<FileItem> items) {
        this.items = items;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * The selected file rows, ascending, and a copy, so it outlives the selection being cleared.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int position : selected) {
            if (!items.get(position).isHeader()) {
                positions.add(position);
            }
        }
        return positions;
    }

    /**
     * Selects every row, headers included; only the rows first to last are redrawn now.
     */
    public void selectAll(int first, int last) {
        for (int i = 0; i < getItemCount(); i++) {
            selected.add(i);
        }
        notifyRange(first, last);
    }

    /**
     * Unselects every row but stays in selection mode.
     */
    public void deselectAll(int first, int last, boolean notify) {
        selected.clear();
        if (notify) {
            notifyRange(first, last);
        }
    }

    /**
     * Leaves selection mode. fullRefresh redraws every row (needed after removals that were not
     * notified); otherwise only the rows first to last.
     */
    public void clearSelection(int first, int last, boolean fullRefresh) {
        selectionMode = false;
        selected.clear();
        if (fullRefresh) {
            notifyDataSetChanged();
        } else {
            notifyRange(first, last);
        }
    }

    private void notifyRange(int first, int last) {
        if (first != RecyclerView.NO_POSITION) {
            notifyItemRangeChanged(first, last - first + 1);
        }
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putBoolean("selection_mode", selectionMode);
        state.putIntegerArrayList("selected", new ArrayList<>(selected));
        return state;
    }

    public void restoreState(Bundle state) {
        selectionMode = state.getBoolean("selection_mode");
        selected.clear();
        selected.addAll(state.getIntegerArrayList("selected"));
    }

    private void toggle(int position) {
        if (!selected.remove(position)) {
            selected.add(position);
        }
        notifyItemChanged(position);
    }

    private void onItemClick(ItemViewHolder holder, View view) {
        if (selectionMode) {
            toggle(holder.getAdapterPosition());
        }
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    /**
     * In selection mode a long press acts as a tap.
     */
    private boolean onItemLongClick(ItemViewHolder holder, View view) {
        if (selectionMode) {
            onItemClick(holder, view);
            return true;
        }
        selectionMode = true;
        toggle(holder.getAdapterPosition());
        return onLongClickListener == null || onLongClickListener.onLongClick(view);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isHeader() ? TYPE_HEADER : TYPE_FILE;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new ItemViewHolder(inflater.inflate(R.layout.list_item_header, parent, false));
        }
        final ItemViewHolder holder =
            new ItemViewHolder(inflater.inflate(R.layout.list_item_file, parent, false));
        holder.itemView.setOnClickListener(view -> onItemClick(holder, view));
        holder.itemView.setOnLongClickListener(view -> onItemLongClick(holder, view));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        FileItem item = items.get(position);
        holder.item = item;
        if (item.isHeader()) {
            // A header carries its title as its path.
            holder.text.setText(item.getPath());
            return;
        }
        String path = item.getPath();
        holder.text.setText(path.substring(path.lastIndexOf('/') + 1));

        RequestCreator request = item.getUri() != null
            ? picasso.load(item.getUri()) : picasso.load(new File(path));
        request.placeholder(item.getPlaceholder()).fit().centerCrop().into(holder.image);

        if (item.getMimeType().startsWith("audio/")) {
            holder.text2.setVisibility(View.VISIBLE);
            Integer duration = soundInfoCache.get(path);
            if (duration != null) {
                int seconds = duration / 1000;
                holder.text2.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            } else {
                // Started after the bind, so that a load that returns at once reaches the adapter
                // outside the layout; once loaded, the view model posts this position and the row
                // is bound again.
                holder.text2.setText("");
                holder.itemView.post(() -> viewModel.loadSoundInfo(path, position));
            }
        } else {
            holder.text2.setVisibility(View.GONE);
        }
        holder.itemView.setBackgroundColor(selected.contains(position) ? 0x663F51B5 : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
