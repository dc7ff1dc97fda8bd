/*
 * Carries a server error together with what the reply revealed: the raw response body, the HTTP
 * status, a date and a server-side stack trace, each set after construction.
 */
package com.obvavik.external;

public class ObvavikException extends java.lang.Exception {

  private static final long serialVersionUID = 3689636908330660400L;

  private String date = null;
  private String pstrace = null;
  private String response = null;
  /**
   * The value -1 means no HTTP status was recorded, as for failures before a reply was read.
   */
  private int httpStatus = -1;

  public ObvavikException() {
    super();
  }

  public ObvavikException(String message) {
    super(message);
  }

  public ObvavikException(String message, Throwable cause) {
    super(message, cause);
  }

  public void setResponse(String _response) {
    this.response = _response;
  }

  public String getResponse() {
    return this.response;
  }

  public void setHttpStatus(int _httpStatus) {
    this.httpStatus = _httpStatus;
  }

  public int getHttpStatus() {
    return this.httpStatus;
  }

  public void setDate(String d) {
    // Empty strings are stored as null, so the getters return either null or real text.
    if (d != null && d.length() == 0)
      d = null;
    this.date = d;
  }

  public void setPSStackTrace(String pst) {
    if (pst != null && pst.length() == 0)
      pst = null;
    this.pstrace = pst;
  }

  public String getDate() {
    return this.date;
  }

  public String getPSStackStrace() {
    return this.pstrace;
  }

  public void printPSStackTrace() {
    if (this.pstrace != null)
      System.err.println(this.pstrace);
  }

}
