/*
 * Asks the server to remove one path from a group's loading zone with a single POST to a
 * member-scoped service URL.
 */
package com.obvavik.external;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Deletes the given file from the given group loading zone.
 */
public class LoadingZoneDelete {

  private final String pathToDelete;
  private final String _group;
  private final String _username;
  private final ExternalConfig _config;

  public LoadingZoneDelete(String path, String group)
      throws ObvavikException {
    this(path, group, null, ExternalConfig.getDefault());
  }

  public LoadingZoneDelete(String path, String group, String username, ExternalConfig config) {
    _config = config;
    _group = group;
    pathToDelete = path;
    // A null username falls back to the configured one.
    _username = username == null ? config.getUsername() : username;
  }

  public void delete() throws ObvavikException {

    // This overwrites the host on the shared config object, so later requests using the same
    // config also go to the URI host.
    if(_config.getUriHost() != null)
      _config.setHost(_config.getUriHost());

    // Get user name to build path to servlet
    String encodedUsername;
    try {
      encodedUsername = URLEncoder.encode(_username, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new ObvavikException("Unknown encoding UTF-8", e);
    }

    // Only the username is encoded here, with '+' turned into "%20"; the group goes into the path
    // as given.
    Request psreq = new Request("/service/members/" + encodedUsername.replace("+", "%20") + "/groups/"
        + _group + "/loadingzone/delete", _config);
    psreq.addParameter("path", pathToDelete);
    psreq.setHTTPMethod("POST");

    // Sends the request
    psreq.send();

    // Consume if necessary
    psreq.getResponse();
  }
}
