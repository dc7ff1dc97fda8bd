package com.obvavik.external.ant;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.Base64Converter;

/**
 * An Ant task to send an HTTP request to the ObvaVik server.
 * 
 */
public class HttpTask extends Task {

  // ========================================================================
  // MEMBER VARIABLES
  // ========================================================================

  /**
   * whether or not redirects are allowed.  Defaults to false.
   */
  private boolean followRedirects = false;

  /** the http url to post to */
  private String url;

  /** the output file to save the result of the call */
  private String output;

  /** basic authentication */
   private String username, password;

  /**
   * The action to use (GET or POST)
   */
  private String method = "GET";

  /**
   * all the parts added very nested element "part"
   */
  private List<Part> parts = new ArrayList<Part>();

  // ========================================================================
  // ANT TASK ELEMENTS
  // ========================================================================

  public Part createPart() {
    // Ant calls this once per nested "part" element, so parts are sent in the order they appear.
    Part part = new Part();
    this.parts.add(part);
    return part;
  }

  public class Part {

    // nested element "part"
    // ======================================================================
    String name; // the value of the "name" element inside the "Content-Disposition" header
    String value; // for posting string parts (ie, username, password)
    String encoding = null; // used for string parts only
    File   srcFile;           // the file to send as a part of the Mime header
    /**
     * This default also applies to value parts, which are then sent as text/xml with charset
     * UTF-8.
     */
    String contentType = "text/xml"; // the Content-Type header; only valid for parts consisting of a data stream from a source file
    boolean ignoreFileName = false;  // used to indicate if we should ignore the name of the source file and only use the 'name' element in the Content-Disposition

    public void setName(String n) {
      this.name = n;
    }

    public void setValue(String v) {
      this.value = v;
    }

    public void setSrcFile(String srcfile) {
      this.srcFile = new File(srcfile);
      // The file is checked when Ant sets the attribute, so a missing file fails before any
      // connection.
      if (!this.srcFile.exists())
        throw new BuildException("File " + this.srcFile.getAbsolutePath() + " is not valid.");
    }

    public void setContentType(String ct) {
      this.contentType = ct;
    }

    public void setEncoding(String encod) {
      this.encoding = encod;
    }

    public String getName() {
      return this.name;
    }

    public String getValue() {
      return this.value;
    }

    public File getSrcFile() {
      return this.srcFile;
    }

    public String getContentType() {
      return this.contentType;
    }

    public String getEncoding() {
      return this.encoding;
    }

    public void setIgnoreFileName(String ignore) {
      // Only "true" or "yes" turn this on. Any other value, including "TRUE", leaves the file name
      // in the header.
      this.ignoreFileName = "true".equals(ignore) || "yes".equals(ignore);
    }
    public boolean isIgnoreFileName() {
      return this.ignoreFileName;
    }
  }

  /** the http url to post to */
  public void setUrl(String u) {
    this.url = u;
  }
  public String getUrl() {
    return this.url;
  }

  /** the method to use, GET or POST.  Defaults to GET **/
  public void setMethod(String m) {
    // Case-sensitive: "post" is rejected.
    if ("GET".equals(m) || "POST".equals(m)) {
      this.method = m;
    } else {
      throw new IllegalArgumentException("Method invalid, only POST and GET are allowed");
    }
  }



  /** the output file to save the result of the call */
  public void setOutput(String o) {
    this.output = o;
  }

  /** the password for basic authentication */
  public void setPassword(String p) {
    this.password=p;
  }

  /** the username for basic authentication */
  public void setUsername(String u) {
    this.username=u;
  }


  // ========================================================================
  // FIELDS
  // ========================================================================

  private Logger logger = Logger.getLogger("ObvavikAPI");

  /**
   * Debug level.
   * The following levels are defined:
   *   0  normal (no debug messages, only exceptions etc)
   *   1  some debug messages
   *   2  detailed debug messages
   *   3  database debug
   *  -10 do not execute the update; do everything else (HTML multipart to file instead of connection)
   */
  private static int DEBUG = 0;

  /** HTTP connection to the server (the main tool to request the service) */
  private HttpURLConnection connection;
  private DataOutputStream out = null;


  /**
   * A part delimiter is "--" followed by this value.
   */
  private static final String boundary =  "-----------7d32a512502e0";



  // ========================================================================
  // PUBLIC METHODS
  // ========================================================================

