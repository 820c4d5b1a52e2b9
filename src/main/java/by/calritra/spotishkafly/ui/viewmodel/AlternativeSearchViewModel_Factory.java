/*
 * Builds AlternativeSearchViewModel objects for Dagger. Each get asks the Context provider for a
 * value and hands it to newInstance, which calls the constructor, so every call yields a new view
 * model.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlternativeSearchViewModel_Factory implements Factory<AlternativeSearchViewModel> {
  private final Provider<Context> contextProvider;

  private AlternativeSearchViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlternativeSearchViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static AlternativeSearchViewModel_Factory create(Provider<Context> contextProvider) {
    return new AlternativeSearchViewModel_Factory(contextProvider);
  }

  /**
   * Static path for callers that already have a Context and need no provider.
   */
  public static AlternativeSearchViewModel newInstance(Context context) {
    return new AlternativeSearchViewModel(context);
  }
}
