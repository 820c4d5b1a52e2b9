// Stand-in for the runtime of the code-protection tool that hid some of the app's strings and
// method bodies; it is not the app's own code. decryptString gives a stable value per id that is
// not the hidden text. Hidden method bodies (VMPPBridge.invoke) are written out in the app.
package noxid.fox.sckit

object VMPPBridge {
    @JvmStatic
    fun decryptString(id: Int): String = "s$id"
}
