package com.obvavik.external;

import com.obvavik.external.utils.XMLUtils;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.util.ReaderInputStream;

/**
 * Encapsulates a Request which spawns a thread. Handles the domain specific threading logic 
 * for dealing with Obvavik, delegating logging and progress communication to a {@link ThreadLogger}
 * 
 */
public class ThreadRequest extends Request {

  /**
   * The duration between progress requests to Obvavik
   */
  private long pollingIntervalMs = 2000;

  /**
   * The Thread ID from Obvavik
   */
  private String threadid = null;

  /**
   * Object implementing logging logic
   */
  private ThreadLogger logger = null;

  /**
   * Creates a new ThreadRequest
   * @param config the {@link ExternalConfig} used to access Obvavik
   * @param path the service we are calling 
   * @throws ObvavikException if there is an error in the configuration
   */
  public ThreadRequest(ExternalConfig config, String path) throws ObvavikException {
    super(path, config);
  }

  /**
   * Specifies the duration between polls to Obvavik to check for progress
   * @param milliseconds the number of milliseconds between polls (default is 2000ms)
   */
  public void setPollingInterval(long milliseconds) {
    this.pollingIntervalMs = milliseconds;
  }

  /**
   * Specifies the {@link ThreadLogger} to use
   * @param logger the {@link ThreadLogger} used for checking progress. If not set,
   * a default logger will be used.
   */
  public void setLogger(ThreadLogger logger) {
    this.logger = logger;
  }
  
  /**
   * Return the Thread ID associated with this Thread Request
   * @return the thread ID from Obvavik
   */
  public String getThreadID() {
    return this.threadid;
  }

  @Override
  public String getResponse(Map<String, List<String>> headers) throws ObvavikException {

    // we use the default logger
    if (this.logger == null)
      this.logger = new DefaultThreadLogger();

    // Let's call Obvavik
    String resp = super.getResponse(null);

    // and parse the output
    ThreadResponseHandler handler = new ThreadResponseHandler(false);
    XMLUtils.parse(new ReaderInputStream(new StringReader(resp)), handler);
    this.logger.addStatus(handler.getThreadStatus(), handler.getThreadMessage());
    this.threadid = handler.getThreadID();

    // while the thread is running, we need to check the progress
    while (this.threadid != null && !handler.isThreadFinished()) {

      // we sleep for a while
      try { Thread.sleep(this.pollingIntervalMs); } catch (InterruptedException e) {
        throw new ObvavikException("Interrupted while waiting for thread " + this.threadid, e);
      }

      // and we call again
      Request checkRequest = new Request(getThreadProgressURL(this.threadid, this.getConfig()), this.getConfig());
      checkRequest.setUsePSPrefix(true);
      checkRequest.setUseServletPrefix(false);
      checkRequest.send();
      resp = checkRequest.getResponse();

      // parse the output
      handler = new ThreadResponseHandler(false);
      XMLUtils.parse(new ReaderInputStream(new StringReader(resp)), handler);
      this.logger.addStatus(handler.getThreadStatus(), handler.getThreadMessage());

    }

    this.logger.complete();

    // if the thread has finished
    return resp;
  }

  /**
   * Build the URL for progress finder at obvavik
   * @param threadid the thread id
   * @param cfg the config object containing the jessionid
   * @return path for the progess finder
   */
  private final static String getThreadProgressURL(String threadid, ExternalConfig cfg) {
    String js = "";
    if (cfg.getJSessionID() != null)
      js = ";jsessionid=" + cfg.getJSessionID();
    return "/service/threads/"+threadid+"/progress"+js;
  }
}
