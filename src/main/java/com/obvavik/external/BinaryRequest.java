package com.obvavik.external;

import com.obvavik.external.utils.Utils;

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
import java.util.logging.Logger;

/**
 * <p>This class is used to call Obvavik and retrieve a zip file / binary response. It uses properties
 * stored in a file or a {@link ExternalConfig} instance to access Obvavik. However, it does not try to parse
 * any XML document which might be returned when the answer from the server.
 * 
 * <p>The content will either be the binary zip stream, or an XML document describing the error. 
 *
 */
public class BinaryRequest {

  /** 
   * The logger for this class.
   */
  private Logger logger = Logger.getLogger("ObvavikAPI");

  /**
   * Debugging level.
   */
  private final static int DEBUG = 0;

  /**
   * The configuration object used to access Obvavik.
   */
  private final ExternalConfig config;

  /**
   * The PSURI path of the API call.
   */
  private final String uriPath;

  /**
   * The list of Obvavik parameters to this call.
   */
  private final Map<String, String[]> parameters;

  /**
   * The connection.
   */
  private HttpURLConnection connection;

  /** 
   * The HTTP method to use to call the servlet 
   */
  private String httpMethod = "GET";

  /** 
   * Whether to use the configuration or not.
   */
  private boolean useConfig = true; 

  /** 
   * Whether to use the servlet prefix
   */
  private boolean useServletPrefix = true;

  /** 
   * Whether to use the obvavik prefix 
   */
  private boolean usePSPrefix = true;

  /** 
   * Whether to use authenticate with obvavik 
   */
  private boolean authenticate = true;

  /** 
   * Whether to use follow redirects or not
   */
  private boolean followRedirects = true;

  /**
   * Initialise a new request to the specific URI path, using the default settings
   * @param path specifies the PSURI path we are calling
   * @throws ObvavikException if it is unable to find the relevant properties file
   */
  public BinaryRequest(String path) throws ObvavikException {
    this(path, ExternalConfig.getDefault());
  }

  /**
   * Create a new request to the specific URI path, using the configuration provided
   * @param path the PSURI path we want to call
   * @param properties specifies pre-defined settings (e.g. for authentication)
   */
  public BinaryRequest(String path, ExternalConfig properties) {
    this.config = properties;
    this.uriPath = path;
    this.parameters = new Hashtable<String, String[]>();
  }

  /**
   * Initialise a new request to the specific URI path, using the properties specified in the filename
   * @param path the PSURI path we want to call
   * @param propFile specifies the filename for the properties
   * @throws ObvavikException if it is unable to find the relevant properties file
   */
  public BinaryRequest(String path, String propFile) throws ObvavikException {
    this(path, new ExternalConfig(propFile));
    this.config.loadFromFile(propFile);
  }

  /**
   * Whether to use the config values to connect to Obvavik.
   * 
   * <p><b>Note:</b> This method must be called before we connect to the Obvavik server.
   * 
   * @param useConfig flag indicating if we retrieve the configuration from the property file (default is true)
   */
  public void setUseConfig(boolean useConfig) {
    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    this.useConfig = useConfig;
  }

  /**
   * Whether to use the servlet prefix for this call.
   * 
   * If use config is set and this is set tot true, then we will prefix the URI with
   * the servlet path (e.g. /ps/)
   * 
   * <p><b>Note:</b> This method must be called before we connect to the Obvavik server.
   * 
   * @param useServletPrefix flag indicating how the uri should be transformed
   */
  public void setUseServletPrefix(boolean useServletPrefix) {
    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    this.useServletPrefix = useServletPrefix;
  }

  /**
   * Whether to use the ObvaVik prefix for this call.
   * 
   * If use config is set and this is set tot true, then we will prefix the URI with
   * the ObvaVik path (e.g. /ps/service/)
   * 
   * <p><b>Note:</b> This method must be called before we connect to the Obvavik server.
   * 
   * @param usePSPrefix flag indicating how the uri should be transformed
   */
  public void setUsePSPrefix(boolean usePSPrefix) {
    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    this.usePSPrefix = usePSPrefix;
  }

