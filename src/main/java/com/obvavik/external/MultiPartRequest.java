/*
 * Sends a multipart/form-data POST to a server and returns its reply as XML text. A request is
 * built from a shared config and a servlet path. connect puts every parameter into the URL query,
 * opens the connection with retries against the main host and then a backup host, and keeps the
 * request body stream in out. Callers then write any number of parts with addPart, which needs out
 * to be set, and finish with one getResponse call; it writes the closing boundary, checks the HTTP
 * and reported status, disconnects and clears both out and connection. A JSESSIONID cookie from
 * the reply is stored back into the config, so later requests on the same config send it instead
 * of credentials.
 */
package com.obvavik.external;

import com.obvavik.external.utils.ResponseHandler;
import com.obvavik.external.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the MultiPart Upload Protocol
 */
public class MultiPartRequest {

  private final SimpleDateFormat loggerDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss");

  private Logger logger = Logger.getLogger("ObvavikAPI");
  private final ExternalConfig config;
  private final String servletName;
  private HttpURLConnection connection;
  private DataOutputStream out = null;
  /**
   * Separates the parts in the body; the same value is declared in the Content-Type header, so
   * body and header must agree.
   */
  private static final String BOUNDARY = "-----------7d32a512502e0";
  /**
   * Maps names to either a String or a String[]; each array entry becomes a repeated query
   * parameter with the same name.
   */
  private final Map<String, Object> parameters = new HashMap<String, Object>();

  public MultiPartRequest(ExternalConfig cfg, String servlet, Map<String, Object> params) throws ObvavikException {
    // Defaults to the servlet prefix and connects at once.
    this(cfg, servlet, params, true, true);
  }

  public MultiPartRequest(ExternalConfig cfg, String servlet, Map<String, Object> params, boolean useServletPrefix, boolean usePSPrefix) throws ObvavikException {
    this(cfg, servlet, params, useServletPrefix, usePSPrefix, true);
  }

  /**
   * Keeps no parameters and does not connect, so connect must be called before any part is added
   * or addPart throws.
   */
  public MultiPartRequest(ExternalConfig cfg, String servlet) throws ObvavikException {
    if (servlet == null)
      throw new IllegalArgumentException("Servlet name cannot be null");
    config = cfg;
    // A leading slash is added when missing, so "upload" and "/upload" both give "/upload".
    StringBuilder name = new StringBuilder(!servlet.startsWith("/") ? "/" : "");
    name.append(servlet);
    servletName = name.toString();
  }

  public MultiPartRequest(ExternalConfig cfg, String servlet, Map<String, Object> params, boolean useServletPrefix, boolean usePSPrefix, boolean connect) throws ObvavikException {
    if (servlet == null)
      throw new IllegalArgumentException("Servlet name cannot be null");
    config = cfg;

    StringBuilder name = new StringBuilder(!servlet.startsWith("/") ? "/" : "");
    name.append(servlet);
    servletName = name.toString();

    if (params != null)
      parameters.putAll(params);

    // With connect false, parameters added later through addParameter still reach the URL, since
    // connect reads the map only when it runs.
    if (connect)
      connect(useServletPrefix, usePSPrefix);

  }

  /**
   * Adds a parameter to the request but does not connect.
   * 
   * @param name The name of the parameter
   * @param value The parameter value
   */
  public void addParameter(String name, String value) {
    // Null names or values are dropped silently rather than stored.
    if (name != null && value != null)
      parameters.put(name, value);
  }

