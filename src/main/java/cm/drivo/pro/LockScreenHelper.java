package cm.drivo.pro;

// Appels Android isolés : chargeur de classes et affichage au-dessus de l'écran verrouillé.
public abstract class LockScreenHelper {

    // Chargeur de classes qui cherche d'abord dans le dex donné, puis chez le parent.
    public static dalvik.system.DelegateLastClassLoader createClassLoader(
            ClassLoader parent, String dexPath) {
        // The argument order is reversed from this method's: the dex path comes first, then the
        // parent loader.
        return new dalvik.system.DelegateLastClassLoader(dexPath, parent);
    }

    public static void noop() {}

    public static void enableShowWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
