package com.obvavik.external;

import com.obvavik.external.utils.ResponseHandler;
import com.obvavik.external.utils.ThreadLogger;
import com.obvavik.external.utils.ThreadPoller;
import com.obvavik.external.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a request to a ObvaVik server.
 * 
 * <p>Once a request is prepared it can be sent using {@link #send()} and then the
 * response can be obtained as a string using {@link #getResponseAsString()}.
 */
public class Request {
  
  private final static Logger LOGGER = LoggerFactory.getLogger(Request.class);
  
  private final ExternalConfig _config;
  private final String _path;
  private final Map<String,String> _parameters;
  private long pollingIntervalMs = 2000;
  private ThreadLogger threadLogger = null;
  
  // HTTP stuff
  private HttpURLConnection connection;
  private String responseContentType = null;
  private String responseCharset = null;
  private String httpMethod = "GET"; // or POST or PATCH
  private boolean followRedirects = true;
  private boolean writeParamsToContent = false;

  /**
   * Constructor 
   * @param path the URL path (url minus host and port, but including context root - example /dispatch/browse ). 
   * @param cfg an instance of ExternalConfig with the correct host, port and credentials.
   * 
   */
  public Request(String path, ExternalConfig cfg) {
    _path = path;
    _config = cfg;
    _parameters = new Hashtable<String, String>();
  }
  
  /**
   * @return a reference to the configuration used for this request. 
   */
  public ExternalConfig getConfig() {
    return _config;
  }
  
  /**
   * Sets whether request parameters are written in the content of the request.<br/>
   * It is not recommeded to set this to true for GET requests, but it is mandatory 
   * for some POST requests (example dispatch/upload ).<br/>
   * Default is false for POST requests too.
   * 
   * @param paramsToContent true if the parameters should be written to the contents of 
   * 			the request. Make sure the HTTP method is POST, else this will be
   *        overridden to false.
   */
  public void setWriteParamsInContent(boolean paramsToContent) {
    if (connection != null) {
      throw new IllegalStateException("Too late, already connected to the PS server!");
    }
    this.writeParamsToContent = paramsToContent;
  }
  
  /**
   * Sets whether request should follow redirections.<br/>
   * Default is true, so by default a request always follows a redirect.
   * 
   * @param follow true if the request should follow redirects.
   */
  public void setFollowRedirects(boolean follow) {
    if (connection != null) {
      throw new IllegalStateException("Too late, already connected to the PS server!");
    }
    this.followRedirects = follow;
  }
  
  /**
   * Sets the HTTP method ("GET", "POST", "PUT","PATCH").
   * Default is GET.
   * 
   * @param method the HTTP method.
   */
  public void setHTTPMethod(String method) {
    if (connection != null) {
      throw new IllegalStateException("Too late, already connected to the PS server!");
    }
    if (method == null) {
      this.httpMethod = "GET";
    } else {
      this.httpMethod = method;
    }
  }
  
  
  
  /**
   * Adds a request parameter name-value pair.
   *  
   * @param pname the parameter name
   * @param pvalue the parameter value
   */
  public void addParameter(String pname, String pvalue) {
    if (connection != null) {
      throw new IllegalStateException("Too late, already connected to the PS server!");
    }
    if (pname == null || pvalue == null) return;
    _parameters.put(pname, pvalue);
  }

  /**
   * @return The request parameter names.
   */
  protected Iterator<String> getParameterNames() {
    return _parameters.keySet().iterator();
  }
  
  /**
   * Returns the value for a given parameter name.
   * 
   * @param name the parameter name
   * @return the parameter value
   */
  public String getParameter(String name) {
    return _parameters.get(name);
  }
  
  /**
   * If the response is a handle-by-thread type request, setting these values will set how that is handled.
   * 
   * You can also set a ThreadLogger here, and a variety of messages from the handle-by-thread cycle will be sent to the logger.
   * This allows the library user to unchain the PS server from their process in between checks.  
   * @param milliseconds the number of milliseconds between each ping to the server about thread status.  Default is 2000ms.
   * @param logger the ThreadLogger implementation object to log intermediate statuses from the thread poller.  Null for no logging.  Default is null.
   */
  public void setThreadHandlingDetails(long milliseconds, ThreadLogger logger) {
    this.pollingIntervalMs = milliseconds;
    this.threadLogger = logger;
  }
  
  private boolean isPost() {
    return ("POST".equals(httpMethod) || "PATCH".equals(httpMethod));
  }
  
  /**
   * Sends the request and the contents to the ObvaVik server.
   * 
   * @throws ObvavikException if the connection or writing the contents failed
   */
  public void send() throws ObvavikException {
    if (connection != null) {
      throw new IllegalStateException("Too late, already connected to the PS server!");
    }
    StringBuilder path = new StringBuilder(_path);
    try {
      if (!writeParamsToContent || !isPost()) {
        // add parameters to URL
        for (Iterator<String> params = getParameterNames(); params.hasNext(); ) {
          String pname = params.next();
          path.append(Utils.getUrlParamSeparator(path.toString()))
              .append(pname).append('=')
              .append(URLEncoder.encode(getParameter(pname), "UTF-8"));
        }
      }
    } catch (UnsupportedEncodingException ex) {
      // Unlikely to ever happen... but just in case
    }
    
    String host = _config.getHost();
    String scheme = (_config.getScheme() != null)?_config.getScheme():"http";
    int port = _config.getPort();
    if (path.charAt(0) != '/') {
      path.insert(0, '/');
    }
    
    String url = scheme + "://" + host + ":" + port + _config.getPSPrefix() + path.toString();
    try {
      connectToUrl(url);
    } catch (IOException ex) {
      LOGGER.error("Error connecting to the Obvavik server: "+Utils.removePasswordJsessionid(ex.getMessage()));
      throw new ObvavikException("Error connecting to the Obvavik server: "+Utils.removePasswordJsessionid(ex.getMessage()), ex);
    }
  }
  
  
  private void connectToUrl(String urlString)
      throws IOException, ObvavikException {
    URL url = new URL(urlString);
    connection = (HttpURLConnection)url.openConnection();
    connection.setDoOutput(true);
    connection.setInstanceFollowRedirects(followRedirects);
    if ("PATCH".equals(httpMethod)) {
      connection.setRequestMethod("POST");
      // work with servlet engine that support http PATCH methods 
      connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
    } else {
      connection.setRequestMethod(httpMethod);
    }
    connection.setRequestProperty("User-Agent", "Obvavik External API " + Request.class.getPackage().getImplementationVersion());
    if (isPost()) {
      connection.setDoInput(true);
      if (this.writeParamsToContent) {
        connection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
      } else {
        connection.setRequestProperty ("Content-Type", "text/plain;charset=utf-8");
      }
      
    }
    // send the session ID as a cookie if there is one
    if (_config.getJSessionID() != null) {
      connection.setRequestProperty("Cookie", "JSESSIONID="+_config.getJSessionID());
    } else if ((!writeParamsToContent || !isPost()) && _config.getUsername() != null && _config.getPassword() != null) {
      // if no JSessionID, authenticate in a header, so that the password is not in the URL
      connection.setRequestProperty("Authorization", Utils.basicAuthorization(_config.getUsername(), _config.getPassword()));
    }
    
    connection.connect();
    if (isPost() && writeParamsToContent) {
      try {
        // If no JSESSIONID, authenticate
        StringBuilder contents = new StringBuilder();
        if (_config.getJSessionID() == null && _config.getUsername() != null && _config.getPassword() != null) {
          contents.append("&username=").append(URLEncoder.encode(_config.getUsername(), "UTF-8"));
          contents.append("&password=").append(URLEncoder.encode(_config.getPassword(), "UTF-8"));
        }
        // write parameters
        for (Iterator<String> params = getParameterNames(); params.hasNext(); ) {
          String pname = params.next();
          contents.append("&").append(pname).append("=")
                .append(URLEncoder.encode(getParameter(pname), "UTF-8"));
        }
        if (contents.length() != 0) {          
          OutputStream dout = connection.getOutputStream();
          byte[] cont = contents.substring(1).getBytes("UTF-8");
          dout.write(cont);
          dout.flush();
          dout.close();
        }
      } catch (Exception ex) {
        connection.disconnect();
        connection = null;
        LOGGER.error("Error writing contents of POST request", ex);
        throw new ObvavikException("Error writing contents of POST request: "+Utils.removePasswordJsessionid(ex.getMessage()), ex);
      }
    }
  }
  
  /**
   * Writes all the given content to the connection stream.
   * 
   * @apiNote The content is written without parsing the current parameters.
   *          This is meant to send content the ObvaVik API directly using PUT or POST
   * 
   * @param content the content, as a string
   * @param encoding the encoding used to convert the string to bytes,
   * example "UTF-8" or "ISO-8859-01"
   * @throws ObvavikException if the encoding is invalid or if there was 
   *        an error reading from the stream
   */
  public void writeAllContent(String content, String encoding)
      throws ObvavikException {
    try {
      writeAllContent(new ByteArrayInputStream(content.getBytes(encoding)));
    } catch (UnsupportedEncodingException ex) {
      throw new ObvavikException("Invalid Encoding " + encoding, ex);
    }
  }
  
  
  /**
   * Writes all the given content to the connection stream.
   * @apiNote The content is written without parsing the current parameters.
   *          This is meant to send content the ObvaVik API directly using PUT or POST
   * 
   * @param in the stream to write
   * @throws ObvavikException if there was an error reading from the stream
   */
  public void writeAllContent(InputStream in) throws ObvavikException {
    if (connection == null) {
      throw new IllegalStateException("Cannot write before the connection has been established!");
    }
    if (!"POST".equalsIgnoreCase(httpMethod) && !"PUT".equals(httpMethod)) {
      throw new IllegalStateException("Only POST and PUT method allow input.");
    }
    try {
      OutputStream os = connection.getOutputStream();
      
      byte[] buffer = new byte[4096];
      try {
        int read;
        while ((read = in.read(buffer)) != -1) {
          os.write(buffer, 0, read);
        }
      } finally {
        os.close();
        in.close();
      }
    } catch (IOException ex) {
      throw new ObvavikException("Failed to write to connection: "+ex.getMessage(), ex);
    }
    
  }
  
  /**
   * Returns the server response as a string.<br/>
   *  
   * If the response is not text, no String will be returned. If the response
   * from the server indicates an error, a ObvavikException will be thrown. <br/>
   * 
   * If the response is in XML and it indicates an error (different from success),
   * then a ObvavikException is thrown, and the XML response can be obtained calling
   * {@link ObvavikException#getResponse()}.
   * 
   * @return the response as a string.
   * @throws ObvavikException if an error occurred reading the data or if
   *         the HTTP Status is not successful.
   */
  public String getResponseAsString() throws ObvavikException {
    return getResponseAsString(null);
  }
  
  /**
   * Returns the sever response as a string.
   * 
   * @see #getResponseAsString().
   * 
   * @param headers a map that will be used to store the HTTP headers returned in the response.
   * @return the response as a string.
   * @throws ObvavikException if an error occurred reading the data, if its charset is
   *         not supported or if the HTTP Status is not successful.
   */
  public String getResponseAsString(Map<String, List<String>> headers) throws ObvavikException {
    byte[] data = getResponse(headers);
    if (data != null && isTextResponse()) {
      try {
        return new String(data, (responseCharset == null)?"UTF-8":responseCharset);
      } catch (UnsupportedEncodingException ex) {
        LOGGER.error("Invalid character encoding " + responseCharset, ex);
        throw new ObvavikException("Invalid character encoding " + responseCharset, ex);
      }
    }
    return null;
  }
  
  /**
   * Returns the response from the server as bytes.
   * 
   * @see #getResponse(Map)
   * 
   * @return the response as bytes
   * @throws ObvavikException if an error occurred reading the data or if
   *         the HTTP Status is not successful.
   */
  public byte[] getResponse() throws ObvavikException {
    return getResponse(null);
  }
  
  /**
   * Returns the response from the server as bytes.<br/>
   *  
   * If an error occurred reading the data or if the HTTP Status is not successful
   * then a ObvavikException will be thrown.<br/>
   * If the response is in XML and it indicates an error (different from success),
   * then a ObvavikException is thrown, and the XML response can be obtained calling
   * {@link ObvavikException#getResponse()}.
   * 
   * @param headers a map that will be used to store the HTTP headers returned in the response.
   * @return the response as bytes
   * @throws ObvavikException <ul>
   *                             <li>if an error occurred reading the data.</li>
   *                             <li>if the HTTP Status is not successful.</li>
   *                             <li>the response from the server indicates an error.</li>
   *                             </ul>
   */
  public byte[] getResponse(Map<String, List<String>> headers) throws ObvavikException {
    if (connection == null) {
      throw new IllegalStateException("You need to connect to the PS server first!");
    }
    String url = connection.getURL().toString();
    int status;
    String message = null;
    try {
      status = connection.getResponseCode();
      message = connection.getResponseMessage();
    } catch (IOException ex) {
      connection.disconnect();
      connection = null;
      throw new ObvavikException("Error reading response from the Obvavik server: "+Utils.removePasswordJsessionid(ex.getMessage()), ex);
    }
    // check JSESSIONID cookie
    updateExternalConfig();
    // check for redirect
    if (status == 302 && followRedirects) {
      String newUrl = connection.getHeaderField("Location");
      if (newUrl != null) {
        connection.disconnect();
        try {
          connectToUrl(newUrl);
          return getResponse(headers);
        } catch (IOException ex) {
          throw new ObvavikException("Redirect failed: "+Utils.removePasswordJsessionid(ex.getMessage()), ex);
        }
      }
    }
    
    if (headers != null) {
      headers.putAll(connection.getHeaderFields());
    }
    
    responseContentType = connection.getContentType();
    // the charset comes from the content type; the Content-Encoding header names a compression
    responseCharset = null;
    //cheap but quick
    int charsetIndex = (responseContentType == null)?-1:responseContentType.toLowerCase().indexOf("charset=");
    if (charsetIndex > 0) {
      responseCharset = responseContentType.substring(charsetIndex+8);
      responseContentType = responseContentType.split(";")[0].trim();
    }
    
    if (responseContentType == null) {
      // If no mime type is specified, we assume it's XML
      responseContentType = "text/xml";
    }
    if (responseCharset == null) {
      responseCharset = "UTF-8";
    }
    
    // read the response
    byte[] data = null;
    try {
      // Just read the response as bytes
      InputStream stream = httpStatusSuccessful(status)? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream responseAsBytes = new ByteArrayOutputStream();
      
      if (stream != null) {
      try {
        int read;
        byte[] buffer = new byte[4096];
        while ((read = stream.read(buffer)) != -1) {
          responseAsBytes.write(buffer, 0, read);
        }
      } finally {
        stream.close();
        responseAsBytes.close();
      }
      }
      data = responseAsBytes.toByteArray();
    } catch (IOException ex) {
      LOGGER.error("Error reading response from the Obvavik server: {}", ex);
      if (httpStatusSuccessful(status)) {
        throw new ObvavikException("Error reading response from the Obvavik server: "+Utils.removePasswordJsessionid(ex.getMessage()), ex);
      }
    } finally {
      connection.disconnect();
      connection = null;
    }
    
    // check the HTTP status
    if (!httpStatusSuccessful(status)) {
      ResponseHandler handler = null;
      String xmlResponse = null;
      if (isXMLResponse() && data != null && data.length > 0) {
        try {
          xmlResponse = new String(data, responseCharset);
          handler = ResponseHandler.readResponse(xmlResponse);
        } catch (IOException ex) {
          // It was not able to parse... ignore
          LOGGER.error("Failed to parse XML response for error message", ex);
        }
      }
      String error = (handler != null && handler.getMessage() != null)?handler.getMessage() : message;
      ObvavikException exc = new ObvavikException(
          "Invalid HTTP Status: "
          + status
          +(error != null?", the error message is \""+error+"\"":"")
          +" for url "+Utils.removePasswordJsessionid(url));
      exc.setResponse(xmlResponse); // that way at least there's the response in case
      exc.setHttpStatus(status);
      if (handler != null) {
        exc.setDate(handler.getDate());
        exc.setPSStackTrace(handler.getStacktrace());
      }
      throw exc;
    }
    
    // if http status is 202 and XML, it's a thread
    if (status == 202 && isXMLResponse()) { //handle-by-thread
      return getThreadResponse(data);
    }
    
    // If it's XML response, check the status in the response
    String xmlResponse = null;
    if (isXMLResponse()) {
      try {
        // Cheap and quick
        xmlResponse = new String(data, responseCharset);
        ResponseHandler handler = ResponseHandler.readResponse(xmlResponse);
        // check the status, if any -> if not success, throw bad stuff
        String statusStr = handler.getStatus();
        if (statusStr != null && statusStr.length() > 0 && !statusStr.startsWith("success")) {
          ObvavikException ex = new ObvavikException((handler.getMessage() == null ? "Status is not success: " + statusStr : handler.getMessage()) + " See response for details.");
          ex.setDate(handler.getDate());
          ex.setPSStackTrace(handler.getStacktrace());
          ex.setResponse(xmlResponse);
          throw ex;
        }
      } catch (ObvavikException p) {
        p.setResponse(xmlResponse);
        throw p;
      } catch (Exception ex) {
        LOGGER.error("Error parsing response to XML", ex);
        ObvavikException pe = new ObvavikException("Error parsing response to XML: "+Utils.removePasswordJsessionid(ex.getMessage()), ex);
        pe.setResponse(xmlResponse);
        throw pe;
      }
    }
    
    return data;
  }
  
  
  /**
   * The PS web server responded to our initial request, but we got a threadDetails xml block in response, so now we need to poll
   * waiting for the thread requested to finish. 
   * @param data the init threadDetails XML block from the server when first requested (we have to use this to start the thread polling).
   * @return the bytes from the final thread process.
   * @throws ObvavikException if the data could not be decoded
   */
  private byte[] getThreadResponse(byte[] data) throws ObvavikException {
    ThreadPoller poller = new ThreadPoller(_config);
    poller.setPollingInterval(pollingIntervalMs);
    poller.setLogger(threadLogger);
    try {
      String resp = poller.poll(new String(data, responseCharset));
      responseCharset = "UTF-8";
      return resp.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new ObvavikException("Failed to read data using encoding " + responseCharset, ex);
    }
  }
  
  private void updateExternalConfig() {
    // every Set-Cookie header, as the session cookie need not be the last one
    String cookie = Utils.getSetCookies(connection);
    if (cookie == null) return;
    // cheap and quick
    String[] parts = cookie.split(";");
    for (String part : parts) {
      String[] pair = part.split("=");
      if (pair.length > 1 && pair[0] != null && "jsessionid".equalsIgnoreCase(pair[0]) && pair[1] != null && !pair[1].isEmpty()) {
        _config.setJSessionID(pair[1]);
        break;
      }
    }
  }

  private boolean httpStatusSuccessful(int status) {
    if (status >= 200 && status <= 206) return true;
    return false;
  }
  
  private boolean isTextResponse() {
    if (responseContentType != null && (responseContentType.startsWith("text/")
                               || responseContentType.endsWith("xml")
                               || responseContentType.endsWith("json") 
                               )) {
      return true;
    }
    return false;
  }
  
  private boolean isXMLResponse() {
    if (responseContentType != null && (responseContentType.endsWith("xml"))) {
      return true;
    }
    return false;
  }
}
