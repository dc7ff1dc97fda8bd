package com.obvavik.external.utils;

/**
 * Very basic message formatting helpers.
 *
 */
public class MiniMessageFormatter {

  private MiniMessageFormatter() {
    // prevent instances
  }

  /**
   * Simple implementation of slf4j's message format.
   */
  public static String format(String format, Object o) {
    // Attempt to format the message
    StringBuilder message = new StringBuilder();
    // Only the first "{}" is replaced, e.g. "a {} b {}" with 1 gives "a 1 b {}". Without a
    // placeholder the format is returned unchanged.
    int x = format.indexOf("{}");
    if (x >= 0) {
      message.append(format.substring(0, x));
      message.append(o);
      message.append(format.substring(x+2));
    } else {
      message.append(format);
    }
    return message.toString();
  }

  /**
   * Simple implementation of slf4j's message format.
   */
  public static String format(String format, Object... oArray) {
    // Attempt to format the message
    StringBuilder message = new StringBuilder();
    int from = 0;
    int to = -1;
    // Arguments beyond the placeholders are dropped, and extra placeholders stay literal, e.g.
    // "{}-{}" with 1 gives "1-{}".
    for (Object o : oArray) {
      to = format.indexOf("{}", from);
      if (to < 0) break;
      message.append(format.substring(from, to));
      message.append(o);
      from = to+2;
    }
    message.append(format.substring(from));
    return message.toString();
  }

}
