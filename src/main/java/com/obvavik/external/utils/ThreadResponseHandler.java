package com.obvavik.external.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for the XML returned from the Obvavik threads.
 */
public final class ThreadResponseHandler extends DefaultHandler {

  /** The thread id */
  private String threadid = null;
  /** The group id */
  private String groupid = null;
  /** The status */
  private ThreadLogger.Status threadstatus = null;
  /** The zip file name */
  private StringBuilder zip = new StringBuilder();
  /** The messages */
  private StringBuilder xml = new StringBuilder();
  /** Whether we are in a thread message */
  private boolean inMessage = false;
  /** Whether we are in a thread zip tag */
  private boolean inZip = false;
  /** Whether we try to keep only the message content */
  private final boolean logsRequest;

  public ThreadResponseHandler(boolean logs) {
    this.logsRequest = logs;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if (this.inMessage || !this.logsRequest) {
      this.xml.append("<").append(qName);
      for (int i = 0; i < attributes.getLength(); i++)
        this.xml.append(" ").append(attributes.getQName(i)).append("='").append(XMLUtils.escapeForAttribute(attributes.getValue(i))).append("'");
      this.xml.append(">");
    }
    if ("thread".equals(qName)) {
      this.threadid = attributes.getValue("id");
      this.groupid = attributes.getValue("groupid");
      this.threadstatus = ThreadLogger.Status.fromString(attributes.getValue("status"));
    } else if ("zip".equals(qName)) {
      this.inZip = true;
    } else if ("message".equals(qName)) {
      this.inMessage = true;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if ("message".equals(qName)) {
      this.inMessage = false;
    } else if ("zip".equals(qName)) {
      this.inZip = false;
    }
    if (this.inMessage || !this.logsRequest)
      this.xml.append("</").append(qName).append(">");
  }

  @Override
  public void characters(char [] ch, int start, int length) throws SAXException {
    if (this.inMessage || !this.logsRequest)
      this.xml.append(XMLUtils.escape(new String(ch, start, length)));

    if (this.inZip)
      this.zip.append(ch, start, length);
  }


  @Override
  public void startDocument() throws SAXException {
    this.xml.setLength(0);
    this.threadstatus = null;
  }

  /**
   * @return true if the thread is finished
   */
  boolean isThreadFinished() {
    return this.threadstatus == ThreadLogger.Status.CANCELLED ||
        this.threadstatus == ThreadLogger.Status.FAILED ||
        this.threadstatus == ThreadLogger.Status.COMPLETED;
  }
  
  /**
   * @return the thread ID
   */
  public String getThreadID() {
    return this.threadid;
  }

  /**
   * @return the group ID
   */
  public String getGroupID() {
    return this.groupid;
  }

  /**
   * @return the status
   */
  public ThreadLogger.Status getThreadStatus() {
    return this.threadstatus;
  }

  /**
   * @return the message
   */
  public String getThreadMessage() {
    return this.xml.toString();
  }

  /**
   * @return the zip filename
   */
  public String getZipFileName() {
    return this.zip.toString();
  }
}
