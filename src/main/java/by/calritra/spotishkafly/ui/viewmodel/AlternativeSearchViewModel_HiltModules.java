/*
 * Places AlternativeSearchViewModel in two Dagger map multibindings under one lazy class key.
 * BindsModule maps the key to the injected view model as a ViewModel, and KeyModule maps the same
 * key to a boolean flag.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlternativeSearchViewModel_HiltModules {
  private AlternativeSearchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AlternativeSearchViewModel.class)
    public abstract ViewModel binds(AlternativeSearchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlternativeSearchViewModel.class)
    public static boolean provide() {
      // Constant true, so the entry's presence is the only information it carries.
      return true;
    }
  }
}
