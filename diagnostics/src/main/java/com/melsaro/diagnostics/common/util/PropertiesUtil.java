/*
 * Holds a map of string settings and reads them back as typed values (int, long, double, boolean,
 * lists, enums, sizes, timestamps and durations), falling back to the caller's default when a key
 * is absent or malformed and warning through the logger. Every plain getter reads the raw string
 * through resolvingChain, which looks only at the instance's own map. The composite
 * variableResolver, which also consults JVM system properties and environment variables, is used
 * only when ${...} references are expanded. Getters without the _nolog suffix pass values that
 * differ from the default to a NonDefaultListener; the _nolog forms read without sending notices.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

public class PropertiesUtil
  implements Cloneable
{
  /**
   * Initialized before any constructor body runs, so putAllProperties in the constructor already
   * has a map; an override of createProperties therefore runs before a subclass's own fields are
   * set and must not rely on them.
   */
  protected Properties _props = createProperties();
  /**
   * Same category string that the constructors pass literally to LogFactory.getLog.
   */
  protected static final String UTIL_CAT = "com.melsaro.opal.util";
  /**
   * Stateless and shared by all instances; it is also the fallback when resolveVariables is given
   * a null resolver.
   */
  private static final SystemResolver systemResolver = new SystemResolver();
  /**
   * Names currently being expanded on the calling thread; resolveVariables adds a name before
   * expanding its value and removes it in a finally block, so the set is empty again between
   * top-level calls.
   */
  private static final ThreadLocal<Set<String>> expandingVariables = new ThreadLocal<Set<String>>()
  {
    protected Set<String> initialValue()
    {
      return new HashSet<String>();
    }
  };
  /**
   * Looks in the own map, then system properties, then environment variables; used only for ${...}
   * expansion.
   */
  private IResolver variableResolver;
  /**
   * Own map only; every plain getter and getPropertiesForPrefix read through it, so system
   * properties and environment variables never satisfy a plain lookup.
   */
  protected IResolver resolvingChain;
  protected Logger logger;
  /**
   * Receives a notice for getter results that differ from their default; several getters skip the
   * comparison entirely when this is NO_LISTENER.
   */
  private final NonDefaultListener logNonDefaultAccesses;
  /**
   * Discards every notice; getters compare against it by identity to skip work when no listener
   * was supplied.
   */
  protected static final NonDefaultListener NO_LISTENER = new NonDefaultListener()
  {
    public final void logNonDefaultNotice(String key, Object ret, boolean isOverriding)
    {
    }
  };

  /**
   * All constructors chain to the four-argument one; those given no listener use NO_LISTENER, and
   * those given neither a Logger nor a LogFactory create a DefaultLogFactory.
   */
  public PropertiesUtil()
  {
    this(new DefaultLogFactory());
  }

  public PropertiesUtil(NonDefaultListener logNonDefaultAccesses)
  {
    this(null, new DefaultLogFactory().getLog("com.melsaro.opal.util"), logNonDefaultAccesses);
  }

  public PropertiesUtil(LogFactory logFactory)
  {
    this(null, logFactory);
  }

  public PropertiesUtil(LogFactory logFactory, NonDefaultListener logNonDefault)
  {
    this(null, logFactory, logNonDefault);
  }

  protected PropertiesUtil(Logger logger, NonDefaultListener logNonDefault)
  {
    this(null, logger, logNonDefault);
  }

  public PropertiesUtil(Logger logger)
  {
    this(null, logger);
  }

  public PropertiesUtil(Properties properties, LogFactory logFactory, NonDefaultListener logNonDefault)
  {
    this(properties, logFactory.getLog("com.melsaro.opal.util"), logNonDefault);
  }

  public PropertiesUtil(Properties properties, LogFactory logFactory)
  {
    this(properties, logFactory.getLog("com.melsaro.opal.util"), NO_LISTENER);
  }

  public PropertiesUtil(Properties properties, Logger logger)
  {
    this(properties, logger, NO_LISTENER);
  }

  public PropertiesUtil(Properties properties)
  {
    this(properties, new DefaultLogFactory(), NO_LISTENER);
  }

  /**
   * Copies the given entries (null means start empty) before building resolvers; a non-String key
   * or value aborts construction with IllegalArgumentException.
   */
  public PropertiesUtil(Properties properties, Logger logger, NonDefaultListener logNonDefaultAccesses)
  {
    putAllProperties(properties);
    this.logger = logger;
    this.logNonDefaultAccesses = logNonDefaultAccesses;
    setResolvers();
  }

  /**
   * Creates a fresh PropertiesUtilResolver bound to this instance and places it first in the
   * composite, ahead of system properties and environment variables.
   */
  protected void setResolvers()
  {
    PropertiesUtilResolver thisResolver = new PropertiesUtilResolver();
    this.variableResolver = new CompositeResolver(new IResolver[] { thisResolver, systemResolver, new EnvironmentResolver() });
    this.resolvingChain = thisResolver;
  }

  /**
   * Hook for the backing map; the default trims String values on put.
   */
  protected Properties createProperties()
  {
    return new TrimmedProperties();
  }

  /**
   * Iterates keys(), which on Properties covers only the table itself and not a defaults list.
   * Entries copied before a non-String key or value is met stay in place when the
   * IllegalArgumentException is thrown.
   */
  public void putAllProperties(Properties properties)
  {
    if (properties != null)
    {
      Enumeration e = properties.keys();
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        Object value = properties.get(key);
        if ((key instanceof String) && (value instanceof String))
          this._props.put(key, value);
        else
          throw new IllegalArgumentException("PropertiesUtil accepts only Strings");
      }
    }
  }

  protected boolean updateResolvers() {
    return false;
  }

  /**
   * Replaces only the logger; the listener is final and keeps its constructed value.
   */
  public void setLogFactory(LogFactory logFactory)
  {
    this.logger = logFactory.getLog("com.melsaro.opal.util");
  }

  /**
   * Object.clone copies fields shallowly, so the map is copied explicitly while the logger and
   * listener remain shared with the original.
   */
  public Object clone()
  {
    try
    {
      PropertiesUtil ret = (PropertiesUtil)super.clone();
      ret._props = ((Properties)this._props.clone());

      // Without this, the clone's PropertiesUtilResolver would still belong to the original
      // instance, and every lookup on the clone would read the original's map.
      ret.setResolvers();
      return ret;
    }
    catch (CloneNotSupportedException cnse) {
      throw new RuntimeException(cnse);
    }
  }

  /**
   * Stores the list joined by StringHelper and trimmed like any other put; returns the previous
   * value of the key, or null.
   */
  public String putList(Object key, List<String> list)
  {
    String value = StringHelper.listToDelimitedString(list);
    return (String)this._props.put(key, value);
  }

  public String[] getPropertyList(String key, String[] def)
  {
    return getPropertyList(key, def, ",");
  }

  /**
   * Reads without a notice, then reports once if the split result differs element-wise from def;
   * an absent key returns def itself and so never reports.
   */
  public String[] getPropertyList(String key, String[] def, String delimiter)
  {
    String[] vals = getPropertyList_nolog(key, def, delimiter);
    if (!Arrays.equals(def, vals))
      logNonDefaultNotice(key, Array_toString(vals), true);
    return vals;
  }

  /**
   * An absent key returns def unchanged, possibly null; otherwise StringHelper splits the raw
   * value on delimiter.
   */
  public String[] getPropertyList_nolog(String key, String[] def, String delimiter)
  {
    String val = getProperty_nolog(key, null);
    if (val == null)
      return def;
    return StringHelper.tokenizeString(val, delimiter);
  }

  public int[] getPropertyList(String key, int[] def)
  {
    return getPropertyList(key, def, ",");
  }

  /**
   * Example: value "1,2,4" with def {1,2,3} parses to {1,2,4}; the third element differs, so one
   * notice is sent with "[1, 2, 4]". An element that fails to parse becomes 0 after a warning and
   * takes no part in the comparison. With a null def nothing is reported, but the parsed array is
   * still returned.
   */
  public int[] getPropertyList(String key, int[] def, String delimiter)
  {
    String val = getProperty_nolog(key, null);
    if (null == val)
      return def;
    String[] vals = StringHelper.tokenizeString(val, delimiter);

    int[] ret = new int[vals.length];

    // A null def or a length mismatch counts as different before any element is compared.
    boolean isDifferent = (def == null) || (ret.length != def.length);

    for (int i = 0; i < vals.length; i++)
      try {
        ret[i] = Integer.parseInt(vals[i]);
        if ((!isDifferent) && (ret[i] != def[i]))
          isDifferent = true;
      }
      catch (NumberFormatException nfe) {
        this.logger.warning("Malformed property value [" + val + "] for key '" + key + "'", nfe);
        ret[i] = 0;
      }
    if ((isDifferent) && (def != null))
      logNonDefaultNotice(key, Array_toString(ret), true);
    return ret;
  }

  /**
   * An absent key yields an empty set, and repeated entries collapse into one.
   */
  public Set<String> getPropertySet(String key)
  {
    return new HashSet(Arrays.asList(getPropertyList(key, new String[0])));
  }

  /**
   * Goes through resolvingChain, so only this instance's own keys are returned, each with the
   * prefix stripped; for example, prefix "db." turns "db.url" into "url".
   */
  public Properties getPropertiesForPrefix(String prefix)
  {
    Properties matchingProps = new Properties();
    this.resolvingChain.getValuesForPrefix(prefix, matchingProps);
    return matchingProps;
  }

  /**
   * Renders null as "null" and each element with String.valueOf, so {"a", null} becomes "[a,
   * null]".
   */
  public static String Array_toString(Object[] a)
  {
    if (a == null)
      return "null";
    if (a.length == 0)
      return "[]";
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < a.length; i++) {
      if (i == 0)
        buf.append('[');
      else {
        buf.append(", ");
      }
      buf.append(String.valueOf(a[i]));
    }
    buf.append("]");
    return buf.toString();
  }

  /**
   * Same layout for ints: {1, 2} becomes "[1, 2]", and an empty array becomes "[]".
   */
  public static String Array_toString(int[] a)
  {
    if (a == null)
      return "null";
    if (a.length == 0)
      return "[]";
    StringBuffer buf = new StringBuffer();
    buf.append('[');
    buf.append(a[0]);
    for (int i = 1; i < a.length; i++) {
      buf.append(", ");
      buf.append(a[i]);
    }
    buf.append("]");
    return buf.toString();
  }

  /**
   * Final so subclasses cannot bypass the listener; isOverriding is passed through unchanged.
   */
  protected final void logNonDefaultNotice(String key, Object ret, boolean isOverriding)
  {
    this.logNonDefaultAccesses.logNonDefaultNotice(key, ret, isOverriding);
  }

  /**
   * The raw value is split by StringHelper.delimitedStringToList, which takes no caller-chosen
   * delimiter, and the result is compared with def through List.equals; a parsed list with a null
   * def therefore always reports.
   */
  public List<String> getPropertyArrayList(String key, List<String> def)
  {
    List returnValue = null;
    String val = getProperty_nolog(key, null);
    if (val != null)
      returnValue = StringHelper.delimitedStringToList(val);
    if (returnValue == null)
      returnValue = def;
    else if (!returnValue.equals(def))
      logNonDefaultNotice(key, returnValue, true);
    return returnValue;
  }

  /**
   * possible_values must be non-null, and matching uses List.contains, so it is case-sensitive.
   * The default is not checked against the list: when the key is absent it becomes actual, and if
   * it is not listed a warning is logged and it is returned anyway.
   */
  public String getPropertyEnum(String key, String[] possible_values, String defaultValue)
  {
    String actual = getProperty_nolog(key, defaultValue);

    List possibleList = Arrays.asList(possible_values);

    if (possibleList.contains(actual)) {
      if ((this.logNonDefaultAccesses != NO_LISTENER) && (!StringHelper.isEqualish(actual, defaultValue))) {
        logNonDefaultNotice(key, actual, true);
      }
      return actual;
    }

    this.logger.warning("Malformed property value [" + actual + "] for key '" + key + "' (must be one of " + possibleList + " ) using default of " + defaultValue);

    return defaultValue;
  }

  /**
   * Returns defaultValue only when the key is absent from the own map; an empty stored string is
   * returned as is.
   */
  public String getProperty_nolog(String key, String defaultValue)
  {
    String val = getProperty_nolog(key);
    return val == null ? defaultValue : val;
  }

  /**
   * The value is a letter prefix naming the unit, followed by the rest. "T" plus a date gives that
   * absolute instant, while "d", "h", "m" or "s" plus a signed integer shifts the current time by
   * that many units; all units are case-insensitive. For example, "h2" returns now plus 7,200,000
   * ms and "d-1" returns now minus 86,400,000 ms. Any failure logs a warning and returns def.
   */
  public long getTimestampProperty(String key, long def)
  {
    String val = getProperty_nolog(key, null);
    if ((val == null) || (val.length() == 0)) {
      return def;
    }
    int start = 0;
    int length = val.length();
    // Scans the leading letters; a value made only of letters has no number part and returns def
    // without a warning.
    while ((start < length) && (Character.isLetter(val.charAt(start)))) {
      start++;
    }
    if (start >= length) {
      return def;
    }
    String units = val.substring(0, start);
    String number = val.substring(start);

    // A value starting with a non-letter, such as "15", has no unit and is rejected.
    if (units.length() == 0) {
      this.logger.warning("Unknown timestamp units [" + units + "] for key '" + key + "' using default of " + def);

      return def;
    }
    try
    {
      long ret = 0L;
      if (units.equalsIgnoreCase("T"))
      {
        Date date = null;
        DateFormat defaultFormat = null;
        DateFormat otherFormat = null;
        try
        {
          // First parsed with the locale's long date and long time style in the default time zone;
          // the ParseException is swallowed so that the fixed pattern gets its turn.
          defaultFormat = getDateTimeInstance();
          date = defaultFormat.parse(number);
        }
        catch (ParseException pe) {
        }
        // If the locale's long date-time format fails, the fixed pattern "yyyyMMddHH:mm" is tried
        // next. Its "HH" is the 0-23 hour field.
        if (null == date) {
          try {
            otherFormat = getSimpleDateFormat("yyyyMMddHH:mm");
            date = otherFormat.parse(number);
          }
          catch (ParseException pe) {
            this.logger.warning("Unknown date format [" + number + "] for key '" + key + "' using default of " + def);

            return def;
          }
        }
        // Absolute epoch milliseconds; the current time plays no part in the T form.
        ret = date.getTime();
      }
      else {
        // A number part such as "12x" throws NumberFormatException, which the outer catch turns
        // into a warning and def.
        ret = Long.parseLong(number);
        if (units.equalsIgnoreCase("d"))
          ret = System.currentTimeMillis() + ret * 86400000L;
        else if (units.equalsIgnoreCase("h"))
          ret = System.currentTimeMillis() + ret *  3600000L;
        else if (units.equalsIgnoreCase("m"))
          ret = System.currentTimeMillis() + ret *    60000L;
        else if (units.equalsIgnoreCase("s"))
          ret = System.currentTimeMillis() + ret *     1000L;
        else {
          this.logger.warning("Unknown time units [" + units + "] for key '" + key + "' using default of " + def);

          return def;
        }
      }

      if (ret != def) {
        logNonDefaultNotice(key, new Long(ret), true);
      }
      return ret;
    }
    catch (NumberFormatException nfe) {
      this.logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);

      return def;
    }
  }

  /**
   * Reads through getProperty, so a present value is reported to the listener even when it is
   * later rejected. Leading digits and minus signs form the number, and the remaining text must be
   * exactly "K", "M" or "G" (case-sensitive), which selects a SizeConverter multiplier; for
   * example, "10K" returns 10 times CONV_KB. Any other suffix, or an unparsable number such as
   * "1-2", logs a warning and returns def.
   */
  public long getSizeProperty(String key, long def)
  {
    String prop = getProperty(key);
    if (null == prop) {
      return def;
    }
    long l;
    long multiplier;
    StringBuffer digits = new StringBuffer();
    int i = 0;
    for (i = 0; i < prop.length(); i++) {
      char c = prop.charAt(i);
      if ((c != '-') && (!Character.isDigit(c))) {
        break;
      }
      digits.append(c);
    }
    String modifier = prop.substring(i);
    try {
      l = Long.parseLong(digits.toString());
      multiplier = 1L;
      if ("K".equals(modifier))
        multiplier = SizeConverter.CONV_KB;
      else if ("M".equals(modifier))
        multiplier = SizeConverter.CONV_MB;
      else if ("G".equals(modifier))
        multiplier = SizeConverter.CONV_GB;
      else {
        this.logger.warning("invalid size modifier value specified: property: " + key + " value: " + prop + ". Default value will be used: " + def);

        return def;
      }
    }
    catch (NumberFormatException nfe) {
      this.logger.warning("invalid size modifier value specified: property: " + key + " value: " + prop + ". Default value will be used: " + def);

      return def;
    }

    return l * multiplier;
  }

  /**
   * Overridable hook that creates a new formatter for the default locale on each call, so no
   * formatter instance is shared between callers.
   */
  protected DateFormat getDateTimeInstance()
  {
    return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
  }

  /**
   * Overridable hook; it also creates a new instance on each call.
   */
  protected SimpleDateFormat getSimpleDateFormat(String fmt) {
    return new SimpleDateFormat(fmt);
  }

  /**
   * Parsing is delegated to TimeDurationConverter; its ParseException message is logged with the
   * key, and def is kept.
   */
  public long getTimeDurationProperty_nolog(String key, long def)
  {
    long ret = def;
    String value = getProperty_nolog(key, null);
    if (null != value)
    {
      try {
        ret = TimeDurationConverter.getTimeInLongMillis(value);
      }
      catch (ParseException ex) {
        this.logger.warning(ex.getMessage() + " for key '" + key + "' using default of " + def);
      }

    }

    return ret;
  }

  /**
   * Reports only when the parsed duration differs from def, so an explicit value equal to the
   * default produces no notice.
   */
  public long getTimeDurationProperty(String key, long def)
  {
    long ret = getTimeDurationProperty_nolog(key, def);
    if (ret != def) {
      logNonDefaultNotice(key, new Long(ret), true);
    }
    return ret;
  }

  /**
   * Parses first without a notice, then reports the boxed value only if it differs from def; a
   * malformed value has already fallen back to def and so never reports. The long, boolean and
   * double forms below follow the same pattern.
   */
  public int getProperty(String key, int def)
  {
    int ret = getProperty_nolog(key, def);
    if (ret != def) {
      logNonDefaultNotice(key, new Integer(ret), true);
    }
    return ret;
  }

  /**
   * An absent key returns def silently; a present value that Integer.parseInt rejects, including
   * an empty string, logs a warning and returns def.
   */
  public int getProperty_nolog(String key, int def)
  {
    String val = getProperty_nolog(key, null);
    if (val == null) {
      return def;
    }
    try {
      return Integer.parseInt(val);
    }
    catch (NumberFormatException nfe) {
      this.logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
    }

    return def;
  }

  public long getProperty_nolog(String key, long def)
  {
    String val = getProperty_nolog(key, null);
    if (val == null) {
      return def;
    }
    try {
      return Long.parseLong(val);
    }
    catch (NumberFormatException nfe) {
      this.logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
    }

    return def;
  }

  public long getProperty(String key, long def)
  {
    long ret = getProperty_nolog(key, def);
    if (ret != def) {
      logNonDefaultNotice(key, new Long(ret), true);
    }
    return ret;
  }

  /**
   * Boolean.valueOf yields true only for "true" in any letter case; any other text, such as "yes"
   * or "1", yields false rather than def.
   */
  public boolean getProperty_nolog(String key, boolean def)
  {
    String val = getProperty_nolog(key, null);
    if (val == null) {
      return def;
    }
    try {
      return Boolean.valueOf(val).booleanValue();
    }
    catch (NumberFormatException nfe) {
      this.logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
    }

    return def;
  }

  /**
   * The notice carries the String form "true" or "false", unlike the numeric getters, which pass
   * boxed numbers.
   */
  public boolean getProperty(String key, boolean def)
  {
    boolean ret = getProperty_nolog(key, def);
    if (ret != def) {
      logNonDefaultNotice(key, new Boolean(ret).toString(), true);
    }
    return ret;
  }

  /**
   * Double.parseDouble also accepts forms such as "1e3" and "NaN"; a NaN result never equals def,
   * so getProperty(String, double) always reports it.
   */
  public double getProperty_nolog(String key, double def)
  {
    String val = getProperty_nolog(key, null);
    if (val == null) {
      return def;
    }
    try {
      return Double.parseDouble(val);
    }
    catch (NumberFormatException nfe) {
      this.logger.warning("Malformed property value [" + val + "] for key '" + key + "' -> using default of " + def, nfe);
    }

    return def;
  }

  public double getProperty(String key, double def)
  {
    double ret = getProperty_nolog(key, def);
    if (ret != def) {
      logNonDefaultNotice(key, new Double(ret), true);
    }
    return ret;
  }

  /**
   * A notice requires an installed listener and a value that StringHelper.isEqualish does not
   * consider equal to the default; isOverriding is true only when a non-null default was supplied.
   */
  public String getProperty(String key, String defaultValue)
  {
    String ret = getProperty_nolog(key, defaultValue);
    if ((this.logNonDefaultAccesses != NO_LISTENER) && (!StringHelper.isEqualish(defaultValue, ret))) {
      logNonDefaultNotice(key, ret, defaultValue != null);
    }
    return ret;
  }

  /**
   * With no default, any non-empty value is reported with isOverriding false, even without a
   * listener, in which case NO_LISTENER discards the notice.
   */
  public String getProperty(String key)
  {
    String ret = getProperty_nolog(key);
    if ((ret != null) && (ret.length() != 0)) {
      logNonDefaultNotice(key, ret, false);
    }
    return ret;
  }

  /**
   * Raw value from the own map, with no notice and no ${...} expansion.
   */
  public String get(String key) {
    return getProperty_nolog(key);
  }

  /**
   * Every getter in this class funnels its raw read through here.
   */
  public String getProperty_nolog(String key)
  {
    return this.resolvingChain.getValue(key);
  }

  /**
   * Writes one "[key,value]" line per own key; values go through the same lookup as the getters,
   * so they appear trimmed and unexpanded.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (Object key : this._props.keySet()) {
      sb.append("[");
      sb.append(key.toString());
      sb.append(",");
      sb.append(getProperty_nolog(key.toString()));
      sb.append("]");
      sb.append("\n");
    }
    return sb.toString();
  }

  /**
   * An absent key with a null def reaches resolveVariables as null and comes back as "", so this
   * method never returns null. The notice compares the expanded value, not the raw one, with def.
   */
  protected String getResolvedProperty(String key, String def, IResolver resolver)
  {
    String value = getProperty_nolog(key, def);

    value = resolveVariables(value, resolver);
    if ((this.logNonDefaultAccesses != NO_LISTENER) && (!StringHelper.isEqualish(def, value)))
    {
      logNonDefaultNotice(key, value, def != null);
    }
    return value;
  }

  /**
   * Expands with the composite resolver, so ${...} names are looked up in this instance first,
   * then in system properties, then in environment variables.
   */
  public String getResolvedProperty(String key, String def)
  {
    return getResolvedProperty(key, def, this.variableResolver);
  }

  /**
   * Reads the raw value through getProperty, which may already report it, before expansion; the
   * expanded text then goes through Boolean.valueOf, so "${flag}" with flag=TRUE returns true. An
   * absent key returns def.
   */
  public boolean getResolvedProperty(String key, boolean def)
  {
    String val = getProperty(key, null);
    if (val == null)
      return def;
    try
    {
      val = resolveVariables(val);
      return Boolean.valueOf(val).booleanValue();
    }
    catch (NumberFormatException nfe) {
      this.logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
    }

    return def;
  }

  // Expands ${name}, ${a==b?x:y}, ${a!=b?x:y} and ${key:jsonPath} references, including nested ones.
  protected String resolveVariables(String valueToResolve, char beginChar, char endChar, IResolver resolver)
  {
    // The opening delimiter is "$" followed by beginChar, and the closing one is endChar; the
    // public forms use "${" and "}".
    String beginVariableDelim = new StringBuffer("$").append(beginChar).toString();
    String endVariableDelim = new StringBuffer().append(endChar).toString();
    boolean resolveVariables = true;
    int lastVarStart = 0;

    // Null input is treated as empty, and a null resolver falls back to system properties only.
    if (null == valueToResolve) {
      valueToResolve = "";
    }
    if (null == resolver) {
      resolver = systemResolver;
    }
    // Each pass finds the next opening at or after lastVarStart, locates its matching close,
    // substitutes the expansion and rescans from the same position.
    while (resolveVariables)
    {
      int varStart;
      if ((varStart = valueToResolve.indexOf(beginVariableDelim, lastVarStart)) < 0) {
        resolveVariables = false;
      }
      else
      {
        // Counts openings against closes to find the matching close: lefts starts at 1 for the
        // opening already found, and searching from varStart + 1 skips that opening's own "$". For
        // "${a${b}c}", an inner opening comes before the first close, so lefts rises to 2; the
        // first close brings it to 1 and the final close to 0, which makes varEnd the last index.
        int varEnd = varStart;
        int start = varStart + 1;
        boolean matchedParen = false;
        int lefts = 1;
        while (!matchedParen) {
          int left = valueToResolve.indexOf(beginVariableDelim, start);
          int right = valueToResolve.indexOf(endVariableDelim, start);
          // An inner opening that comes before the next close is counted first; clearing right
          // sends control to the left branch.
          if ((left >= 0) && (right >= 0) && (left < right))
          {
            right = -1;
          }
          if (right >= 0)
          {
            if (--lefts == 0) {
              varEnd = right;
              matchedParen = true;
            }
            start = right + 1;
          } else if (left >= 0) {
            start = left + 1;
            lefts++;
          } else {
            // No close remains, so varEnd stays at varStart and the unmatched opening is stepped
            // over below and left in the text.
            matchedParen = true;
          }

        }

        if (varEnd > varStart)
        {
          // Text between "${" and its matching close, still holding any nested references.
          String var = valueToResolve.substring(varStart + 2, varEnd);
          String varValue = "";
          int pos;
          // A "?" after the first character makes the reference a conditional; this check comes
          // before the JSON form, so such a name is never looked up directly.
          if ((pos = var.indexOf("?")) > 0)
          {
            // Example: ${${os}==linux?a:b} with os=Linux splits into expr "${os}==linux" and
            // results "a:b"; both sides of "==" are expanded and compared ignoring case, so "a" is
            // chosen.
            String expr = var.substring(0, pos);
            String exprResults = var.substring(pos + 1);
            boolean test = false;
            if ((pos = expr.indexOf("==")) > 0) {
              test = true;
            }
            else {
              pos = expr.indexOf("!=");
              if (pos > 0) {
                test = false;
              }

            }

            // With neither "==" nor "!=" after the first character, or with no ":" in the results,
            // the reference expands to an empty string.
            if (pos > 0)
            {
              String exprLeft = expr.substring(0, pos);
              String exprLeftValue = resolveVariables(exprLeft, beginChar, endChar, resolver);
              String exprRight = resolveVariables(expr.substring(pos + 2), beginChar, endChar, resolver);
              // For "!=" the test starts false, so a mismatch makes it true; for "==" a match
              // does.
              if (((exprLeftValue.equalsIgnoreCase(exprRight)) && (test)) || ((exprLeftValue.equalsIgnoreCase(exprRight) == false) && (test == false)))
              {
                test = true;
              }
              else
              {
                test = false;
              }
              if ((pos = exprResults.indexOf(":")) > 0)
              {
                if (test)
                  varValue = exprResults.substring(0, pos);
                else {
                  varValue = exprResults.substring(pos + 1);
                }
                // The chosen branch is itself expanded, so branches may contain references.
                varValue = resolveVariables(varValue, beginChar, endChar, resolver);
              }
            }

          }
          else if ((pos = var.indexOf(":")) > 0) {
            // The ${key:path} form takes the key's raw value from the resolver without expansion,
            // parses it as JSON and extracts the path component with JsonHelper; any exception
            // prints to standard error and yields an empty string.
            String component = var.substring(pos + 1);
            String key = var.substring(0, pos);
            String packedJson = resolver.getValue(key);
            try {
              Object jsonValue = JsonHelper.parse(packedJson);
              Object result = JsonHelper.extractComponentByPath(jsonValue, component);
              varValue = result.toString();
            } catch (Exception e) {
              System.err.println("Failed to evaluate " + beginVariableDelim + var + endVariableDelim + ": " + e.getMessage());
              varValue = "";
            }
          }
          else {
            // A name that no resolver knows expands to an empty string.
            varValue = resolver.getValue(var);
            if (varValue == null) {
              varValue = "";
            }

            // Resolving the looked-up value here expands chained references such as a=${b}, b=x.
            // A name already being expanded on this thread expands to "", so cycles end.
            Set<String> expanding = expandingVariables.get();
            if (!expanding.add(var)) {
              varValue = "";
            } else {
              try {
                varValue = resolveVariables(varValue, beginChar, endChar, resolver);
              } finally {
                // Removing in finally keeps the set correct even when a nested expansion throws.
                expanding.remove(var);
              }
            }
          }

          // If the value still contains this very reference literally, its first occurrence is cut
          // out; the length var.length() + 3 matches the two-character "${" plus the one-character
          // "}".
          int recursiveVarPos = varValue.indexOf(beginVariableDelim + var + endVariableDelim);
          if (recursiveVarPos >= 0) {
            varValue = new StringBuffer(varValue).delete(recursiveVarPos, recursiveVarPos + var.length() + 3).toString();
          }

          // Splices the expansion in place of the reference; setting lastVarStart to varStart
          // rescans the inserted text, so references produced by a conditional or a JSON value are
          // expanded too.
          StringBuffer buf = new StringBuffer();
          if (varStart > 0)
            buf.append(valueToResolve.substring(0, varStart));
          buf.append(varValue);
          buf.append(valueToResolve.substring(varEnd + 1));
          valueToResolve = buf.toString();
          lastVarStart = varStart;
        }
        else
        {
          // Skips only the "$", so later references in the same string are still found.
          lastVarStart = varStart + 1;
        }
      }
    }
    return valueToResolve;
  }

  public String resolveVariables(String command)
  {
    return resolveVariables(command, '{', '}', this.variableResolver);
  }

  protected String resolveVariables(String command, IResolver resolver) {
    return resolveVariables(command, '{', '}', resolver);
  }

  /**
   * Uses defaultSet's value as the baseline for the notice but not as the result when this set
   * lacks the key. Example with def 5 and defaultSet holding 7: if this set has no value,
   * getProperty returns 7 without a notice and the final read returns 5; if this set holds 9, a
   * notice is sent and 9 is returned. A null defaultSet, or this same instance, behaves like the
   * two-argument form.
   */
  public int getProperty(String name, int def, PropertiesUtil defaultSet)
  {
    int newdef = def;
    if ((defaultSet != null) && (defaultSet != this)) {
      newdef = defaultSet.getProperty_nolog(name, def);
    }
    int rc = getProperty(name, newdef);
    if ((rc == newdef) && (newdef != def)) {
      return getProperty_nolog(name, def);
    }
    return rc;
  }

  /**
   * Follows the same steps as the int form, for booleans.
   */
  public boolean getProperty(String name, boolean def, PropertiesUtil defaultSet)
  {
    boolean newdef = def;
    if ((defaultSet != null) && (defaultSet != this)) {
      newdef = defaultSet.getProperty_nolog(name, def);
    }
    boolean rc = getProperty(name, newdef);
    if ((rc == newdef) && (newdef != def)) {
      return getProperty_nolog(name, def);
    }
    return rc;
  }

  /**
   * Follows the same steps as the int form, except that rc == newdef compares String references,
   * so the re-read happens only when the default object itself came back.
   */
  public String getProperty(String name, String def, PropertiesUtil defaultSet)
  {
    String newdef = def;
    if ((defaultSet != null) && (defaultSet != this)) {
      newdef = defaultSet.getProperty_nolog(name, def);
    }
    String rc = getProperty(name, newdef);
    if ((rc == newdef) && (newdef != def)) {
      return getProperty_nolog(name, def);
    }
    return rc;
  }

  /**
   * Follows the same steps as the int form, reading durations with TimeDurationConverter.
   */
  public long getTimeDurationProperty(String name, long def, PropertiesUtil defaultSet)
  {
    long newdef = def;
    if ((defaultSet != null) && (defaultSet != this)) {
      newdef = defaultSet.getTimeDurationProperty_nolog(name, def);
    }
    long rc = getTimeDurationProperty(name, newdef);
    if ((rc == newdef) && (newdef != def)) {
      return getTimeDurationProperty_nolog(name, def);
    }
    return rc;
  }

  /**
   * Enumerates own keys only; system properties and environment variables never appear.
   */
  public Enumeration ownPropertyNames() {
    return this._props.propertyNames();
  }

  /**
   * The key, value and entry views are backed by the own map, so removing through them changes
   * this instance.
   */
  public Set ownKeySet() {
    return this._props.keySet();
  }

  public Collection ownValues() {
    return this._props.values();
  }

  public Set<Map.Entry<Object, Object>> ownEntrySet() {
    return this._props.entrySet();
  }

  /**
   * A copy of the table, so later changes to it do not reach this instance.
   */
  public Properties asProperties() {
    return (Properties)this._props.clone();
  }

  public int ownSize() {
    return this._props.size();
  }

  /**
   * Reads JVM system properties live on each call; getValuesForPrefix strips the prefix from each
   * matching key.
   */
  private static class SystemResolver implements IResolver
  {
    public String getValue(String property) {
      return System.getProperty(property);
    }

    public void getValuesForPrefix(String prefix, Properties matchingProps) {
      Enumeration keys = System.getProperties().keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        if (key.startsWith(prefix))
          matchingProps.put(key.substring(prefix.length()), System.getProperty(key));
      }
    }
  }

  /**
   * Resolves environment variables, with the name "HOSTNAME" in any letter case handled separately
   * so that it can be answered on Windows and on Unix-like systems.
   */
  public static class EnvironmentResolver implements IResolver
  {
    public String getValue(String property)
    {
		String retVal = null;
		// On Windows it tries COMPUTERNAME, then the local host name from InetAddress, then the
		// hostname command; on Linux or Unix it tries HOSTNAME, InetAddress, the hostname command
		// and finally /etc/hostname. An OS name matching neither returns null without consulting
		// the environment.
		if(property.toUpperCase().equals("HOSTNAME"))
		{
			String OS = System.getProperty("os.name").toLowerCase();
			if(OS.indexOf("win") >= 0)
			{
				retVal = System.getenv("COMPUTERNAME");
				if(retVal == null || retVal.isEmpty())
					retVal = getHostName();
				if(retVal == null || retVal.isEmpty()) {
					try {
						retVal = execReadToString("hostname");
					} catch(Exception exc) {}
				}
			}
			else if(OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0)
			{
				retVal = System.getenv("HOSTNAME");
				if(retVal == null || retVal.isEmpty())
					retVal = getHostName();
				if(retVal == null || retVal.isEmpty()) {
					try {
						retVal = execReadToString("hostname");
					} catch(Exception exc) {}
				}
				if(retVal == null || retVal.isEmpty()) {
					try {
						retVal = execReadToString("cat /etc/hostname");
					} catch(Exception exc) {}
				}
			}
			return retVal;
		}
		else
			return System.getenv(property);
    }
	
	
	/**
	 * Returns null instead of throwing when the local host name cannot be obtained.
	 */
	private static String getHostName()
	{
		try
		{
			InetAddress addr;
			addr = InetAddress.getLocalHost();
			return addr.getHostName();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Runs the command through Runtime.exec, which splits it on whitespace without a shell, and
	 * returns the first line of its standard output, or null when there is no output or anything
	 * fails. The scanner and stream are closed and the process destroyed afterwards.
	 */
	private static String execReadToString(String execCommand) throws IOException {
		Process proc = null;
		InputStream stream = null;
		Scanner scanner = null;
		try {
			proc = Runtime.getRuntime().exec(execCommand);
			stream = proc.getInputStream();
			scanner = new Scanner(stream).useDelimiter("\\A|\\r|\\n");
			return scanner.hasNext() ? scanner.next() : null;
		} catch (Exception e)
		{
			return null;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
			if (stream != null) {
				stream.close();
			}
			if (proc != null) {
				proc.destroy();
			}
		}
	}
	
    /**
     * Copies matching environment variables with the prefix removed from each name.
     */
    public void getValuesForPrefix(String prefix, Properties matchingProps) {
		for(String key : System.getenv().keySet()) {
			if (key.startsWith(prefix))
			  matchingProps.put(key.substring(prefix.length()), System.getenv(key));
		}
    }
  }

  /**
   * As an inner class it reads the enclosing instance's current map on each call, so later puts
   * and loads are seen without rebuilding the resolvers.
   */
  protected class PropertiesUtilResolver
    implements PropertiesUtil.IResolver
  {
    protected PropertiesUtilResolver()
    {
    }

    public String getValue(String property)
    {
      return PropertiesUtil.this._props.getProperty(property);
    }

    /**
     * Keys are cast to String; putAllProperties admits only String keys.
     */
    public void getValuesForPrefix(String prefix, Properties matchingProps) {
      Properties props = PropertiesUtil.this._props;
      Enumeration keys = props.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        if (key.startsWith(prefix))
          matchingProps.put(key.substring(prefix.length()), props.get(key));
      }
    }
  }

  /**
   * Chains resolvers in array order, earliest first.
   */
  protected static class CompositeResolver
    implements PropertiesUtil.IResolver
  {
    private PropertiesUtil.IResolver[] resolvers;

    public CompositeResolver(PropertiesUtil.IResolver[] theResolvers)
    {
      this.resolvers = theResolvers;
    }

    /**
     * Returns the first non-null answer, so earlier resolvers win; returns null when none knows
     * the name.
     */
    public String getValue(String property) {
      String value = null;
      int numResolvers = this.resolvers.length;

      for (int index = 0; index < numResolvers; index++) {
        value = this.resolvers[index].getValue(property);
        if (null != value) {
          break;
        }
      }
      return value;
    }

    /**
     * Runs in reverse so that earlier resolvers write last and overwrite, which gives the same
     * precedence as getValue.
     */
    public void getValuesForPrefix(String prefix, Properties matchingProps) {
      for (int index = this.resolvers.length - 1; index >= 0; index--)
        this.resolvers[index].getValuesForPrefix(prefix, matchingProps);
    }
  }

  /**
   * Copies the current system properties into a new instance, so later System.setProperty calls
   * are not seen through getProperty. remove, clear and setProperty throw
   * UnsupportedOperationException, and because the result is a subclass, equals throws for it.
   */
  public static PropertiesUtil getSystemProperties(LogFactory logFactory)
  {
    return new PropertiesUtil(System.getProperties(), logFactory)
    {
      public synchronized Object remove(String key)
      {
        throw new UnsupportedOperationException("Do you really want to remove a system property this way?!");
      }

      public synchronized void clear(){
        throw new UnsupportedOperationException("Do you really want to remove all system properties?!");
      }

      public synchronized String setProperty(String key, String value){
        throw new UnsupportedOperationException("Do you really want to set a system property this way?!");
      }
    };
  }

  /**
   * Plain factory with NO_LISTENER and a logger taken from logFactory.
   */
  public static PropertiesUtil getPropertiesUtil(Properties p, LogFactory logFactory) {
    return new PropertiesUtil(p, logFactory);
  }

  /**
   * Trims String values on put; Properties.setProperty goes through put, so this class's
   * setProperty trims too. Keys are not trimmed.
   */
  protected static class TrimmedProperties extends Properties
  {
    public Object put(Object key, Object property)
    {
      if ((property instanceof String)) {
        property = ((String)property).trim();
      }
      return super.put(key, property);
    }
  }

  /**
   * Goes through TrimmedProperties by default, so "  x " is stored as "x"; returns the previous
   * value or null.
   */
  public String put(String key, String value)
  {
    return (String)this._props.put(key, value);
  }

  public String setProperty(String key, String value)
  {
    return (String)this._props.setProperty(key, value);
  }

  /**
   * Removes only from the own map; system properties and environment variables are untouched.
   */
  public Object remove(String key)
  {
    return this._props.remove(key);
  }

  public void clear()
  {
    this._props.clear();
  }

  /**
   * Writes only own entries in Properties text format; the stream is not closed here.
   */
  public void store(OutputStream out, String comments)
    throws IOException
  {
    this._props.store(out, comments);
  }

  /**
   * Adds the entries read from the stream; the caller keeps ownership of the stream.
   */
  public void load(InputStream in)
    throws IOException
  {
    this._props.load(in);
  }

  /**
   * Compares the maps only when both objects are exactly PropertiesUtil; a subclass on either side
   * throws IllegalArgumentException, and a null argument throws NullPointerException from
   * getClass.
   */
  public boolean equals(PropertiesUtil other)
  {
    if ((other.getClass() == PropertiesUtil.class) && (getClass() == PropertiesUtil.class))
      return this._props.equals(other._props);
    throw new IllegalArgumentException("Cannot compare subclasses of PropertiesUtil");
  }

  /**
   * getValue returns null for unknown names; getValuesForPrefix adds matching entries to the given
   * map with the prefix removed, overwriting keys already there.
   */
  protected static abstract interface IResolver
  {
    public abstract String getValue(String property);

    public abstract void getValuesForPrefix(String prefix, Properties matchingProps);
  }

  /**
   * ret is the value returned to the caller, either boxed or formatted; isOverriding is true from
   * the typed getters and from string getters that were given a non-null default.
   */
  public static abstract interface NonDefaultListener
  {
    public abstract void logNonDefaultNotice(String key, Object ret, boolean isOverriding);
  }
}
