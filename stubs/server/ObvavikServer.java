/*
 * Stand-in for the Obvavik document server, for trying and testing this library: it keeps only
 * the endpoints that the library calls, and computes every answer from the request and from the
 * files under its data folder. The publishing engine is not rebuilt: publish jobs only report what
 * they were given. JDK only.
 *
 *   java stubs/server/ObvavikServer.java PORT DATADIR USER:PASSWORD...
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server stand-in: construct it, start it, stop it.
 */
public final class ObvavikServer {

  private static final String XML = "application/xml; charset=utf-8";

  private final HttpServer server;
  private final File data;
  private final Map<String, String> users = new HashMap<>();
  private final Set<String> sessions = new HashSet<>();
  private final Map<String, Long> uriIds = new HashMap<>();
  private final Map<String, Long> groupIds = new HashMap<>();
  private final Map<String, List<String>> threads = new HashMap<>();
  private final Map<String, byte[]> resources = new HashMap<>();
  private final Map<String, Map<String, List<String>>> publishJobs = new HashMap<>();
  private final List<String> xlinks = new ArrayList<>();
  /** The docid and labels given to uploaded files, by decoded path */
  private final Map<String, String[]> uploaded = new HashMap<>();
  private long counter = 0;

  /**
   * @param port  the port on 127.0.0.1, 0 for a free one
   * @param data  the data folder: DATADIR/GROUP/... and DATADIR/.loadingzone/GROUP/...
   * @param users USER:PASSWORD pairs
   * @throws IOException if the port cannot be bound
   */
  public ObvavikServer(int port, File data, String... users) throws IOException {
    this.data = data;
    for (String user : users) {
      int colon = user.indexOf(':');
      this.users.put(user.substring(0, colon), user.substring(colon + 1));
    }
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    this.server.createContext("/", this::handle);
  }

  public void start() {
    this.data.mkdirs();
    this.server.start();
  }

  public void stop() {
    this.server.stop(0);
  }

