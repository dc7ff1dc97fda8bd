/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves.
 * It holds only what this library calls.
 */
package org.obvavik.xmlwriter;

/**
 * XML constants.
 */
public final class XML {

  private XML() {
  }

  /**
   * Whether a writer handles namespaces.
   */
  public enum NamespaceAware {
    Yes, No
  }
}
