package com.melsaro.diagnostics.common.logging;

/**
 * Turns a category name into a Logger; subclasses handle the level check and the output for each
 * category.
 */
public abstract class CategoryAdapter implements LogFactory {

  /**
   * Low level log method - consume.  This is formated message
   * to the Logger and should be logged at the coresponding
   * categroy's level.
   *
   * @param category call is from this category.
   * @param priority message level of the message.
   * @param message   logging message
   * @param t  exception being logged.
   */
  public abstract void log(String category, int priority, Object message, Throwable t);

  /**
   * Low level log method - consume.  This is formated message
   * to the Logger and should be logged at the coresponding
   * categroy's level.
   *
   * @param category call is from this category.
   * @param priority message level of the message.
   * @param message   logging message
   */
  public abstract void log(String category, int priority, Object message);
    
  /**
   * This checks with the category adaptor whether the logging
   * level, or above it, is enabled.
   *
   * @param category check the actual category which calls this logger.
   * @param logLvl logging level to be tested.
   * @return True if logging at logLvl is enabled.
   */
  public abstract boolean isEnabledFor(String category, int logLvl);

  /** this is the format to be used when logging a warning */
  protected void appendWarning(StringBuffer buf, Throwable t) {
    // Writes only the class name and message, without a stack trace; a null Throwable throws.
    buf.append(t.getClass().getName()).append(": ").append(t.getMessage());
 }

  /**
   * Get a Logger for a category.  This assume you wait to log to a segmented
   * log.
   *
   * @param category log category.
   * @return Logger interface that can take logging messages. Debugging,Warning etc.
   */
  public Logger getLog(Object category) {
    // A null category becomes the string "null".
    return getRealLogger(this, String.valueOf(category));
  }

  // Levels: 1 = severe, 2 = warning, 3 = info, 5 = io/debug/dev
  protected Logger getRealLogger(final CategoryAdapter adapter, final String category) {
    // A new anonymous logger per call; io, debug and dev all map to level 5, so they cannot be
    // told apart downstream.
    return new Logger() {
      public void log(int level, Object message, Throwable t) {
        adapter.log(category, level, message, t);
      }
      
      public void log(int level, Object message) {
        adapter.log(category, level, message);
      }

      public void severe(Object message) {
        adapter.log(category, 1, message);
      }

      public void severe(Object message, Throwable t) {
        adapter.log(category, 1, message, t);
      }

      public void warning(Object message) {
          adapter.log(category, 2, message);
      }

      public void warning(Object message, Throwable t) {
          adapter.log(category, 2, message, t);
      }

      public void info(Object message) {
          adapter.log(category, 3, message);
      }

      public void io(Object message) {
          adapter.log(category, 5, message);
      }

      public void debug(Object message) {
          adapter.log(category, 5, message);
      }

      public void debug(Object message, Throwable t) {
          adapter.log(category, 5, message, t);
      }

      public void dev(Object message) {
        adapter.log(category, 5, message);
      }

      public boolean isEnabledFor(int logLvl) {
        return adapter.isEnabledFor(category, logLvl);
      }
    };
  }

}
