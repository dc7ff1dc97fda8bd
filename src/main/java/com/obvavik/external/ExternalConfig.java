package com.obvavik.external;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Handles the ExternalConfig properties used to connect to a ObvaVik Server instance.
 */
public class ExternalConfig {

  /**
   * Named configuration, default to default;
   */
  private final String name;

  /**
   * Every setting is stored as a string property and parsed only when read, so a malformed number
   * fails at the getter, not at load time.
   */
  private final Properties _properties = new Properties();

  public ExternalConfig() {
    this("default");
  }

  public ExternalConfig(String name) {
    this.name = name;
  }

  /**
   * @return the name of this configuration.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the configuration named "default", loaded from "default.properties"
   * @throws ObvavikException if that file cannot be found or read
   */
  public static ExternalConfig getDefault() throws ObvavikException {
    ExternalConfig config = new ExternalConfig();
    config.loadFromFile(config.getName());
    return config;
  }

  /**
   * The ".properties" suffix is appended when absent. The filesystem is tried first, then the
   * classpath root. A missing resource reaches load as null and is reported as a read error.
   */
  public void loadFromFile(String filename) throws ObvavikException {
    if(!filename.endsWith(".properties"))
      filename = filename.concat(".properties");

    String fn = null;
    try {
      InputStream in;
      if(new File(filename).exists()) {
        fn = new File(filename).getName();
        in = new FileInputStream(new File(filename));
      } else {
        fn = filename;
        in = getClass().getResourceAsStream("/" + filename);
      }

      try {
        this._properties.load(in);
      } finally {
        in.close();
      }
    } catch (FileNotFoundException ex) {
      throw new ObvavikException("Properties file " + fn + " not found", ex);
    } catch (Exception ex) {
      throw new ObvavikException(("Error reading properties file " + fn), ex);
    }
  }

  /**
   * @return The server host name.
   */
  public String getHost() {
    return this._properties.getProperty("host");
  }

  public void setHost(String host) {
    this._properties.setProperty("host", host);
  }

  /**
   * @return The backup server host name.
   */
  public String getBackupHost() {
    return this._properties.getProperty("backupHost");
  }

  public void setBackupHost(String host) {
    this._properties.setProperty("backupHost", host);
  }

  /**
   * @return The server host name to use in the URIs.
   */
  public String getUriHost() {
    return this._properties.getProperty("uriHost");
  }

  public void setUriHost(String host) {
    this._properties.setProperty("uriHost", host);
  }

  /**
   * @return http or https
   */
  public String getScheme() {
    return this._properties.getProperty("scheme");
  }

  public void setScheme(String scheme) {
    this._properties.setProperty("scheme", scheme);
  }

  /**
   * @return The jsessionid of existing login.
   */
  public String getJSessionID() {
    // When no jsessionid is set and the username is literally "jsessionid", the password is taken
    // as the session id.
    String js = this._properties.getProperty("jsessionid");
    if (js == null && "jsessionid".equals(this.getUsername()))
      return this.getPassword();
    else {
      return js;
    }
  }

  public void setJSessionID(String jsessionid) {
    this._properties.setProperty("jsessionid", jsessionid);
  }

  /**
   * Gets the number of time Java will retry an request in case of failure.
   * 0 means no retry.
   *
   * @return the number of time Java will retry an request in case of failure
   */
  public int getNbOfTries() {
    // A missing value means no retry. A non-numeric value throws NumberFormatException.
    if (this._properties.getProperty("nbOfTries") == null)
      return 0;
    else
      return Integer.parseInt(this._properties.getProperty("nbOfTries"));
  }

  public void setNbOfTries(String nbOfTries) {
    this._properties.setProperty("nbOfTries", nbOfTries);
  }

  /**
   * Get delay between tries in milliseconds.
   *
   * @return The time to wait between retry in milliseconds.
   */
  public long getDelayBetweenTries() {
    // The value is stored in seconds and returned in milliseconds: "5" gives 5000.
    if (this._properties.getProperty("delayBetweenTries") == null)
      return 0;
    else
      return Long.parseLong(this._properties.getProperty("delayBetweenTries")) * 1000;
  }

  public void setDelayBetweenTries(String delay) {
    this._properties.setProperty("delayBetweenTries", delay);
  }

  /**
   * @return The server port number.
   */
  public int getPort() {
    // There is no default here; a missing port makes parseInt throw NumberFormatException.
    return Integer.parseInt(this._properties.getProperty("port"));
  }

  public void setPort(String port) {
    this._properties.setProperty("port", port);
  }

  /**
   * @return The server backup port number.
   */
  public int getBackupPort() {
    // The key is "backupport", all lower case. When it is unset, the main port is used.
    if (this._properties.getProperty("backupport") == null)
      return getPort();
    else
      return Integer.parseInt(this._properties.getProperty("backupport"));
  }

  public void setBackupPort(String port) {
    this._properties.setProperty("backupport", port);
  }

  /**
   * @return The server port to use in the URIs.
   */
  public int getUriPort() {
    String uriport = this._properties.getProperty("uriPort");
    // An empty value counts as unset.
    if (uriport == null || uriport.isEmpty())
      return 80; // Default
    else
      return Integer.parseInt(uriport);
  }

  public void setUriPort(String port) {
    this._properties.setProperty("uriPort", port);
  }

  /**
   * @return http or https
   */
  public String getUriScheme() {
    return this._properties.getProperty("uriScheme");
  }

  public void setUriScheme(String scheme) {
    this._properties.setProperty("uriScheme", scheme);
  }

  /**
   * @return The username to connect with.
   */
  public String getUsername() {
    return this._properties.getProperty("username");
  }

  public void setUsername(String username) {
    this._properties.setProperty("username", username);
  }

  /**
   * @return The password to connect with.
   */
  public String getPassword() {
    return this._properties.getProperty("password");
  }

  public void setPassword(String password) {
    this._properties.setProperty("password", password);
  }

  /**
   * @return The prefix added to all servlets.
   */
  public String getServletPrefix() {
    String sp = this._properties.getProperty("servletPrefix");
    // The psPrefix is added unless the servlet prefix already starts with psPrefix plus '/'. With
    // psPrefix "/ps", "/servlet" gives "/ps/servlet", and "/ps/servlet" is kept as is.
    return sp != null && sp.startsWith(getPSPrefix() + '/') ? sp : getPSPrefix() + sp;
  }

  public void setServletPrefix(String servletPrefix) {
    this._properties.setProperty("servletPrefix", servletPrefix);
  }

  /**
   * Returns the prefix used to access some ObvaVik files on the server.
   *
   * @return The prefix of the ObvaVik endpoint.
   */
  public String getPSPrefix() {
    return this._properties.getProperty("psPrefix");
  }

  public void setPSPrefix(String prefix) {
    this._properties.setProperty("psPrefix", prefix);
  }

  public String getCustomPackage() {
    return this._properties.getProperty("customPackage");
  }

  public void setCustomPackage(String customPackage) {
    this._properties.setProperty("customPackage", customPackage);
  }
}
