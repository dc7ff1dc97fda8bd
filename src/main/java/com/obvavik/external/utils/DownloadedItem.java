package com.obvavik.external.utils;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a file or folder. This is used as a way of storing files that has been crawled
 * so that they can be downloaded later when everything is known about the item.
 *
 */
public class DownloadedItem {

  /** The URI. */
  private final URIObject uri;

  /** The parameters. */
  private final Map<String, String> parameters;

  /** The configuration. */
  private final ExternalConfig config;

  /**
   * Public constructor.
   *
   * @param conf   The configuration to use when downloading the item.
   * @param u      The URI.
   * @param params The parameters to use when downloading the item.
   */
  public DownloadedItem(final ExternalConfig conf, final URIObject u, final Map<String, String> params) {
    this.config = conf;
    this.uri = u;
    this.parameters = params;
  }

  /**
   * @return The value of itempath.
   */
  public String getItempath() {
    // Prefers the path relative to the crawled directory and falls back to the full path when none
    // was set.
    return this.uri.getRelativepath() == null ? this.uri.getPath() : this.uri.getRelativepath();
  }

  /**
   * @return <code>true</code> if the item is a folder;
   *         <code>false</code> otherwise.
   */
  public boolean isFolder() {
    return this.uri.isFolder();
  }

  /**
   * @return The URI of this item.
   */
  public URIObject getURI() {
    return this.uri;
  }

  /**
   * Download the content of this item from ObvaVik and write it to the given stream.
   * Nothing is done for folders.
   *
   * @param out The stream to write to, closed afterwards.
   *
   * @throws ObvavikException If anything goes wrong.
   */
  public void writeData(final OutputStream out) throws ObvavikException {
    // Returns before the try block, so for folders the stream is not closed.
    if (isFolder()) return;
    // The item's path is the request target. Each parameter is sent as given.
    final Request psreq = new Request(this.uri.getPath(), this.config);
    final Iterator<String> it = this.parameters.keySet().iterator();
    while (it.hasNext()) {
      String param = it.next();
      psreq.addParameter(param, this.parameters.get(param));
    }
    // write data
    try {
      // If sending fails, nothing is written and the stream is closed.
      psreq.send();
      out.write(psreq.getResponse());
      // a failure to write the last bytes shows when the stream is closed
      out.close();
    } catch (IOException ex) {
      throw new ObvavikException("Failed to write response to output: "+ex.getMessage(), ex);
    } finally {
      try {
        // Close failures are ignored so they cannot replace a write exception.
        out.close();
      } catch (IOException e) {/* quiet*/}
    }
  }

  @Override
  public String toString() {
    return this.uri.getPath();
  }
}
