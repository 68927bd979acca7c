/*
 * Binds a list of File entries to text rows of a RecyclerView and forwards taps to one listener.
 * The list is kept by reference, so the caller edits it and then calls notifyDataChanged to redraw
 * every row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import br.com.solvenex.android.wcleaner.R;

/**
 * One row per entry of the folder picker's list: a storage root or folder shows its name, and
 * the parent entry (a File with an empty name) shows parentLabel.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    public interface OnFileClickListener {
        void onFileClick(View v, File file);
    }

    private final List<File> files;
    private final String parentLabel;
    /**
     * May be null or set after binding.
     */
    private OnFileClickListener listener;

    public FileAdapter(List<File> files, String parentLabel) {
        this.files = files;
        this.parentLabel = parentLabel;
    }

    public void setOnItemClickListener(OnFileClickListener listener) {
        this.listener = listener;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row layout's root view must be a TextView for this cast to succeed.
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_file_explorer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        File file = files.get(position);
        // A File whose name is empty, such as new File(""), shows parentLabel. Any other File
        // shows its last path segment.
        holder.name.setText(file.getName().length() == 0 ? parentLabel : file.getName());
        // The listener is read at tap time, so one set after binding still gets the click. With no
        // listener set, taps are ignored.
        holder.name.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFileClick(v, file);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(TextView itemView) {
            super(itemView);
            name = itemView;
        }
    }
}
