package com.obvavik.external;

import com.obvavik.external.ant.Notification;
import com.obvavik.external.ant.Workflow;
import com.obvavik.external.utils.ThreadLogger;
import com.obvavik.external.utils.ThreadPoller;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads files into a group folder: the files go in one multipart request, and the server
 * handles the upload by thread, which is followed to its end.
 */
public class Upload {

  private final ExternalConfig config;
  private final String group;
  private final String folder;

  private Notification notification = null;
  private Workflow workflow = null;
  private boolean overwrite = false;
  private boolean overwriteProperties = false;
  private boolean resolve = true;
  private boolean validate = true;
  private boolean index = true;
  private boolean unzip = false;
  private boolean deleteZip = true;
  private long pollingInterval = 2000;
  private ThreadLogger uploadLogger = null;
  private boolean loadCreatedURIs = false;

  /** Opened by the first file */
  private MultiPartRequest request = null;
  private int fileNumber = 0;

  /**
   * @param config the configuration to access the server
   * @param group  the group to upload to
   * @param folder the folder in the group, null for the group's root
   */
  public Upload(ExternalConfig config, String group, String folder) {
    this.config = config;
    this.group = group;
    this.folder = folder;
  }

  public void setNotification(Notification notification) {
    this.notification = notification;
  }

  public void setWorkflow(Workflow workflow) {
    this.workflow = workflow;
  }

  public void setUploadDetails(boolean overwrite, boolean overwriteProperties, boolean resolve,
      boolean validate, boolean index, boolean unzip, boolean deleteZip) {
    this.overwrite = overwrite;
    this.overwriteProperties = overwriteProperties;
    this.resolve = resolve;
    this.validate = validate;
    this.index = index;
    this.unzip = unzip;
    this.deleteZip = deleteZip;
  }

  /**
   * @param ms the milliseconds between the checks of the upload's thread
   */
  public void setPollingInterval(long ms) {
    this.pollingInterval = ms;
  }

  /**
   * @param logger receives the statuses of the upload's thread, may be null
   */
  public void setUploadLogger(ThreadLogger logger) {
    this.uploadLogger = logger;
  }

  /**
   * @param load whether the server lists the URIs it created in its final answer
   */
  public void setLoadCreatedURIs(boolean load) {
    this.loadCreatedURIs = load;
  }

  /**
   * Sends one file.
   *
   * @param content   the file's content, closed once sent
   * @param filename  the file's name
   * @param mediaType the file's media type, sent as the part's content type when given
   * @param docid     the document id to give it, null for none
   * @param labels    the labels to give it, null for none
   * @throws ObvavikException if the request cannot be opened or written
   */
  public void addFile(InputStream content, String filename, String mediaType, String docid, String[] labels)
      throws ObvavikException {
    if (this.request == null) open();
    int n = ++this.fileNumber;
    this.request.addPart(content, "UTF-8", mediaType == null ? "application/octet-stream" : mediaType,
        disposition("file-" + n + "\"; filename=\"" + filename));
    if (docid != null)
      this.request.addPart(docid, "text/plain", disposition("docid-" + n));
    if (labels != null)
      this.request.addPart(String.join(",", labels), "text/plain", disposition("labels-" + n));
  }

  /**
   * Ends the request and follows the upload's thread to its end.
   *
   * @return the server's final answer
   * @throws ObvavikException if the request or a check fails
   */
  public String getResponse() throws ObvavikException {
    ThreadPoller poller = new ThreadPoller(this.config);
    poller.setPollingInterval(this.pollingInterval);
    poller.setLogger(this.uploadLogger);
    return poller.poll(this.request.getResponse());
  }

  private void open() throws ObvavikException {
    String member;
    try {
      member = URLEncoder.encode(this.config.getUsername(), "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException ex) {
      throw new ObvavikException("Unknown encoding UTF-8", ex);
    }
    Map<String, Object> params = new HashMap<String, Object>();
    if (this.folder != null) params.put("folder", this.folder);
    params.put("overwrite", String.valueOf(this.overwrite));
    params.put("overwrite-properties", String.valueOf(this.overwriteProperties));
    params.put("resolve", String.valueOf(this.resolve));
    params.put("validate", String.valueOf(this.validate));
    params.put("index", String.valueOf(this.index));
    params.put("unzip", String.valueOf(this.unzip));
    params.put("delete-zip", String.valueOf(this.deleteZip));
    if (this.loadCreatedURIs) params.put("load-uris", "true");
    if (this.notification != null) {
      putIfSet(params, "notify", this.notification.getNotify());
      putIfSet(params, "subject", this.notification.getSubject());
      putIfSet(params, "content", this.notification.getContent());
      putIfSet(params, "labels", this.notification.getLabels());
    }
    if (this.workflow != null) {
      putIfSet(params, "workflow-status", this.workflow.getStatus());
      putIfSet(params, "workflow-priority", this.workflow.getPriority());
      putIfSet(params, "workflow-due", this.workflow.getDue());
      putIfSet(params, "workflow-assignedto", this.workflow.getAssignedto());
    }
    this.request = new MultiPartRequest(this.config,
        "/service/members/" + member + "/groups/" + this.group + "/upload", params, false, true);
  }

  private static void putIfSet(Map<String, Object> params, String name, String value) {
    if (value != null) params.put(name, value);
  }

  private static Map<String, String> disposition(String name) {
    return Collections.singletonMap("Content-Disposition", "form-data; name=\"" + name + "\"");
  }
}
