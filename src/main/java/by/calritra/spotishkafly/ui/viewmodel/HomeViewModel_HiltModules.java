/*
 * Registers HomeViewModel in two Dagger map multibindings keyed by the same lazy class key.
 * BindsModule maps the key to the injected HomeViewModel as a ViewModel, and KeyModule maps the
 * key to a boolean.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HomeViewModel_HiltModules {
  private HomeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HomeViewModel.class)
    public abstract ViewModel binds(HomeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HomeViewModel.class)
    public static boolean provide() {
      // Always true, so the entry's value carries nothing beyond the key's presence.
      return true;
    }
  }
}
