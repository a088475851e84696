package com.melsaro.diagnostics.common.locale;

import java.awt.Font;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Class that interacts with Locale.
 */
public class LocaleUtil {

  // Ensure that the class can't be instantiated
  private LocaleUtil() {
  }

  /**
   * Creates a Locale object from the given string representation of that locale.
   * The expectation is that the string uses the following format:<br>
   *   {language}[-{country}]<br>
   * Where 'language' and 'country' are the same as passing to the Locale
   * constructor. Country is optional. If not included, only the language will
   * be used in creating the object. Case for 'language' and 'country' parts is
   * insignificant.
   * @param localeString  String representing the locale.
   * @return Created Locale object.
   */
  public static Locale createLocaleFromString(String localeString) {
    // Stays null for a null or empty string.
    Locale result = null;

    if (null != localeString && localeString.length() > 0) {
      // Only the first dash splits, so "zh-CN-x" gives country "CN-X".
      int dashIndex = localeString.indexOf("-");

      // Lowercasing the language and uppercasing the country makes "ZH-cn" and "zh-CN" give the
      // same locale.
      String language = (dashIndex == -1) ?
       localeString.toLowerCase() : localeString.substring(0, dashIndex).toLowerCase();
      // A trailing dash gives an empty country, which still takes the two-argument constructor.
      String country = (dashIndex == -1) ?
       null : localeString.substring(dashIndex + 1).toUpperCase();

      if (null != country) {
        result = new Locale(language, country);
      } else {
        result = new Locale(language);
      }
    }

    return result;
  }

  /**
   * This method will generify all fonts defined as UIManager defaults if the
   * default locale for the Java VM is a CJK locale. If the locale is not a CJK
   * locale, this method does nothing.
   */
  public static void generifyFonts() {
    // Uses the JVM default locale at the time of the call.
    generifyFonts(Locale.getDefault());
  }

  /**
   * This method will generify all fonts defined as UIManager defaults if the
   * passed locale is a CJK locale. If the locale is not a CJK locale, this
   * method does nothing.
   * @param locale Locale for which fonts to generify.
   */
  public static void generifyFonts(Locale locale) {
    // Throws IllegalArgumentException for a null locale.
    FontGenerifier generifier = new FontGenerifier(locale);

    generifier.generifyFonts();
  }

  /**
   * Class that is responsible for genifying fonts if necessary.
   */
  private static class FontGenerifier {
    /**
     * An entry with an empty country matches its language in any country; an entry with a country
     * matches only that exact pair.
     */
    private static final Locale[] REQUIRED_LOCALES  =
      {
          Locale.CHINA,
          new Locale("zh", "SG"),
          Locale.KOREAN,
          Locale.JAPANESE
      };

    private final Locale locale;

    /**
     * Ctor.
     * @param locale    Locale for which genification is done.
     */
    public FontGenerifier(Locale locale) {
      if (null == locale) {
        throw new IllegalArgumentException("Null locale passed");
      }
      this.locale = locale;
    }

    /**
     * Performs the fonts genification if necessary.
     */
    public void generifyFonts() {
      if (isNeeded()) {
        // Sets every default font to SansSerif at the original style and one point larger.
        generifyFonts("SansSerif", 1);
      }
    }

    /**
     * Checks whether the fonts should be genified for the locale passed in the
     * ctor.
     * @return true if needed; otherwise false.
     */
    private boolean isNeeded() {
      for (Locale currLocale : REQUIRED_LOCALES) {
        // Language codes are compared exactly, so a locale from createLocaleFromString already
        // matches by case.
        if (currLocale.getLanguage().equals(locale.getLanguage())) {
          String currCountry = currLocale.getCountry();

          // Example: zh_TW matches neither CHINA nor zh_SG, so it is not generified, while ko_KR
          // matches KOREAN.
          if ("".equals(currCountry) ||
              locale.getCountry().equals(currCountry)) {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Actually performs fonts generification. The general logic is as follows:
     * 1) Iterate over all UIDefaults keys.
     * 2) Get Font objects for all found keys.
     * 3) For each of the founds create a new Font object with same style as the
     * actual one and the 'genericFontName' name. The new font size will be the
     * size of the original font plus fontSizeOffset (1 point).
     * 4) Replace the value for the resource UIDefaults key with the new font.
     * @param genericFontName Name of the font that will replace the
     * UIDefaults default font.
     * @param fontSizeOffset Font size offset.
     */
    private void generifyFonts(String genericFontName, int fontSizeOffset) {
      // Changes the shared UIManager defaults, so only components created after the call pick up
      // the new fonts.
      UIDefaults defaults = UIManager.getDefaults();

      for (Enumeration iterator = defaults.keys(); iterator.hasMoreElements(); ) {
        Object resourceKey = iterator.nextElement();
        // Keys whose values are not fonts give null and are left unchanged.
        Font resourceFont = defaults.getFont(resourceKey);

        if (null != resourceFont) {
          Font genericFont = new Font(genericFontName,
                                      resourceFont.getStyle(),
                                      resourceFont.getSize() + fontSizeOffset);

          // Putting new values for existing keys while walking the keys; each call adds one point
          // again, so repeated calls keep growing the fonts.
          defaults.put(resourceKey, genericFont);
        }
      }
    }
  }

}
