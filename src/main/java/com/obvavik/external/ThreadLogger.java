package com.obvavik.external;

/**
 * Interface to implement to keep track of the progress with the server
 *
 */
public interface ThreadLogger {

  public enum Status {

    INITIALISED, INFO, WARNING, ERROR, CANCELLED, FAILED, COMPLETED;

    public static Status fromString(String s) {
      if (s == null)
        return null;
      else if ("ERROR".equalsIgnoreCase(s))
        return ERROR;
      else if ("WARNING".equalsIgnoreCase(s))
        return WARNING;
      else if ("INITIALISED".equalsIgnoreCase(s))
        return INITIALISED;
      else if ("CANCELLED".equalsIgnoreCase(s))
        return CANCELLED;
      else if ("FAILED".equalsIgnoreCase(s))
        return FAILED;
      else if ("COMPLETED".equalsIgnoreCase(s))
        return COMPLETED;
      else return INFO;
    }
  }


  /**
   * Complete the thread. 
   */
  public void complete();

  /**
   * Add a new status
   * @param level the status level for the message
   * @param message the message to be added
   */
  public void addStatus(Status level, String message);

  /**
   * Return the final response 
   * @return the final response from obvavik
   */
  public String getFinalResponse();

}
