/*
 * Holds the with, without and since strings and the indexcomplete flag of a nested filter element;
 * ExportTask reads them through the getters and passes all four to Export.setFiltering.
 */
package com.obvavik.external.ant.export;

public class Filter {

  private String with = null;
  private String without = null;
  private String since = null;
  /**
   * When true, ExportTask fails the build unless a group is also set.
   */
  private boolean indexcomplete = false;

  public void setSince(String s) {
    this.since = s;
  }

  public void setWith(String w) {
    this.with = w;
  }

  public void setWithout(String w) {
    this.without = w;
  }

  public void setIndexComplete(boolean complete) {
    this.indexcomplete = complete;
  }

  public String getSince() {
    return this.since;
  }

  public String getWith() {
    return this.with;
  }

  public String getWithout() {
    return this.without;
  }

  public boolean getIndexComplete() {
    return this.indexcomplete;
  }

}
