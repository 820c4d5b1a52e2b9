/*
 * Adds AlbumViewModel to two Dagger map multibindings under the same lazy class key. BindsModule
 * maps that key to the injected AlbumViewModel typed as ViewModel, and KeyModule maps it to a
 * boolean.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlbumViewModel_HiltModules {
  /**
   * Never instantiated; only groups the two nested modules.
   */
  private AlbumViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AlbumViewModel.class)
    public abstract ViewModel binds(AlbumViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlbumViewModel.class)
    public static boolean provide() {
      // The value is always true, so an entry only marks that the key is present.
      return true;
    }
  }
}
