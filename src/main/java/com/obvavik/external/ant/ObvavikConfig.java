/*
 * Collects ObvaVik connection and context values into one Properties set and then copies them into
 * the Ant project in a single pass. Every key is prefixed with "ps.config." plus the config name.
 * setDefaultProperties reads the ps-* project properties and skips empty ones. The file and the
 * nested entries then overwrite matching keys, and they may set empty values. The config name must
 * be settled before the first setProperty call, because every key is built from it. Nothing
 * reaches the project until all three sources are merged, so a failure reading the file leaves the
 * project untouched.
 */
package com.obvavik.external.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that publishes ObvaVik settings as project properties named
 * "ps.config.<name>.<key>". Sources are applied in order: ps-* project properties, then the
 * optional file, then nested entries. A later source replaces a key set by an earlier one.
 */
public class ObvavikConfig extends Task {

  /**
   * Middle segment of every generated key. A null or empty name is reset to "default" in execute,
   * so name "site" with key "host" gives "ps.config.site.host".
   */
  private String name = "default";

  /**
   * Optional path, tried first as given and then relative to the project base directory.
   */
  private String file = null;

  private List<Entry> entries = new ArrayList<Entry>();

  public ObvavikConfig() {
    super();
  }

  public void setName(String aname) {
    this.name = aname;
  }

  public void setFile(String afile) {
    this.file = afile;
  }

  /**
   * Ant calls this once per nested entry element. The list keeps document order, so when two
   * entries share a key the later one wins.
   */
  public Entry createEntry() {
    Entry entry = new Entry();
    this.entries.add(entry);
    return entry;
  }

