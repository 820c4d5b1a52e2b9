/*
 * Keeps a key name string obtained from VMPPBridge.decryptString with a fixed number at class
 * initialization.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import noxid.fox.sckit.VMPPBridge;

public final class ArtistViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ArtistViewModel keepFieldType;

  public static String lazyClassKeyName = decryptKeyName();

  private static String decryptKeyName() {
    return VMPPBridge.decryptString(28759);
  }
}
