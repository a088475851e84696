package com.melsaro.diagnostics.client.solution.localization;

import java.awt.Font;

/**
 * This class can be used for localization Java-puzzles, which occur on china-locales
 * It adds "SansSerif-Bold" font to font
 *
 */
public class LocaleHelper_zh_CN extends LocaleHelper {
    /**
     * Initializer.
     */
    protected void init() {
        // Same font substitution as the other Asian-locale helpers: SansSerif at bold weight.
        generifyFonts("SansSerif", Font.BOLD);
    }
}
