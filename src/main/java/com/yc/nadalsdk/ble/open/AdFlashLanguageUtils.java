/*
 * Looks the number up as an index into a fixed table of two-letter codes.
 */
package com.yc.nadalsdk.ble.open;

/**
 * Maps the SDK's output language number to the language code the AI agent takes.
 */
public class AdFlashLanguageUtils {
    private static final String[] CODES = {"zh", "en", "ja", "ko", "de", "fr", "es", "it", "ru", "pt"};

    /**
     * Unknown numbers fall back to English.
     */
    public static String getLanguageForAdFlash(int language) {
        // For example, 1 gives "en" and 2 gives "ja", while -1 and 10 lie outside the table.
        return language >= 0 && language < CODES.length ? CODES[language] : "en";
    }
}
