package com.melsaro.diagnostics.client.solution.localization;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.awt.Font;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

import mercury.picocontainer.Startable;

/**
 * Locale specific adjustments of the user interface. The default helper changes nothing; a
 * locale that needs more has a subclass named <code>LocaleHelper_&lt;language&gt;_&lt;country&gt;</code>
 * in this package, which {@link #getHelperForLocale()} picks for the default locale.
 */
public class LocaleHelper implements SolutionElement, Startable {

    /**
     * The helper class for the default locale: the language and country subclass, else the
     * language subclass, else this class.
     */
    public static Class<? extends LocaleHelper> getHelperForLocale() {
        Locale locale = Locale.getDefault();
        String base = LocaleHelper.class.getName();
        String[] candidates = {base + "_" + locale.getLanguage() + "_" + locale.getCountry(),
                base + "_" + locale.getLanguage()};
        for (String candidate : candidates) {
            try {
                return Class.forName(candidate).asSubclass(LocaleHelper.class);
            }
            catch (ClassNotFoundException e) {
                // no helper for this locale; try the next one
            }
        }
        return LocaleHelper.class;
    }

    /**
     * Initializer; the default locale needs nothing.
     */
    protected void init() {
    }

    /**
     * Replaces every font of the look and feel defaults by the generic font of the same size in
     * the given style.
     *
     * @param genericFontName the font family to use, such as "SansSerif"
     * @param style           the font style, such as {@link Font#BOLD}
     */
    protected void generifyFonts(String genericFontName, int style) {
        UIDefaults defaults = UIManager.getDefaults();
        for (Enumeration keys = defaults.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Font font = defaults.getFont(key);
            if (null != font) {
                defaults.put(key, new Font(genericFontName, style, font.getSize()));
            }
        }
        Loggers.USER_INTERFACE.info("Fonts set to " + genericFontName + " for locale " + Locale.getDefault());
    }

    public void start() {
        init();
    }

    public void stop() {
    }
}
