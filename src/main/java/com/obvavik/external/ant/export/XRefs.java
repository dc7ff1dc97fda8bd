/*
 * Holds forward and reverse xref depths, both defaulting to zero, plus xref types; a non-zero
 * forward here conflicts with ExportTask's own forward attribute.
 */
package com.obvavik.external.ant.export;

public class XRefs {

  private int forward = 0;
  private int reverse = 0;

  private String types = null;

  public void setTypes(String t) {
    this.types = t;
  }

  public void setForward(int f) {
    this.forward = f;
  }

  public void setReverse(int r) {
    this.reverse = r;
  }

  public String getTypes() {
    return this.types;
  }

  public int getForward() {
    return this.forward;
  }

  public int getReverse() {
    return this.reverse;
  }
}
