package com.obvavik.external.utils;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.Request;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class that will provide the list of files in a given directory.
 *
 */
public class DirectoryCrawler {

  /**
   * This is the servlet that Request calls. Its XML response lists "uri" entries under a "uris"
   * element.
   */
  private static final String EXPLORER_SERVLET = "/servlet/com.obvavik.review.DocumentBrowser";

  /** The ObvaVik configuration */
  private final ExternalConfig config;

  /** The directory we are going to browse */
  private final String directory;

  /** The list of URIs for the files in the directory */
  final List<URIObject> files = new ArrayList<URIObject>();

  /** The list of subfolders of this directory */
  final List<URIObject> directories = new ArrayList<URIObject>();

  /** A boolean flag showing if a crawl has already been done */
  private boolean alreadyDone = false;

  /** Patterns to exclude or include subdirectories */
  private final URIObjectMatcher matcher = new URIObjectMatcher();

  /** Whether this is the top-level crawler, the only one applying the patterns to subfolders */
  private boolean mainCrawler = true;

  /**
   * Public constructor.
   *
   * @param dir  The directory to display.
   * @param conf The configuration to access ObvaVik.
   */
  public DirectoryCrawler(String dir, ExternalConfig conf) {
    this.directory = dir;
    this.config = conf;
  }

  /**
   * Add the specified patterns to exclude a subfolder
   *
   * @param excludePatterns The patterns.
   */
  public void addExcludePatterns(final List<String> excludePatterns) {
    this.matcher.addExcludePatterns(excludePatterns);
  }

  /**
   * Add the specified patterns to include a subfolder
   *
   * @param includePatterns The patterns.
   */
  public void addIncludePatterns(final List<String> includePatterns) {
    this.matcher.addIncludePatterns(includePatterns);
  }

  /**
   * Retrieve the directories from ObvaVik.
   *
   * @return A list of the folders.
   * @throws ObvavikException If any error occurs.
   */
  public List<URIObject> retrieveDirectories() throws ObvavikException {
    // Both getters share one crawl: whichever is called first fills both lists.
    if (!this.alreadyDone) retrieveData();
    return this.directories;
  }

  /**
   * Retrieve the files from ObvaVik.
   *
   * @return A list of the files.
   * @throws ObvavikException If any error occurs.
   */
  public List<URIObject> retrieveFiles() throws ObvavikException {
    if (!this.alreadyDone) retrieveData();
    return this.files;
  }

  /**
   * Utility method to retrieve data from the ObvaVik servlet.
   *
   * @throws ObvavikException If the request or the parsing of its response fails.
   */
  private void retrieveData() throws ObvavikException {
    final Request psreq = new Request(EXPLORER_SERVLET, this.config);
    // A uri port of 0 sends no port parameter.
    if (this.config.getUriPort() != 0) psreq.addParameter("port", String.valueOf(this.config.getUriPort()));
    psreq.addParameter("path", this.directory);
    psreq.addParameter("astree", "false");
    psreq.send();
    // retrieve the required info
    readResponse(psreq.getResponseAsString());
    log("Found "+this.directories.size()+" folders and "+this.files.size()+" files in "+this.directory);
    // crawl the subfolders
    if (!this.directories.isEmpty()) {
      // Iterate over a copy, because descendants found below are appended to this.directories
      // during the loop.
      final List<URIObject> originalDir = new ArrayList<URIObject>(this.directories);
      for (URIObject dir : originalDir) {
        // Joins paths with one slash when neither side has one, e.g. "/docs" + "sub" and "/docs/"
        // + "sub" both give "/docs/sub".
        final DirectoryCrawler crawler = new DirectoryCrawler(this.directory+(this.directory.endsWith("/") || dir.getRelativepath().startsWith("/") ? "" : "/")+dir.getRelativepath(), this.config);
        // The child keeps all its folders. Patterns are applied here instead, once paths are
        // relative to this crawler's directory.
        crawler.mainCrawler = false;
        // retrieveDirectories on the child crawls its whole subtree, so this adds all descendants,
        // not only direct children.
        for (URIObject subdir : crawler.retrieveDirectories()) {
          // Rewrites the child's relative path in place onto this directory, e.g. dir "a" and
          // subdir "b" give "a/b".
          subdir.setRelativepath(dir.getRelativepath()+(dir.getRelativepath().endsWith("/") || subdir.getRelativepath().startsWith("/") ? "" : "/")+subdir.getRelativepath());
          // The top-level crawler keeps a path only if it is not excluded and is included. Child
          // crawlers keep everything.
          if (!this.mainCrawler || (!this.matcher.isExcluded(subdir.getRelativepath()) && this.matcher.isIncluded(subdir.getRelativepath())))
            this.directories.add(subdir);
        }
        for (URIObject subfile : crawler.retrieveFiles()) {
          subfile.setRelativepath(dir.getRelativepath()+(dir.getRelativepath().endsWith("/") || subfile.getRelativepath().startsWith("/") ? "" : "/")+subfile.getRelativepath());
          if (!this.mainCrawler || (!this.matcher.isExcluded(subfile.getRelativepath()) && this.matcher.isIncluded(subfile.getRelativepath())))
            this.files.add(subfile);
        }
      }
    }
    // filter the folders against the patterns
    if (this.mainCrawler && this.matcher.hasPatterns()) {
      // Direct subfolders were only checked for exclusion in pathMatches, so inclusion is checked
      // here as well. Removals are collected first so the list is not modified while iterating.
      final List<URIObject> toremove = new ArrayList<URIObject>();
      for (URIObject dir : this.directories)
        if (this.matcher.isExcluded(dir.getRelativepath()) || !this.matcher.isIncluded(dir.getRelativepath()))
          toremove.add(dir);
      this.directories.removeAll(toremove);
    }

    this.alreadyDone = true;
  }

