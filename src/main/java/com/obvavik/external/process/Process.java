/*
 * Walks every file under src in sorted path order and recreates it under dest: each .psml is
 * parsed to a DOM, passed through the enabled steps of processDocument and serialized, and every
 * other file is copied as is. The setters only store configuration, and process() reads it in a
 * fixed order: it builds the transform matchers, runs the file loop, writes the optional manifest
 * document and then removes the sources. Steps keep reading from src (xref targets, images) while
 * results and copied images go to dest, which is why sources are deleted only at the very end. A
 * failure is either thrown at once or logged and skipped, depending on failOnError.
 */
package com.obvavik.external.process;

import com.obvavik.external.ObvavikException;
import com.obvavik.external.process.config.ErrorHandling;
import com.obvavik.external.process.config.Images;
import com.obvavik.external.process.config.ManifestDocument;
import com.obvavik.external.process.config.Param;
import com.obvavik.external.process.config.Strip;
import com.obvavik.external.process.config.XRefsTransclude;
import com.obvavik.external.process.config.XSLTTransformation;
import com.obvavik.external.utils.IncludesExcludesMatcher;
import com.obvavik.external.utils.MiniLogFacade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processes the documents of an export, from a src folder into a dest folder. Each .psml goes
 * through the steps in this order: pretransform, xrefs, markdown, numbering, TOC, images, strip,
 * processed, posttransform; any other file is copied.
 */
public final class Process {

  /**
   * Used with no null check when the manifest is skipped, a failure is logged or a not-found case
   * is set to warning, so it must be set before process() reaches those paths.
   */
  private MiniLogFacade logger = null;
  private File src = null;
  private File dest = null;
  private boolean preserveSrc = false;
  private boolean failOnError = true;
  private boolean processed = true;
  private boolean generateTOC = false;
  private boolean convertMarkdown = true;
  private ManifestDocument manifestDoc = null;
  private XSLTTransformation preTransform = null;
  private XSLTTransformation postTransform = null;
  private XRefsTransclude xrefs = null;
  private NumberingConfig numberingConfig = null;
  private IncludesExcludesMatcher numberingMatcher = null;
  private Images images = null;
  private IncludesExcludesMatcher imageMatcher = null;
  /**
   * Starts as the default so notFound always has a handling to read, even when setError is never
   * called.
   */
  private ErrorHandling error = new ErrorHandling();
  private Strip strip = null;

  /** The matchers of the transforms, built when the run starts */
  private IncludesExcludesMatcher preMatcher = null;
  /**
   * A null matcher, whether never built or built as null, lets the transform apply to every
   * document.
   */
  private IncludesExcludesMatcher postMatcher = null;

  public void setLogger(MiniLogFacade logger) {
    this.logger = logger;
  }

  public void setSrc(File src) {
    this.src = src;
  }

  public void setDest(File dest) {
    this.dest = dest;
  }

  public void setPreserveSrc(boolean preserve) {
    this.preserveSrc = preserve;
  }

  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  public void setProcessed(boolean processed) {
    this.processed = processed;
  }

  public void setGenerateTOC(boolean generate) {
    this.generateTOC = generate;
  }

  public void setConvertMarkdown(boolean convert) {
    this.convertMarkdown = convert;
  }

  public void setManifestDoc(ManifestDocument doc) {
    this.manifestDoc = doc;
  }

  public void setPreTransform(XSLTTransformation transform) {
    this.preTransform = transform;
  }

  public void setPostTransform(XSLTTransformation transform) {
    this.postTransform = transform;
  }

  public void setXrefs(XRefsTransclude xrefs) {
    this.xrefs = xrefs;
  }

  public void setNumberingConfig(NumberingConfig config) {
    this.numberingConfig = config;
  }

  public void setNumberingMatcher(IncludesExcludesMatcher matcher) {
    this.numberingMatcher = matcher;
  }

  public void setImages(Images images) {
    this.images = images;
  }

  public void setImageMatcher(IncludesExcludesMatcher matcher) {
    this.imageMatcher = matcher;
  }

