/*
 * Provides the KeyModule map value for CategoryViewModel as a boxed Boolean. The create method
 * returns one shared instance; get and provide both forward to KeyModule.provide, which yields
 * true.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import dagger.internal.Factory;

public final class CategoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CategoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CategoryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Building INSTANCE inside a holder class defers it to the first create call, and class
   * initialization guarantees that happens once.
   */
  private static final class InstanceHolder {
    static final CategoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CategoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
