/*
 * Starts a publish job on the server and polls it until it reaches a final status, passing server
 * messages to an optional logger. The constructor fixes config, group, project and action, and
 * setters adjust the rest before publish is called. publish sends a start request, parses the XML
 * reply with the nested SAX handler to get a job id and status, then repeats check requests with
 * that id. Each reply gets a fresh handler, which hands messages not yet marked as logged to the
 * logger while parsing.
 */
package com.obvavik.external.publish;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.Request;
import com.obvavik.external.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Publish {

  /**
   * Config class containing credentials and ObvaVik location information.
   */
  private final ExternalConfig _config;

  /**
   * Name of the group.
   */
  private final String _groupname;

  /**
   * Project slug.
   */
  private final String _project;

  /**
   * Type of action: import, export, preview, publish or process.
   */
  private final String _action;

  /**
   * Type of document.
   */
  private String _documenttype = null;

  /**
   * Logger level.
   */
  private String _loglevel = "info";

  /**
   * URI from which this service will be called. Can be null.
   */
  private String _uri = null;

  /**
   * Interval between server checking requests.
   */
  private int pollingInterval = 5000;

  /**
   * Logger
   */
  private PublishLogger logger = null;

  /**
   * Extra job parameters; a repeated name replaces the earlier value, and each is sent with the
   * prefix "ps-param-".
   */
  private Map<String, String> params = new HashMap<>();

  /**
   * Any action other than the five accepted names throws IllegalArgumentException, so a
   * constructed Publish always holds one of them.
   */
  public Publish(ExternalConfig config, String group, String project, String action) {
    this._config = config;
    this._groupname = group;
    this._project = project;
    if ("import".equals(action) || "export".equals(action) || "preview".equals(action) || "publish".equals(action)
        || "process".equals(action)) {
      this._action = action;
    } else
      throw new IllegalArgumentException("Illegal type " + action);
  }

  public void setLogLevel(String level) {
    if (level == null) {
      this._loglevel = "info";
    } else if ("debug".equals(level) || "verbose".equals(level) || "info".equals(level) || "warn".equals(level)
        || "error".equals(level)) {
      this._loglevel = level;
    } else
      throw new IllegalArgumentException("Illegal level " + level);
  }

  public void setURI(String uri) {
    this._uri = uri;
  }

  public void setParameter(String name, String value) {
    this.params.put(name, value);
  }

  public void setDocumentType(String documenttype) {
    this._documenttype = documenttype;
  }

  /**
   * The value is a Thread.sleep time in milliseconds; zero or negative falls back to 5000.
   */
  public void setPollingInterval(int pollingInterval) {
    if (pollingInterval <= 0)
      this.pollingInterval = 5000;
    else
      this.pollingInterval = pollingInterval;
  }

  public void setLogger(PublishLogger logger) {
    this.logger = logger;
  }

  /**
   * Blocks until the job is final; the member comes from the config username and is required, and
   * the start request also carries the document type only when set.
   */
  public void publish(String target) throws ObvavikException {
    String member = this._config.getUsername();
    if (member == null)
      throw new ObvavikException("No member in the config!");
    Request start = new Request(buildStartServicePath(member, this._groupname, this._uri), this._config);
    start.addParameter("log-level", this._loglevel);
    start.addParameter("project", this._project);
    start.addParameter("type", this._action);
    start.addParameter("target", target);
    if (this._documenttype != null) {
      start.addParameter("documenttype", this._documenttype);
    }
    for(Map.Entry<String, String> param : this.params.entrySet()) {
      start.addParameter("ps-param-"+param.getKey(), param.getValue());
    }
    start.send();
    byte[] response = start.getResponse();
    // parse response
    PublisherResponseHandler handler = parseResponse(response);
    // check status
    while (!isPublishCompleted(handler.status)) {
      try {
        Thread.sleep(this.pollingInterval);
      } catch (InterruptedException ex) {
        if (this.logger != null) {
          this.logger.log("Failed to wait delay: " + ex.getMessage(), MessageType.ERROR);
        }
        // Interruption ends polling: the error is logged when a logger is set and rethrown as
        // ObvavikException with the cause attached.
        throw new ObvavikException("Failed to wait delay", ex);
      }
      // Checks use a member-level path plus the job id from the latest reply, without the group or
      // URI.
      Request check = new Request(buildCheckServicePath(member), this._config);
      check.addParameter("jobid", handler.id);
      check.send();
      response = check.getResponse();
      handler = parseResponse(response);
    }
  }

  /**
   * Parse errors and warnings gathered by XMLUtils.parse go to the logger as ERROR and WARN, or
   * are dropped when no logger is set; the handler is returned either way.
   */
  private PublisherResponseHandler parseResponse(byte[] resp) throws ObvavikException {
    PublisherResponseHandler handler = new PublisherResponseHandler(this.logger);
    List<String> errors = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    XMLUtils.parse(new ByteArrayInputStream(resp), handler, errors, warnings);
    if (this.logger != null) {
      for (String error : errors) {
        this.logger.log(error, MessageType.ERROR);
      }
      for (String warning : warnings) {
        this.logger.log(warning, MessageType.WARN);
      }
      return handler;
    }
    return handler;
  }

  /**
   * Reads the id attribute of publish, the text of status, and each message not flagged
   * logged="true" whose type names a MessageType; a non-null messageContent marks being inside
   * such a message.
   */
  private static class PublisherResponseHandler extends DefaultHandler {

    private final PublishLogger logger;

    private String id = null;

    private String status = null;

    private XMLStringWriter messageContent = null;

    private MessageType messageType = null;

    private StringBuilder ch = null;

    public PublisherResponseHandler(PublishLogger logger) {
      this.logger = logger;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // Inside a captured message, nested elements and their attributes are copied rather than
      // interpreted, so a status there is not taken as the job status.
      if (this.messageContent != null) {
        this.messageContent.openElement(uri, qName, true);
        for (int i = 0; i < atts.getLength(); i++) {
          this.messageContent.attribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
        }
      } else {
        if ("publish".equals(qName)) {
          this.id = atts.getValue("id");
        } else if ("status".equals(qName)) {
          this.ch = new StringBuilder();
        } else if ("message".equals(qName) && !"true".equals(atts.getValue("logged"))) {
          // A message is captured only with a logger present and a recognised type; otherwise its
          // content is skipped.
          if (this.logger != null) {
            this.messageType = MessageType.fromString(atts.getValue("type"));
            if (this.messageType != null) {
              this.messageContent = new XMLStringWriter(XML.NamespaceAware.Yes);
            }
          }
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // Closing tags inside a captured message are copied; the closing message tag logs the
      // trimmed text unless empty and clears both fields so later elements are read normally.
      if (!"message".equals(qName) && this.messageContent != null) {
        this.messageContent.closeElement();
      } else if ("message".equals(qName) && this.messageContent != null && this.messageType != null) {
        String msg = this.messageContent.toString().trim();
        if (!msg.isEmpty())
          this.logger.log(msg, this.messageType);
        this.messageContent = null;
        this.messageType = null;
      } else if ("status".equals(qName) && this.ch != null) {
        this.status = this.ch.toString();
        this.ch = null;
      }
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
      if (this.ch != null) {
        this.ch.append(chars, start, length);
      } else if (this.messageContent != null) {
        this.messageContent.writeXML(chars, start, length);
      }
    }

  }

  /**
   * With member m1, group g1 and no URI this gives /service/members/m1/groups/g1/publish/start;
   * URI u1 inserts /uris/u1 before /publish.
   */
  private static String buildStartServicePath(String member, String group, String uri) {
    StringBuilder path = new StringBuilder();
    path.append("/service/members/").append(member).append("/groups/").append(group)
        .append(uri != null ? "/uris/" + uri : "").append("/publish/start");
    return path.toString();
  }

  private static String buildCheckServicePath(String member) {
    StringBuilder path = new StringBuilder();
    path.append("/service/members/").append(member).append("/publish/check");
    return path.toString();
  }

  /**
   * The four final statuses match the toString text of COMPLETE, CANCEL, ERROR and FAIL; any other
   * value, including null when a reply had no status, keeps polling.
   */
  private static boolean isPublishCompleted(String status) {
    if ("complete".equals(status) || "cancel".equals(status) || "error".equals(status) || "fail".equals(status))
      return true;
    return false;
  }

}
