package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.solvenex.android.wcleaner.R;

/**
 * The category browser's two pages: the files, then the duplicates. Each fragment gets its page
 * index as the "Position" argument.
 */
public class FileNavigatorPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private FileNavigatorFragment fileNavigatorFragment;
    private DuplicatesFragment duplicatesFragment;

    public FileNavigatorPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = position == 0 ? new FileNavigatorFragment() : new DuplicatesFragment();
        Bundle args = new Bundle();
        args.putInt("Position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the fragment actually shown, which after a recreation is the one the fragment manager
     * restored rather than a new one from getItem.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        if (position == 0) {
            fileNavigatorFragment = (FileNavigatorFragment) fragment;
        } else {
            duplicatesFragment = (DuplicatesFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tab_files : R.string.tab_duplicates);
    }

    public FileNavigatorFragment getFileNavigatorFragment() {
        return fileNavigatorFragment;
    }

    public DuplicatesFragment getDuplicatesFragment() {
        return duplicatesFragment;
    }
}
