package com.obvavik.external.process.config;

/**
 * What the process strips from the documents: documentinfo and fragmentinfo ("all" or a comma
 * list of the element names removed from inside them) and the export's manifest.
 */
public final class Strip {

  private String documentInfo = null;
  private String fragmentInfo = null;
  private boolean manifest = false;

  public String getDocumentInfo() {
    return this.documentInfo;
  }

  public void setDocumentInfo(String documentinfo) {
    this.documentInfo = documentinfo;
  }

  public String getFragmentInfo() {
    return this.fragmentInfo;
  }

  public void setFragmentInfo(String fragmentinfo) {
    this.fragmentInfo = fragmentinfo;
  }

  public boolean isManifest() {
    return this.manifest;
  }

  public void setManifest(boolean manifest) {
    this.manifest = manifest;
  }
}