  /**
   * Connect to the Obvavik Server and post all the parameters passed to the connection and the servlet url.
   * 
   * @param useServletPrefix Use the servlet prefix from the config
   * @param usePSPrefix Use the Obvavik prefix from the config when the servlet prefix is not used
   * 
   * @throws ObvavikException If the URL cannot be built or the connection fails
   */
  public void connect(boolean useServletPrefix, boolean usePSPrefix) throws ObvavikException {
    // With both flags false no prefix is used, and the servlet path follows the port directly.
    String prefix = "";
    if (useServletPrefix)
      prefix = config.getServletPrefix();
    else if (usePSPrefix)
      prefix = config.getPSPrefix();
    // The format flag is joined with "?" or "&" depending on whether the path already carries a
    // query: "/upload" gives "/upload?xformat=xml", and "/upload?a=1" gives
    // "/upload?a=1&xformat=xml".
    String uriString = prefix + servletName + (servletName.indexOf('?') == -1 ? "?" : "&") + "xformat=xml";
    try {
      if (parameters != null) {
        for (String pname : parameters.keySet()) {
          Object obj = parameters.get(pname);
          if (obj instanceof String[]) {
            String[] array = (String[]) obj;
            for (int i = 0; i < array.length; i++) {
              // Values are URL-encoded as UTF-8 but names are appended as given; a value {"1","2"}
              // under "id" adds "&id=1&id=2".
              uriString += "&" + pname + "=" + URLEncoder.encode(array[i], "UTF-8");
            }
          } else {
            uriString += "&" + pname + "=" + URLEncoder.encode(obj.toString(), "UTF-8");
          }
        }
      }
    }
    catch (IOException ex) {
      // Only encoding can fail here, because URLEncoder.encode with a charset name declares
      // UnsupportedEncodingException.
      ex.printStackTrace(System.out);
      throw new ObvavikException("Error connecting to the Obvavik server: " + Utils.removePasswordJsessionid(ex.getMessage()), ex);
    }

    // Retries happen only with a backup host and a positive try count; otherwise the first failure
    // is thrown.
    boolean tryBackup = config.getBackupHost() != null && config.getNbOfTries() > 0;
    int tries = 1;
    boolean useBackup = false;
    // Trace for a try count of 3: master attempts 1, 2 and 3 fail while tries grows to 3, then
    // useBackup is set and the backup gets one attempt. If that fails, tries equals the count and
    // useBackup is true, so the loop throws. Attempts follow each other with no pause.
    do {
      try {
        connectToUrl(uriString, useBackup);
        // A successful connect leaves the loop with connection holding the open connection.
        break;
      }
      catch (IOException ioex) {
        if (tryBackup) {
          // try to connect again
          if (tries < config.getNbOfTries()) {
            tries++;
            logger.warning("Connecting to master obvavik failed on attempt number " + tries);
            continue;
          }
          else if (!useBackup) {
            logger.warning("Connecting to master obvavik failed on attempt number " + tries);
            logger.warning("Changing to slave obvavik after failing master obvavik " + tries + " times");
            useBackup = true;
            continue;
          }
        }
        logger.severe("Error connecting to the Obvavik server: " + ioex.getMessage());
        throw new ObvavikException("Error connecting to the Obvavik server: " + Utils.removePasswordJsessionid(ioex.getMessage()), ioex);
      }
    } while (true);

    try {
      // Opening the body stream marks the request as usable: out stays null if this fails, and
      // addPart checks exactly that.
      this.out = new DataOutputStream(connection.getOutputStream());
    }
    catch (Exception ex) {
      logger.severe("Error writing the request to the Obvavik server: " + ex.getMessage());
      throw new ObvavikException("Error writing the request to the Obvavik server: " + Utils.removePasswordJsessionid(ex.getMessage()), ex);
    }
    logger.finest(loggerDateFormat.format(new Date()) + " Connected");
    logger.finest("--------MultiPart request----------");
  }

  /**
   * Connect to an URL using either the main Obvavik server information or
   * backup information.
   * 
   * @param uriString The Servlet URL and parameters
   * @param useBackup Whether to use the backup server information to connect
   * 
   * @throws IOException should a connection error occur
   */
  private void connectToUrl(String uriString, boolean useBackup) throws IOException {
    String host = useBackup ? config.getBackupHost() : config.getHost();
    int port = useBackup ? config.getBackupPort() : config.getPort();
    String scheme = config.getScheme() != null ? config.getScheme() : "http";
    URL url = new URL(scheme + "://" + host + ":" + port + uriString);
    logger.finest("--------MultiPart request----------");
    logger.finest(loggerDateFormat.format(new Date()) + " URL to connect to is " + Utils.removePasswordJsessionid(url.toString()));
    this.connection = (HttpURLConnection) url.openConnection();
    this.connection.setDoInput(true);
    // Output must be enabled before connecting so the multipart body can be written.
    this.connection.setDoOutput(true);
    this.connection.setRequestProperty("User-Agent", "Obvavik External API " + Request.class.getPackage().getImplementationVersion());
    // Declares the boundary that addPart and getResponse write between and after the parts.
    this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    this.connection.setRequestMethod("POST");
    // A stored session cookie takes precedence over credentials. Basic authorization is sent only
    // when no session is stored, both username and password are set, and the username is not the
    // literal "jsessionid".
    if (config.getJSessionID() != null)
      this.connection.setRequestProperty("Cookie", "JSESSIONID=" + config.getJSessionID());
    else if (!"jsessionid".equals(config.getUsername()) && config.getUsername() != null && config.getPassword() != null) {
      // the credentials go in a header, so that the password is not in the URL
      this.connection.setRequestProperty("Authorization", Utils.basicAuthorization(config.getUsername(), config.getPassword()));
    }
    this.connection.connect();
  }