  /**
   * @param error what to do with missing xref targets and images, null for the default (error)
   */
  public void setError(ErrorHandling error) {
    // Null is replaced rather than stored, so this.error stays non-null for transclude and images.
    this.error = error == null ? new ErrorHandling() : error;
  }

  public void setStrip(Strip strip) {
    this.strip = strip;
  }

  /**
   * Runs the process.
   *
   * @throws ObvavikException on the first error, naming its file, when failOnError is set
   */
  public void process() throws ObvavikException {
    // Built once per run, before any file is read, so every document is checked against the same
    // patterns.
    if (this.preTransform != null) this.preMatcher = this.preTransform.buildMatcher(this.logger, "pretransform");
    if (this.postTransform != null) this.postMatcher = this.postTransform.buildMatcher(this.logger, "posttransform");
    List<String> files = new ArrayList<>();
    // All paths are collected first, relative to src with '/' separators, so the whole tree is
    // known before anything is written or deleted.
    list(this.src, "", files);
    List<String> documents = new ArrayList<>();
    List<File> done = new ArrayList<>();
    for (String path : files) {
      File in = new File(this.src, path);
      File out = new File(this.dest, path);
      try {
        // The manifest is left out of dest yet still counts as done, so it is removed from src
        // with the other files when preserveSrc is off.
        if (path.equals("META-INF/manifest.xml") && this.strip != null && this.strip.isManifest()) {
          this.logger.debug("Leaving out " + path);
        } else if (path.endsWith(".psml")) {
          Document doc = processDocument(path);
          out.getParentFile().mkdirs();
          // A null transformation makes write an identity copy of the DOM into the file, as UTF-8.
          write(doc, null, new StreamResult(out));
          // Only documents written successfully reach the manifest document, in the same sorted
          // order.
          documents.add(path);
        } else {
          out.getParentFile().mkdirs();
          Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Reached only on success, so a file that failed while failOnError is off stays in src.
        done.add(in);
      } catch (ObvavikException | IOException ex) {
        String message = "Failed to process " + path + ": " + ex.getMessage();
        // Throwing here leaves src untouched, since deletion only follows the loop; files already
        // written to dest stay there.
        if (this.failOnError) throw new ObvavikException(message, ex);
        this.logger.error(message);
      }
    }
    if (this.manifestDoc != null) writeManifestDocument(documents);
    // the files are moved only once all were read, since the xrefs read their targets in src
    if (!this.preserveSrc) {
      for (File f : done) f.delete();
      // File.delete removes a folder only once it is empty, so folders still holding a failed file
      // survive; the src folder itself is never deleted.
      deleteEmptyFolders(this.src);
    }
  }

  /** Lists the files under the folder, as paths relative to src, in order */
  private static void list(File folder, String prefix, List<String> files) {
    File[] children = folder.listFiles();
    // Sorting makes the processing order, and so the manifest order, independent of the order the
    // file system lists entries in.
    Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory()) list(child, prefix + child.getName() + "/", files);
      else files.add(prefix + child.getName());
    }
  }

  private static void deleteEmptyFolders(File folder) {
    // Subfolders are emptied first, bottom up, so a folder whose subfolders were all empty can be
    // removed in the same pass.
    for (File child : folder.listFiles()) {
      if (child.isDirectory()) {
        deleteEmptyFolders(child);
        child.delete();
      }
    }
  }

  private Document processDocument(String path) throws ObvavikException {
    Document doc = parse(new File(this.src, path));
    if (this.preTransform != null && (this.preMatcher == null || this.preMatcher.matches(path)))
      doc = transform(doc, this.preTransform);
    // Transclusion runs before markdown, numbering, TOC and images, so transcluded content is
    // converted, numbered and has its images handled as part of the including document.
    if (this.xrefs != null) transclude(doc, path);
    if (this.convertMarkdown) markdown(doc);
    if (this.numberingConfig != null && (this.numberingMatcher == null || this.numberingMatcher.matches(path)))
      number(doc);
    if (this.generateTOC) toc(doc);
    if (this.images != null && (this.imageMatcher == null || this.imageMatcher.matches(path))) images(doc, path);
    if (this.strip != null) {
      stripInfo(doc, "documentinfo", this.strip.getDocumentInfo());
      stripInfo(doc, "fragmentinfo", this.strip.getFragmentInfo());
    }
    // Set before the post-transform so its XSLT can match on level="processed".
    if (this.processed) doc.getDocumentElement().setAttribute("level", "processed");
    if (this.postTransform != null && (this.postMatcher == null || this.postMatcher.matches(path)))
      doc = transform(doc, this.postTransform);
    return doc;
  }

  /** Gives each listed xref the content of its target, as the target stands in src */
  private void transclude(Document doc, String path) throws ObvavikException {
    // The types are split on commas without trimming, so each entry must equal an xref's type
    // attribute exactly.
    List<String> types = Arrays.asList(this.xrefs.getTypes().split(","));
    for (Element xref : elements(doc, "xref", "blockxref")) {
      String href = xref.getAttribute("href");
      // Xrefs of other types, or pointing at anything but a .psml, keep their current content.
      if (!types.contains(xref.getAttribute("type")) || !href.endsWith(".psml")) continue;
      String target = resolve(path, href);
      File file = new File(this.src, target);
      List<Node> content = new ArrayList<>();
      // The target is read from src, so its content is the unprocessed version; when the file is
      // missing, content stays empty.
      if (file.isFile()) {
        Document targetDoc = parse(file);
        String frag = xref.getAttribute("frag");
        for (Element section : elements(targetDoc, "section")) {
          for (Node child = section.getFirstChild(); child != null; child = child.getNextSibling()) {
            // An empty frag or "default" takes every child of every section, text nodes included;
            // otherwise only fragment elements whose id equals frag, e.g. frag="intro" picks the
            // fragment with id "intro" from whichever section holds it.
            if (frag.isEmpty() || frag.equals("default") || (child instanceof Element
                && "fragment".equals(child.getNodeName()) && frag.equals(((Element) child).getAttribute("id"))))
              content.add(child);
          }
        }
      }
      // A missing file and a file with no matching fragment both end here, with the same message
      // and the xref-not-found handling.
      if (content.isEmpty()) {
        notFound(this.error.getXrefNotFound(), "XRef target not found in " + path + ": " + href);
        continue;
      }
      while (xref.getFirstChild() != null) xref.removeChild(xref.getFirstChild());
      for (Node node : content) {
        // importNode with deep true copies each node from the target's DOM into this one, since a
        // node of another document cannot be appended directly.
        Node imported = xref.appendChild(doc.importNode(node, true));
        if (imported instanceof Element) relocate((Element) imported, target, path);
      }
    }
  }

  /** Makes the relative image src and xref href of content from target relative to the including path */
  private void relocate(Element content, String target, String path) {
    Path folder = this.src.toPath().resolve(path).getParent();
    // When both documents share a folder, their relative links already resolve alike and nothing
    // changes.
    if (folder.equals(this.src.toPath().resolve(target).getParent())) return;
    List<Element> links = elements(content, "image", "xref", "blockxref");
    // elements finds descendants only, so a top-level image or xref in the content is added by
    // hand.
    if (content.getNodeName().matches("image|xref|blockxref")) links.add(content);
    for (Element link : links) {
      String attribute = "image".equals(link.getNodeName()) ? "src" : "href";
      String value = link.getAttribute(attribute);
      // Empty values, root-absolute paths and any value with a colon, such as a URL, are left as
      // they are.
      if (value.isEmpty() || value.startsWith("/") || value.contains(":")) continue;
      Path resolved = this.src.toPath().resolve(resolve(target, value));
      // Example: "a/doc.psml" including "b/part.psml" whose image src is "img/x.png": resolve
      // gives "b/img/x.png", and relativizing from src/a gives "../b/img/x.png".
      link.setAttribute(attribute, folder.relativize(resolved).toString().replace(File.separatorChar, '/'));
    }
  }

  private void notFound(String handling, String message) throws ObvavikException {
    // "warning" logs and goes on, "ignore" drops it silently, and any other value, "error" and
    // null included, throws into process()'s failOnError handling.
    if ("warning".equals(handling)) this.logger.warn(message);
    else if (!"ignore".equals(handling)) throw new ObvavikException(message);
  }

  /** Gives the headings of the configured levels their prefix: 1., 1.1., 1.2., 2. */
  private void number(Document doc) {
    List<Integer> levels = this.numberingConfig.getLevels();
    // One counter per configured level, indexed by position in the ascending list rather than by
    // the level number.
    int[] counters = new int[levels.size()];
    for (Element heading : elements(doc, "heading")) {
      int index = levels.indexOf(level(heading));
      // Headings of unlisted levels are skipped and leave every counter as it is.
      if (index == -1) continue;
      counters[index]++;
      // Deeper counters restart, so with levels [1,2] and headings 1,2,2,1,2 the prefixes are
      // "1.", "1.1.", "1.2.", "2.", "2.1.".
      Arrays.fill(counters, index + 1, counters.length, 0);
      StringBuilder prefix = new StringBuilder();
      // Every counter up to this level is joined, so with levels [1,2] a level 2 heading before
      // any level 1 heading gets "0.1.".
      for (int i = 0; i <= index; i++) prefix.append(counters[i]).append('.');
      heading.setAttribute("prefix", prefix.toString());
    }
  }

  private static int level(Element heading) {
    try {
      // A missing level attribute comes back as the empty string, fails to parse and counts as
      // level 1.
      return Integer.parseInt(heading.getAttribute("level"));
    } catch (NumberFormatException ex) {
      return 1;
    }
  }

  /** Puts a TOC of the headings first in the first section */
  private void toc(Document doc) {
    List<Element> sections = elements(doc, "section");
    // With no section there is no place for the TOC, so the document is left as is.
    if (sections.isEmpty()) return;
    Element toc = doc.createElement("toc");
    for (Element heading : elements(doc, "heading")) {
      Element part = doc.createElement("tocpart");
      part.setAttribute("level", String.valueOf(level(heading)));
      String prefix = heading.getAttribute("prefix");
      // Runs after number, so numbered headings show their prefix, e.g. "1.2. Scope";
      // getTextContent flattens any inline markup of the heading.
      part.setTextContent((prefix.isEmpty() ? "" : prefix + " ") + heading.getTextContent());
      toc.appendChild(part);
    }
    // For an empty section, insertBefore with a null reference node appends, so the TOC still ends
    // up first.
    sections.get(0).insertBefore(toc, sections.get(0).getFirstChild());
  }

  /** Replaces each markdown element by the document elements of its text */
  private void markdown(Document doc) {
    Parser parser = Parser.builder().build();
    for (Element markdown : elements(doc, "markdown")) {
      // getTextContent keeps only the text of any child elements, so the markdown source is the
      // element's text alone.
      org.commonmark.node.Node md = parser.parse(markdown.getTextContent());
      Node parent = markdown.getParentNode();
      // A detached holder collects the converted elements so they can be moved in before the
      // markdown element, in order, before the original is removed.
      Element holder = doc.createElement("markdown");
      convertChildren(md, holder);
      while (holder.getFirstChild() != null) parent.insertBefore(holder.getFirstChild(), markdown);
      parent.removeChild(markdown);
    }
  }

  private static void convertChildren(org.commonmark.node.Node md, Element parent) {
    for (org.commonmark.node.Node child = md.getFirstChild(); child != null; child = child.getNext()) {
      convert(child, parent);
    }
  }

  private static void convert(org.commonmark.node.Node md, Element parent) {
    Document doc = parent.getOwnerDocument();
    String name = null;
    if (md instanceof Heading) name = "heading";
    else if (md instanceof Paragraph && !(md.getParent() instanceof ListItem)) name = "para";
    else if (md instanceof BulletList) name = "list";
    else if (md instanceof OrderedList) name = "nlist";
    else if (md instanceof ListItem) name = "item";
    else if (md instanceof StrongEmphasis) name = "bold";
    else if (md instanceof Emphasis) name = "italic";
    else if (md instanceof Link) name = "link";
    else if (md instanceof Code) name = "monospace";
    else if (md instanceof FencedCodeBlock || md instanceof IndentedCodeBlock) name = "preformat";
    // Nodes with no name, such as the root, text, line breaks or a paragraph inside a list item,
    // create no element: their content goes straight into the parent, so a list item's text lands
    // directly in the item.
    Element element = name == null ? parent : doc.createElement(name);
    if (md instanceof Heading) element.setAttribute("level", String.valueOf(((Heading) md).getLevel()));
    if (md instanceof Link) element.setAttribute("href", ((Link) md).getDestination());
    // Text literals are appended so inline pieces join within one element; code nodes set their
    // whole text at once, and line breaks become a single space.
    if (md instanceof Text) element.appendChild(doc.createTextNode(((Text) md).getLiteral()));
    else if (md instanceof Code) element.setTextContent(((Code) md).getLiteral());
    else if (md instanceof FencedCodeBlock) element.setTextContent(((FencedCodeBlock) md).getLiteral());
    else if (md instanceof IndentedCodeBlock) element.setTextContent(((IndentedCodeBlock) md).getLiteral());
    else if (md instanceof HtmlInline) element.appendChild(doc.createTextNode(((HtmlInline) md).getLiteral()));
    else if (md instanceof HtmlBlock) element.appendChild(doc.createTextNode(((HtmlBlock) md).getLiteral()));
    else if (md instanceof SoftLineBreak || md instanceof HardLineBreak) element.appendChild(doc.createTextNode(" "));
    else convertChildren(md, element);
    // Appended only once its children are filled; when no element was created the content is
    // already in the parent.
    if (element != parent) parent.appendChild(element);
  }

  /** Moves or points each image as the images strategy says */
  private void images(Document doc, String path) throws ObvavikException {
    String strategy = this.images.getSrc();
    String location = this.images.getLocation();
    for (Element image : elements(doc, "image")) {
      String src = image.getAttribute("src");
      String uriid = image.getAttribute("uriid");
      String imagePath = resolve(path, src);
      File file = new File(this.src, imagePath);
      // permalink needs only a uriid, location needs only the file in src, and uriid and
      // uriidfolders need both; a null strategy also needs both and places the image as location
      // does.
      if ((!"location".equals(strategy) && uriid.isEmpty()) || (!"permalink".equals(strategy) && !file.isFile())) {
        notFound(this.error.getImageNotFound(), "Image not found in " + path + ": " + src
            + (uriid.isEmpty() ? " (no uriid)" : ""));
        continue;
      }
      if ("permalink".equals(strategy)) {
        // The file is not copied; src points at the site prefix, or nothing when none is set,
        // followed by "/uri/" and the uriid.
        image.setAttribute("src", (this.images.getSitePrefix() == null ? "" : this.images.getSitePrefix()) + "/uri/" + uriid);
        continue;
      }
      String name = file.getName();
      String target;
      // Example: location "images", uriid "42", file "pic.png": uriid gives "images/42.png",
      // uriidfolders "images/42/pic.png" and location "images/pic.png"; a name with no dot gets no
      // extension under uriid.
      if ("uriid".equals(strategy)) target = location + "/" + uriid + (name.lastIndexOf('.') == -1 ? "" : name.substring(name.lastIndexOf('.')));
      else if ("uriidfolders".equals(strategy)) target = (location == null ? "" : location + "/") + uriid + "/" + name;
      else target = (location == null ? "" : location + "/") + name;
      // Resolved under dest and normalized, so ".." segments in the location are collapsed before
      // the copy.
      Path out = this.dest.toPath().resolve(target).normalize();
      try {
        Files.createDirectories(out.getParent());
        // REPLACE_EXISTING lets an image used by several documents be copied again without
        // failing.
        Files.copy(file.toPath(), out, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException ex) {
        throw new ObvavikException("Failed to copy image " + imagePath + " to " + target + ": " + ex.getMessage(), ex);
      }
      Path folder = this.dest.toPath().resolve(path).getParent();
      // Example: document "a/doc.psml" with its image at dest/images/42.png gets src
      // "../images/42.png", relative to the document's folder in dest.
      image.setAttribute("src", folder.relativize(out).toString().replace(File.separatorChar, '/'));
    }
  }

  /** Removes the info elements ("all") or the listed elements inside them */
  private static void stripInfo(Document doc, String info, String what) {
    // A null setting keeps that kind of info whole.
    if (what == null) return;
    List<String> names = Arrays.asList(what.split(","));
    for (Element element : elements(doc, info)) {
      // "all" is compared with the whole setting, so it must stand alone; any other value is a
      // comma list of element names removed inside each info element.
      if ("all".equals(what)) {
        // elements returns a copy of the matches, so removing nodes while looping skips none.
        element.getParentNode().removeChild(element);
      } else {
        for (String name : names) {
          for (Element inside : elements(element, name)) inside.getParentNode().removeChild(inside);
        }
      }
    }
  }

  private void writeManifestDocument(List<String> documents) throws ObvavikException {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement("document");
      Element section = doc.createElement("section");
      section.setAttribute("id", "xrefs");
      Element fragment = doc.createElement("fragment");
      fragment.setAttribute("id", "xrefs");
      // The elements are chained because appendChild returns the child it added.
      doc.appendChild(root).appendChild(section).appendChild(fragment);
      for (String path : documents) {
        Element xref = doc.createElement("blockxref");
        // Hrefs are the document paths relative to the export root, while the manifest is written
        // under dest by its configured filename.
        xref.setAttribute("href", path);
        xref.setAttribute("type", "embed");
        fragment.appendChild(xref);
      }
      write(doc, null, new StreamResult(new File(this.dest, this.manifestDoc.getFilename())));
    } catch (Exception ex) {
      // Any failure, from the builder to the output file, is wrapped with this message.
      throw new ObvavikException("Failed to write the manifest document: " + ex.getMessage(), ex);
    }
  }

  static Document parse(File file) throws ObvavikException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // External general and parameter entities are turned off, so entity references to outside
      // resources are not loaded while parsing.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      return factory.newDocumentBuilder().parse(file);
    } catch (Exception ex) {
      throw new ObvavikException("Invalid XML: " + ex.getMessage(), ex);
    }
  }

  private Document transform(Document doc, XSLTTransformation transformation) throws ObvavikException {
    DOMResult result = new DOMResult();
    write(doc, transformation, result);
    // A DOMResult with no node set receives a new Document from the transformer, which replaces
    // the one passed in.
    return (Document) result.getNode();
  }

  /** Writes the document as UTF-8, through the XSLT when one is given */
  private static void write(Document doc, XSLTTransformation xslt, Result result)
      throws ObvavikException {
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      // A new factory is made on each call, and with an XSLT its stylesheet is read from its file
      // path each time.
      Transformer t = xslt == null ? factory.newTransformer() : factory.newTransformer(new StreamSource(new File(xslt.getXSLT())));
      if (xslt != null) {
        // Parameters are set by name on this transformer only, before it runs.
        for (Param param : xslt.getParams()) t.setParameter(param.getName(), param.getValue());
      }
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(doc), result);
    } catch (Exception ex) {
      // An identity write failure carries only the cause's message; process() adds the file path.
      throw new ObvavikException((xslt == null ? "" : "Transform " + xslt.getXSLT() + " failed: ") + ex.getMessage(), ex);
    }
  }

  /** @return the elements of those names under the node, in document order */
  private static List<Element> elements(Node node, String... names) {
    List<Element> found = new ArrayList<>();
    // getElementsByTagName("*") lists descendants only, never the node itself, and is live;
    // copying the matches lets callers change the tree while looping.
    NodeList all = node instanceof Document ? ((Document) node).getElementsByTagName("*") : ((Element) node).getElementsByTagName("*");
    List<String> wanted = Arrays.asList(names);
    for (int i = 0; i < all.getLength(); i++) {
      if (wanted.contains(all.item(i).getNodeName())) found.add((Element) all.item(i));
    }
    return found;
  }

  /** @return the path relative to src of href, relative to the document's folder */
  private String resolve(String path, String href) {
    Path base = this.src.toPath();
    // Example: path "a/doc.psml" and href "../b/t.psml" resolve to src/b/t.psml, returned as
    // "b/t.psml"; an href climbing above src gives a path starting with "..".
    return base.relativize(base.resolve(path).getParent().resolve(href).normalize()).toString().replace(File.separatorChar, '/');
  }
}
