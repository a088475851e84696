package com.melsaro.diagnostics.client.solution.localization;

import java.awt.Font;

/**
 * This class can be used for localization Java-puzzles, which occur on korean-locale
 * It adds "SansSerif-Bold" font to font
 *
 */
public class LocaleHelper_ko_KR extends LocaleHelper {
    /**
     * Initializer.
     */
    protected void init() {
        // Same font substitution as the Japanese helper: SansSerif at bold weight, applied through
        // the inherited helper.
        generifyFonts("SansSerif", Font.BOLD);
    }
}
