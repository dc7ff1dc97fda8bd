package com.obvavik.external;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.ObvavikServer;

/**
 * Each network task from a build file, against the server stand-in.
 */
class NetworkTasksTest {

  static ObvavikServer server;

  @TempDir
  static File data;

  @TempDir
  File out;

  @BeforeAll
  static void start() throws IOException {
    write("net/docs/a.psml", "<document><section id='s'><fragment id='1'><para><xref href='b.psml' type='embed'/>"
        + "</para><blockxref href='sub/c.psml' type='transclude'/></fragment></section></document>");
    write("net/docs/b.psml", "<document><section id='s'><fragment id='1'><para>B</para></fragment></section></document>");
    write("net/docs/sub/c.psml", "<document><section id='s'><fragment id='1'><xref href='../b.psml'/></fragment></section></document>");
    write("net/docs/notes.txt", "notes");
    server = new ObvavikServer(0, data, "demo:demo");
    server.start();
    // the configuration of the Java callers built without one
    Files.write(defaultProperties().toPath(), ("host=127.0.0.1\nport=" + server.getPort()
        + "\npsPrefix=/ps\nservletPrefix=/servlet\nusername=demo\npassword=demo\n").getBytes(StandardCharsets.UTF_8));
  }

  @AfterAll
  static void stop() {
    server.stop();
    defaultProperties().delete();
  }

  static File defaultProperties() {
    return new File(new File(AntBuild.class.getResource("/network.xml").getPath()).getParentFile(), "default.properties");
  }

