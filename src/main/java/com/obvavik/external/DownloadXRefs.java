/*
 * Asks the XRef loader servlet for the cross-references of one document, named by path or by URI
 * id, and turns the XML reply into DownloadedItem objects. retrieve builds a Request from depth,
 * includeTypes, loadReverse and the optional release parameters, sends it, keeps the raw reply and
 * sets retrieved. It then parses the reply with the inner SAX handler. The handler builds a
 * URIObject for each uri element directly under uris and keeps the requested document plus those
 * the matcher accepts, keyed by decoded path. getXrefsAsXML and getMainUri throw until retrieve
 * has stored a reply.
 */
package com.obvavik.external;

import com.obvavik.external.utils.DownloadedItem;
import com.obvavik.external.utils.URIObject;
import com.obvavik.external.utils.URIObjectMatcher;
import com.obvavik.external.utils.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadXRefs {

  private static final String XREFSLOADER_SERVLET = "/servlet/com.obvavik.xref.XRefLoaderServlet";

  private final ExternalConfig config;
  private final String pathToDownload;
  /**
   * Each constructor sets exactly one of this and pathToDownload; the other stays null, and
   * retrieve sends "uri" when this is set and "path", "host" and "port" otherwise.
   */
  private final Long uriidToDownload;
  private final Map<String, String> parameters;
  /**
   * Patterns and formats here only decide which returned documents other than the requested one
   * are kept.
   */
  private final URIObjectMatcher matcher = new URIObjectMatcher();
  private String includeTypes = null;
  /**
   * Sent as "depth" only when zero or more; a negative value leaves the parameter out.
   */
  private int depth = 1;
  private boolean loadReverse = false;

  /**
   * The raw reply, mainUri and the retrieved flag are all set during retrieve; the getters depend
   * on retrieved.
   */
  private String xrefsAsXML = null;
  private String mainUri = null;
  private boolean retrieved = false;

  public DownloadXRefs(String path, ExternalConfig externalconfig) {
    this.config = externalconfig;
    this.pathToDownload = path;
    this.uriidToDownload = null;
    // Apart from ps-release and ps-releaseStatus, which retrieve forwards to the servlet, this map
    // only goes to the DownloadedItem objects.
    this.parameters = new Hashtable<String, String>();
    this.parameters.put("xsl", "XML");
    this.parameters.put("xsl-action", "preview");
    this.parameters.put("source", "true");
    this.parameters.put("ps-xtoc", "xml");
  }

  public DownloadXRefs(Long uriid, ExternalConfig externalconfig) {
    this.config = externalconfig;
    this.uriidToDownload = uriid;
    this.pathToDownload = null;
    this.parameters = new Hashtable<String, String>();
    this.parameters.put("xsl", "XML");
    this.parameters.put("xsl-action", "preview");
    this.parameters.put("source", "true");
    this.parameters.put("ps-xtoc", "xml");
  }

  public void addIncludePatterns(String include_patterns) {
    if (include_patterns == null)
      return;
    this.matcher.addIncludePatterns(Arrays.asList(include_patterns.split(",")));
  }

  public void addExcludePatterns(String exclude_patterns) {
    if (exclude_patterns == null)
      return;
    this.matcher.addExcludePatterns(Arrays.asList(exclude_patterns.split(",")));
  }

  public void addIncludeFormats(String include_formats) {
    if (include_formats == null)
      return;
    this.matcher.addIncludeFormats(Arrays.asList(include_formats.split(",")));
  }

  public void addExcludeFormats(String exclude_formats) {
    if (exclude_formats == null)
      return;
    this.matcher.addExcludeFormats(Arrays.asList(exclude_formats.split(",")));
  }

  public ExternalConfig getConfig() {
    return this.config;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public void setLoadReverse(boolean loadreverse) {
    this.loadReverse = loadreverse;
  }

  public void setIncludeTypes(String includeTypes) {
    this.includeTypes = includeTypes;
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

  /**
   * Returns the reply exactly as received, even when parsing it later failed.
   */
  public String getXrefsAsXML() {
    if (!this.retrieved) {
      throw new IllegalStateException("The retrieve method MUST be called first");
    }
    return this.xrefsAsXML;
  }

  /**
   * Holds the main-uri attribute of the uris element, or null when the reply has no such
   * attribute.
   */
  public String getMainUri() {
    if (!this.retrieved) {
      throw new IllegalStateException("The retrieve method MUST be called first");
    }
    return this.mainUri;
  }

  public List<DownloadedItem> retrieve() throws ObvavikException {
    // Changes the shared config the same way Download does, so the host becomes the URI host
    // before the request is built.
    if (this.config.getUriHost() != null)
      this.config.setHost(this.config.getUriHost());

    // Folder paths are rejected here; the uriid constructor leaves the path null, so the check
    // never fires for it.
    if (this.pathToDownload != null && this.pathToDownload.endsWith("/")) {
      throw new IllegalArgumentException("Cannot download a folder");
    }

    Request psreq = new Request(XREFSLOADER_SERVLET, this.config);
    if (this.uriidToDownload != null) {
      psreq.addParameter("uri", this.uriidToDownload.toString());
    } else {
      psreq.addParameter("path", this.pathToDownload);
      // Falls back to the plain host when no URI host is set, and to the plain port when the URI
      // port is 0.
      psreq.addParameter("host", this.config.getUriHost() == null ? this.config.getHost() : this.config.getUriHost());
      psreq.addParameter("port", String.valueOf(this.config.getUriPort() == 0 ? this.config.getPort() : this.config.getUriPort()));
    }
    if (this.depth >= 0)
      psreq.addParameter("depth", String.valueOf(this.depth));
    
    if (this.includeTypes != null)
      psreq.addParameter("includeTypes",this.includeTypes);
    
    psreq.addParameter("loadReverse", this.loadReverse ? "true" : "false");

    // Only these two stored parameters go to the servlet; all others apply to the downloaded
    // items.
    if (this.parameters.containsKey("ps-release"))
      psreq.addParameter("ps-release", this.parameters.get("ps-release"));
    if (this.parameters.containsKey("ps-releaseStatus"))
      psreq.addParameter("ps-releaseStatus", this.parameters.get("ps-releaseStatus"));
    psreq.send();

    List<DownloadedItem> items = new ArrayList<DownloadedItem>();
    this.xrefsAsXML = psreq.getResponseAsString();
    // The flag must be set before readResponse, which returns null otherwise; because of this
    // order, the getters also work when parsing then throws.
    this.retrieved = true;
    Map<String, URIObject> uris = readResponse();
    // The map is a HashMap, so the items come back in no fixed order.
    for (URIObject uri : uris.values()) {
      items.add(new DownloadedItem(this.config, uri, this.parameters));
    }
    return items;
  }

  /**
   * Returns null if retrieve has not stored a reply; its only caller runs after the flag is set.
   */
  private Map<String, URIObject> readResponse() throws ObvavikException {
    if (!this.retrieved)
      return null;

    PSResponseHandler handler = new PSResponseHandler();

    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(true);
      // do not resolve external entities from the response
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      javax.xml.parsers.SAXParser parser = factory.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      reader.setContentHandler(handler);
      InputSource in = new InputSource(new StringReader(this.xrefsAsXML));
      reader.parse(in);
    } catch (ParserConfigurationException ex) {
      throw new ObvavikException("Could not configure SAX parser.");
    } catch (SAXException ex) {
      throw new ObvavikException("Error while parsing: " + ex.getMessage());
    } catch (IOException ex) {
      throw new ObvavikException("Error while reading response: " + ex.getMessage());
    }

    return handler.uris;
  }

  /**
   * Keeps a stack of the open element names so that text and child elements can be tied to their
   * parent. Fields of the current uri element are filled in as the parser reports them.
   */
  private final class PSResponseHandler extends DefaultHandler {

    /**
     * startElement pushes only after its checks, so inside it peek gives the parent; in
     * characters, peek gives the element whose text is arriving.
     */
    private Stack<String> elems = new Stack<String>();
    private URIObject currentURI = null;
    private Map<String, URIObject> uris = new HashMap<String, URIObject>();

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // SAX may split one text node into several calls, so each field is appended to rather than
      // set. For example, "a&amp;b" may arrive as "a", "&" and "b", which yields "a&b".
      String element = this.elems.peek();

      if ("type".equals(element) && this.currentURI != null) {
        String t = this.currentURI.getType();
        if (t == null)
          t = "";
        this.currentURI.setType(t + new String(ch, start, length));
      } else if ("decodedpath".equals(element) && this.currentURI != null) {
        String dp = this.currentURI.getDecodedPath();
        if (dp == null)
          dp = "";
        this.currentURI.setDecodedpath(dp + new String(ch, start, length));
      } else if ("path".equals(element) && this.currentURI != null) {
        String p = this.currentURI.getPath();
        if (p == null)
          p = "";
        this.currentURI.setPath(p + new String(ch, start, length));
      } else if ("id".equals(element) && this.currentURI != null) {
        String i = this.currentURI.getId();
        if (i == null)
          i = "";
        this.currentURI.setId(i + new String(ch, start, length));
      } else if ("labels".equals(element) && this.currentURI != null) {
        String l = this.currentURI.getLabels();
        if (l == null)
          l = "";
        this.currentURI.setLabels(l + new String(ch, start, length));
      } else if ("docid".equals(element) && this.currentURI != null) {
        String d = this.currentURI.getDocid();
        if (d == null)
          d = "";
        this.currentURI.setDocid(d + new String(ch, start, length));
      } else if ("usertitle".equals(element) && this.currentURI != null) {
        String t = this.currentURI.getTitle();
        if (t == null)
          t = "";
        this.currentURI.setTitle(t + new String(ch, start, length));
      } else if ("behavior".equals(element) && this.currentURI != null) {
        String b = this.currentURI.getBehavior();
        if (b == null)
          b = "";
        this.currentURI.setBehavior(b + new String(ch, start, length));
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

      if ("uris".equals(localName)) {
        // Writes the outer mainUri field.
        mainUri = attributes.getValue("main-uri");
      } else if ("uri".equals(localName) && "uris".equals(this.elems.peek())) {
        this.currentURI = new URIObject();
      } else if ("xref".equals(localName) && this.currentURI != null) {
        // Rebuilds the element as a self-closing tag from local names and escaped values. For
        // example, attributes type and to give <xref type="..." to="..." />, and namespace
        // prefixes are dropped.
        StringBuilder xml = new StringBuilder("<xref");
        for (int i = 0; i < attributes.getLength(); i++) {
          xml.append(' ').append(attributes.getLocalName(i)).append("=\"").append(XMLUtils.escapeForAttribute(attributes.getValue(i)))
              .append('"');
        }
        this.currentURI.appendXRef(xml.append(" />").toString());
      } else if ("reversexref".equals(localName) && this.currentURI != null) {
        StringBuilder xml = new StringBuilder("<reversexref");
        for (int i = 0; i < attributes.getLength(); i++) {
          xml.append(' ').append(attributes.getLocalName(i)).append("=\"").append(XMLUtils.escapeForAttribute(attributes.getValue(i)))
              .append('"');
        }
        this.currentURI.appendReverseXRef(xml.append(" />").toString());
      }
      // Every element is pushed, even unknown ones, so that the pop in endElement always matches.
      this.elems.push(localName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // A uri element with no decodedpath text is not stored.
      if ("uri".equals(localName) && this.currentURI != null && currentURI.getDecodedPath() != null) {
        String path = this.currentURI.getDecodedPath();
        // The first uri seen for a path wins. The requested document is kept by id or by path
        // whatever the patterns say. Any other document must pass the exclusion check and the
        // inclusion check on its path and format.
        if (!this.uris.containsKey(path)
            && ((uriidToDownload != null && uriidToDownload.toString().equals(this.currentURI.getId()))
            || (pathToDownload != null && pathToDownload.equals(path))
            || (!matcher.isExcluded(path, this.currentURI.getFormat()) && matcher.isIncluded(path, this.currentURI.getFormat())) ) ) {
          this.uris.put(path, this.currentURI);
        }
        this.currentURI = null;
      }
      // Pops every element, matching the push in startElement.
      this.elems.pop();
    }
  }
}
