/*
 * Registers LyricsViewModel in two Dagger map multibindings under the same lazy class key.
 * BindsModule maps the key to the injected LyricsViewModel as a ViewModel, and KeyModule maps the
 * same key to a boolean.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LyricsViewModel_HiltModules {
  private LyricsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LyricsViewModel.class)
    public abstract ViewModel binds(LyricsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LyricsViewModel.class)
    public static boolean provide() {
      // Always true; the entry only marks that the key exists.
      return true;
    }
  }
}
