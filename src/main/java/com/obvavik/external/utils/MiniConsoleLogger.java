package com.obvavik.external.utils;

/**
 * Logs to the console: debug and info to System.out, warnings and errors to System.err.
 */
public class MiniConsoleLogger implements MiniLogFacade {

  @Override
  public void debug(String message) {
    System.out.println("[DEBUG] " + message);
  }

  @Override
  public void info(String message) {
    System.out.println("[INFO] " + message);
  }

  @Override
  public void warn(String message) {
    System.err.println("[WARN] " + message);
  }

  @Override
  public void error(String message) {
    System.err.println("[ERROR] " + message);
  }

  @Override
  public void error(String format, Object... args) {
    error(MiniMessageFormatter.format(format, args));
  }
}
