package com.melsaro.diagnostics.common.data.error;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.ExceptionStackTraceFormatter;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.Serializable;

/**
 * Base class for localized error messages.
 * <p>
 * A LocalizedError provides two error messages.
 * <p>
 * The first message uses ResourceManager to get a localized message
 * based on a key and some pre-defined parameters. If ResourceManager
 * fails to return a value for any reason, the raw message is
 * returned instead.
 * <p>
 * The second message is the raw 'detailed message'. This string
 * is made from details which ResourceManager cannot handle - in particular,
 * text generated from a raised Exception.
 */
public class LocalizedError implements Serializable {
  
  // params
  private final String key;
  /**
   * The array is stored as passed, so later changes by the caller show through in the localized
   * message.
   */
  private final String [] messageParams;
  private final String rawMessage;
  private final Throwable originatingException;
  private final boolean forceDisplay;
  
  /**
   * The key to get the message for when we're unable to localize the original error
   * message, e.g.
   * <p>
   * <code>localization_failure=Unable to localize your error message.</code>
   */
  private static final String LOCALIZATION_FAILURE_KEY = "localization_failure";
  
  /**
   * The key to the error when attempting to access the 'granularity' of 
   * 'entire run' but the data model hasn't completed the entire run yet.
   */
  public static final String ENTIRE_GRANULARITY_UNKNOWN_RUN = "query.entire_granularity_unknown_run";

  /**
   * The key of the error returned when data is not available because the data
   * model does not have any data for 'ENTIRE' run granularity. This typically
   * occurs when all data is deleted.
   */
  public static final String ENTIRE_GRANULARITY_NOT_AVAILABLE = "query.entire_granularity_not_available";

  /**
   * Constructor.
   */
  public LocalizedError(String key) {
    this(key, null, null, null);
  }
  
  /**
   * Constructor.
   */
  public LocalizedError(String key, String [] messageParams, String rawMessage, Exception originatingException) {
    this(key, messageParams, rawMessage, originatingException, false);
  }
  
  /**
   * Constructor.
   * @param forceDisplayOnInactive If true, the error should be displayed even when the app is inactive.
   */
  public LocalizedError(String key, String [] messageParams, String rawMessage, Exception originatingException, boolean forceDisplayOnInactive) {
    this.key = key;
    this.messageParams = messageParams;
    
    // without a raw message, fall back to the localized message so there is always something to display
    if (null == rawMessage) {
      // This runs while rawMessage is still null, so a failed lookup falls through to the
      // localization_failure key or to "Unknown error." rather than returning null.
      this.rawMessage = getLocalizedMessage();
    } else {
      this.rawMessage = rawMessage;
    }
    
    this.originatingException = originatingException;
    
    this.forceDisplay = forceDisplayOnInactive;
  }
  
  /**
   * Returns the localized message.
   * @return the exception message, localized (i.e. translated) into the
   * users current locale. If there is a problem constructing the localized
   * message, this method returns the raw message. 
   */
  public String getLocalizedMessage() {
    // A null key skips the lookup and yields null, which sends the method down the fallback chain.
    String localizedMessage = _getLocalizedMessage(key, messageParams);
    if (null == localizedMessage) {
      // Any raw message is preferred over the generic localization_failure text, even when it is
      // not localized.
      if (null != rawMessage) {
        localizedMessage = rawMessage;
      } else {
        // try to look up the framework-built-in key
        localizedMessage = _getLocalizedMessage(LOCALIZATION_FAILURE_KEY, null);
        // The last fallback is a fixed string, so this method never returns null.
        if (null == localizedMessage) {
          // can't get a key value, resort to a hard-coded English message
          return "Unknown error.";
        }
      }
    }
    
    return localizedMessage;
  }
  
  /**
   * Gets the detailed message for this error.
   */
  public String getDetailedMessage() {
    StringBuffer buffer = new StringBuffer();
    if (null != rawMessage) {
      // Each part ends with a newline, so the stack trace starts on its own line.
      buffer.append(rawMessage + '\n');
    }
    if (null != originatingException) {
      buffer.append(ExceptionStackTraceFormatter.getExceptionString(originatingException));
    }
    return buffer.toString();
  }
  
  /**
   * Gets the resource key value for this error.
   */
  public String getKey() {
    return key;
  }
  
  /**
   * Gets the localized message params.
   */
  public Object [] getMessageParams() {
    // This returns the stored String array itself, typed as Object[]; writing into it changes this
    // error.
    return messageParams;
  }
  
  /**
   * Gets the raw (unlocalized) detailed message for this error.
   */
  public String getRawMessage() {
    return rawMessage;
  }
  
  /**
   * Gets the originating exception, from which this error was constructed.
   */
  public Throwable getOriginatingException() {
    return originatingException;
  }
  
  /**
   * Returns true if the error should be displayed even if the application is not active.
   */
  public boolean shouldDisplayEvenIfAppInactive() {
    return forceDisplay;
  }
  
  /**
   * The resource manager is looked up on every call, not cached in a field.
   */
  private IResourceManager getResourceManager() {
    return ResourceManager.getResourceManager(ResourceManagerKey.class);
  }
  
  /**
   * This returns null when the key is null or the lookup throws; each failure is logged only once
   * per key through InfrequentLogger.
   */
  private String _getLocalizedMessage(String key, String [] params) {
    String localizedMessage = null;

    if (null != key) {
      try {
        localizedMessage = getResourceManager().getFormattedString(key, params);
      } catch (Exception e) {
        InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.COMMON, key).
            warning("Unable to create localized error for key '" + key + "'", e);
      }
    }

    return localizedMessage;
  }
}
