package com.obvavik.external.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Used to load a new request from a file.
 *
 */
public class RequestFileReader extends DefaultHandler {

  /**
   * flag used to indicate whether we are in 'request' element
   */
  private boolean inRequest = false;

  /**
   * buffer for storing the parameter name
   */
  private String paramName = null;

  /**
   * StringBuilder for parameter values
   */
  private StringBuilder chars = null;

  /**
   * servlet/path
   */
  private String path = null;

  /**
   * method
   */
  private String method = null;

  /**
   * Output
   */
  private String output = null;

  /**
   * list of parameters
   */
  private List<Parameter> params = new ArrayList<Parameter>();

  /**
   * SAX parser factory
   */
  private static SAXParserFactory factory = null;

  /**
   * Instances are only created through {@link #parse(File)}.
   */
  private RequestFileReader() {}

  /**
   * @return the params
   */
  public List<Parameter> getParams() { return this.params; }

  /**
   * @return the path
   */
  public String getPath() { return this.path; }

  /**
   * @return the method
   */
  public String getMethod() { return this.method; }

  /**
   * @return the output
   */
  public String getOutput() { return this.output; }

  /**
   * SAX may split one text node across several calls, so text is appended. It is kept only while
   * chars is non-null, which is only between a parameter's start and end tags inside a request.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.chars != null) chars.append(ch, start, length);
  }

  @Override
  public void startElement(String nsURI, String localName, String qName, Attributes attributes) throws SAXException {
    // A second request element replaces path, method and output, but parameters from every request
    // keep adding to the same list. Missing attributes leave the field null.
    if ("request".equals(qName)) {
      this.inRequest = true;
      this.path = attributes.getValue("path");
      this.method = attributes.getValue("method");
      this.output = attributes.getValue("output");

    } else if (this.inRequest && "servlet".equals(qName) && this.path == null)
      this.path = attributes.getValue("path");

    else if (this.inRequest && "parameter".equals(qName)) {
      // The name is null if the attribute is missing. A parameter nested inside another starts a
      // fresh buffer and discards the outer text.
      this.paramName = attributes.getValue("name");
      this.chars = new StringBuilder();
    }
  }

  /**
   * Elements are matched on the qualified name. A closing parameter tag with no open buffer adds
   * nothing.
   */
  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    if ("request".equals(name))
      this.inRequest = false;

    else if ("parameter".equals(name) && this.chars != null) {
      Parameter p = new Parameter();
      p.setName(paramName);
      p.setValue(chars.toString());
      this.params.add(p);
      // Clearing the buffer stops text that follows the parameter from being captured.
      this.chars = null;
      this.paramName = null;
    }
  }

  /**
   * Parse the provided file to extract the request parameters.
   *
   * @param file  The request file
   *
   * @return A single request if the request could be loaded
   *
   * @throws ParserConfigurationException If thrown while loading a SAX parser
   * @throws SAXException                 If thrown while parsing the file
   * @throws IOException                  If thrown while reading the file
   */
  public static RequestFileReader parse(File file) throws ParserConfigurationException, SAXException, IOException {
    // The factory is built on the first call and shared by all later parses.
    if (factory == null) initFactory();

    // A missing file gives null rather than an exception, so callers must check the result.
    if (file.exists()) {
      XMLReader reader = factory.newSAXParser().getXMLReader();
      RequestFileReader handler = new RequestFileReader();
      reader.setContentHandler(handler);
      // The file URI is passed as the system ID, so the parser opens and reads the file itself.
      reader.parse(new InputSource(file.toURI().toString()));
      return handler;
    } else return null;
  }

  /**
   * Create and initialise SAXParser factory.
   *
   * @throws SAXNotRecognizedException    If thrown while initialising the factory
   * @throws SAXNotSupportedException     If thrown while initialising the factory
   * @throws ParserConfigurationException If thrown while initialising the factory
   *
   */
  private static void initFactory() throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating(false);
    f.setFeature("http://xml.org/sax/features/validation", false);
    // do not resolve external entities
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // The static field is set only after every feature is configured.
    factory = f;
  }

}
