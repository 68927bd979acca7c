package unnamed;

import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import br.com.solvenex.android.wcleaner.R;

/**
 * One card of the main screen: the folders of a category, the size and file count summed from a
 * scan, and the views that show them. The sub title shows the size, the button text the count.
 */
public class FileCategory {

    private final List<String> rootPaths;
    private final CardView card;
    private final TextView subTitle;
    private final ProgressBar progress;
    private final TextView buttonText;
    private final int bgColor;
    private final int highlightColor;
    private long size;
    private int count;
    private boolean ready;

    public FileCategory(List<String> rootPaths, CardView card, TextView subTitle,
                        ProgressBar progress, TextView buttonText, int bgColor,
                        int highlightColor) {
        this.rootPaths = rootPaths;
        this.card = card;
        this.subTitle = subTitle;
        this.progress = progress;
        this.buttonText = buttonText;
        this.bgColor = bgColor;
        this.highlightColor = highlightColor;
    }

    /**
     * Substring match, as the data store matches its paths: a relative folder such as
     * "WhatsApp/Media/Calls/" lies inside a document id.
     */
    public boolean containsPath(String path) {
        for (String root : rootPaths) {
            if (path.contains(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The category's folders, as the file browser takes them.
     */
    public ArrayList<String> getFiles() {
        return new ArrayList<String>(rootPaths);
    }

    public List<String> getRootPaths() {
        return rootPaths;
    }

    public void reset() {
        size = 0;
        count = 0;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Adds one file of the given size.
     */
    public void addSize(long size) {
        this.size += size;
        count++;
    }

    public long getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public void showCount(int count) {
        if (buttonText != null) {
            buttonText.setText(buttonText.getResources().getQuantityString(R.plurals.files_count, count, count));
        }
    }

    public void showSize(long size) {
        subTitle.setText(Formatter.formatShortFileSize(subTitle.getContext(), size));
    }

    public void showLoading() {
        ready = false;
        progress.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        ready = true;
        progress.setVisibility(View.GONE);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Colours the card with its background colour and the button text with its highlight.
     */
    public void refreshViews() {
        card.setCardBackgroundColor(bgColor);
        if (buttonText != null) {
            buttonText.setTextColor(highlightColor);
        }
    }
}
