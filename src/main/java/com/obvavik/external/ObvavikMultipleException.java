/*
 * An ObvavikException built from a message only, with no cause.
 */
package com.obvavik.external;

public class ObvavikMultipleException extends ObvavikException {

  private static final long serialVersionUID = 3834586604223149881L;

  public ObvavikMultipleException(String msg) {
    super(msg);
  }

}
