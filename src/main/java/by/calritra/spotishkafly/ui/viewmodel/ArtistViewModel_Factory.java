/*
 * Builds ArtistViewModel objects for Dagger. The static create stores a repository provider and a
 * song state provider; each get reads both and passes them to newInstance, which invokes the
 * constructor. No instance is kept, so repeated get calls return distinct view models.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import by.calritra.spotishkafly.di.CurrentSongState;
import by.calritra.spotishkafly.ui.repository.AppRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ArtistViewModel_Factory implements Factory<ArtistViewModel> {
  /**
   * Queried on every get, so whether instances share a repository is settled by the provider's
   * binding.
   */
  private final Provider<AppRepository> repositoryProvider;

  private final Provider<CurrentSongState> currentSongStateProvider;

  private ArtistViewModel_Factory(Provider<AppRepository> repositoryProvider,
      Provider<CurrentSongState> currentSongStateProvider) {
    this.repositoryProvider = repositoryProvider;
    this.currentSongStateProvider = currentSongStateProvider;
  }

  @Override
  public ArtistViewModel get() {
    return newInstance(repositoryProvider.get(), currentSongStateProvider.get());
  }

  public static ArtistViewModel_Factory create(Provider<AppRepository> repositoryProvider,
      Provider<CurrentSongState> currentSongStateProvider) {
    return new ArtistViewModel_Factory(repositoryProvider, currentSongStateProvider);
  }

  /**
   * Static route for callers that already have both dependencies; the parameter order matches the
   * constructor.
   */
  public static ArtistViewModel newInstance(AppRepository repository,
      CurrentSongState currentSongState) {
    return new ArtistViewModel(repository, currentSongState);
  }
}
