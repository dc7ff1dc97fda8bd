package com.obvavik.external.process.config;

/**
 * What the process does with an xref target or an image it cannot find: "error" (the default),
 * "warning" or "ignore".
 */
public final class ErrorHandling {

  private String xrefNotFound = "error";
  private String imageNotFound = "error";

  public String getXrefNotFound() {
    return this.xrefNotFound;
  }

  public void setXrefNotFound(String handling) {
    this.xrefNotFound = handling;
  }

  public String getImageNotFound() {
    return this.imageNotFound;
  }

  public void setImageNotFound(String handling) {
    this.imageNotFound = handling;
  }
}
