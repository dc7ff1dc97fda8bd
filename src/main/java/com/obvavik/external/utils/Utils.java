package com.obvavik.external.utils;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Small helpers shared by the requests and the tasks.
 */
public final class Utils {

  private Utils() {
    // no instances
  }

  /**
   * @param path the path built so far, with any parameters
   * @return "?" while the path has no parameter yet, "&amp;" otherwise
   */
  public static String getUrlParamSeparator(String path) {
    return path.indexOf('?') == -1 ? "?" : "&";
  }

  /**
   * @param username the user name
   * @param password the password
   * @return the value of an HTTP Basic "Authorization" header, which keeps the password out of URLs
   */
  public static String basicAuthorization(String username, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param connection a connection that has its response
   * @return the values of all its "Set-Cookie" headers, whatever their case, each followed by ";",
   *         or null when there is none
   */
  public static String getSetCookies(HttpURLConnection connection) {
    StringBuilder cookies = new StringBuilder();
    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
      if ("Set-Cookie".equalsIgnoreCase(header.getKey())) cookies.append(String.join(";", header.getValue())).append(';');
    }
    return cookies.length() == 0 ? null : cookies.toString();
  }

  /**
   * Removes the password and the jsessionid from message
   * @param orig_msg The message to remove them from
   * @return The message with password and jsessionid removed
   */
  public static String removePasswordJsessionid(String orig_msg) {
    // Only the first "password=" is masked, and the key itself is replaced too. The value ends at
    // the next "&" or at the end of the message. For example, "login?u=a&password=x&b=1" becomes
    // "login?u=a&{password removed}&b=1".
    if (orig_msg == null) return null;
    String msg = orig_msg;
    // Remove password from login
    int i = msg.indexOf("password=");
    if (i != -1) {
      int j = msg.indexOf("&", i);
      if (j != -1) {
        msg = msg.substring(0, i) + "{password removed}" + msg.substring(j);
      } else {
        msg = msg.substring(0, i) + "{password removed}";
      }
    }
    // Remove jsessionid
    i = msg.indexOf("jsessionid=");
    if (i != -1) {
      int j = msg.indexOf("?", i);
      if (j == -1) {
        msg = msg.substring(0, i) + "{jsessionid removed}";
        return msg;
      } else {
        msg = msg.substring(0, i) + "{jsessionid removed}" + msg.substring(j);
      }
    }
    return msg;
  }
}
