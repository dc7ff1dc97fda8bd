package com.obvavik.external.utils;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.Request;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Follows a thread started on the server until it is finished, for an answer that the server
 * handles by thread (HTTP 202).
 */
public class ThreadPoller {

  /** The configuration used for the progress requests */
  private final ExternalConfig config;

  /** The duration between progress requests */
  private long pollingIntervalMs = 2000;

  /** Receives each status, may be null */
  private ThreadLogger logger = null;

  /**
   * @param cfg the configuration used for the progress requests
   */
  public ThreadPoller(ExternalConfig cfg) {
    this.config = cfg;
  }

  /**
   * @param milliseconds the number of milliseconds between polls (default is 2000ms)
   */
  public void setPollingInterval(long milliseconds) {
    this.pollingIntervalMs = milliseconds;
  }

  /**
   * @param logger receives the status and message of each answer; null for none
   */
  public void setLogger(ThreadLogger logger) {
    this.logger = logger;
  }

  /**
   * Polls the thread's progress until it is finished.
   *
   * @param firstResponse the thread XML the server answered first
   * @return the last thread XML
   * @throws ObvavikException if a progress request or its parsing fails
   */
  public String poll(String firstResponse) throws ObvavikException {
    String resp = firstResponse;
    ThreadResponseHandler handler = parse(resp);
    String threadid = handler.getThreadID();
    // while the thread is running, we need to check the progress
    while (threadid != null && !handler.isThreadFinished()) {
      try {
        Thread.sleep(this.pollingIntervalMs);
      } catch (InterruptedException ex) {
        throw new ObvavikException("Interrupted while waiting for thread " + threadid, ex);
      }
      Request check = new Request("/service/threads/" + threadid + "/progress", this.config);
      check.send();
      resp = check.getResponseAsString();
      handler = parse(resp);
    }
    if (this.logger != null) this.logger.complete();
    return resp;
  }

  private ThreadResponseHandler parse(String xml) throws ObvavikException {
    ThreadResponseHandler handler = new ThreadResponseHandler(false);
    XMLUtils.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
    if (this.logger != null) this.logger.addStatus(handler.getThreadStatus(), handler.getThreadMessage());
    return handler;
  }
}
