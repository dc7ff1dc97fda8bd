package com.obvavik.external.ant;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Task;

/**
 * Base for tasks that talk to ObvaVik. It builds the connection config either from a properties
 * file or from these attributes. It also masks credentials in log output.
 */
public abstract class ObvavikTask extends Task {

  /**
   * Configuration object
   */
  private ExternalConfig config = null;

  /**
   * Properties file to load configuration from
   */
  private String propertiesFile = null;

  /**
   * ObvaVik host (optional)
   */
  private String host = null;

  /**
   * ObvaVik port (optional)
   */
  private String port = "80";

  /**
   * ObvaVik site prefix (optional)
   */
  private String sitePrefix = "/ps";

  /**
   * ObvaVik servlet prefix (optional)
   */
  private String servletPrefix = "/servlet";

  /**
   * Jsession ID (optional)
   */
  private String jsessionid = null;

  /**
   * Username (optional)
   */
  private String username = null;

  /**
   * Password (optional)
   */
  private String password = null;

  /**
   * Parameter list
   */
  private List<Parameter> parameters = new ArrayList<Parameter>();

  /**
   * Creates a parameter
   * @return The parameter created
   */
  public Parameter createParameter() {
    Parameter param = new Parameter();
    this.parameters.add(param);
    return param;
  }

  /**
   * Sets the obvavik host
   * @param h The host
   */
  public void setHost(String h) {
    this.host = h;
  }

  /**
   * Sets the obvavik port
   * @param p The port
   */
  public void setPort(String p) {
    this.port = p;
  }

  /**
   * Sets the obvavik username
   * @param u The username
   */
  public void setUsername(String u) {
    this.username = u;
  }

  /**
   * Sets the obvavik password
   * @param p The password
   */
  public void setPassword(String p) {
    this.password = p;
  }

  /**
   * Sets the obvavik site prefix
   * @param sp The site prefix
   */
  public void setSitePrefix(String sp) {
    this.sitePrefix = sp;
  }

  /**
   * Sets the obvavik servlet prefix
   * @param sp The servlet prefix
   */
  public void setServletPrefix(String sp) {
    this.servletPrefix = sp;
  }

  /**
   * Sets the jsession ID
   * @param js The jsessionid
   */
  public void setJsessionId(String js) {
    this.jsessionid = js;
  }

  /**
   * Sets the properties file
   * @param pf The properties file
   */
  public void setPropertiesfile(String pf) {
    // The path is resolved when the attribute is set. An existing path is kept as given, and an
    // existing base-directory file is stored as an absolute path. Otherwise the raw value is kept,
    // so the error shows up when the file is loaded.
    if (new File(pf).exists()) {
      this.propertiesFile = pf;
    } else {
      if (new File(this.getProject().getBaseDir(), pf).exists()) {
        this.propertiesFile = new File(this.getProject().getBaseDir(), pf)
            .getAbsolutePath();
      } else {
        this.propertiesFile = pf;
      }
    }
  }

  /**
   * @return the parameters
   */
  public List<Parameter> getParameters() {
    return parameters;
  }

  /**
   * Builds an ExternalConfig object based on attributes set
   * @return The config object
   * @throws ObvavikException If any error occurs building the config
   */
  public ExternalConfig getExternalConfig() throws ObvavikException {
    // The config is built once and then reused. Attributes changed after the first call have no
    // effect.
    if (this.config != null) {
      return this.config;
    }
    // A usable config needs a properties file, or a host together with a jsessionid or username.
    if (this.propertiesFile == null && this.host == null) {
      throw new ObvavikException(
          "Please specify a properties file to use or the host to connect to.");
    }
    // This only matters without a file, since the file is expected to carry the credentials.
    if (this.propertiesFile == null &&
        this.jsessionid == null &&
        this.username == null) {
      throw new ObvavikException(
          "Please specify a properties file to use or a jsessionid or a username to authenticate.");
    }
    // Using host, port, username and password
    if (this.propertiesFile == null) {
      // Create config
      this.config = new ExternalConfig();
      this.config.setHost(this.host);
      if (this.port != null) {
        this.config.setPort(this.port);
      }
      if (this.servletPrefix != null) {
        this.config.setServletPrefix(this.servletPrefix);
      }
      if (this.sitePrefix != null) {
        this.config.setPSPrefix(this.sitePrefix);
      }
      if (this.username != null) {
        this.config.setUsername(this.username);
      }
      if (this.password != null) {
        this.config.setPassword(this.password);
      }
    // Using configuration file
    } else {
      // With a file, the host, port, prefix, username and password attributes are all ignored.
      this.config = new ExternalConfig();
      this.config.loadFromFile(this.propertiesFile);
    }
    // In both branches a jsessionid attribute overrides any session from the file.
    if (this.jsessionid != null) {
      this.config.setJSessionID(this.jsessionid);
    }
    return this.config;
  }

  /**
   * @return the jsessionid
   */
  public String getJsessionid() {
    return jsessionid;
  }

  /**
   * Overrides log to remove password and jsessionid from URLs
   * @param msg The message to print
   * @param msgLevel The level of the message
   */
  @Override
  public void log(String msg, int msgLevel) {
    // Every message sent through this overload is masked before it reaches Ant.
    super.log(Utils.removePasswordJsessionid(msg), msgLevel);
  }

}
