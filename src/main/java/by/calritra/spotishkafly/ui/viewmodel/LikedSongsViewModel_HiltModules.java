/*
 * Adds LikedSongsViewModel to two Dagger map multibindings that share one lazy class key.
 * BindsModule maps the key to the injected LikedSongsViewModel typed as ViewModel, and KeyModule
 * maps the key to a boolean marker.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LikedSongsViewModel_HiltModules {
  private LikedSongsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LikedSongsViewModel.class)
    public abstract ViewModel binds(LikedSongsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LikedSongsViewModel.class)
    public static boolean provide() {
      // Constant true, so an entry only signals that the key is present.
      return true;
    }
  }
}
