/*
 * Runs targets of the process.xml Ant build through AntBuild and checks what the process task
 * leaves behind. Each test copies the /process/src resource tree into the temporary folder with
 * src, starts a build whose properties come from build, and reads the results under dest with
 * xpath or with plain file checks. Failures are checked on the BuildException message while fail
 * and xref keep their strict defaults, and on the build log once a test passes a milder value.
 */
package com.obvavik.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process task from a build file, on a folder of exported documents.
 */
class ProcessTest {

  /**
   * JUnit gives each test a new empty folder, so src, kept and dest never carry files over from
   * another test.
   */
  @TempDir
  File dir;

  File src(String name) throws IOException {
    Path from = new File(AntBuild.class.getResource("/process/src").getPath()).toPath();
    Path to = new File(this.dir, name).toPath();
    // Files.walk gives the root first and each folder before its contents, so every folder exists
    // before files are copied into it; the root maps to the target itself because its relative
    // path is empty. Copying to a name already used in the same test fails, since no
    // REPLACE_EXISTING option is given, so the second copy goes to kept.
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) Files.copy(p, to.resolve(from.relativize(p).toString()));
    }
    return to.toFile();
  }

  AntBuild build(String... more) {
    // Name and value pairs: dest under the temporary folder, sources removed, errors fatal and
    // missing xref targets treated as errors; build("src", "/t/src") gives ten strings, these
    // eight followed by src and /t/src.
    String[] props = {"dest", new File(this.dir, "dest").getPath(), "preserve", "false", "fail", "true", "xref", "error"};
    String[] all = new String[props.length + more.length];
    System.arraycopy(props, 0, all, 0, props.length);
    System.arraycopy(more, 0, all, props.length, more.length);
    return new AntBuild("process.xml", all);
  }

  /** @return the value of the XPath in the file under dest */
  String xpath(String file, String expression) throws Exception {
    // A missing attribute or node gives an empty string, which the tests use to check that
    // something is absent.
    return XPathFactory.newInstance().newXPath().evaluate(expression,
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(this.dir, "dest/" + file)));
  }

  @Test
  void processTransformsStripsMarksAndMovesTheDocuments() throws Exception {
    File src = src("src");
    build("src", src.getPath()).run("core");
    assertEquals("pre", xpath("sub/b.psml", "/document/@transformed"));
    // Only the document under sub got the pre transform; a.psml has no transformed attribute at
    // all.
    assertEquals("", xpath("a.psml", "/document/@transformed"));
    assertEquals("processed", xpath("a.psml", "/document/@level"));
    assertEquals("0", xpath("a.psml", "count(//documentinfo|//fragmentinfo)"));
    assertEquals("0", xpath("sub/b.psml", "count(//documentinfo|//fragmentinfo)"));
    assertTrue(new File(this.dir, "dest/images/pic.png").isFile());
    assertFalse(new File(this.dir, "dest/META-INF/manifest.xml").exists());
    assertEquals("a.psml sub/b.psml", xpath("manifest.psml",
        "concat(/document/section[@id='xrefs']/fragment[@id='xrefs']/blockxref[1][@type='embed']/@href, ' ', //blockxref[2]/@href)"));
    // With preserve false the source folder is left empty but still exists.
    assertEquals(0, src.list().length);

    File kept = src("kept");
    // The same sources with preserve true keep both the documents and the export manifest in
    // place.
    build("src", kept.getPath(), "preserve", "true").run("core");
    assertTrue(new File(kept, "sub/b.psml").isFile() && new File(kept, "META-INF/manifest.xml").isFile());
  }

  @Test
  void documentThatDoesNotParse() throws Exception {
    BuildException ex = assertThrows(BuildException.class, () -> build().run("bad"));
    assertTrue(ex.getMessage().contains("bad.psml"), ex.getMessage());
    // With fail false the run completes, names the bad document in the log and still writes the
    // good one.
    AntBuild build = build("fail", "false").run("bad");
    assertTrue(build.log().contains("Failed to process bad.psml"), build.log());
    assertTrue(new File(this.dir, "dest/good.psml").isFile());
    assertFalse(new File(this.dir, "dest/bad.psml").exists());
  }

  @Test
  void processTaskChecks() {
    // Pairs of a target name and the text its BuildException must contain.
    String[][] checks = {{"no-src", "Src must be specified"}, {"no-xslt", "Invalid XSLT script for post transform"},
        {"strip-twice", "Strip cannot be used with stripmetadata"}, {"uriid-no-location", "Location must be specified"},
        {"no-number-config", "Invalid numbering config file"}};
    for (String[] check : checks) {
      BuildException ex = assertThrows(BuildException.class, () -> build().run(check[0]));
      assertTrue(ex.getMessage().contains(check[1]), ex.getMessage());
    }
  }

  @Test
  void contentSteps() throws Exception {
    build("src", src("src").getPath()).run("steps");
    // xrefs: by fragment, by default, and not for other types
    assertEquals("B two", xpath("a.psml", "//xref[@frag='2']/fragment[@id='2']/para"));
    // Paths inside the transcluded fragment are rewritten so that they are seen from a.psml.
    assertEquals("images/pic.png a.psml", xpath("a.psml", "concat(//xref[@frag='2']//image/@src, ' ', //xref[@frag='2']//blockxref/@href)"));
    assertEquals("2", xpath("a.psml", "count(//blockxref/fragment)"));
    assertEquals("not transcluded", xpath("a.psml", "//xref[@type='none']"));
    // numbering of the two configured levels, the third left alone
    assertEquals("1. 1.1. 1.2. 2.", xpath("a.psml", "concat(//heading[1]/@prefix, ' ', //heading[2]/@prefix, ' ', "
        + "//heading[4]/@prefix, ' ', //heading[text()='Two']/@prefix)"));
    assertEquals("false", xpath("a.psml", "boolean(//heading[@level='3']/@prefix)"));
    // TOC first in the first section
    assertEquals("1.1. One.One", xpath("a.psml", "/document/section[1]/*[1][self::toc]/tocpart[2]"));
    // The unnumbered level 3 heading is still listed in the TOC.
    assertEquals("3", xpath("a.psml", "//toc/tocpart[3]/@level"));
    // markdown
    assertEquals("0", xpath("a.psml", "count(//markdown)"));
    // The heading that came from markdown is numbered after the other top-level headings and
    // listed last.
    assertEquals("3. Title", xpath("a.psml", "//toc/tocpart[last()]"));
    assertEquals("A hard break then the rest", xpath("a.psml", "//para[starts-with(., 'A hard')]"));
    assertEquals("first|bold|italic|code|http://example.com",
        xpath("a.psml", "concat(//list/item[1], '|', //item/bold, '|', //item/italic, '|', //item/monospace, '|', //para/link/@href)"));
    // strip fragmentinfo's note only
    assertEquals("1 0", xpath("a.psml", "concat(count(/document/section/fragment/fragmentinfo/locator), ' ', count(//fragmentinfo/note))"));
    // images under each strategy
    assertEquals("img/pic.png", xpath("location/a.psml", "//image/@src"));
    assertTrue(new File(this.dir, "dest/location/img/pic.png").isFile());
    // The uriid strategy renames the copy to 42.png, folders keeps the name inside a folder 42,
    // and permalink points to a server path with no local file checked.
    assertEquals("img/42.png", xpath("uriid/a.psml", "//image/@src"));
    assertTrue(new File(this.dir, "dest/uriid/img/42.png").isFile());
    assertEquals("42/pic.png", xpath("folders/a.psml", "//image/@src"));
    assertEquals("/ps/uri/42", xpath("permalink/a.psml", "//image/@src"));
  }

  @Test
  void missingTargets() throws Exception {
    BuildException ex = assertThrows(BuildException.class, () -> build().run("missing"));
    assertTrue(ex.getMessage().contains("XRef target not found in c.psml: gone.psml"), ex.getMessage());
    // With xref set to warning the missing target is only logged, and c.psml is still written.
    AntBuild build = build("xref", "warning").run("missing");
    assertTrue(build.log().contains("XRef target not found in c.psml: gone.psml"), build.log());
    assertTrue(new File(this.dir, "dest/c.psml").isFile());
    // The missing-image target fails under the same defaults, with the image's name in the
    // message.
    ex = assertThrows(BuildException.class, () -> build().run("missing-image"));
    assertTrue(ex.getMessage().contains("Image not found in c.psml: gone.png"), ex.getMessage());
  }
}
