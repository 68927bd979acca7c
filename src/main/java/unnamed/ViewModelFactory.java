/*
 * Builds the main screen's or the folder picker's view model from a repository that is stored as
 * Object. Each constructor fixes which repository type is held. create casts it back, so the
 * factory must be built with the repository that the requested model takes.
 */
package unnamed;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Makes the main screen's and the folder picker's view models from the repository it is given.
 */
public class ViewModelFactory implements ViewModelProvider.Factory {

    private final Application application;
    /**
     * Typed Object so that either constructor can store its repository; create casts it to the
     * type the chosen view model needs.
     */
    private final Object repository;

    public ViewModelFactory(Application application, FolderSummaryRepository repository) {
        this.application = application;
        this.repository = repository;
    }

    public ViewModelFactory(Application application, FileSystemRepository repository) {
        this.application = application;
        this.repository = repository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also matches a requested supertype. For example, asking for
        // ViewModel.class matches this first branch and yields a MainActivityViewModel.
        if (modelClass.isAssignableFrom(MainActivityViewModel.class)) {
            return (T) new MainActivityViewModel(application, (FolderSummaryRepository) repository);
        }
        if (modelClass.isAssignableFrom(FileExplorerActivityViewModel.class)) {
            return (T) new FileExplorerActivityViewModel((FileSystemRepository) repository);
        }
        // Reached for any class that neither branch matches, including view models unrelated to
        // both screens.
        throw new IllegalArgumentException("Unknown view model " + modelClass.getName());
    }
}