  /**
   * Every boundary and header line goes through here, so all text in the body is UTF-8.
   */
  private void writeBytes(DataOutputStream dout, String s) throws UnsupportedEncodingException, IOException {
    // don't use dout.writeBytes() as it down samples the string
    dout.write(s.getBytes("UTF-8"));
  }

  public void addPart(byte[] content, String encoding, String contentType, Map<String, String> headers) throws ObvavikException {
    // The array is wrapped in a stream, so the whole array is sent as one part.
    addPart(new ByteArrayInputStream(content), encoding, contentType, headers);
  }

  public void addPart(InputStream in, String encoding, String contentType, Map<String, String> headers) throws ObvavikException {
    // out is null before connect succeeds and after getResponse, so parts can only be written
    // between those two calls.
    if (this.out == null)
      throw new ObvavikException("Connection to Obvavik server failed or closed, cannot send file");
    try {
      // Each part opens with a delimiter line, then its headers, a blank line and the raw content,
      // and ends with CRLF before the next delimiter.
      writeBytes(this.out, "--" + BOUNDARY + "\r\n");
      if (headers != null) {
        for (Iterator<String> hs = headers.keySet().iterator(); hs.hasNext();) {
          String hname = hs.next();
          // A caller's Content-Type header is skipped in any letter case, because the Content-Type
          // line below is always written from contentType and encoding.
          if (hname.toLowerCase().equals("content-type"))
            continue;
          writeBytes(this.out, hname + ": " + headers.get(hname) + "\r\n");
        }
      }
      // For example, contentType "text/xml" and encoding "UTF-8" give Content-Type: text/xml;
      // charset="UTF-8" followed by an empty line.
      writeBytes(this.out, "Content-Type: " + contentType + "; charset=\"" + encoding + "\"\r\n\r\n");
      logger.finest("--------MultiPart addPart----------");
      logger.finest(loggerDateFormat.format(new Date()) + " Writing new Part with encoding " + encoding);
      logger.finest("--------MultiPart addPart----------");

      int bytesRead;
      byte[] buffer = new byte[4096];
      // Copies in 4096-byte chunks until end of stream, so the content is not held whole in memory
      // here.
      while ((bytesRead = in.read(buffer)) != -1)
        this.out.write(buffer, 0, bytesRead);

      writeBytes(this.out, "\r\n");
      this.out.flush();
      try {
        // The stream passed in is closed by this method after a successful write, so callers must
        // not reuse it.
        in.close();
      } catch (IOException ex) {
        // the part has already been written
      }
    }
    catch (IOException ex) {
      if (logger.isLoggable(Level.FINEST)) {
        ex.printStackTrace(System.out);
      }
      logger.severe("Error writing a part to the request to the Obvavik server: " + ex.getMessage());
      throw new ObvavikException("Error writing a Part", ex);
    }
  }

  public void addPart(String content, String contentType, Map<String, String> headers) throws ObvavikException {
    try {
      // A null content writes no part and raises no error.
      if (content == null)
        return;
      // The text is always sent as UTF-8, so the charset label matches the encoded bytes.
      addPart(content.getBytes("UTF-8"), "UTF-8", contentType, headers);
    }
    catch (java.io.UnsupportedEncodingException uee) {
    }
  }

  public void addPart(String content, String contentType) throws ObvavikException {
    addPart(content, contentType, null);
  }

  public void addXMLPart(String content) throws ObvavikException {
    // Same as addPart with text/xml and no extra headers.
    addPart(content, "text/xml");
  }

