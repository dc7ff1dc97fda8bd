package com.obvavik.external.utils;

/**
 * The few logging calls that the export and the process make, whatever logs them.
 */
public interface MiniLogFacade {

  void debug(String message);

  void info(String message);

  void warn(String message);

  void error(String message);

  /**
   * @param format the message, with a "{}" for each argument (see {@link MiniMessageFormatter})
   * @param args   the arguments
   */
  void error(String format, Object... args);

}