  /**
   * Whether to authenticate with Obvavik.
   * 
   * <p>If set to true, then we will try to use the JSession ID stored in the
   * external config object for the request.
   * 
   * <p><b>Note:</b> This method must be called before we connect to the Obvavik server.
   * 
   * @param authenticate whether to authenticate with ObvaVik for this call.
   */
  public void setAuthenticate(boolean authenticate) {
    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    this.authenticate = authenticate;
  }

  /**
   * Set whether we follow the redirects from Obvavik.
   * 
   * We may want to disable redirects following in some special cases (e.g. login)
   * 
   * @param followRedirects whether we follow redirects for this call (default is true)
   */
  public void setFollowRedirects(boolean followRedirects) {
    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    this.followRedirects = followRedirects;
  }

  /**
   * Call Obvavik using the GET HTTP method.
   * This is the default setting.
   * 
   * <p><b>Note:</b> This method must be called before we connect to the Obvavik server.
   */
  public void setGETHttpMethod() {
    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    this.httpMethod = "GET";
  }

  /**
   * Call Obvavik using the POST HTTP method.
   * 
   * <p>It will pass the parameters to the servlet in the body of the request.
   * 
   * <p><b>Note:</b> This method must be called before we connect to the Obvavik server.
   */
  public void setPOSTHttpMethod() {
    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    this.httpMethod = "POST";
  }

  /**
   * Add the following parameter to this request. These parameters
   * will be encoded in UTF-8 and sent along with the request.
   * @param name the name for this parameter
   * @param value the value for this parameter
   */
  public void addParameter(String name, String value) {
    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    String[] values = this.parameters.get(name);
    if (values == null) {
      this.parameters.put(name, new String[] { value });
    } else {
      String[] newvalues = new String[values.length + 1];
      System.arraycopy(values, 0, newvalues, 0, values.length);
      newvalues[values.length] = value;
      this.parameters.put(name, newvalues);
    }
  }