  public int getPort() {
    return this.server.getAddress().getPort();
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.err.println("Usage: java stubs/server/ObvavikServer.java PORT DATADIR USER:PASSWORD...");
      System.exit(2);
    }
    ObvavikServer s = new ObvavikServer(Integer.parseInt(args[0]), new File(args[1]),
        Arrays.copyOfRange(args, 2, args.length));
    s.start();
    System.out.println("Obvavik server stand-in on http://127.0.0.1:" + s.getPort() + "/ps");
  }

  /** Thrown to answer with an HTTP error and its message */
  private static final class Failure extends Exception {
    final int status;
    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /** One request: its path without the site prefix, its parameters, its parts */
  private static final class Call {
    final HttpExchange exchange;
    final String path;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final List<Part> parts = new ArrayList<>();
    String[] segments;

    Call(HttpExchange exchange, String path) {
      this.exchange = exchange;
      this.path = path;
      this.segments = path.substring(1).split("/");
    }

    String param(String name) {
      List<String> values = this.params.get(name);
      return values == null ? null : values.get(0);
    }

    String required(String name) throws Failure {
      String value = param(name);
      if (value == null || value.isEmpty()) throw new Failure(400, "Missing parameter " + name);
      return value;
    }

    boolean flag(String name) {
      return "true".equalsIgnoreCase(param(name)) || "yes".equalsIgnoreCase(param(name));
    }

    /** @return the first part of that name, null if none */
    Part part(String name) {
      for (Part p : this.parts) {
        if (name.equals(p.name)) return p;
      }
      return null;
    }
  }

  /** One part of a multipart body */
  private static final class Part {
    final String name;
    final String filename;
    final byte[] content;

    Part(String headers, byte[] content) {
      this.name = header(headers, "[; ]name=\"([^\"]*)\"");
      this.filename = header(headers, "filename=\"([^\"]*)\"");
      this.content = content;
    }

    String text() {
      return new String(this.content, StandardCharsets.UTF_8);
    }

    private static String header(String headers, String regex) {
      Matcher m = Pattern.compile(regex).matcher(headers);
      return m.find() ? m.group(1) : null;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      // ";jsessionid=..." path parameters are ignored
      String raw = exchange.getRequestURI().getRawPath().replaceAll(";[^/]*", "");
      if (!raw.startsWith("/ps/")) throw new Failure(404, "Not found: " + raw);
      Call call = new Call(exchange, raw.substring(3));
      readParameters(call);
      authenticate(call);
      route(call);
    } catch (Failure f) {
      send(exchange, f.status, XML, "<error><message>" + esc(f.getMessage()) + "</message></error>");
    } catch (Exception ex) {
      ex.printStackTrace();
      send(exchange, 500, XML, "<error><message>" + esc(String.valueOf(ex)) + "</message></error>");
    } finally {
      exchange.close();
    }
  }

  private void readParameters(Call call) throws IOException {
    addParameters(call, call.exchange.getRequestURI().getRawQuery());
    String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
    byte[] body = call.exchange.getRequestBody().readAllBytes();
    if (type == null) return;
    if (type.startsWith("application/x-www-form-urlencoded")) {
      addParameters(call, new String(body, StandardCharsets.UTF_8).trim());
    } else if (type.startsWith("multipart/form-data")) {
      Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
      if (m.find()) readParts(call, body, m.group(1));
    }
  }

  private static void addParameters(Call call, String query) {
    if (query == null) return;
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String name = decode(eq == -1 ? pair : pair.substring(0, eq));
      String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
      call.params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
  }

  private static void readParts(Call call, byte[] body, String boundary) {
    byte[] all = new byte[body.length + 2];
    all[0] = '\r';
    all[1] = '\n';
    System.arraycopy(body, 0, all, 2, body.length);
    byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(all, delimiter, 0);
    while (pos != -1) {
      int start = pos + delimiter.length;
      if (start + 1 >= all.length || (all[start] == '-' && all[start + 1] == '-')) break;
      start += 2;
      int next = indexOf(all, delimiter, start);
      int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      if (next == -1 || headersEnd == -1 || headersEnd > next) break;
      String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
      call.parts.add(new Part(headers, Arrays.copyOfRange(all, headersEnd + 4, next)));
      pos = next;
    }
  }

  private static int indexOf(byte[] data, byte[] what, int from) {
    outer:
    for (int i = from; i <= data.length - what.length; i++) {
      for (int j = 0; j < what.length; j++) {
        if (data[i + j] != what[j]) continue outer;
      }
      return i;
    }
    return -1;
  }

  /**
   * Accepts a known user's username and password, as parameters or HTTP Basic credentials (and
   * starts a session), or a session cookie.
   */
  private void authenticate(Call call) throws Failure {
    String username = call.param("username");
    String password = call.param("password");
    String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
    if (username == null && auth != null && auth.startsWith("Basic ")) {
      String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
      username = pair.substring(0, Math.max(0, pair.indexOf(':')));
      password = pair.substring(pair.indexOf(':') + 1);
    }
    if (username != null) {
      if (!this.users.containsKey(username) || !this.users.get(username).equals(password))
        throw new Failure(401, "Invalid username or password");
      String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
      this.sessions.add(session);
      call.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
      return;
    }
    String cookie = call.exchange.getRequestHeaders().getFirst("Cookie");
    Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
    if (m.find() && this.sessions.contains(m.group(1))) return;
    throw new Failure(401, "Not logged in");
  }

  private void route(Call call) throws Exception {
    String p = call.path;
    if (p.equals("/servlet/com.obvavik.review.DocumentBrowser")) browse(call);
    else if (p.equals("/servlet/com.obvavik.xref.XRefLoaderServlet")) xrefs(call);
    else if (p.equals("/servlet/com.obvavik.upload.servlets.UploadServlet")) loadingZonePut(call);
    else if (p.equals("/servlet/com.obvavik.load.servlets.LoadingZoneGet")) loadingZoneGet(call);
    else if (p.equals("/servlet/com.obvavik.InsertXLinkBatch")) insertXLinks(call);
    else if (p.matches("/service/members/[^/]+/groups/[^/]+/loadingzone/delete")) loadingZoneDelete(call);
    else if (p.matches("/service/members/[^/]+/groups/[^/]+/upload")) upload(call);
    else if (p.matches("/service/members/[^/]+/groups/[^/]+(/uris/[^/]+)?/publish/start")) publishStart(call);
    else if (p.matches("/service/members/[^/]+/publish/check")) publishCheck(call);
    else if (p.matches("/service/groups/[^/]+/index/status")) sendXML(call, 200, "<index><jobs total=\"0\"/></index>");
    else if (p.matches("/service/members/[^/]+(/groups/[^/]+)?/export")) export(call);
    else if (p.matches("/service/threads/[^/]+/progress")) progress(call);
    else if (p.matches("/member-resource/[^/]+/[^/]+")) memberResource(call);
    else if (call.segments.length > 1 && group(decode(call.segments[0])).isDirectory()) download(call);
    else throw new Failure(404, "Not found: " + p);
  }

  /** The folder's direct children */
  private void browse(Call call) throws Failure {
    String path = call.required("path");
    File folder = file(path);
    if (!folder.isDirectory()) throw new Failure(404, "Folder not found: " + path);
    String base = path.endsWith("/") ? path : path + "/";
    StringBuilder xml = new StringBuilder("<uris>");
    File[] children = folder.listFiles();
    Arrays.sort(children);
    for (File child : children) {
      xml.append(uri(base + child.getName() + (child.isDirectory() ? "/" : ""), ""));
    }
    sendXML(call, 200, xml.append("</uris>").toString());
  }

  /** A file's bytes, for a GET */
  private void download(Call call) throws Exception {
    if (!"GET".equals(call.exchange.getRequestMethod())) throw new Failure(405, "Method not allowed: " + call.path);
    StringBuilder path = new StringBuilder();
    for (String segment : call.segments) path.append('/').append(decode(segment));
    File f = file(path.toString());
    if (!f.isFile()) throw new Failure(404, "File not found: " + path);
    sendFile(call, f);
  }

  /** The document, the documents its xrefs reach to the depth, and those that point at it */
  private void xrefs(Call call) throws Exception {
    String main = call.param("uri") != null ? pathOf(call.param("uri")) : call.required("path");
    if (main == null || !file(main).isFile()) throw new Failure(404, "Document not found: " + main);
    int depth = call.param("depth") == null ? 1 : Integer.parseInt(call.param("depth"));
    String types = call.param("includeTypes");
    List<String> allowed = types == null ? null : Arrays.asList(types.split(","));
    Map<String, StringBuilder> found = new LinkedHashMap<>();
    found.put(main, new StringBuilder());
    List<String> level = new ArrayList<>(found.keySet());
    for (int d = 0; d <= depth && !level.isEmpty(); d++) {
      List<String> next = new ArrayList<>();
      for (String doc : level) {
        for (String[] xref : xrefsOf(doc, allowed)) {
          String target = xref[2];
          found.get(doc).append("<xref href=\"").append(esc(xref[0])).append("\" type=\"").append(esc(xref[1]))
              .append("\" uriid=\"").append(uriId(target)).append("\"/>");
          if (d < depth && !found.containsKey(target)) {
            found.put(target, new StringBuilder());
            next.add(target);
          }
        }
      }
      level = next;
    }
    if (call.flag("loadReverse")) {
      String group = main.substring(0, main.indexOf('/', 1) + 1);
      for (String doc : documents(group)) {
        for (String[] xref : xrefsOf(doc, allowed)) {
          if (!xref[2].equals(main)) continue;
          found.get(main).append("<reversexref href=\"").append(esc(relative(main, doc))).append("\" type=\"")
              .append(esc(xref[1])).append("\" uriid=\"").append(uriId(doc)).append("\"/>");
          found.putIfAbsent(doc, new StringBuilder());
        }
      }
    }
    StringBuilder xml = new StringBuilder("<uris main-uri=\"" + uriId(main) + "\">");
    for (Map.Entry<String, StringBuilder> e : found.entrySet()) xml.append(uri(e.getKey(), e.getValue().toString()));
    sendXML(call, 200, xml.append("</uris>").toString());
  }

  /** @return href, type and resolved target of each xref of the document whose target exists */
  private List<String[]> xrefsOf(String doc, List<String> allowedTypes) {
    List<String[]> xrefs = new ArrayList<>();
    Document dom;
    try {
      dom = parse(Files.readAllBytes(file(doc).toPath()));
    } catch (Exception ex) {
      return xrefs;
    }
    for (String name : new String[] {"xref", "blockxref"}) {
      NodeList list = dom.getElementsByTagName(name);
      for (int i = 0; i < list.getLength(); i++) {
        Element xref = (Element) list.item(i);
        String href = xref.getAttribute("href");
        String type = xref.getAttribute("type").isEmpty() ? "none" : xref.getAttribute("type");
        if (href.isEmpty() || (allowedTypes != null && !allowedTypes.contains(type))) continue;
        String target = resolve(doc, href);
        if (file(target).isFile()) xrefs.add(new String[] {href, type, target});
      }
    }
    return xrefs;
  }

  /** @return the decoded paths of the .psml documents under a folder, in order */
  private List<String> documents(String folder) {
    List<String> docs = new ArrayList<>();
    File[] children = file(folder).listFiles();
    if (children == null) return docs;
    Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory()) docs.addAll(documents(folder + child.getName() + "/"));
      else if (child.getName().endsWith(".psml")) docs.add(folder + child.getName());
    }
    return docs;
  }

  private void loadingZonePut(Call call) throws Exception {
    String group = call.required("group");
    group(group).mkdirs();
    StringBuilder xml = new StringBuilder("<root><status>success</status><files>");
    for (Part part : call.parts) {
      if (part.name == null || !part.name.startsWith("file-") || part.filename == null) continue;
      Part folder = call.part("folder-" + part.name.substring(5));
      String path = (folder == null ? "" : folder.text().replaceAll("^/+|/+$", "") + "/") + part.filename;
      File target = inside(new File(this.data, ".loadingzone/" + group), path);
      target.getParentFile().mkdirs();
      Files.write(target.toPath(), part.content);
      xml.append("<file path=\"").append(esc(path)).append("\"/>");
    }
    sendXML(call, 200, xml.append("</files></root>").toString());
  }

  private void loadingZoneGet(Call call) throws Exception {
    String path = call.required("path");
    File f = inside(new File(this.data, ".loadingzone/" + call.required("group")), path);
    if (!f.isFile()) throw new Failure(404, "Not in the loading zone: " + path);
    sendFile(call, f);
  }

  private void loadingZoneDelete(Call call) throws Exception {
    String path = call.required("path");
    File f = inside(new File(this.data, ".loadingzone/" + decode(call.segments[4])), path);
    if (!f.isFile()) throw new Failure(404, "Not in the loading zone: " + path);
    Files.delete(f.toPath());
    sendXML(call, 200, "<root><status>success</status><file path=\"" + esc(path) + "\"/></root>");
  }

  /** Stores the files in the group folder and reports it through a thread */
  private void upload(Call call) throws Exception {
    String group = decode(call.segments[4]);
    String folder = "/" + group + "/" + (call.param("folder") == null ? "" : call.param("folder").replaceAll("^/+|/+$", "") + "/");
    folder = folder.replaceAll("/+", "/");
    String thread = String.valueOf(++this.counter);
    String groupid = String.valueOf(groupId(group));
    List<String> answers = new ArrayList<>();
    List<String> stored = new ArrayList<>();
    boolean failed = false;
    for (Part part : call.parts) {
      if (part.name == null || !part.name.startsWith("file-") || part.filename == null) continue;
      String n = part.name.substring(5);
      Map<String, byte[]> files = new LinkedHashMap<>();
      if (call.flag("unzip") && part.filename.toLowerCase().endsWith(".zip")) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(part.content))) {
          for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            if (!e.isDirectory()) files.put(e.getName(), zip.readAllBytes());
          }
        }
        if (!call.flag("delete-zip")) files.put(part.filename, part.content);
      } else {
        files.put(part.filename, part.content);
      }
      for (Map.Entry<String, byte[]> f : files.entrySet()) {
        String path = folder + f.getKey();
        File target = file(path);
        String name = f.getKey().toLowerCase();
        if (target.exists() && !call.flag("overwrite")) {
          answers.add(thread(thread, groupid, "warning", esc("File already exists, kept: " + path), ""));
          continue;
        }
        if (call.flag("validate") && (name.endsWith(".psml") || name.endsWith(".xml"))) {
          try {
            parse(f.getValue());
          } catch (Exception ex) {
            answers.add(thread(thread, groupid, "error", esc("Invalid XML in " + path + ": " + ex.getMessage()), ""));
            failed = true;
            continue;
          }
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), f.getValue());
        Part docid = call.part("docid-" + n);
        Part labels = call.part("labels-" + n);
        this.uploaded.put(path, new String[] {docid == null ? null : docid.text().replace("[filename]", target.getName()),
            labels == null ? null : labels.text()});
        stored.add(path);
      }
    }
    StringBuilder message = new StringBuilder("Stored " + stored.size() + " files:");
    for (String path : stored) message.append(' ').append(path);
    message.append(". Options:");
    for (Map.Entry<String, List<String>> e : call.params.entrySet()) {
      if (!e.getKey().matches("folder|xformat|username|password")) message.append(' ').append(e.getKey()).append('=').append(e.getValue().get(0));
    }
    String uris = "";
    if (call.flag("load-uris")) {
      StringBuilder list = new StringBuilder("<uris>");
      for (String path : stored) list.append("<uri id=\"").append(uriId(path)).append("\" path=\"").append(esc(path)).append("\"/>");
      uris = list.append("</uris>").toString();
    }
    answers.add(thread(thread, groupid, failed ? "failed" : "completed", esc(message.toString()) + uris, ""));
    this.threads.put(thread, answers);
    sendXML(call, 200, thread(thread, groupid, "initialised", "Upload started", ""));
  }

  private void insertXLinks(Call call) throws Exception {
    List<Document> batch = new ArrayList<>();
    for (Part part : call.parts) {
      Document xlink;
      try {
        xlink = parse(part.content);
      } catch (Exception ex) {
        throw new Failure(400, "Invalid XLink: " + ex.getMessage());
      }
      if (!"xlink".equals(xlink.getDocumentElement().getNodeName()))
        throw new Failure(400, "Not an XLink: " + xlink.getDocumentElement().getNodeName());
      batch.add(xlink);
    }
    StringBuilder xml = new StringBuilder("<root><status>success</status><xlinks count=\"" + batch.size() + "\"");
    for (String flag : new String[] {"broadcast", "broadcastAll", "broadcastApprovers"}) {
      xml.append(' ').append(flag).append("=\"").append(call.flag(flag) ? "Yes" : "No").append('"');
    }
    xml.append('>');
    for (Document xlink : batch) {
      xlink.getDocumentElement().setAttribute("id", String.valueOf(this.xlinks.size() + 1));
      String kept = serialize(xlink);
      this.xlinks.add(kept);
      xml.append(kept);
    }
    sendXML(call, 200, xml.append("</xlinks></root>").toString());
  }

  private void publishStart(Call call) throws Failure {
    String group = decode(call.segments[4]);
    if (!group(group).isDirectory()) throw new Failure(404, "Unknown group " + group);
    for (String name : new String[] {"project", "type", "target"}) call.required(name);
    String id = String.valueOf(++this.counter);
    Map<String, List<String>> job = new LinkedHashMap<>(call.params);
    job.put("group", List.of(group));
    if (call.segments.length > 7) job.put("uri", List.of(decode(call.segments[6])));
    this.publishJobs.put(id, job);
    sendXML(call, 200, "<publish id=\"" + id + "\"><status>in-progress</status></publish>");
  }

  private void publishCheck(Call call) throws Failure {
    String id = call.required("jobid");
    Map<String, List<String>> job = this.publishJobs.get(id);
    if (job == null) throw new Failure(404, "Unknown publish job " + id);
    String target = job.get("target").get(0);
    StringBuilder xml = new StringBuilder("<publish id=\"" + id + "\"><status>complete</status>");
    xml.append("<message type=\"target-start\">").append(esc(target)).append("</message>");
    for (Map.Entry<String, List<String>> e : job.entrySet()) {
      String name = e.getKey();
      if (name.equals("project") || name.equals("type") || name.equals("target") || name.equals("uri")
          || name.equals("group") || name.startsWith("ps-param-")) {
        xml.append("<message type=\"info\">").append(esc(name + ": " + e.getValue().get(0))).append("</message>");
      }
    }
    xml.append("<message type=\"target-end\">").append(esc(target)).append("</message>");
    sendXML(call, 200, xml.append("</publish>").toString());
  }

  private void export(Call call) throws Exception {
    String group;
    String folder = null;
    Map<String, String> entries = new LinkedHashMap<>();
    String failure = null;
    if (call.param("uris") != null) {
      call.required("context");
      group = call.segments.length > 4 ? decode(call.segments[4]) : null;
      for (String id : call.param("uris").split(",")) {
        String path = pathOf(id.trim());
        if (path == null) failure = "Unknown URI " + id;
        else entries.put(path.substring(path.indexOf('/', 1) + 1), path);
      }
    } else {
      folder = call.required("path");
      folder = folder.endsWith("/") ? folder : folder + "/";
      group = folder.substring(1, Math.max(1, folder.indexOf('/', 1)));
      if (!file(folder).isDirectory()) failure = "Folder not found: " + folder;
      else collect(folder, "", entries);
    }
    if (group == null && !entries.isEmpty()) {
      String first = entries.values().iterator().next();
      group = first.substring(1, first.indexOf('/', 1));
    }
    int reverse = call.param("reverse-depth") == null ? 0 : Integer.parseInt(call.param("reverse-depth"));
    for (int d = 0; d < reverse; d++) {
      List<String> pointing = new ArrayList<>();
      for (String doc : documents("/" + group + "/")) {
        for (String[] xref : xrefsOf(doc, null)) {
          if (entries.containsValue(xref[2]) && !entries.containsValue(doc)) pointing.add(doc);
        }
      }
      // a document that points at an exported one is added under its path in the group
      for (String doc : pointing) entries.put(doc.substring(group.length() + 2), doc);
    }
    List<Pattern> includes = patterns(call.param("includes"));
    List<Pattern> excludes = patterns(call.param("excludes"));
    entries.keySet().removeIf(name -> (!includes.isEmpty() && !matches(includes, name)) || matches(excludes, name));

    String thread = String.valueOf(++this.counter);
    String groupid = String.valueOf(groupId(group == null ? "" : group));
    List<String> answers = new ArrayList<>();
    if (failure != null) {
      answers.add(thread(thread, groupid, "failed", esc(failure), ""));
    } else {
      String zip = "export-" + thread + ".zip";
      this.resources.put(groupid + "/" + zip, zip(entries));
      answers.add(thread(thread, groupid, "completed", "Exported " + entries.size() + " files", "<zip>" + zip + "</zip>"));
    }
    this.threads.put(thread, answers);
    sendXML(call, 202, thread(thread, groupid, "initialised", "Export started", ""));
  }

  private void collect(String folder, String prefix, Map<String, String> entries) {
    File[] children = file(folder).listFiles();
    Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory()) collect(folder + child.getName() + "/", prefix + child.getName() + "/", entries);
      else entries.put(prefix + child.getName(), folder + child.getName());
    }
  }

  private byte[] zip(Map<String, String> entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      StringBuilder manifest = new StringBuilder("<manifest>");
      for (Map.Entry<String, String> e : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(e.getKey()));
        zip.write(Files.readAllBytes(file(e.getValue()).toPath()));
        zip.closeEntry();
        manifest.append("<entry path=\"").append(esc(e.getKey())).append("\" uriid=\"").append(uriId(e.getValue())).append("\"/>");
      }
      zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
      zip.write(manifest.append("</manifest>").toString().getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }

  /** Each poll gives the thread's next status; the last one stays */
  private void progress(Call call) throws Failure {
    List<String> answers = this.threads.get(call.segments[2]);
    if (answers == null) throw new Failure(404, "Unknown thread " + call.segments[2]);
    sendXML(call, 200, answers.size() > 1 ? answers.remove(0) : answers.get(0));
  }

  private void memberResource(Call call) throws Failure {
    byte[] resource = this.resources.get(call.segments[1] + "/" + decode(call.segments[2]));
    if (resource == null) throw new Failure(404, "Not found: " + call.path);
    send(call.exchange, 200, "application/zip", resource);
  }

  private static String thread(String id, String groupid, String status, String message, String extra) {
    return "<thread id=\"" + id + "\" groupid=\"" + groupid + "\" status=\"" + status + "\"><message>" + message
        + "</message>" + extra + "</thread>";
  }

  /** @return the "uri" element of a decoded path, with extra content */
  private String uri(String path, String extra) {
    File f = file(path);
    String type = f.isDirectory() ? "folder" : path.endsWith(".psml") ? "document" : "file";
    StringBuilder encoded = new StringBuilder();
    for (String segment : path.split("/", -1)) encoded.append(URLEncoder.encode(segment, StandardCharsets.UTF_8)).append('/');
    encoded.setLength(encoded.length() - 1);
    String[] given = this.uploaded.getOrDefault(path, new String[2]);
    return "<uri><id>" + uriId(path) + "</id><decodedpath>" + esc(path) + "</decodedpath><path>" + esc(encoded.toString())
        + "</path><type>" + type + "</type><labels>" + (given[1] == null ? "" : esc(given[1])) + "</labels>"
        + (given[0] == null ? "" : "<docid>" + esc(given[0]) + "</docid>") + "<datetime>" + Instant.ofEpochMilli(f.lastModified())
        + "</datetime>" + extra + "</uri>";
  }

  private long uriId(String path) {
    return this.uriIds.computeIfAbsent(path, p -> ++this.counter);
  }

  private long groupId(String group) {
    return this.groupIds.computeIfAbsent(group, g -> ++this.counter);
  }

  /** @return the decoded path of a URI id the server gave, null if unknown or gone */
  private String pathOf(String id) {
    for (Map.Entry<String, Long> e : this.uriIds.entrySet()) {
      if (String.valueOf(e.getValue()).equals(id) && file(e.getKey()).exists()) return e.getKey();
    }
    return null;
  }

  private File group(String name) {
    return new File(this.data, name);
  }

  /** @return the file of a decoded path "/GROUP/..." inside the data folder */
  private File file(String path) {
    try {
      return inside(this.data, path.replaceFirst("^/+", ""));
    } catch (Failure f) {
      return new File(this.data, ".none");
    }
  }

  private static File inside(File base, String path) throws Failure {
    File f = new File(base, path);
    try {
      if (!f.getCanonicalPath().startsWith(base.getCanonicalPath())) throw new Failure(400, "Invalid path " + path);
    } catch (IOException ex) {
      throw new Failure(400, "Invalid path " + path);
    }
    return f;
  }

  /** @return the decoded path of href relative to the document's folder */
  private static String resolve(String doc, String href) {
    if (href.startsWith("/")) return href;
    List<String> parts = new ArrayList<>(Arrays.asList(doc.substring(1, doc.lastIndexOf('/')).split("/")));
    for (String segment : href.split("/")) {
      if (segment.equals("..") && !parts.isEmpty()) parts.remove(parts.size() - 1);
      else if (!segment.equals(".") && !segment.isEmpty()) parts.add(segment);
    }
    return "/" + String.join("/", parts);
  }

  /** @return the path of target relative to the folder of from */
  private static String relative(String from, String target) {
    String[] a = from.substring(1, from.lastIndexOf('/')).split("/");
    String[] b = target.substring(1).split("/");
    int common = 0;
    while (common < a.length && common < b.length - 1 && a[common].equals(b[common])) common++;
    StringBuilder rel = new StringBuilder();
    for (int i = common; i < a.length; i++) rel.append("../");
    for (int i = common; i < b.length; i++) rel.append(b[i]).append(i < b.length - 1 ? "/" : "");
    return rel.toString();
  }

  /** @return the comma list of Ant-style patterns as regular expressions */
  private static List<Pattern> patterns(String list) {
    List<Pattern> patterns = new ArrayList<>();
    if (list == null) return patterns;
    for (String glob : list.split(",")) {
      String g = glob.trim();
      if (g.isEmpty()) continue;
      StringBuilder regex = new StringBuilder();
      for (int i = 0; i < g.length(); i++) {
        if (g.startsWith("**/", i)) { regex.append("(?:.*/)?"); i += 2; }
        else if (g.startsWith("**", i)) { regex.append(".*"); i++; }
        else if (g.charAt(i) == '*') regex.append("[^/]*");
        else if (g.charAt(i) == '?') regex.append("[^/]");
        else regex.append(Pattern.quote(g.substring(i, i + 1)));
      }
      patterns.add(Pattern.compile(regex.toString()));
    }
    return patterns;
  }

  private static boolean matches(List<Pattern> patterns, String name) {
    for (Pattern p : patterns) {
      if (p.matcher(name).matches()) return true;
    }
    return false;
  }

  private static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  private static String serialize(Document dom) throws Exception {
    StringWriter out = new StringWriter();
    javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new DOMSource(dom), new StreamResult(out));
    return out.toString();
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private void sendFile(Call call, File f) throws IOException {
    String name = f.getName().toLowerCase();
    String type = name.endsWith(".psml") || name.endsWith(".xml") ? XML : URLConnection.guessContentTypeFromName(name);
    send(call.exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
  }

  private static void sendXML(Call call, int status, String xml) {
    send(call.exchange, status, XML, xml);
  }

  private static void send(HttpExchange exchange, int status, String type, String text) {
    send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) {
    try {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } catch (IOException ex) {
      // the client went away
    }
  }
}
