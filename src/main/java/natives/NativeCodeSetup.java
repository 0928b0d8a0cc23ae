/*
 * Probes for the Bitmaps class by name and yields false when the class is missing; passing false
 * to Class.forName loads the class without running its static initialisers.
 */
package natives;

/**
 * Tells whether the native image code (com.facebook.imagepipeline.nativecode) can be used.
 */
public class NativeCodeSetup {
    public static boolean isAvailable() {
        try {
            Class.forName("com.facebook.imagepipeline.nativecode.Bitmaps", false, NativeCodeSetup.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
