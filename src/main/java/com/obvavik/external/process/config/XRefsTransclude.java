package com.obvavik.external.process.config;

/**
 * The xrefs whose target the process transcludes: a comma list of xref types.
 */
public final class XRefsTransclude {

  private String types = null;

  public String getTypes() {
    return this.types;
  }

  public void setTypes(String t) {
    this.types = t;
  }
}
