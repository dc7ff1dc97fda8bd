/*
 * Keeps only the XML passed to the latest addStatus call, ignoring its status, and returns it from
 * getFinalResponse; complete does nothing.
 */
package com.obvavik.external;

import com.obvavik.external.utils.ThreadLogger;

public class DefaultThreadLogger implements ThreadLogger {

  private String lastResponse = null;
  
  @Override
  public void addStatus(Status status, String xml) {
    this.lastResponse = xml;
  }
  
  @Override
  public void complete() {
  }

  @Override
  public String getFinalResponse() {
    return this.lastResponse;
  }
  
}