  /**
   * Fetch the response after sending the parts. It also does disconnect. Any error reading the response parameters and stream will throw an exception. A non 200 status code will throw an exception
   * too, as will a response whose status is not success. A transport error will also throw an exception.
   * 
   * @return A string containing the response body, or an XML wrapper around an HTML response
   * 
   * @throws ObvavikException Thrown if any problem occurs while reading the response
   */
  public String getResponse() throws ObvavikException {
    try {
      // The closing delimiter ends with two extra dashes to mark the last part; it is written even
      // when no part was added, giving a body with only the end marker.
      if (this.out != null) {
        writeBytes(this.out, "--" + BOUNDARY + "--\r\n");
        this.out.flush();
        this.out.close();
      }
    }
    catch (IOException ex) {
      if (logger.isLoggable(Level.FINEST)) {
        ex.printStackTrace(System.out);
      }
      // On failure the connection is released before throwing, so the request cannot be reused.
      this.connection.disconnect();
      logger.severe("Error disconnecting from the Obvavik server: " + ex.getMessage());
      throw new ObvavikException("Error disconnecting from the Obvavik server", ex);
    }
    // Clearing out makes any later addPart throw instead of writing to a closed stream.
    this.out = null;
    int status;
    String message = null;
    try {
      status = this.connection.getResponseCode();
      message = this.connection.getResponseMessage();
    }
    catch (IOException ex) {
      if (logger.isLoggable(Level.FINEST)) {
        ex.printStackTrace(System.out);
      }
      this.connection.disconnect();
      logger.severe("Error reading the response from the Obvavik server: " + ex.getMessage());
      throw new ObvavikException("Error reading response from the Obvavik server", ex);
    }
    // The session cookie is captured as soon as the status is known, before any error handling, so
    // even a failed reply refreshes the stored session.
    updateExternalConfig();
    logger.finest("--------Upload:getResponse----------");
    logger.finest(loggerDateFormat.format(new Date()) + " HTTP Status code read: " + status);

    StringBuffer response = new StringBuffer();
    InputStream responseStream = null;
    String encoding = null;
    try {
      // the charset of the content type; the Content-Encoding header names a compression
      String type = this.connection.getContentType();
      // The charset is everything after "charset=" to the end of the content type: "text/xml;
      // charset=ISO-8859-1" gives "ISO-8859-1". Without one the body is decoded as UTF-8.
      int charset = type == null ? -1 : type.toLowerCase().indexOf("charset=");
      encoding = charset == -1 ? null : type.substring(charset + 8);
      if (encoding == null)
        encoding = "UTF-8";
      // Non-200 bodies come from the error stream, which may be null; the body is then empty.
      responseStream = status != 200 ? this.connection.getErrorStream() : this.connection.getInputStream();
      byte[] buff = new byte[1024];
      int read;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (responseStream != null) {
        while ((read = responseStream.read(buff)) != -1) {
          bytes.write(buff, 0, read);
        }
      }
      response.append(new String(bytes.toByteArray(), encoding));

    }
    catch (IOException ioex) {
      if (logger.isLoggable(Level.FINEST)) {
        ioex.printStackTrace(System.out);
      }
      logger.severe("Error reading response from the Obvavik server: " + ioex.getMessage());
      // A read failure on an error status is only logged, so the status exception below is still
      // raised with whatever was read.
      if (status == 200)
        throw new ObvavikException("Error reading response from the Obvavik server", ioex);
    }
    finally {
      try {
        if (responseStream != null) {
          responseStream.close();
        }
      }
      catch (IOException ignore) {
      }
    }
    logger.finest(loggerDateFormat.format(new Date()) + " Response read");
    logger.finest("--------Upload:getResponse----------");

    try {
      // Any status other than 200, including other 2xx codes, is treated as an error.
      if (status != 200) {
        // try parsing the response...
        ResponseHandler handler = null;
        try {
          handler = ResponseHandler.readResponse(response.toString());
        } catch (IOException ex) {
          ex.printStackTrace();
          if (logger.isLoggable(Level.FINEST)) {
            ex.printStackTrace(System.out);
          }
        }
        // The detail prefers the message parsed from the body, then the HTTP reason phrase, and
        // the URL goes through removePasswordJsessionid before it enters the message.
        ObvavikException exc = new ObvavikException("Invalid HTTP Status: " + status
            + ((handler != null && handler.getMessage() != null)
                ? ", the error message is " + handler.getMessage()
                : (message != null ? ", the error message is " + message : "")) 
            + " for url " + Utils.removePasswordJsessionid(this.connection.getURL().toString()));
        exc.setResponse(response.toString());
        exc.setHttpStatus(status);
        if (handler != null) {
          exc.setDate(handler.getDate());
          exc.setPSStackTrace(handler.getStacktrace());
        }
        throw exc;
      }
    } finally {
      // Runs on both paths, so after getResponse the connection is always closed and cleared;
      // getResponse can therefore be called only once per request.
      this.connection.disconnect();
      this.connection = null;
    }

    // A body that, once trimmed, starts with an html tag or an HTML doctype is wrapped below;
    // everything else is parsed as XML.
    if (!response.toString().trim().startsWith("<html>") && !response.toString().trim().startsWith("<!DOCTYPE html")) {
      // XML response: check the status it reports
      try {
        ResponseHandler handler = ResponseHandler.readResponse(response.toString());
        String statusStr = handler.getStatus();
        // An empty or missing status is accepted; any other value must begin with "success", so
        // "success" and "successful" pass while "error" throws.
        if (statusStr != null && statusStr.length() > 0 && !statusStr.startsWith("success")) {
          ObvavikException ex = new ObvavikException((handler.getMessage() == null
              ? "Status is not success: " + statusStr
              : handler.getMessage()) + " See response for details.");
          ex.setDate(handler.getDate());
          ex.setPSStackTrace(handler.getStacktrace());
          ex.setResponse(response.toString());
          throw ex;
        }
      }
      catch (ObvavikException pse) {
        pse.setResponse(response.toString());
        throw pse;
      }
      catch (Exception ex) {
        // Any other failure means the body could not be read as XML, and it is reported with the
        // body attached.
        if (logger.isLoggable(Level.FINEST)) {
          ex.printStackTrace(System.out);
        }
        logger.severe("Error parsing response to XML: " + ex.getMessage());
        logger.finest("The response was:\n" + response);
        ObvavikException pe = new ObvavikException("Error parsing response to XML: " + Utils.removePasswordJsessionid(ex.getMessage()), ex);
        pe.setResponse(response.toString());
        throw pe;
      }
      return response.toString();
    }

    // HTML response: wrap title and message in XML, keeping the original page as a comment
    StringBuffer xml = new StringBuffer("<root>\n<status>success</status>\n<title>");
    int titleIndex = response.indexOf("<h1 id=\"title\">");
    if (titleIndex != -1) {
      titleIndex += "<h1 id=\"title\">".length();
      // Takes the text between the title heading's opening tag and the next closing h1, so <h1
      // id="title">Done</h1> gives Done.
      xml.append(response.substring(titleIndex, response.indexOf("</h1>", titleIndex)));
    } else {
      xml.append("Title not found");
    }
    xml.append("</title><message>");
    int msgIndex = response.indexOf("<p id=\"message\">");
    if (msgIndex != -1) {
      msgIndex += "<p id=\"message\">".length();
      xml.append(response.substring(msgIndex, response.indexOf("</p>", msgIndex)));
    } else {
      xml.append("Message not found in original HTML response");
    }
    xml.append("</message><response><!--");
    // XML comments may not contain "--", so each one becomes "++" to keep the wrapper well-formed.
    xml.append(response.toString().replaceAll("--", "++"));
    xml.append("--></response></root>");
    return xml.toString();
  }

  private void updateExternalConfig() {
    // The Set-Cookie values are read as one string, split on ";" and then on "=", so
    // "JSESSIONID=abc; Path=/" stores "abc". Only the first non-empty JSESSIONID is kept, and
    // nothing changes when no cookie is set.
    String cookie = Utils.getSetCookies(this.connection);
    if (cookie == null)
      return;

    for (String ck : cookie.split(";")) {
      String[] pair = ck.split("=");
      if (pair.length > 1 && pair[0] != null && "jsessionid".equalsIgnoreCase(pair[0]) && pair[1] != null && !pair[1].isEmpty()) {
        this.config.setJSessionID(pair[1]);
        break;
      }
    }
  }

  /**
   * Returns the shared config, which may now hold a refreshed session id.
   */
  public ExternalConfig getConfig() {
    return config;
  }

}