  /**
   * Read the response from the request and fill the list of files
   *
   * @param response The response.
   *
   * @return The PSResponseHandler.
   *
   * @throws ObvavikException If the response is an error response.
   */
  private PSResponseHandler readResponse(String response) throws ObvavikException {
    final PSResponseHandler handler = new PSResponseHandler(this.directory);
    try {
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(true);
      // External entities are turned off so parsing the response never loads other resources.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final SAXParser parser = factory.newSAXParser();
      final XMLReader reader = parser.getXMLReader();
      reader.setContentHandler(handler);
      reader.parse(new InputSource(new StringReader(response)));
      return handler;
    } catch (ParserConfigurationException ex) {
      throw new ObvavikException("Could not configure SAX parser.");
    } catch (SAXException ex) {
      throw new ObvavikException("Error while parsing: "+ex.getMessage());
    } catch (IOException e) {
      throw new ObvavikException("Error while reading response: "+e.getMessage());
    }
  }

  /**
   * Handle the ObvaVik response.
   */
  private class PSResponseHandler extends DefaultHandler {

    /** The current list of elements */
    private Stack<String> elems = new Stack<String>();

    /** The directory to crawl */
    private final String searchedDir;

    /** The current URI */
    private URIObject currentURI = null;

    PSResponseHandler(String dir) {
      this.searchedDir = dir;
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
      // SAX may split one text node across several calls, so each field is appended to. A null
      // field counts as empty for the first chunk.
      String element = this.elems.peek();
      if ("type".equals(element) && this.currentURI != null) {
        String t = this.currentURI.getType();
        if (t == null) t = "";
        this.currentURI.setType(t + new String(ch, start, length));
      } else if ("decodedpath".equals(element) && this.currentURI != null) {
        String dp = this.currentURI.getDecodedPath();
        if (dp == null) dp = "";
        this.currentURI.setDecodedpath(dp + new String(ch, start, length));
      } else if ("path".equals(element) && this.currentURI != null) {
        String p = this.currentURI.getPath();
        if (p == null) p = "";
        this.currentURI.setPath(p + new String(ch, start, length));
      } else if ("id".equals(element) && this.currentURI != null) {
        String i = this.currentURI.getId();
        if (i == null) i = "";
        this.currentURI.setId(i + new String(ch, start, length));
      } else if ("labels".equals(element) && this.currentURI != null) {
        String l = this.currentURI.getLabels();
        if (l == null) l = "";
        this.currentURI.setLabels(l + new String(ch, start, length));
      } else if ("docid".equals(element) && this.currentURI != null) {
        String d = this.currentURI.getDocid();
        if (d == null) d = "";
        this.currentURI.setDocid(d + new String(ch, start, length));
      } else if ("usertitle".equals(element) && this.currentURI != null) {
        String t = this.currentURI.getTitle();
        if (t == null) t = "";
        this.currentURI.setTitle(t + new String(ch, start, length));
      } else if ("behavior".equals(element) && this.currentURI != null) {
        String b = this.currentURI.getBehavior();
        if (b == null) b = "";
        this.currentURI.setBehavior(b + new String(ch, start, length));
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Checked before the push so that peek still returns the parent. Only a uri directly inside
      // uris starts an entry.
      if ("uri".equals(localName) && "uris".equals(this.elems.peek()))
        this.currentURI = new URIObject();
      elems.push(localName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // Entries without a decodedpath are ignored.
      if ("uri".equals(localName) && this.currentURI != null && this.currentURI.getDecodedPath() != null) {
        if (pathMatches()) {
          // pathMatches guarantees the prefix, e.g. "/docs/a/b.xml" searched under "/docs/" gives
          // "a/b.xml".
          this.currentURI.setRelativepath(this.currentURI.getDecodedPath().substring(this.searchedDir.length()));
          if (this.currentURI.isFolder()) {
            // Entries equal to one already listed are added only once.
            if (!DirectoryCrawler.this.directories.contains(this.currentURI))
              DirectoryCrawler.this.directories.add(this.currentURI);
          } else {
            if (!DirectoryCrawler.this.files.contains(this.currentURI))
              DirectoryCrawler.this.files.add(this.currentURI);
          }
        }
        this.currentURI = null;
      }
      // Popped last, so checks in this method do not affect the stack.
      this.elems.pop();
    }

    /**
     * This method checks that the current URI is under the requested directory
     * and is accepted by the patterns.
     *
     * @return <code>true</code> if the current URI is under the searched directory and accepted;
     *         <code>false</code> otherwise.
     */
    private boolean pathMatches() {
      if (this.currentURI == null || this.currentURI.getDecodedPath() == null || this.searchedDir == null) return false;
      if (!this.currentURI.getDecodedPath().startsWith(this.searchedDir)) return false;
      String relative = this.currentURI.getDecodedPath().substring(this.searchedDir.length());
      // Folders: the top-level crawler rejects excluded ones and then keeps them only if the
      // matcher allows subfolders. Child crawlers keep every folder.
      if (this.currentURI.isFolder()) {
        if (DirectoryCrawler.this.mainCrawler && DirectoryCrawler.this.matcher.isExcluded(relative)) return false;
        if (!DirectoryCrawler.this.mainCrawler) return true;
        // main crawler and a subfolder
        return DirectoryCrawler.this.matcher.shouldIncludeSubfolders();
      } else {
        // Files must be both not excluded and included, in every crawler.
        if (DirectoryCrawler.this.matcher.isExcluded(relative)) return false;
        return DirectoryCrawler.this.matcher.isIncluded(relative);
      }

    }

  } // end of PSResponseHandler class

  private void log(String msg) {
  }
}