  @Override
  public void execute() throws BuildException {
    // Done first because setProperty reads the name on every call.
    if (this.name == null || this.name.isEmpty()) {
      this.name = "default";
    }
    // Set properties to save
    Properties props = new Properties();
    // Set from Obvavik Properties
    this.setDefaultProperties(props);
    // Override with properties file
    if (this.file != null) {
      File propFile = new File(this.file);
      if (!propFile.exists()) {
        // Fallback used only when the path as given does not exist, so "cfg.properties" run from
        // another working directory resolves against the base directory.
        propFile = new File(this.getProject().getBaseDir(), this.file);
      }
      // A directory, or a path missing in both places, fails the build before anything is set.
      if (!propFile.exists() || !propFile.isFile()) {
        throw new BuildException("Invalid properties file");
      }
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(propFile);
        Properties fileProps = new Properties();
        fileProps.load(fis);
        Enumeration<String> pnames = (Enumeration<String>)fileProps.propertyNames();
        while (pnames.hasMoreElements()) {
          String n = pnames.nextElement();
          // allowEmpty is true here, so "port=" in the file stores an empty string and replaces a
          // value taken from ps-port.
          this.setProperty(props, true, n, fileProps.getProperty(n));
        }
      } catch (IOException e) {
        throw new BuildException("Failed to read properties file: "+e.getMessage(), e);
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e) {
            throw new BuildException("Failed to close properties file: "+e.getMessage(), e);
          }
        }
      }
    }
    // Override with entries
    for (Entry entry : this.entries) {
      // Entries without a key or a value are dropped by setProperty, so they neither set nor clear
      // a key.
      this.setProperty(props, true, entry.getKey(), entry.getValue());
    }
    // Now add properties to project
    Enumeration<?> pnames = props.propertyNames();
    while (pnames.hasMoreElements()) {
      String pname = pnames.nextElement().toString();
      this.getProject().setProperty(pname, props.getProperty(pname));
    }
  }

  /**
   * Each value is copied only when its ps-* project property is set and not empty. Unset project
   * properties come back as null and are skipped.
   */
  private void setDefaultProperties(Properties props) {
    this.setProperty(props, false, "jsessionid", this.getProject().getProperty("ps-jsessionid"));
    // A literal, so scheme is always present unless the file or an entry replaces it.
    this.setProperty(props, false, "scheme", "http");
    this.setProperty(props, false, "host", this.getProject().getProperty("ps-host"));
    this.setProperty(props, false, "port", this.getProject().getProperty("ps-port"));
    this.setProperty(props, false, "servlet.prefix", this.getProject().getProperty("ps-servletPrefix"));
    this.setProperty(props, false, "site.prefix", this.getProject().getProperty("ps-sitePrefix"));

    this.setProperty(props, false, "group.id", this.getProject().getProperty("ps-groupId"));
    this.setProperty(props, false, "group.name", this.getProject().getProperty("ps-groupName"));
    this.setProperty(props, false, "group.folder", this.getProject().getProperty("ps-groupFolder"));
    this.setProperty(props, false, "group.folder.no.prefix", this.getProject().getProperty("ps-groupFolderNoPrefix"));
    this.setProperty(props, false, "group.scheme", this.getProject().getProperty("ps-groupScheme"));
    this.setProperty(props, false, "group.host", this.getProject().getProperty("ps-groupHost"));
    this.setProperty(props, false, "group.port", this.getProject().getProperty("ps-groupPort"));
    // The source property name here does not follow the key name, unlike most lines.
    this.setProperty(props, false, "group.template", this.getProject().getProperty("ps-style-owner"));
    this.setProperty(props, false, "custom.folder", this.getProject().getProperty("ps-customFolder"));

    this.setProperty(props, false, "working", this.getProject().getProperty("ps-working"));
    this.setProperty(props, false, "working.root", this.getProject().getProperty("ps-workingRoot"));
    this.setProperty(props, false, "documents.root", this.getProject().getProperty("ps-documentsRoot"));
    this.setProperty(props, false, "web.root", this.getProject().getProperty("ps-webRoot"));

    this.setProperty(props, false, "engine.url", this.getProject().getProperty("ps-engineUrl"));

    this.setProperty(props, false, "session.folder", this.getProject().getProperty("ps-sessionfolder"));

    this.setProperty(props, false, "uri.id", this.getProject().getProperty("ps-uriId"));
    this.setProperty(props, false, "uri.scheme", this.getProject().getProperty("ps-uriScheme"));
    this.setProperty(props, false, "uri.host", this.getProject().getProperty("ps-uriHost"));
    this.setProperty(props, false, "uri.port", this.getProject().getProperty("ps-uriPort"));
    this.setProperty(props, false, "uri.path", this.getProject().getProperty("ps-uriPath"));
    this.setProperty(props, false, "uri.path.no.prefix", this.getProject().getProperty("ps-uriPathNoPrefix"));
    this.setProperty(props, false, "uri.path.no.group", this.getProject().getProperty("ps-uriPathNoGroup"));
    this.setProperty(props, false, "uri.folder", this.getProject().getProperty("ps-uriFolder"));
    this.setProperty(props, false, "uri.folder.no.prefix", this.getProject().getProperty("ps-uriFolderNoPrefix"));
    this.setProperty(props, false, "uri.folder.no.group", this.getProject().getProperty("ps-uriFolderNoGroup"));
    this.setProperty(props, false, "uri.filename", this.getProject().getProperty("ps-uriFilename"));
    this.setProperty(props, false, "uri.filename.no.ext", this.getProject().getProperty("ps-uriFilenameNoExt"));
    // Same mismatch as group.template: this key comes from ps-style-config.
    this.setProperty(props, false, "uri.document.type", this.getProject().getProperty("ps-style-config"));
    this.setProperty(props, false, "uri.extension", this.getProject().getProperty("ps-uriExtension"));

    this.setProperty(props, false, "upload.path", this.getProject().getProperty("ps-uploadPath"));
    this.setProperty(props, false, "upload.folder", this.getProject().getProperty("ps-uploadFolder"));
    this.setProperty(props, false, "upload.filename", this.getProject().getProperty("ps-uploadFilename"));
    this.setProperty(props, false, "upload.filename.no.ext", this.getProject().getProperty("ps-uploadFilenameNoExt"));
    this.setProperty(props, false, "upload.extension", this.getProject().getProperty("ps-uploadExtension"));
    this.setProperty(props, false, "upload.confirmed", this.getProject().getProperty("ps-uploadConfirmed"));

    this.setProperty(props, false, "username", this.getProject().getProperty("ps-username"));
    this.setProperty(props, false, "user.id", this.getProject().getProperty("ps-userId"));
    this.setProperty(props, false, "user.firstname", this.getProject().getProperty("ps-userFirstname"));
    this.setProperty(props, false, "user.surname", this.getProject().getProperty("ps-userSurname"));
  }

  /**
   * A null name or value returns without touching props. An empty value is stored only when
   * allowEmpty is true.
   */
  private void setProperty(Properties props, boolean allowEmpty, String propName, String propValue) {
    if (propName == null || propValue == null) return;
    if (allowEmpty || !propValue.isEmpty()) {
      // Example: name "default" and propName "user.id" give "ps.config.default.user.id".
      props.setProperty("ps.config."+this.name+"."+propName, propValue);
    }
  }

  /**
   * Bean for one nested entry element. Ant fills key and value through the setters after
   * createEntry returns it.
   */
  public static class Entry {
    private String key;
    private String value;
    public Entry() {
      super();
    }
    public void setKey(String akey) {
      this.key = akey;
    }
    public void setValue(String avalue) {
      this.value = avalue;
    }
    public String getKey() {
      return key;
    }
    public String getValue() {
      return value;
    }
  }
}
