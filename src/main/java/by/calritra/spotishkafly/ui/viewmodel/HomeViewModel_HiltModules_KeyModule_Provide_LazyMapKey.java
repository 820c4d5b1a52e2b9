/*
 * Matches the BindsModule key class's name, because both call VMPPBridge.decryptString with 28822
 * during class initialization.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import noxid.fox.sckit.VMPPBridge;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = decryptKeyName();

  private static String decryptKeyName() {
    return VMPPBridge.decryptString(28822);
  }
}
