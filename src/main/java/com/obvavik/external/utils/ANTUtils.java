/*
 * Builds an ExternalConfig from Ant project properties whose keys have the form
 * ps.config.<name>.<setting>. Host, port, scheme, site prefix, servlet prefix and username are
 * required and are checked in that order, so the first missing one stops the build with a
 * BuildException and the later ones are not read. Password and jsessionid are optional, and the
 * uri host, port and scheme each fall back to the matching group property.
 */
package com.obvavik.external.utils;

import com.obvavik.external.ExternalConfig;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ANTUtils {

  /**
   * Only static use is intended, so no instances can be made.
   */
  private ANTUtils() {}

  /** Build the config from the properties */
  public static ExternalConfig buildConfig(Project project, String config) {
    // A null config name becomes "default", so keys such as ps.config.default.host are read; the
    // name is then taken back from the ExternalConfig, so lookups use the name it reports.
    final ExternalConfig ecfg = new ExternalConfig(config == null ? "default" : config);
    // the property keys use the same name
    config = ecfg.getName();

    // retrieve the properties of the config
    final String host = project.getProperty("ps.config." +config+ ".host");
    if (host != null) {
      ecfg.setHost(host);
    } else throw new BuildException("Invalid config, no host");
    final String port = project.getProperty("ps.config." +config+ ".port");
    if (port != null) {
      ecfg.setPort(port);
    } else throw new BuildException("Invalid config, no port");
    final String scheme = project.getProperty("ps.config." +config+ ".scheme");
    if (scheme != null) {
      ecfg.setScheme(scheme);
    } else throw new BuildException("Invalid config, no scheme");
    final String siteprefix = project.getProperty("ps.config." +config+ ".site.prefix");
    if (siteprefix != null) {
      ecfg.setPSPrefix(siteprefix);
    } else throw new BuildException("Invalid config, no site prefix");
    final String servletprefix = project.getProperty("ps.config." +config+ ".servlet.prefix");
    if (servletprefix != null) {
      ecfg.setServletPrefix(servletprefix);
    } else throw new BuildException("Invalid config, no servlet prefix");
    final String username = project.getProperty("ps.config." +config+ ".username");
    if (username != null) {
      ecfg.setUsername(username);
    } else throw new BuildException("Invalid config, no username");
    // optional settings
    final String password = project.getProperty("ps.config." +config+ ".password");
    // An absent optional value leaves the ExternalConfig untouched instead of failing the build.
    if (password != null) {
      ecfg.setPassword(password);
    }
    final String jsessionid = project.getProperty("ps.config." +config+ ".jsessionid");
    if (jsessionid != null) {
      ecfg.setJSessionID(jsessionid);
    }
    // the "uri" properties take precedence over the "group" ones
    final String urihost = project.getProperty("ps.config." +config+ ".uri.host");
    final String grouphost = project.getProperty("ps.config." +config+ ".group.host");
    // For example, with only ps.config.x.group.host=h set, the uri host becomes h; with neither
    // property set, setUriHost is never called.
    if (urihost != null) {
      ecfg.setUriHost(urihost);
    } else if (grouphost != null) {
      ecfg.setUriHost(grouphost);
    }
    final String uriport = project.getProperty("ps.config." +config+ ".uri.port");
    final String groupport = project.getProperty("ps.config." +config+ ".group.port");
    if (uriport != null) {
      ecfg.setUriPort(uriport);
    } else if (groupport != null) {
      ecfg.setUriPort(groupport);
    }
    final String urischeme = project.getProperty("ps.config." +config+ ".uri.scheme");
    final String groupscheme = project.getProperty("ps.config." +config+ ".group.scheme");
    if (urischeme != null) {
      ecfg.setUriScheme(urischeme);
    } else if (groupscheme != null) {
      ecfg.setUriScheme(groupscheme);
    }
    return ecfg;
  }

}
