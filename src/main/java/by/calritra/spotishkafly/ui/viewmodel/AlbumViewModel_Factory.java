/*
 * Builds AlbumViewModel objects for Dagger. The static create wraps two providers; each get call
 * then asks both providers for a value and passes the repository and song state to newInstance,
 * which calls the constructor. Nothing is cached here, so two get calls build two view models.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import by.calritra.spotishkafly.di.CurrentSongState;
import by.calritra.spotishkafly.ui.repository.AppRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumViewModel_Factory implements Factory<AlbumViewModel> {
  /**
   * Read on every get, so whether callers share one repository depends on the provider's binding,
   * not on this class.
   */
  private final Provider<AppRepository> repositoryProvider;

  private final Provider<CurrentSongState> currentSongStateProvider;

  private AlbumViewModel_Factory(Provider<AppRepository> repositoryProvider,
      Provider<CurrentSongState> currentSongStateProvider) {
    this.repositoryProvider = repositoryProvider;
    this.currentSongStateProvider = currentSongStateProvider;
  }

  @Override
  public AlbumViewModel get() {
    return newInstance(repositoryProvider.get(), currentSongStateProvider.get());
  }

  public static AlbumViewModel_Factory create(Provider<AppRepository> repositoryProvider,
      Provider<CurrentSongState> currentSongStateProvider) {
    return new AlbumViewModel_Factory(repositoryProvider, currentSongStateProvider);
  }

  /**
   * Lets code that already holds both objects build the view model without providers; the argument
   * order follows the constructor.
   */
  public static AlbumViewModel newInstance(AppRepository repository,
      CurrentSongState currentSongState) {
    return new AlbumViewModel(repository, currentSongState);
  }
}