  /**
   * Execute this Task, ie, send the request to ObvaVik, read the response
   * and save it to the file.
   */
  public void execute() throws BuildException {
    // some basic checks
    if (this.output == null)
      throw new BuildException("Please specify a file output to write the response data.");

    // The connection is never reset after a request, so one task instance can execute only once.
    if (this.connection != null) {
      throw new BuildException("Already connected!!");
    }
    try {
      this.connect();

      this.parts.removeIf(part -> part.getValue() == null && part.getSrcFile() == null);
      Iterator<Part> iterator = this.parts.iterator();
      while (iterator.hasNext()) {
        Part part = iterator.next();
        Map<String, String> headers = Collections.singletonMap("Content-Disposition", "form-data; name=\"" + part.getName() + "\"");
        // A value takes precedence over a source file when both are set. A part with neither is
        // skipped.
        if (part.getValue() != null) {
          // The last part is the one with nothing after it in the list. It gets the closing
          // delimiter.
          this.addPart(part.getValue(), part.getContentType(), headers, !iterator.hasNext());
        } else if (part.getSrcFile() != null) {
          String disp = "form-data; name=\"" + part.getName() + "\"";
          if (!part.isIgnoreFileName()) {
            disp += "; filename=\"" + part.getSrcFile().getName() + "\"";
          }
          headers = Collections.singletonMap("Content-Disposition", disp);
          // Null encoding: file parts get no charset parameter.
          this.addPart(new FileInputStream(part.getSrcFile()), null, part.getContentType(), headers, !iterator.hasNext());
        }
      }

      this.getResponse();
    } catch (Exception e) {
      if (DEBUG > 2) e.printStackTrace(System.out);
      throw new BuildException("Error executing HTTP Post: " + e.getMessage());
    }

  }

  /**
   * Connect to the ObvaVik server via HTTP Post and set up the output stream.
   * The task will write the HTTP multipart content to this output stream.
   * Close the output stream after writing and call 'getResponse()' to retrieve
   * the output from the server and save it to the file.
   *
   */
  public void connect() throws BuildException {
    if (this.connection != null) throw new IllegalStateException("Too late, already connected!");

    // Up to three attempts with 300 ms between them, so at most about 600 ms of waiting. Any
    // IOException is retried, including a malformed URL.
    int tries = 1; // number of tries to connect to the server
    int nb_of_tries = 3; // max number of tries
    long delay_between_tries = 300;  // ms
    URL theUrl;
    String authorizationString = null;

    if (DEBUG != -10) {
      // first create the connection
      while (true) {
        try {
          // connect
          theUrl = new URL(this.url);
          this.connection = (HttpURLConnection)theUrl.openConnection();

          // setup the connection
          this.connection.setDoOutput("POST".equals(this.method)); // only a POST writes output
          this.connection.setInstanceFollowRedirects(this.followRedirects);
          this.connection.setRequestMethod(this.method);

          if ("POST".equals(this.method)) {
            this.connection.setDoInput(true);
            // set the multipart headers
            this.connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary); // Request with multipart
          }

          if ((this.username != null) && (this.password != null)) {
            // Encodes "user:password" for Basic auth. "a:b" becomes "YTpi".
            String encoding = new Base64Converter().encode((this.username+":"+this.password).getBytes());

            authorizationString = "Basic " + encoding;
            this.connection.setRequestProperty("Authorization", authorizationString );
          }
          this.connection.connect();
          break;

        } catch (IOException e) {
          if (tries < nb_of_tries) {
            this.logger.warning("Connecting to server failed on attempt number "+tries);

            try {
              Thread.sleep(delay_between_tries);
            } catch (InterruptedException ie) {
              // ignore
            }
            tries++;
          } else {
            this.logger.severe("Error connecting to the url " + this.url + ": "+e.getMessage());
            throw new BuildException("Error connecting to the url " + this.url + ": "+e.getMessage(), e);
          }
        }
      } // end while
    } // end if DEBUG

