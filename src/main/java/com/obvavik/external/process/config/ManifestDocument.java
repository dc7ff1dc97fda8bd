package com.obvavik.external.process.config;

/**
 * The document the process writes at the root of dest, embedding each processed document.
 */
public final class ManifestDocument {

  private String filename = null;

  public String getFilename() {
    return this.filename;
  }

  public void setFilename(String name) {
    this.filename = name;
  }
}
