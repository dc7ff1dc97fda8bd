package com.obvavik.external.ant;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.LoadingZoneGet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * This is an ANT task exposing the ObvaVik Loading Zone Get.
 * 
 * @see LoadingZoneGet
 *
 */
public class LoadingZoneGetTask extends ObvavikTask {

  private String path = null;
  private String paths = null;
  private String destination = null;
  private String group = null;
  /** If false, errors are only logged and the local file is deleted  */
  private boolean failOnError = true;
  
  /**
   * The path to download.
   * 
   * @param _path  the path to download.
   */
  public void setPath(String _path) {
    this.path = _path;
  }

  /**
   * The paths to download.
   * 
   * @param _paths  the paths to download separated by the char '|'
   */
  public void setPaths(String _paths) {
    this.paths = _paths;
  }

  
  /**
   * The destination directory
   * 
   * @param dest
   */
  public void setDestination(String dest) {
    this.destination = dest;
  }
  
  /**
   * The group of downloading path 
   * 
   * @param g
   */
  public void setGroup(String g) {
    this.group = g;
  }
  
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }
  
  @Override
  public void execute() throws BuildException {
    if (this.path == null && this.paths == null)
      throw new BuildException("Path to download is not specified.");
    if (this.group == null)
      throw new BuildException("Group is not specified.");
    if (this.destination == null)
      throw new BuildException("Please specify a destination directory.");
    // After download, log errors
    List<String> errors;
    // A single path takes precedence; paths is read only when path is unset.
    if (this.path == null) {
      // path is 'null' therefore 'paths' is used.
      errors = new ArrayList<String>();
      // For "a.psml|img/|b.psml", a.psml and b.psml are downloaded and img/ is skipped with a
      // warning.
      String[] paths = this.paths.split("\\|");
      for (int i=0; i<paths.length; i++) {
        if (paths[i].endsWith("/")) {
          this.log("Path " + paths[i] +" is ignored as it points to a folder.", Project.MSG_WARN);
        } else {
          errors.addAll(this.downloadPath(paths[i]));  
        }
      }
    } else {
      errors = this.downloadPath(this.path);
    }
    while(!errors.isEmpty()) {
      log(errors.remove(0), Project.MSG_ERR);
    }
  }

  /**
   * Download the specified path
   * 
   * @param thepath the path to download.
   * 
   * @return  list of errors.
   */
  private List<String> downloadPath(String thepath){
    List<String> errors = new ArrayList<String>();
    File whereTo = new File(this.destination);
    // The remote path stays relative under the destination, so "docs/a.psml" lands in
    // destination/docs/a.psml.
    File saveAs = new File(whereTo, thepath);
    try {
      ExternalConfig cfg = this.getExternalConfig();
      LoadingZoneGet lzg = new LoadingZoneGet(thepath, this.group, cfg);
      whereTo.mkdirs();
      if (!whereTo.exists())
        throw new BuildException("Could not create destination directory: "+whereTo.getAbsolutePath());

      saveAs.getParentFile().mkdirs(); // ensure parent directory has been created
      // The local file is created empty before the download, so it must be removed if the download
      // fails.
      if (!saveAs.exists() && !saveAs.createNewFile())
        throw new BuildException("Could not create local file "+saveAs.getAbsolutePath());
      
      lzg.saveAs(saveAs);
    } catch (BuildException e) {
      // Directory and file creation failures are rethrown as they are, so they fail the build even
      // when failOnError is false.
      throw e;
    } catch (Exception e) {
      if (this.failOnError) throw new BuildException("Failed to download the path " + thepath+": "+e.getMessage(), e);
      this.log("Failed to download the path " + thepath+": "+e.getMessage(), Project.MSG_INFO);
      // Removes the empty or partial file so a failed download leaves nothing behind.
      saveAs.delete();
    }
    return errors;
  }
  
}
