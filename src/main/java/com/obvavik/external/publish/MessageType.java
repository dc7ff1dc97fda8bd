/*
 * Enumerates the message kinds a publish job reports, each with the lowercase, hyphenated text
 * used in replies (via toString) and a numeric priority. fromString maps that text back to a
 * constant, and isHigherPriority compares a constant's number with a given level.
 */
package com.obvavik.external.publish;

/**
 * Type of message the publisher returns.
 *
 */
public enum MessageType {

  TARGETSTART {
    @Override
    public String toString() {
      return "target-start";
    }
    @Override
    public int getPriority() {
      return 2;
    }
  }, TARGETEND {
    @Override
    public String toString() {
      return "target-end";
    }
    @Override
    public int getPriority() {
      return 2;
    }
  }, INFO {
    @Override
    public String toString() {
      return "info";
    }
    @Override
    public int getPriority() {
      return 2;
    }
  }, WARN {
    @Override
    public String toString() {
      return "warn";
    }
    @Override
    public int getPriority() {
      return 1;
    }
  }, DEBUG {
    @Override
    public String toString() {
      return "debug";
    }
    @Override
    public int getPriority() {
      return 4;
    }
  }, INPROGRESS {
    @Override
    public String toString() {
      return "in-progress";
    }
    @Override
    public int getPriority() {
      return 3;
    }
  }, COMPLETE {
    @Override
    public String toString() {
      return "complete";
    }
    @Override
    public int getPriority() {
      return 2;
    }
  }, ERROR {
    @Override
    public String toString() {
      return "error";
    }
    @Override
    public int getPriority() {
      return 0;
    }
  }, FAIL {
    @Override
    public String toString() {
      return "fail";
    }
    @Override
    public int getPriority() {
      return 0;
    }
  }, CANCEL {
    @Override
    public String toString() {
      return "cancel";
    }
    @Override
    public int getPriority() {
      return 2;
    }
  };

  /**
   * @return the priority corresponding to this message.
   */
  public abstract int getPriority();

  /**
   * Compares numerically: true only when this type's number exceeds the argument, so DEBUG (4)
   * against 2 gives true and ERROR (0) against 2 gives false.
   */
  public boolean isHigherPriority(int priority) {
    if (getPriority() > priority) return true;
    return false;
  }

  /**
   * Matches exact, case-sensitive toString text: "in-progress" gives INPROGRESS, while
   * "INPROGRESS", any unknown text or null gives null.
   */
  public static MessageType fromString(String s) {
    if (s == null) return null;
    for(MessageType t : MessageType.values()) {
      if(s.equals(t.toString())) {
        return t;
      }
    }
    return null;
  }

}