  static void write(String path, String content) throws IOException {
    File f = new File(data, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  AntBuild build(String... more) {
    String[] props = {"ps-host", "127.0.0.1", "ps-port", String.valueOf(server.getPort()), "ps-username", "demo",
        "ps-sitePrefix", "/ps", "ps-servletPrefix", "/servlet", "group", "net", "out", this.out.getPath()};
    String[] all = new String[props.length + more.length];
    System.arraycopy(props, 0, all, 0, props.length);
    System.arraycopy(more, 0, all, props.length, more.length);
    return new AntBuild("network.xml", all);
  }

  @Test
  void requestOnePathAndAFilesetOfRequestFiles() throws IOException {
    AntBuild build = build().run("request");
    assertArrayEquals(Files.readAllBytes(new File(data, "net/docs/b.psml").toPath()),
        Files.readAllBytes(new File(this.out, "b.psml").toPath()));
    String responses = read(new File(this.out, "responses.xml"));
    assertTrue(responses.startsWith("<responses>"), responses);
    assertTrue(responses.contains("<response filepath=\"requests/browse.xml\">"), responses);
    assertTrue(responses.contains("<decodedpath>/net/docs/sub/</decodedpath>"), responses);
    assertTrue(responses.contains("<jobs total=\"0\"/>"), responses);
    // the session the server started is kept for the next tasks
    assertTrue(build.property("ps.config.default.jsessionid").length() > 10);
  }

  @Test
  void requestErrors() throws IOException {
    BuildException ex = assertThrows(BuildException.class, () -> build("password", "wrong").run("request"));
    assertTrue(ex.getMessage().contains("401"), ex.getMessage());
    assertTrue(ex.getMessage().contains("Invalid username or password"), ex.getMessage());
    AntBuild build = build().run("request-nofail");
    assertTrue(build.log().contains("Invalid HTTP Status: 404"), build.log());
    // the credentials went in a header, not in the URL
    assertFalse(build.log().contains("password"), build.log());
    assertTrue(read(new File(this.out, "missing.xml")).contains("File not found: /net/missing.psml"));
  }

  @Test
  void legacyRequestReachesTheServlet() throws IOException {
    build().run("legacy-request");
    String xml = read(new File(this.out, "legacy.xml"));
    assertTrue(xml.contains("<decodedpath>/net/docs/a.psml</decodedpath>"), xml);
  }

  @Test
  void httpGetAndMultipartPostWithBasicAuthentication() throws IOException {
    build().run("http");
    assertEquals(read(new File(data, "net/docs/b.psml")), read(new File(this.out, "http.psml")));
    assertTrue(read(new File(this.out, "http.xml")).contains("<file path=\"by-http/one.txt\"/>"));
    assertEquals("one\n", read(new File(data, ".loadingzone/net/by-http/one.txt")));
  }

  @Test
  void loadingZonePutGetDelete() throws Exception {
    // a long answer, so that a two-byte character falls across the answer's first 1,024 bytes
    String folder = String.join("/", Collections.nCopies(5, String.join("", Collections.nCopies(100, "\u00e9"))));
    new File(this.out, "lz-extra/" + folder).mkdirs();
    Files.write(new File(this.out, "lz-extra/" + folder + "/three.txt").toPath(), new byte[0]);
    build().run("loadingzone");
    assertTrue(read(new File(this.out, "put.xml")).contains(folder + "/three.txt"));
    assertEquals("two\n", read(new File(data, ".loadingzone/net/sub/two.txt")));
    assertEquals("two\n", read(new File(this.out, "lz/sub/two.txt")));
    assertFalse(new File(data, ".loadingzone/net/one.txt").exists());
    new LoadingZoneDelete("sub/two.txt", "net").delete();
    assertFalse(new File(data, ".loadingzone/net/sub/two.txt").exists());
  }

  @Test
  void downloadFolderWithPatternsAndPaths() throws Exception {
    build().run("download");
    assertTrue(new File(this.out, "folder/a.psml").isFile());
    assertTrue(new File(this.out, "folder/b.psml").isFile());
    assertFalse(new File(this.out, "folder/notes.txt").exists());
    assertFalse(new File(this.out, "folder/sub/c.psml").exists());
    String list = read(new File(this.out, "folder.xml"));
    assertTrue(list.contains("<relativepath>a.psml</relativepath>"), list);
    assertFalse(list.contains("c.psml"), list);
    assertEquals("notes", read(new File(this.out, "paths/net/docs/notes.txt")));
    assertTrue(new File(this.out, "paths/net/docs/b.psml").isFile());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new Download("/net/docs/b.psml").retrieve().get(0).writeData(bytes);
    assertEquals(read(new File(data, "net/docs/b.psml")), bytes.toString("UTF-8"));
  }

  @Test
  void downloadXRefsToDepth() throws IOException {
    build().run("download-xrefs");
    assertTrue(new File(this.out, "xrefs/net/docs/b.psml").isFile());
    assertTrue(new File(this.out, "xrefs/net/docs/sub/c.psml").isFile());
    String list = read(new File(this.out, "xrefs.xml"));
    assertTrue(list.matches("<uris main-uri=\"\\d+\">.*</uris>"), list);
    assertTrue(list.contains("<xref href=\"sub/c.psml\" type=\"transclude\""), list);
  }

  @Test
  void insertXLinkBatch() throws IOException {
    build().run("xlinks");
    String xml = read(new File(this.out, "xlinks.xml"));
    assertTrue(xml.contains("<xlinks count=\"2\" broadcast=\"Yes\" broadcastAll=\"No\""), xml);
  }

  @Test
  void publishLogsTheJobAndFailsForAnUnknownGroup() {
    AntBuild build = build().run("publish");
    assertTrue(build.log().contains("[remote] project: book"), build.log());
    assertTrue(build.log().contains("[remote] ps-param-edition: first"), build.log());
    BuildException ex = assertThrows(BuildException.class, () -> build("group", "nogroup").run("publish"));
    assertTrue(ex.getMessage().contains("Unknown group nogroup"), ex.getMessage());
  }

  @Test
  void exportToAFolderAndToAZip() throws IOException {
    build().run("export");
    assertTrue(new File(this.out, "export/sub/c.psml").isFile() && new File(this.out, "export/a.psml").isFile());
    assertTrue(new File(this.out, "export/META-INF/manifest.xml").isFile());
    assertFalse(new File(this.out, "export/notes.txt").exists());
    try (ZipFile zip = new ZipFile(new File(this.out, "export.zip"))) {
      assertTrue(zip.getEntry("notes.txt") != null && zip.getEntry("sub/c.psml") == null);
    }
    // the reverse depth of the nested xrefs is kept beside the xrefdepth attribute
    assertTrue(new File(this.out, "export-reverse/c.psml").isFile() && new File(this.out, "export-reverse/docs/a.psml").isFile());
    BuildException ex = assertThrows(BuildException.class, () -> build().run("export-missing"));
    assertTrue(ex.getMessage().contains("Folder not found: /net/missing/"), ex.getMessage());
  }

  @Test
  void uploadThenDownloadTheFolderWithItsLabels() throws IOException {
    build().run("upload");
    assertEquals(read(new File(data, "net/up/one.psml")), read(new File(this.out, "up/one.psml")));
    String uris = read(new File(this.out, "uris.xml"));
    assertTrue(uris.contains("path=\"/net/up/two.psml\""), uris);
    assertTrue(uris.contains("subject=New files") && uris.contains("workflow-status=draft"), uris);
    String list = read(new File(this.out, "up.xml"));
    assertTrue(list.contains("<relativepath>one.psml</relativepath><labels>red,blue</labels><docid>one.psml</docid>"), list);
    String xrefs = read(new File(this.out, "up-xrefs.xml"));
    assertTrue(xrefs.contains("<labels>red,blue</labels><docid>one.psml</docid>"), xrefs);

    AntBuild again = build().run("upload-again");
    assertTrue(again.log().contains("File already exists, kept: /net/up/one.psml"), again.log());
    BuildException ex = assertThrows(BuildException.class, () -> build().run("upload-invalid"));
    assertTrue(ex.getMessage().contains("Invalid XML in /net/up/bad.psml"), ex.getMessage());
    assertFalse(new File(data, "net/up/bad.psml").exists());
  }

  @Test
  void legacyUploadWrapsTheAnswer() throws IOException {
    build().run("legacy-upload");
    assertTrue(new File(data, "net/legacy/two.psml").isFile());
    String xml = read(new File(this.out, "legacy-upload.xml"));
    assertTrue(xml.startsWith("<root><thread ") && xml.contains("status=\"completed\""), xml);
  }
}