    try {
      if ("POST".equals(this.method)) {
        // a GET has no body, and opening the output stream would turn it into a POST
        this.out = new DataOutputStream(DEBUG == -10? new FileOutputStream("C:/temp/HttpTask.txt") : this.connection.getOutputStream());
        // The opening delimiter is written here, so each part starts with its headers and ends
        // with the next delimiter.
        writeBytes(this.out,"--" + boundary + "\r\n");
      }
    } catch (Exception e) {
      this.logger.severe("Error writing the data to the request: "+e.getMessage());
      throw new BuildException("Error writing the data to the request: "+e.getMessage(), e);
    }

  } // end connect()

  private void writeBytes(DataOutputStream dout, String s) throws UnsupportedEncodingException, IOException {
    dout.write(s.getBytes("UTF-8"));
  }

  /**
   * Writes one "part" with its headers and data.
   *
   * @param in      The InputStream containing the data.
   * @param encoding The encoding of the data (can be null if binary data)
   * @param contentType The content type (eg, 'text/xml')
   * @param headers The part headers
   * @param last    True for the very last part; false otherwise.
   */
  private void addPart(InputStream in, String encoding, String contentType, Map<String, String> headers, boolean last) throws BuildException {
    if (this.out == null)
      throw new BuildException("Connection to url failed or closed, cannot send data");

    // check that method is POST in case we pass headers
    if (!"POST".equals(this.method))
      throw new BuildException("Cannot add a part if method is not POST");

    try {
      // write the headers
      if (headers != null) {
        Iterator<String> hs = headers.keySet().iterator();
        while (hs.hasNext()) {
          String hname = hs.next();
          // Any Content-Type header in the map is skipped because the content type is always
          // written explicitly below.
          if (hname.toLowerCase().equals("content-type")) continue;
          writeBytes(this.out, hname + ": " + headers.get(hname) + "\r\n");
        }
      }
      // write the content_type
      String ct = "Content-Type: "+contentType;
      if (encoding != null) ct += "; charset=\""+encoding+"\"";
      // The blank line ends the part headers and starts the body.
      writeBytes(this.out, ct+"\r\n\r\n");

      // write the incoming stream
      byte[] buffer = new byte[4096];
      int bytesRead;
      while ((bytesRead = in.read(buffer)) != -1) {
        this.out.write(buffer, 0, bytesRead);
      }
      // The body is followed by CRLF and the delimiter. The last one gets a "--" suffix to close
      // the multipart body.
      writeBytes(this.out, "\r\n--" + boundary + (last? "--" : "")+"\r\n");
      this.out.flush();
      try {
        in.close();
      } catch (IOException ioe) {
        // ignore this
      }
    } catch (IOException e) {
      try {
        in.close();
      } catch (IOException ioe) {
        // ignore this
      }
      if (DEBUG > 2) e.printStackTrace(System.out);
      this.logger.severe("Error writing a part to the request to the Obvavik server: "+e.getMessage());
      throw new BuildException("Error writing a Part", e);
    }
  }

  /**
   * Writes one "part" with its headers and data.
   *
   * @param content The data
   * @param encoding The encoding of the data (can be null if binary data)
   * @param contentType The content type (eg, 'text/xml')
   * @param headers The part headers
   * @param last    True for the very last part; false otherwise.
   */
  private void addPart(byte[] content, String encoding, String contentType, Map<String, String> headers, boolean last) throws BuildException {
    this.addPart(new ByteArrayInputStream(content), encoding, contentType, headers, last);
  }

  /**
   * Writes one "part" with its headers and data.
   * The content is encoded as UTF-8.
   *
   * @param content   The data
   * @param contentType The content type (eg, 'text/xml')
   * @param headers The part headers
   * @param last      true for the very last part; false otherwise.
   */
  private void addPart(String content, String contentType, Map<String, String> headers, boolean last) throws BuildException {
    if (content == null) return; // do not do anything, this is a wrong part

    try {
      // UTF-8 is always supported, so this exception cannot be thrown here.
      this.addPart(content.getBytes("UTF-8"), "UTF-8", contentType, headers, last);
    } catch (UnsupportedEncodingException use) {
      // ignore this
    }
  }

  /**
   * Close the connection and read the response form the server.
   * Save the response to the file.
   */
  public void getResponse() throws BuildException {
    // close the output stream to the connection
      try {
        // The request body must be closed before the response code is read.
        if (this.out != null) this.out.close();
      } catch (IOException e) {
        this.logger.severe("Error disconnecting from the url: "+e.getMessage());
        throw new BuildException("Error disconnecting from the url", e);
      }
      // Set to null so that adding another part fails instead of writing to a closed stream.
      this.out = null;

      // Stays 0 in debug mode -10, where no request is made.
      int status = 0;
      String message = null;
      if (DEBUG != -10) {
        try {
          // read the status code
          status = this.connection.getResponseCode();
          message = this.connection.getResponseMessage();
        } catch (IOException e) {
          this.connection.disconnect();
          this.logger.severe("Error reading the response from the url: "+e.getMessage());
          throw new BuildException("Error reading response from the url", e);
        }
      }
      // now write the response to the saved file
      FileOutputStream fos = null;
      if (DEBUG != -10) {
      try {
        // read the output
        fos = new FileOutputStream(output);

        InputStream responseStream = this.connection.getInputStream();
        int read;
        byte[] buff = new byte[1024];

        while ((read = responseStream.read(buff)) != -1){
          fos.write(buff, 0, read);
        }

      } catch (IOException e) {
        if (DEBUG > 2) e.printStackTrace(System.out);
        // A read failure on a non-OK status is not reported here. The status check below reports
        // it with the server's message.
        if (status == HttpURLConnection.HTTP_OK) {
          this.logger.severe("Error reading response: "+e.getMessage());
          throw new BuildException("Error reading response", e);
        }
      } finally {
        if (fos != null)
        try {fos.close();} catch (IOException io) {/*ignore*/}
        // also closes the response stream
        this.connection.disconnect();
      }
      }
      // Any status other than 200 fails the task, including other 2xx codes and redirects, since
      // redirects are not followed.
      if ((status != HttpURLConnection.HTTP_OK) && (DEBUG != -10)) {
        throw new BuildException("Invalid HTTP Status: " + status+(message!= null? ", error message is "+message : ""));
      }
      // Only reached on success, because every failure above throws first.
      if (this.connection != null) this.connection.disconnect();
  }

}  // end class
