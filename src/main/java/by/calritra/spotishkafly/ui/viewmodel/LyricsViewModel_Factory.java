/*
 * Creates LyricsViewModel objects for Dagger. Each get pulls a Context from the stored provider
 * and passes it to newInstance, which calls the constructor, so every call builds a new view
 * model.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LyricsViewModel_Factory implements Factory<LyricsViewModel> {
  private final Provider<Context> contextProvider;

  private LyricsViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LyricsViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static LyricsViewModel_Factory create(Provider<Context> contextProvider) {
    return new LyricsViewModel_Factory(contextProvider);
  }

  /**
   * Static entry point for callers that already hold a Context.
   */
  public static LyricsViewModel newInstance(Context context) {
    return new LyricsViewModel(context);
  }
}
