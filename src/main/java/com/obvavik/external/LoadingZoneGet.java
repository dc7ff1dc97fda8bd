/*
 * Downloads one loading-zone file through a fixed servlet, adding path and group as parameters and
 * writing the whole response body to a file or stream.
 */
package com.obvavik.external;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a file from the loading zone to the specified output file
 */
public class LoadingZoneGet extends Request {

  private static final String LOADING_ZONE_GET_SERVLET =
      "/servlet/com.obvavik.load.servlets.LoadingZoneGet";

  public LoadingZoneGet(String path, String group) throws ObvavikException {
    this(path, group, ExternalConfig.getDefault());
  }

  public LoadingZoneGet(String path, String group, ExternalConfig config) {
    super(LOADING_ZONE_GET_SERVLET, config);
    addParameter("path", path);
    addParameter("group", group);
  }

  /**
   * The file stream is always closed, but the IOException cause is not kept, only its message.
   */
  public void saveAs(File file) throws ObvavikException  {
    send();
    try {
      FileOutputStream os = new FileOutputStream(file);
      try {
        os.write(getResponse());
      } finally {
        os.close();
      }
    } catch (IOException ex) {
      throw new ObvavikException("Failed to write to file " + file.getName() + ": "
          + ex.getMessage());
    }
  }

  /**
   * The caller's stream is written to but not closed or flushed here. Ownership stays with the
   * caller.
   */
  public void saveAs(OutputStream os) throws ObvavikException  {
    send();
    try {
      os.write(getResponse());
    } catch (IOException ex) {
      throw new ObvavikException("Failed to write response to output: "+ ex.getMessage(), ex);
    }
  }
}
