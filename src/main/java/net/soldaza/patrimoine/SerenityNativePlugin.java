/*
 * The app's own Capacitor plugin, registered by MainActivity before the bridge is built. cleanName
 * makes a downloaded file's name safe to show as a title and to use as a file name.
 */
package net.soldaza.patrimoine;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SerenityNative")
public class SerenityNativePlugin extends Plugin {

    /** Used when nothing usable is left of the given name. */
    static final String DEFAULT_NAME = "document";

    /**
     * Trims surrounding blanks, then replaces path separators, characters reserved in file names and
     * control characters with "_"; an empty result, "." or ".." gives DEFAULT_NAME.
     */
    static String cleanName(String name) {
        String clean = name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return clean.isEmpty() || clean.matches("\\.+") ? DEFAULT_NAME : clean;
    }
}
