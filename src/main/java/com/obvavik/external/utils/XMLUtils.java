package com.obvavik.external.utils;

import com.obvavik.external.ObvavikException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers: escaping and SAX parsing.
 */
public final class XMLUtils {

  private XMLUtils() {
    // no instances
  }

  /**
   * @param text the text to escape
   * @return the text with '&amp;', '&lt;' and '&gt;' escaped, fit for an element's content
   */
  public static String escape(String text) {
    if (text == null) return null;
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * @param value the value to escape
   * @return the value escaped for an attribute in single or double quotes
   */
  public static String escapeForAttribute(String value) {
    if (value == null) return null;
    return escape(value).replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Parses the stream with a namespace-aware SAX parser, external entities off.
   *
   * @param in      the XML to parse
   * @param handler the handler receiving the events
   * @throws ObvavikException if the XML cannot be parsed
   */
  public static void parse(InputStream in, DefaultHandler handler) throws ObvavikException {
    parse(in, handler, null);
  }

  /**
   * Parses the stream as above, but collects the parser's errors and warnings in the lists
   * instead of throwing them.
   *
   * @param in       the XML to parse
   * @param handler  the handler receiving the events
   * @param errors   receives the error and fatal error messages
   * @param warnings receives the warning messages
   * @throws ObvavikException if the parser cannot be created or the stream read
   */
  public static void parse(InputStream in, DefaultHandler handler, final List<String> errors,
      final List<String> warnings) throws ObvavikException {
    parse(in, handler, new ErrorHandler() {
      @Override
      public void warning(SAXParseException ex) {
        warnings.add(ex.getMessage());
      }
      @Override
      public void error(SAXParseException ex) {
        errors.add(ex.getMessage());
      }
      @Override
      public void fatalError(SAXParseException ex) {
        errors.add(ex.getMessage());
      }
    });
  }

  private static void parse(InputStream in, DefaultHandler handler, ErrorHandler errorHandler)
      throws ObvavikException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      if (errorHandler != null) reader.setErrorHandler(errorHandler);
      reader.parse(new InputSource(in));
    } catch (ParserConfigurationException ex) {
      throw new ObvavikException("Could not configure SAX parser.", ex);
    } catch (SAXException ex) {
      // with an error handler that collects, a fatal error still ends the parse: it is in the list
      if (errorHandler == null) throw new ObvavikException("Error while parsing: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new ObvavikException("Error while reading: " + ex.getMessage(), ex);
    }
  }
}
