/*
 * Declares a logger that collects statuses with comments, can be marked complete and gives a final
 * response string; the nested Status enum lists the levels.
 */
package com.obvavik.external.utils;

public interface ThreadLogger {

  public enum Status {
    INITIALISED, INFO, WARNING, ERROR, CANCELLED, FAILED, COMPLETED;

    /**
     * Matching ignores case; null returns null, and any other unmatched text, such as "info" or
     * "done", returns INFO.
     */
    public static Status fromString(String s) {
      if (s == null) return null;
      if ("ERROR".equalsIgnoreCase(s))                    return ERROR;
      if ("WARNING".equalsIgnoreCase(s))                  return WARNING;
      if ("INITIALISED".equalsIgnoreCase(s))              return INITIALISED;
      if ("CANCELLED".equalsIgnoreCase(s))                return CANCELLED;
      if ("FAILED".equalsIgnoreCase(s))                   return FAILED;
      if ("COMPLETED".equalsIgnoreCase(s))                return COMPLETED;
      return INFO;
    }
  }

  void complete();

  void addStatus(Status info, String comment);

  String getFinalResponse();

}
