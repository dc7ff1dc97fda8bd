/*
 * Downloads an export of server documents, either as a single ZIP file or unpacked into a folder.
 * Setters fill instance fields, then export() checks them and, when asked, polls the group index
 * status until its job queue is empty. It then sends one export request, reads the ZIP name and
 * group ID from the XML reply, and fetches that ZIP with a second request. The ZIP is written to
 * disk and, for folder output, unpacked through resolveInside so that every entry stays under the
 * folder, and the ZIP is then deleted.
 */
package com.obvavik.external;

import com.obvavik.external.utils.MiniConsoleLogger;
import com.obvavik.external.utils.MiniLogFacade;
import com.obvavik.external.utils.ThreadResponseHandler;
import com.obvavik.external.utils.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.util.ReaderInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class Export {

  /** The size of the buffer to write streams **/
  private static final int BUFFER_SIZE = 4096;

  /**
   * Null until setLogger is called; export() puts a console logger here, and it stays on the
   * instance for later calls.
   */
  private MiniLogFacade logger = null;
  /**
   * Only a value above zero is passed to the request; zero or below leaves the request's thread
   * handling as it is.
   */
  private long pollingInterval = 0;

  private String src = null;
  private String group = null;
  private String dest = null;
  private String srcuris = null;
  private String context = null;
  private String includes = null;
  private String excludes = null;
  /**
   * The four flags below are always sent as "true" or "false", so these defaults reach the server
   * even when no setter is called.
   */
  private boolean failOnError = true;
  private boolean metadataOnly = false;
  private boolean imageMetadataOnly = false;
  private boolean loadImages = true;
  private boolean loadAlternate = true;
  private String compareVersion = null;
  private String releaseVersion = null;
  private String with = null;
  private String without = null;
  private String since = null;
  private boolean indexcomplete = false;
  /**
   * A depth of zero means the matching parameter is left out of the request; any other value,
   * negative included, is sent.
   */
  private int forward = 0;
  private int reverse = 0;
  private String xrefTypes = null;

  public Export() {}

  public void setCompare(String compare) {
    this.compareVersion = compare;
  }

  public void setRelease(String release) {
    this.releaseVersion = release;
  }
  public void setLoadDetails(boolean images, boolean alternate) {
    this.loadImages = images;
    this.loadAlternate = alternate;
  }

  public void setXRefDepths(int forward, int reverse) {
    this.forward = forward;
    this.reverse = reverse;
  }

  public void setXRefTypes(String xrefTypes) {
    this.xrefTypes = xrefTypes;
  }

  public void setFiltering(String with, String without, String since, boolean indexcomplete) {
    this.with = with;
    this.without = without;
    this.since = since;
    this.indexcomplete = indexcomplete;
  }

  public void setFailOnError(boolean failonerror) {
    this.failOnError = failonerror;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public void setDestination(String destination) {
    this.dest = destination;
  }

  public void setIncludesExcludes(String includes, String excludes) {
    this.includes = includes;
    this.excludes = excludes;
  }

  public void setMetadataOnly(boolean metadataonly, boolean imagemetadataonly) {
    this.metadataOnly = metadataonly;
    this.imageMetadataOnly = imagemetadataonly;
  }

  public void setSource(String source) {
    this.src = source;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public void setSourceURIs(String srcURIs) {
    this.srcuris = srcURIs;
  }

  public void setPollingInterval(long interval) {
    pollingInterval = interval;
  }

  public void setLogger(MiniLogFacade log) {
    this.logger = log;
  }

  /**
   * All argument checks run before any network or file work, so a bad setup fails without side
   * effects. Any IOException in the download or unzip phase is wrapped into an ObvavikException at
   * the end.
   */
  public void export(ExternalConfig config) throws ObvavikException {
    // Exactly one of src and srcuris must be set; srcuris also needs a context, and indexcomplete
    // needs a group because the status URL is built from it.
    if (this.src == null && this.srcuris == null) {
      throw new ObvavikException("One of src or srcuris must be specified");
    } else if (this.src != null && this.srcuris != null) {
      throw new ObvavikException("Only one of src or srcuris can be specified");
    } else if (this.srcuris != null && this.context == null) {
      throw new ObvavikException("Context must be specified if srcuris is used");
    } else if (this.indexcomplete && this.group == null) {
      throw new ObvavikException("Group must be specified if indexcomplete is used");
    }

    if (this.logger == null) {
      this.logger = new MiniConsoleLogger();
    }

    // Polling happens only when indexcomplete is set and at least one of with, without or since is
    // given; indexcomplete alone skips it.
    if (this.indexcomplete && !(this.with == null && this.without == null && this.since == null)) {
      Request req = new Request("/service/groups/" + this.group + "/index/status", config);
      req.send();
      IndexStatusHandler handler = IndexStatusHandler.parseResponse(req.getResponseAsString());
      // Each pass sleeps 5 seconds and then sends a fresh status request, because a Request is not
      // reused. There is no upper bound on the number of passes.
      while (!handler.isCompleted()) {
        this.logger.info(
            "Waiting for indexing to complete as there are currently " + handler.countJobs + " jobs in the queue.");
        try {
          Thread.sleep(5000);
        } catch (InterruptedException ex) {
          // An interrupt ends the export with an exception instead of being swallowed.
          throw new ObvavikException("Cancelled export while checking index");
        }
        req = new Request("/service/groups/" + this.group + "/index/status", config);
        req.send();
        handler = IndexStatusHandler.parseResponse(req.getResponseAsString());
      }
    }
    // dest folder or file?
    File output = new File(this.dest);
    // The mode depends only on a case-insensitive ".zip" ending: "out/Export.ZIP" gives ZIP mode,
    // and "out/export" or "out/export.tar" gives folder mode.
    boolean outputIsZip = output.getName().toLowerCase().endsWith(".zip");
    if (outputIsZip) {
      if (output.exists()) {
        this.logger.warn("Output ZIP file " + output.getAbsolutePath() + " will be overwritten");
      } else {
        this.logger.debug("Output ZIP file is " + output.getAbsolutePath());
      }
    } else {
      // got to create the output folder
      this.logger.info("Validating output folder " + output.getAbsolutePath());
      if (output.exists() && !output.isDirectory()) {
        throw new ObvavikException("Invalid output folder");
      }
      // mkdirs returns false when the folder already exists, so success is checked with exists()
      // rather than with its return value.
      output.mkdirs();
      if (!output.exists()) {
        throw new ObvavikException("Failed to create output folder");
      }
    }

    try {

      // Get user name to build path to servlet
      String username = config.getUsername();

      String groupPart = "";
      if (this.group != null)
        groupPart = "/groups/" + URLEncoder.encode(this.group, "UTF-8");

      // URLEncoder uses form encoding and turns spaces into '+', so the '+' is replaced to get a
      // path-safe space: "jo smith" becomes "jo%20smith".
      String path = "/service/members/" + URLEncoder.encode(username, "UTF-8").replace("+", "%20") + groupPart
          + "/export";
      this.logger.info("Building request to " + path);

      Request request = new Request(path, config);

      if (this.pollingInterval > 0) {
        request.setThreadHandlingDetails(this.pollingInterval, null);
      }

      if (this.srcuris != null) {
        request.addParameter("uris", this.srcuris);
        this.logger.debug("Using param uris: " + this.srcuris);
      } else {
        request.addParameter("path", this.src);
        // A URI-specific scheme or host is preferred; the connection scheme or host is used only
        // when the URI value is null.
        String scheme = config.getUriScheme() == null ? config.getScheme() : config.getUriScheme();
        request.addParameter("scheme", scheme);
        String host = config.getUriHost() == null ? config.getHost() : config.getUriHost();
        request.addParameter("host", host);
        // getUriPort returns 80 when uriPort is unset or empty, so the connection port is used
        // only when uriPort is configured as zero or below.
        String port = String.valueOf(config.getUriPort() > 0 ? config.getUriPort() : config.getPort());
        request.addParameter("port", port);
        this.logger.debug("Using params scheme, host, port, path: " + scheme + ", " + host + ", " + port + ", " + this.src);
      }

      if (this.context != null) {
        request.addParameter("context", this.context);
        this.logger.debug("context param is " + this.context);
      }

      request.addParameter("metadata-only", String.valueOf(this.metadataOnly));
      this.logger.debug("metadata-only param is " + this.metadataOnly);

      request.addParameter("image-metadata-only", String.valueOf(this.imageMetadataOnly));
      this.logger.debug("image-metadata-only param is " + this.imageMetadataOnly);

      request.addParameter("load-images", String.valueOf(this.loadImages));
      this.logger.debug("load-images param is " + this.loadImages);

      request.addParameter("load-alternates", String.valueOf(this.loadAlternate));
      this.logger.debug("load-alternates param is " + this.loadAlternate);

      if (this.excludes != null) {
        request.addParameter("excludes", this.excludes);
        this.logger.debug("excludes param is " + this.excludes);
      }
      if (this.includes != null) {
        request.addParameter("includes", this.includes);
        this.logger.debug("includes param is " + this.includes);
      }

      if (this.forward != 0) {
        request.addParameter("forward-depth", String.valueOf(this.forward));
        this.logger.debug("forward-depth param is " + this.forward);
      }
      if (this.reverse != 0) {
        request.addParameter("reverse-depth", String.valueOf(this.reverse));
        this.logger.debug("reverse-depth param is " + this.reverse);
      }
      if (this.xrefTypes != null) {
        request.addParameter("xref-types", this.xrefTypes);
        this.logger.debug("xref-types param is " + this.xrefTypes);
      }

      if (this.with != null) {
        request.addParameter("with", this.with);
        this.logger.debug("with param is " + this.with);
      }
      if (this.without != null) {
        request.addParameter("without", this.without);
        this.logger.debug("without param is " + this.without);
      }
      if (this.since != null) {
        request.addParameter("since", this.since);
        this.logger.debug("since param is " + this.since);
      }

      if (this.releaseVersion != null) {
        request.addParameter("release", this.releaseVersion);
        this.logger.debug("release param is " + this.releaseVersion);
      }
      if (this.compareVersion != null) {
        request.addParameter("compare", this.compareVersion);
        this.logger.debug("compare param is " + this.compareVersion);
      }

      request.addParameter("fail-on-error", String.valueOf(this.failOnError));
      this.logger.debug("fail-on-error param is " + this.failOnError);

      this.logger.debug("Sending request");
      request.send();

      this.logger.debug("Getting response");
      String xml = "";
      // If reading the reply fails, the exception's own response body is parsed, so that a server
      // thread message can replace the generic HTTP-code text.
      try {
        xml = request.getResponseAsString();
      } catch (ObvavikException ex) {
        ThreadResponseHandler handler = parseThreadResponse(ex.getResponse());
        if (handler.getThreadID() != null)
          this.logger.error("<threadid>" + handler.getThreadID() + "</threadid>");
        String msg = handler.getThreadMessage();
        if (msg == null)
          msg = "connection failed, HTTP code was " + ex.getHttpStatus();

        throw new ObvavikException(msg);
      }
      this.logger.debug("Parsing response");
      ThreadResponseHandler handler = parseThreadResponse(xml);
      String zipFileName = handler.getZipFileName();
      // A reply without a ZIP name is treated as a failure. The raw XML is logged and attached to
      // the exception so callers can inspect it.
      if (zipFileName == null || zipFileName.isEmpty()) {
        if (handler.getThreadID() != null)
          this.logger.error("<threadid>" + handler.getThreadID() + "</threadid>");
        String error = handler.getThreadMessage();
        if (error == null || error.isEmpty())
          error = "Failed to extract ZIP file name from Obvavik response";
        this.logger.error("{} {}", error, xml);
        ObvavikException ex = new ObvavikException(error);
        ex.setResponse(xml);
        throw ex;
      }
      this.logger.info("Found zip to download: " + zipFileName);

      // "/member-resource/" + GROUPID (from the response above) + "/" + zip file name
      path = "/member-resource/" + handler.getGroupID() + "/" + zipFileName;
      Request zipRequest = new Request(path, config);
      this.logger.debug("Building binary request to " + path);
      zipRequest.send();
      this.logger.debug("Binary request sent");

      // put zip in output folder
      File zipFile = outputIsZip ? output : resolveInside(output, zipFileName);
      this.logger.debug("Saving ZIP as " +zipFile.getAbsolutePath());
      // An existing target ZIP is overwritten only in ZIP mode. In folder mode createNewFile
      // returns false when a file of that name already exists, and that aborts the export.
      if (!(outputIsZip && zipFile.isFile()) && !zipFile.createNewFile()) {
        throw new ObvavikException(
            "Failed to create output ZIP file " + zipFile.getAbsolutePath());
      }
      FileOutputStream fos = new FileOutputStream(zipFile);
      try {
        // The whole download is held in memory as one byte array and written in a single call.
        fos.write(zipRequest.getResponse());
      } finally {
        fos.close();
      }
      // unzip into the output folder unless a ZIP file was requested
      if (!outputIsZip) {
        this.logger.info("ZIP saved, unzipping now");
        ZipFile zip = new ZipFile(zipFile);
        try {
          Enumeration<? extends ZipEntry> entries = zip.entries();
          while (entries.hasMoreElements()) {
            // create folders
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (entry.isDirectory()) {
              // create the directory
              File dir = resolveInside(output, name);
              dir.mkdirs();
              continue;
            }

            File file = resolveInside(output, name);
            // ZIP entry names always use '/' as the separator, so a slash means nested folders
            // that may not have their own directory entry.
            if (name.indexOf('/') != -1) {
              // Creates any necessary parent directory
              File dir = file.getParentFile();
              dir.mkdirs();
            }

            this.logger.debug("Unzipping file "+file.getAbsolutePath());
            // saveFile closes the entry stream itself, so each entry's stream is opened and closed
            // within one loop pass.
            saveFile(file, zip.getInputStream(entry));
          }
          this.logger.info("Unzipping completed");
        } finally {
          zip.close();
        }
        // The ZIP is deleted only after the ZipFile is closed; a failed delete is logged and does
        // not fail the export.
        if (!zipFile.delete()) {
          this.logger.error("Unable to delete zip file");
        }
      } else {
        this.logger.info("ZIP saved!");
      }
    } catch (IOException e) {
      throw new ObvavikException(
          "Failed to save downloaded files: " + e.getMessage(), e);
    }
  }

  /**
   * Resolves the specified name against the base folder, ensuring the result stays inside it.
   *
   * @param base the base folder
   * @param name the relative name of the file
   *
   * @return the resolved file
   *
   * @throws IOException if the name resolves to a location outside the base folder
   */
  private static File resolveInside(File base, String name) throws IOException {
    // Both paths are made canonical, so ".." segments and symbolic links are resolved before the
    // comparison.
    File file = new File(base, name);
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // A separator is added so that base "/out" does not accept "/out2/a"; with prefix "/out/",
    // "/out/a" passes and "/out/../x" (canonical "/x") fails.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    // The name may also resolve to the base itself, for example "." or "a/..".
    if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
      throw new IOException("Entry is outside of the output folder: " + name);
    }
    return file;
  }

  private ThreadResponseHandler parseThreadResponse(String xml) {
      // A parse failure is logged, not thrown, and the partly filled handler is returned, so
      // callers must expect null fields and use their fallback messages.
      ThreadResponseHandler handler = new ThreadResponseHandler(true);
      try {
        XMLUtils.parse(new ReaderInputStream(new StringReader(xml)), handler);
      } catch (ObvavikException ex) {
        this.logger.error("Failed to parse PS thread response: " + ex.getMessage());
      }
      return handler;
  }

  /**
   * Saves the specified input stream to the specified file.
   *
   * @param file a valid file in, non null
   * @param in an input stream
   *
   * @throws IOException
   */
  private void saveFile(File file, InputStream in) throws IOException {
    // Both streams are closed in finally, including the caller's input stream, even when the copy
    // fails partway.
    FileOutputStream fos = new FileOutputStream(file);
    byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    try {
      // Copies in chunks of BUFFER_SIZE bytes until read returns -1; the last chunk may be shorter
      // and is written with its real length.
      while ((read = in.read(buffer)) != -1) {
        fos.write(buffer, 0, read);
      }
    } finally {
      fos.close();
      in.close();
    }
  }

  /**
   * A SAX handler to get information the status of indexing in Obvavik.
   *
   */
  private static class IndexStatusHandler extends DefaultHandler {

    private int countJobs = 0;

    public IndexStatusHandler() {}

    /**
     * Handle the element
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
     *      java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String lName, String qName, Attributes attr)
        throws SAXException {
      // Either name is checked because local and qualified names depend on the parser's namespace
      // setting.
      if ("jobs".equals(lName) || "jobs".equals(qName)) {
        String count = attr.getValue("total");
        // A jobs element without a numeric total attribute makes parseInt throw
        // NumberFormatException. If several jobs elements appear, the last one wins.
        this.countJobs = Integer.parseInt(count);
      }
    }

    /**
     * @return <code>true</code> if there is no job in the queue; <code>false</code> otherwise.
     */
    public boolean isCompleted() {
      // A reply with no jobs element leaves the count at 0, so it counts as completed.
      if (this.countJobs == 0)
        return true;
      return false;
    }

    /**
     * Parses the Obvavik response to extract the status of indexing.
     *
     * @param xml the Obvavik response
     * @return an handler for the status of indexing.
     *
     * @throws ObvavikException
     */
    public static IndexStatusHandler parseResponse(String xml) throws ObvavikException {
      IndexStatusHandler handler = new IndexStatusHandler();
      // A parse error is thrown to the caller here, which stops the polling loop in export().
      XMLUtils.parse(new ReaderInputStream(new StringReader(xml)), handler);
      return handler;
    }
  }
}
