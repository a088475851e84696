package com.melsaro.diagnostics.client.solution.localization;

import java.awt.Font;

/**
 * This class can be used for localization Java-puzzles, which occur on japan-locale.
 * It adds "SansSerif-Bold" font to font
 *
 */
public class LocaleHelper_ja_JP extends LocaleHelper {
    /**
     * Initializer.
     */
    protected void init() {
        // Swaps the generic SansSerif family in at bold weight for this locale; the mapping itself
        // is done by the inherited helper.
        generifyFonts("SansSerif", Font.BOLD);
    }
}
