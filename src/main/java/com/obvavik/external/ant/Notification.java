/*
 * Holds the subject, content, labels and notify mode of a notification as plain bean properties,
 * with no checks on any value.
 */
package com.obvavik.external.ant;

public class Notification {

  String subject = null;
  String content = null;
  String labels = null;
  /**
   * Stays silent until setNotify supplies another value.
   */
  String notify = "silent";

  public String getContent() {
    return content;
  }

  public String getLabels() {
    return labels;
  }

  public String getNotify() {
    return notify;
  }

  public String getSubject() {
    return subject;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setLabels(String labels) {
    this.labels = labels;
  }

  public void setNotify(String notify) {
    this.notify = notify;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

}
