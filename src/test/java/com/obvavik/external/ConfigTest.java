package com.obvavik.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.external.utils.MD5;

import java.io.File;
import java.io.FileWriter;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

  @TempDir
  File dir;

  @Test
  void configTaskPublishesPropertiesFileOverProjectAndEntriesOverFile() {
    AntBuild build = new AntBuild("config.xml", "out", this.dir.getPath()).run("config");
    assertEquals("file.host", build.property("ps.config.dev.host"));
    assertEquals("7070", build.property("ps.config.dev.port"));
    assertEquals("project-user", build.property("ps.config.dev.username"));
    assertEquals("secret", build.property("ps.config.dev.password"));
    assertEquals("http", build.property("ps.config.dev.scheme"));
    assertNull(build.property("ps.config.dev.site.prefix"));
    assertThrows(BuildException.class, () -> new AntBuild("config.xml", "out", this.dir.getPath()).run("missing-file"));
  }

  @Test
  void externalConfigRules() throws Exception {
    File props = new File(this.dir, "server.properties");
    try (FileWriter w = new FileWriter(props)) {
      w.write("host=example\nport=8282\npsPrefix=/ps\nservletPrefix=/servlet\nusername=jsessionid\npassword=ABC\n");
    }
    ExternalConfig config = new ExternalConfig();
    // the suffix is added when it is missing
    config.loadFromFile(new File(this.dir, "server").getPath());
    assertEquals("example", config.getHost());
    assertEquals(8282, config.getBackupPort());
    assertEquals("ABC", config.getJSessionID());
    assertEquals("/ps/servlet", config.getServletPrefix());
    config.setServletPrefix("/ps/servlet");
    assertEquals("/ps/servlet", config.getServletPrefix());

    assertThrows(NumberFormatException.class, () -> new ExternalConfig().getPort());
    assertThrows(ObvavikException.class, () -> new ExternalConfig().loadFromFile(new File(this.dir, "none").getPath()));
  }

  @Test
  void md5OfKnownValue() {
    assertEquals("5d41402abc4b2a76b9719d911017c592", MD5.hash("hello"));
  }
}
