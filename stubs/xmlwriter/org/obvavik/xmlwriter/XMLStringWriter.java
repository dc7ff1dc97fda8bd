/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves.
 * It holds only what this library calls.
 */
package org.obvavik.xmlwriter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML into a string: elements, attributes and XML text as given.
 */
public final class XMLStringWriter {

  private final StringBuilder xml = new StringBuilder();

  private final Deque<String> open = new ArrayDeque<>();

  /** Whether the start tag of the last opened element is still open for attributes */
  private boolean inStartTag = false;

  /**
   * @param aware whether namespaces are handled; element and attribute names are written as given
   */
  public XMLStringWriter(XML.NamespaceAware aware) {
  }

  /**
   * @param uri         the namespace URI (the name is written as given)
   * @param name        the element name
   * @param hasChildren whether the element has content
   */
  public void openElement(String uri, String name, boolean hasChildren) {
    closeStartTag();
    this.xml.append('<').append(name);
    this.open.push(name);
    this.inStartTag = true;
  }

  /**
   * @param uri   the namespace URI (the name is written as given)
   * @param name  the attribute name
   * @param value the attribute value, escaped here
   */
  public void attribute(String uri, String name, String value) {
    if (!this.inStartTag) throw new IllegalStateException("Attribute outside a start tag: " + name);
    this.xml.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;")
        .replace("<", "&lt;").replace("\"", "&quot;")).append('"');
  }

  /**
   * @param text   characters written as they are
   * @param start  the first character
   * @param length the number of characters
   */
  public void writeXML(char[] text, int start, int length) {
    closeStartTag();
    this.xml.append(text, start, length);
  }

  /**
   * Closes the last opened element.
   */
  public void closeElement() {
    String name = this.open.pop();
    if (this.inStartTag) {
      this.xml.append("/>");
      this.inStartTag = false;
    } else {
      this.xml.append("</").append(name).append('>');
    }
  }

  private void closeStartTag() {
    if (this.inStartTag) {
      this.xml.append('>');
      this.inStartTag = false;
    }
  }

  @Override
  public String toString() {
    closeStartTag();
    return this.xml.toString();
  }
}