  /**
   * Connect to the Obvavik server. If there's a problem, it will throw a 
   * ObvavikException.
   * @throws ObvavikException if it is unable to connect to the server
   */
  public void send() throws ObvavikException {

    if (this.connection != null)
      throw new IllegalStateException("Too late, already connected to the PS server!");

    boolean isPOST = "POST".equals(this.httpMethod);
    String path = this.uriPath;

    try {

      // let's see if we need to send the variables along with path
      if (!isPOST) { 
        // in POST mode, we send the variables in the body of the request

        // add all the variables so they appear as regular parameters
        Iterator<Map.Entry<String,String[]>> params = this.parameters.entrySet().iterator();
        while (params.hasNext()) {
          Map.Entry<String,String[]> pair = params.next();
          String[] pvalues = pair.getValue();
          for (int i = 0; i < pvalues.length; i++)
            path += Utils.getUrlParamSeparator(path) + pair.getKey()+"=" + URLEncoder.encode(pvalues[i], "UTF-8");
        }
      }

    } catch (UnsupportedEncodingException e) {}

    // we now prepare for a backup server
    boolean tryBackup = this.config.getBackupHost()!=null && this.config.getNbOfTries() > 0;
    int tries = 1;
    boolean useBackup = false;

    while (true) {

      try {

        // Connect to the URL
        connectToUrl(path, isPOST, useBackup);

      } catch (IOException e1) {

        // we may want to try again
        if (tryBackup) {

          if (tries < this.config.getNbOfTries()) {
            logger.warning("Connecting to master obvavik failed on attempt number "+tries);
            try { Thread.sleep(this.config.getDelayBetweenTries()); } catch (InterruptedException e) {}
            tries++;
            continue;
          } else if (!useBackup) {
            logger.warning("Connecting to master obvavik failed on attempt number "+tries);
            logger.warning("Changing to slave obvavik after failing master obvavik "+tries+ " times");
            useBackup = true;
            continue;
          }
        }

        // error: log and throw exception
        logger.severe("Error connecting to the Obvavik server: "+Utils.removePasswordJsessionid(e1.getMessage()));
        throw new ObvavikException("Error connecting to the Obvavik server: "+
            Utils.removePasswordJsessionid(e1.getMessage()), e1);
      }

      if (isPOST) {
        // Write the content in the POST request
        String contents = "\n";

        try {

          if (this.config.getJSessionID() == null && this.authenticate && !"jsessionid".equalsIgnoreCase(config.getUsername())
              && (config.getUsername() != null && config.getPassword() != null)) {
            contents += "&username="+URLEncoder.encode(this.config.getUsername(), "UTF-8");
            contents += "&password="+URLEncoder.encode(this.config.getPassword(), "UTF-8");
          }

          // add all the variables so they appear as regular parameters
          Iterator<String> paramNames = this.parameters.keySet().iterator();
          while (paramNames.hasNext()) {
            String key = paramNames.next();
            String[] values = this.parameters.get(key);
            for (int i = 0; i < values.length; i++)
              contents += "&"+key+"="+URLEncoder.encode(values[i], "UTF-8");
          }

        } catch (UnsupportedEncodingException e) {}

        try {

          OutputStream dout = this.connection.getOutputStream();
          dout.write(contents.getBytes("UTF-8"));
          dout.flush();
          dout.close();

        } catch (IOException ex) {
          this.connection.disconnect();
          this.connection = null;
          logger.severe("Error writing contents of POST request: "+Utils.removePasswordJsessionid(ex.getMessage()));
          throw new ObvavikException("Error writing contents of POST request: "+
              Utils.removePasswordJsessionid(ex.getMessage()), ex);
        }
      }

      // we leave
      break;
    }
  }

  /**
   * Create a connection to the server with the path parameters
   */
  private void connectToUrl(String path, boolean isPost, boolean useBackup) throws IOException {

    URL url;

    String url_string;
    if (this.useConfig) {
      String host = useBackup ? this.config.getBackupHost() : this.config.getHost();
      String scheme = this.config.getScheme() != null ? this.config.getScheme() : "http";
      int port = useBackup ?  
          this.config.getBackupPort() : 
            this.config.getPort();

      if (!path.startsWith("/")) path = "/"+path;

      url_string = scheme+"://"+
          host+":"+
          port+
          (this.useServletPrefix ? this.config.getServletPrefix() : this.usePSPrefix ? this.config.getPSPrefix() : "")+
          path;

    } else url_string = path;

    url = new URL(url_string);

    // make the http connection
    this.connection = (HttpURLConnection) url.openConnection();
    this.connection.setDoOutput(true);              // we will write data
    this.connection.setInstanceFollowRedirects(this.followRedirects);
    this.connection.setRequestMethod(this.httpMethod);
    this.connection.setRequestProperty("User-Agent", "Obvavik External API " + 
        Request.class.getPackage().getImplementationVersion());

    if (isPost) {
      this.connection.setDoInput(true);
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }

    // need to provide the jsessionid in cookie
    if (this.authenticate && this.config.getJSessionID() != null) {
      this.connection.setRequestProperty("Cookie", "JSESSIONID="+this.config.getJSessionID());
    } else if (!isPost && this.authenticate && !"jsessionid".equalsIgnoreCase(config.getUsername()) &&
        config.getUsername() != null && config.getPassword() != null) {
      // if we have no JSessionID, the username/password go in a header, so that they are not in the URL
      this.connection.setRequestProperty("Authorization", Utils.basicAuthorization(config.getUsername(), config.getPassword()));
    }

    this.connection.connect();
  }

