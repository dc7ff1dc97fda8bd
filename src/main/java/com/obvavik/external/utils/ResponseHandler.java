package com.obvavik.external.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class to handle the ObvaVik responses.
 *
 */
public class ResponseHandler extends DefaultHandler {

  /** The current list of elements */
  private Stack<String> elements = new Stack<String>();

  /** The status of the result */
  private StringBuilder status = new StringBuilder();

  /** The error message */
  private StringBuilder message = new StringBuilder();

  /** The stack trace */
  private StringBuilder stacktrace = new StringBuilder();

  /** The date */
  private StringBuilder date = new StringBuilder();

  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
      throws SAXException {
    elements.push(localName);
    // An error element at any depth appends "error" to status, so getStatus is non-null even
    // without a status element.
    if ("error".equals(localName)) status.append("error");
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName)
      throws SAXException {
    elements.pop();
  }

  @Override
  public void characters(final char[] ch, final int start, final int length)
      throws SAXException {
    // Text outside any element is ignored.
    if (elements.isEmpty()) return;
    // Popped to look at its parent. The finally block always pushes it back so endElement still
    // pops the right element.
    String element = elements.pop();
    try {
      // Text directly inside the document element has no parent and is ignored.
      if (elements.isEmpty()) return;
      // Only status, message, stacktrace and date elements directly inside root or error are
      // collected.
      if (!"root".equals(elements.peek()) && !"error".equals(elements.peek())) return;
      // Appended, because SAX may deliver one text node in several chunks.
      if ("status".equals(element)) status.append(ch, start, length);
      else if ("message".equals(element)) message.append(ch, start, length);
      else if ("stacktrace".equals(element)) stacktrace.append(ch, start, length);
      else if ("date".equals(element)) date.append(ch, start, length);
    } finally {
      elements.push(element);
    }
  }

  /**
   * @return the status of the resultDoc
   */
  public String getStatus() {
    // An empty buffer reports null, so empty text and a missing element look the same.
    return status.length() == 0 ? null : status.toString();
  }

  /**
   * @return the date of the resultDoc
   */
  public String getDate() {
    return date.length() == 0 ? null : date.toString();
  }

  /**
   * @return the message of the resultDoc
   */
  public String getMessage() {
    return message.length() == 0 ? null : message.toString();
  }

  /**
   * @return the stacktrace of the resultDoc
   */
  public String getStacktrace() {
    return stacktrace.length() == 0 ? null : stacktrace.toString();
  }

  /**
   * Use SAX to read the response from the servlet.
   *
   * @param response The response content from the ObvaVik servlet.
   *
   * @return A ResponseHandler containing all relevant information.
   * @throws IOException If an error occurs while parsing the response.
   */
  public static ResponseHandler readResponse(final String response)
      throws IOException {
    final ResponseHandler handler = new ResponseHandler();
    try {
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final SAXParser parser = factory.newSAXParser();
      final XMLReader reader = parser.getXMLReader();
      reader.setContentHandler(handler);
      reader.parse(new InputSource(new ByteArrayInputStream(response.getBytes("UTF-8"))));
      return handler;
    } catch (ParserConfigurationException ex) {
      throw new IOException("Could not configure SAX parser.");
    } catch (SAXException ex) {
      // Only the message is kept here. IOExceptions from parse propagate unchanged.
      throw new IOException("Error while parsing: "+ex.getMessage());
    }
  }

}
