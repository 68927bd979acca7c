/*
 * Builds the category browser's view model on request. The constructor captures the repositories
 * and duration cache, and each create call hands them to a new FileNavigatorActivityViewModel, so
 * every instance shares that same map object. Any class it cannot supply is refused with an
 * exception.
 */
package unnamed;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;

/**
 * Makes the category browser's view model from its two repositories and the shared size cache.
 */
public class FileNavigatorViewModelFactory implements ViewModelProvider.Factory {

    private final Application application;
    private final MediaDetailRepository repository;
    private final FileSystemRepository fileSystemRepository;
    private final HashMap<String, Integer> soundInfoCache;

    public FileNavigatorViewModelFactory(Application application, MediaDetailRepository repository,
                                         FileSystemRepository fileSystemRepository,
                                         HashMap<String, Integer> soundInfoCache) {
        this.application = application;
        this.repository = repository;
        this.fileSystemRepository = fileSystemRepository;
        this.soundInfoCache = soundInfoCache;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // This tests whether the view model can be assigned to the requested class, so asking for
        // ViewModel itself also returns a new instance. That makes the unchecked cast to T hold.
        if (modelClass.isAssignableFrom(FileNavigatorActivityViewModel.class)) {
            return (T) new FileNavigatorActivityViewModel(repository, fileSystemRepository, soundInfoCache);
        }
        throw new IllegalArgumentException("Unknown view model " + modelClass.getName());
    }
}