  /**
   * Calls Obvavik, but doesn't return the query status code and doesn't return any http headers.
   * @return the entirety of the server's response
   * @throws ObvavikException if it is unable to read the response
   */
  public byte[] getResponse() throws ObvavikException {
    return getResponse(null);
  }

  /**
   * Calls Obvavik and copies any http headers into the map provided.
   * @param headers the map receiving the http headers (may be null)
   * @return the entirety of the server's response
   * @throws ObvavikException if it is unable to read the response
   */
  public byte[] getResponse(Map<String, List<String>> headers) throws ObvavikException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      getResponse(headers, bos);
      return bos.toByteArray();
    } finally {
      try {
        bos.close();
      } catch (IOException e) {
      }
    }
  }


  /**
   * Calls Obvavik, copies any http headers into the map provided and writes the response
   * to the output stream. The output stream will not be closed.
   * @param headers the map receiving the http headers (may be null)
   * @param out the stream receiving the server's response
   * @throws ObvavikException if it is unable to read the response
   */
  public void getResponse(Map<String, List<String>> headers, OutputStream out) throws ObvavikException {

    if (this.connection == null)
      throw new IllegalStateException("You need to connect to the PS server first!");

    // get the response & the http status
    int status;
    String message = null;
    try {

      status = this.connection.getResponseCode();
      message = this.connection.getResponseMessage();

    } catch (IOException ex) {
      this.connection.disconnect();
      this.connection = null;
      throw new ObvavikException("Error reading response from the Obvavik server: "+
          Utils.removePasswordJsessionid(ex.getMessage()), ex);
    }

    // update the jsessionif
    updateExternalConfig();

    // keep a copy of the headers
    if (headers != null)
      headers.putAll(this.connection.getHeaderFields());

    if (status != HttpURLConnection.HTTP_OK)
      out = new ByteArrayOutputStream();

    // read the http response
    InputStream responseStream = null;
    try {
      responseStream = status != HttpURLConnection.HTTP_OK ? 
          this.connection.getErrorStream() :
            this.connection.getInputStream();

      // the error stream is null when the server sent no body
      if (responseStream != null) {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = responseStream.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      }

    } catch (IOException ex) {
      logger.severe("Error reading response from the Obvavik server: "+ex.getMessage());
      if (status == HttpURLConnection.HTTP_OK) {
        this.connection.disconnect();
        this.connection = null;
        throw new ObvavikException("Error reading response from the Obvavik server: "+
            Utils.removePasswordJsessionid(ex.getMessage()), ex);
      }
    } finally {
      try {
        if (responseStream != null)
          responseStream.close();
      } catch (IOException ex) {}
    }

    // we may have an error
    try {
      if (status != HttpURLConnection.HTTP_OK) {
        String error = "Invalid HTTP Status: "+status;
        if (message != null)
          error += ", error message is "+Utils.removePasswordJsessionid(message);
        error += " for url " + Utils.removePasswordJsessionid(this.connection.getURL().toString());
        ObvavikException exc = new ObvavikException(error);

        try {
          exc.setResponse(new String(((ByteArrayOutputStream)out).toByteArray(), "UTF-8"));
        } catch (Exception e) {}

        exc.setHttpStatus(status);
        throw exc;
      }
    } finally {
      // whatever happens, disconnect
      this.connection.disconnect();
      this.connection = null;
    }
  }

  /**
   * Update the external config with new cookie if any.
   */
  private void updateExternalConfig() {

    // update the config with the new jsessionid, if necessary
    String cookie = Utils.getSetCookies(this.connection);
    if (cookie == null)
      return;

    // one cookie per field in the header
    String[] cookies = cookie.split(";");
    for (String ck : cookies) {
      String[] pair = ck.split("=");
      if (pair.length > 1 && pair[0] != null && "jsessionid".equalsIgnoreCase(pair[0]) && pair[1] != null && !pair[1].isEmpty()) {
        this.config.setJSessionID(pair[1]);
        break;
      }
    }
  }
}
