/*
 * Turns one repository path into a list of DownloadedItem objects that share one request parameter
 * map. retrieve first copies the config's URI host over its host. It then either crawls a folder
 * (a path ending in "/") through DirectoryCrawler with the collected include and exclude patterns,
 * or wraps a single URL-encoded path. Patterns and parameters set before retrieve are what the
 * crawler and the items receive.
 */
package com.obvavik.external;

import com.obvavik.external.utils.DirectoryCrawler;
import com.obvavik.external.utils.DownloadedItem;
import com.obvavik.external.utils.URIObject;
import com.obvavik.external.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Download {

  private final ExternalConfig config;
  private final String pathToDownload;
  private final List<String> excludePatterns = new ArrayList<String>();
  private final List<String> includePatterns = new ArrayList<String>();
  private final Map<String, String> parameters;

  public Download(String path) throws ObvavikException {
    this(path, ExternalConfig.getDefault());
  }

  public Download(String path, ExternalConfig properties) {

    this.config = properties;
    this.pathToDownload = path;
    // Every item gets this one map, which starts with xsl=XML, xsl-action=preview, source=true and
    // ps-xtoc=xml.
    this.parameters = new Hashtable<String, String>();
    this.parameters.put("xsl", "XML");
    this.parameters.put("xsl-action", "preview");
    this.parameters.put("source", "true");
    this.parameters.put("ps-xtoc", "xml");
  }

  public void addIncludePatterns(String include_patterns) {
    if (include_patterns == null)
      return;
    // Splits on commas without trimming, so "a, b" adds " b" with its leading space; repeated
    // calls add to the list rather than replacing it.
    this.includePatterns.addAll(Arrays.asList(include_patterns.split(",")));
  }

  public void addExcludePatterns(String exclude_patterns) {
    if (exclude_patterns == null)
      return;
    this.excludePatterns.addAll(Arrays.asList(exclude_patterns.split(",")));
  }

  public ExternalConfig getConfig() {
    return this.config;
  }

  public void addParameter(String name, String value) {
    this.parameters.put(name, value);
    // if xformat is present remove default xsl
    if ("xformat".equals(name) && "xml".equals(value)) {
      setXslXML(false);
    }
  }

  public void setXslXML(boolean xslXML) {
    if (xslXML)
      this.parameters.put("xsl", "XML");
    else
      this.parameters.remove("xsl");
  }

  public void setXformatXML(boolean xformatXML) {
    if (xformatXML) {
      this.parameters.put("xformat", "xml");
      setXslXML(false);
    } else {
      this.parameters.remove("xformat");
    }
  }

  public List<DownloadedItem> retrieve() throws ObvavikException {
    // Changes the shared config: once a URI host is set, it also becomes the host for anything
    // else using this config.
    if (this.config.getUriHost() != null)
      this.config.setHost(this.config.getUriHost());

    // folder ?
    if (this.pathToDownload.endsWith("/")){
      // A trailing slash is the only sign of a folder; the path goes to the crawler as given, not
      // encoded.
      return retrieveFolder(this.pathToDownload);
    }
    URIObject uri = new URIObject();
    uri.setDecodedpath(pathToDownload);

    // The decoded form is kept alongside the encoded one; encoding goes segment by segment so the
    // slashes stay separators.
    uri.setPath(URLEncode(pathToDownload));

    DownloadedItem item = new DownloadedItem(this.config, uri, this.parameters);
    return Collections.singletonList(item);
  }

  private List<DownloadedItem> retrieveFolder(String folder) throws ObvavikException {

    List<DownloadedItem> items = new ArrayList<DownloadedItem>();
    try {
      DirectoryCrawler pdc = new DirectoryCrawler(folder, this.config);
      pdc.addExcludePatterns(this.excludePatterns);
      pdc.addIncludePatterns(this.includePatterns);

      List<URIObject> dirs = pdc.retrieveDirectories();
      // Directories are added before files, so callers see all folder entries first.
      for (int i = 0; i < dirs.size(); i++) {
        URIObject dir = dirs.get(i);
        items.add(new DownloadedItem(this.config, dir, this.parameters));
      }

      List<URIObject> files = pdc.retrieveFiles();
      for (int j = 0; j < files.size(); j++) {
        URIObject file = files.get(j);
        items.add(new DownloadedItem(this.config, file, this.parameters));
      }
      
      return items;
    } catch (Exception ex) {
      String message = ex.getMessage();
      if (message == null)
        message = ex.getClass().toString();

      throw new ObvavikException(Utils.removePasswordJsessionid(message));
    }

  }

  /**
   * Encodes each "/"-separated segment with URLEncoder, which turns spaces into "+". Example: "a
   * b/c&d" becomes "a+b/c%26d", and "/x" becomes "/x" because the empty first segment encodes to
   * "".
   */
  private static String URLEncode(String original) {
    try {
      String encoded = "";
      while (original.indexOf('/') != -1) {
        encoded += URLEncoder.encode(original.substring(0, original.indexOf('/')), "UTF-8") + "/";
        original = original.substring(1 + original.indexOf('/'));
      }
      return encoded + URLEncoder.encode(original, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      return original;
    }
  }
}
