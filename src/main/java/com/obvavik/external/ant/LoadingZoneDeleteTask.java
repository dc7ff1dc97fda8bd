package com.obvavik.external.ant;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.LoadingZoneDelete;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * This is an ANT task exposing the ObvaVik Loading Zone Delete.
 * 
 * @see LoadingZoneDelete
 *
 */
public class LoadingZoneDeleteTask extends ObvavikTask {

  private String path = null;
  private String paths = null;
  private String uriHost = null;
  private String uriPort = "80";
  private String currentUser = null;
  private String group = null;

  /**
   * The path to delete.
   * 
   * @param _path  the file to delete.
   */
  public void setPath(String _path) {
    this.path = _path;
  }

  /**
   * The paths to delete.
   * 
   * @param _paths  the files to delete separated by the char '|'
   */
  public void setPaths(String _paths) {
    this.paths = _paths;
  }

  
  /**
   * If the host of ObvaVik (can be different to the uri servlet)
   * 
   * @param h
   */
  public void setUriHost(String h) {
    this.uriHost = h;
  }

  /**
   * If the port of ObvaVik (can be different to the uri servlet)
   * 
   * @param p
   */
  public void setUriPort(String p) {
    this.uriPort = p;
  }

  /**
   * The group of the path to delete
   * 
   * @param g
   */
  public void setGroup(String g) {
    this.group = g;
  }

  /**
   * This is useful to set an arbitrary user responsible for this query execution. This parameter is 
   * optional unless you are using jsessionid for authentication, in which case it is compulsory.
   * 
   * @param username  the username passed with the delete request.
   */
  public void setUser(String username) {
    this.currentUser = username;
  }
  
  @Override
  public void execute() throws BuildException {
    if (this.path == null && this.paths == null)
      throw new BuildException("Path to download is not specified.");
    if (this.group == null)
      throw new BuildException("Group is not specified.");
    // After deletion, log errors
    List<String> errors;
    // A single path takes precedence; paths is read only when path is unset.
    if (this.path == null) {
      // path is 'null' therefore 'paths' is used.
      errors = new ArrayList<String>();
      // The bar is escaped because split takes a regex. For "a.xml|docs/|b.xml", a.xml and b.xml
      // are deleted and docs/ is skipped with a warning.
      String[] paths = this.paths.split("\\|");
      for (int i=0; i<paths.length; i++) {
        if (paths[i].endsWith("/")) {
          this.log("Path " + paths[i] +" is ignored as it points to a folder.", Project.MSG_WARN);
        } else {
          errors.addAll(this.deletePath(paths[i]));  
        }
      }
    } else {
      errors = this.deletePath(this.path);
    }
    // Failures neither stop the run nor fail the build; every path is tried and its errors are
    // logged here.
    while(!errors.isEmpty()) {
      log(errors.remove(0), Project.MSG_ERR);
    }
  }
  
  /**
   * Delete the specified path
   * 
   * @param thepath the path to delete.
   * 
   * @return  list of errors.
   */
  private List<String> deletePath(String thepath){
    List<String> errors = new ArrayList<String>();
    try {
      ExternalConfig cfg = this.getExternalConfig();
      // uriPort defaults to "80", so the config port is replaced unless the setter was given null.
      if (this.uriPort != null)
        cfg.setUriPort(this.uriPort);
      if (this.uriHost != null)
        cfg.setUriHost(this.uriHost);
      // The first call fills currentUser from the config, and later paths reuse that value.
      if (this.currentUser == null)
        this.currentUser = cfg.getUsername();
      // This BuildException is caught below like any other failure, so it becomes an error for
      // this path only.
      if ("jsessionid".equals(currentUser)) throw new BuildException("Invalid user, cannot use jsessionid");
      LoadingZoneDelete lzd = new LoadingZoneDelete(thepath, this.group, this.currentUser, cfg);
      lzd.delete();
    } catch (Exception e) {
      errors.add("Failed to delete the path " + thepath+": "+e.getMessage());
    }
    return errors;
  }
  
}
