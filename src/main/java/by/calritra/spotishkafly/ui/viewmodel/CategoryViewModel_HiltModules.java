/*
 * Puts CategoryViewModel into two Dagger map multibindings that use the same lazy class key.
 * BindsModule maps the key to the injected CategoryViewModel typed as ViewModel, and KeyModule
 * maps the key to a boolean marker.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CategoryViewModel_HiltModules {
  private CategoryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CategoryViewModel.class)
    public abstract ViewModel binds(CategoryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CategoryViewModel.class)
    public static boolean provide() {
      // Fixed at true, so only the presence of the key varies between entries.
      return true;
    }
  }
}
