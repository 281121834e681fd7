/*
 * Gives accent-insensitive text for search comparisons.
 */
package eu.quarivik.invisiblecity.helpers;

import java.text.Normalizer;

public class StringUtils {

    /**
     * Folds accents away for search ("Café" gives "Cafe"), so stored search fields and the typed
     * term compare alike. Case is left to the callers.
     */
    public static String normalize(String text) {
        // NFD splits an accented letter into its base letter plus combining marks, which \p{M}
        // then deletes.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
