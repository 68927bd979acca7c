package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solvenex.android.wcleaner.R;

/**
 * One row of FileItemAdapter; the row's view carries it as its tag, so click listeners find the
 * item. A header row has only its text.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public FileItem item;
    public final ImageView image;
    public final TextView text;
    public final TextView text2;

    public ItemViewHolder(View view) {
        super(view);
        image = view.findViewById(R.id.image);
        text = view.findViewById(R.id.text);
        text2 = view.findViewById(R.id.text2);
        view.setTag(this);
    }
}
