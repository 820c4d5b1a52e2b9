/*
 * Shares its key name with the BindsModule key class, as both pass 28881 to
 * VMPPBridge.decryptString during class initialization.
 */
package by.calritra.spotishkafly.ui.viewmodel;

import noxid.fox.sckit.VMPPBridge;

public final class LyricsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LyricsViewModel keepFieldType;

  public static String lazyClassKeyName = decryptKeyName();

  private static String decryptKeyName() {
    return VMPPBridge.decryptString(28881);
  }
}
