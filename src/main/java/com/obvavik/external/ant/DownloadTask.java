package com.obvavik.external.ant;

import com.obvavik.external.Download;
import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.utils.DownloadedItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Download a path from the Obvavik server and save it locally.
 */
public class DownloadTask extends ObvavikTask {

  /** Path to download. */
  private String path = null;
  
  /**
   * Several paths to download separated by |.
   */
  private String paths = null;

  /** The host and port to use for the XREF URIs. */
  private String uriHost = null;
  /**
   * Passed to the config on every download unless set to null, so the config's own port never
   * applies by default.
   */
  private String uriPort = "80";

  /** Path to the destination directory where to store resources locally */
  private String destination = null;

  /**
   * Path to the output file. If specified, the task will write the list of URIs retrieved.
   * This is only relevant when downloading a folder.
   */
  private String output = null;

  /** Only include paths whose local path matches one of these patterns. */
  private String includes = null;

  /** Only exclude paths whose local path matches one of these patterns.  */
  private String excludes = null;

//==============================================================================================
// Setters
//==============================================================================================

  public void setPath(String _path) {
    this.path = _path;
  }

  public void setPaths(String _paths) {
    this.paths = _paths;
  }

  public void setDestination(String dest) {
    this.destination = dest;
  }

  public void setUriHost(String h) {
    this.uriHost = h;
  }

  public void setUriPort(String p) {
    this.uriPort = p;
  }

  public void setOutput(String o) {
    this.output = o;
  }

  // patterns
  public void setIncludes(String inc) {
    this.includes = inc;
  }

  public void setExcludes(String exc) {
    this.excludes = exc;
  }

//==============================================================================================
// Main task's method
//==============================================================================================

  @Override
  public void execute() throws BuildException {
    // some general checks
    if (this.path == null && this.paths == null)
      throw new BuildException("Path to download is not specified.");
    // Both problems are reported before anything is fetched or any directory is created.
    if (this.destination == null)
      throw new BuildException("Please specify a destination directory.");

    // validate the output file and output file patterns
    if (this.output != null && (this.path == null || !this.path.endsWith("/"))) {
      // Only a warning: the task still runs, but no output file is written.
      log("Output is only relevant when downloading a folder.", Project.MSG_WARN);
    }
    StringBuffer outputXML = null;
    // The URI list is only collected when a single folder path ends with "/". Under "paths" this
    // stays null, so nothing is written.
    if (this.output != null && this.path != null && this.path.endsWith("/"))
      outputXML = new StringBuffer("<uris>");

    List<String> errors = null;
    if (this.path == null) {
      errors = new ArrayList<String>();
      // split takes a regular expression, so the bar must be escaped. "a.xml|b.xml" gives two
      // paths.
      String[] paths = this.paths.split("\\|");
      for (int i = 0; i < paths.length; i++) {
        // Folder entries in "paths" are skipped, so every path in the list is fetched as a single
        // file.
        if (paths[i].endsWith("/")) {
          // we just ignore this one
          log("Path " + paths[i] + " is ignored as it points to a folder.", Project.MSG_WARN);
        } else {
          errors.addAll(this.downloadPath(paths[i], outputXML));
        }
      }
    } else {
      // A single path may be a file or a folder ending with "/".
      errors = this.downloadPath(this.path, outputXML);
    }

    // end the XML
    if (outputXML != null) {
      outputXML.append("</uris>");
      // write the output file
      FileOutputStream saveAs = null;
      try {
        saveAs = new FileOutputStream(this.output);
        saveAs.write(outputXML.toString().getBytes("UTF-8"));
      } catch (Exception e) {
        String message = "Failed to save output " + this.output;
        if (e.getMessage() != null) message = e.getMessage();
        errors.add(message);
      } finally {
        if (saveAs != null) {
          try {
            saveAs.close();
          } catch (IOException e) {
            errors.add("Failed to close stream when writing to output file " + this.output + ": " + e.getMessage());
          }
        }
      }
    }
    // finish up any error messages
    while (!errors.isEmpty()) {
      // Errors are only logged, never thrown, so failed downloads do not fail the build.
      this.log(errors.remove(0), Project.MSG_ERR);
    }
  }

  private List<String> downloadPath(String thepath, StringBuffer outputXML) {
    List<String> errors = new ArrayList<String>();
    try {
      // prepare the Download object

      // first create a specific external config if needed
      ExternalConfig cfg = this.getExternalConfig();
      // Host is only overridden when given. Port defaults to "80", so it is set on every call.
      if (this.uriPort != null) cfg.setUriPort(this.uriPort);
      if (this.uriHost != null) cfg.setUriHost(this.uriHost);

      Download dl = new Download(thepath, cfg);
      dl.addExcludePatterns(this.excludes);
      dl.addIncludePatterns(this.includes);
      // also add these parameters
      Iterator<Parameter> it = this.getParameters().iterator();
      while (it.hasNext()) {
        Parameter param = it.next();
        dl.addParameter(param.getName(), param.getValue());
      }

      File whereTo = new File(this.destination);
      whereTo.mkdirs();
      // mkdirs returns false when the directory already exists, so existence is checked instead.
      if (!whereTo.exists()) throw new ObvavikException("Could not create destination directory: " + whereTo.getAbsolutePath());

      List<DownloadedItem> items = dl.retrieve();

    	Iterator<DownloadedItem> iter = items.iterator();
      while (iter.hasNext()) {
        DownloadedItem item = iter.next();
        // The relative path is used when present. Otherwise the decoded server path is used.
        String filepath = item.getURI().getRelativepath();

        if (filepath == null) {
          filepath = item.getURI().getDecodedPath();
        }
        // URIs are listed even if saving the file fails below.
        if (outputXML != null) {
          outputXML.append(item.getURI().toXML());
        }

        // now create the local file
        File saveAs = null;
        try {
          // adjust the path to download: filepath = 'what to download' - 'what the user gave as input'
          if (!thepath.endsWith("/") && this.path != null) {
            filepath = filepath.indexOf('/') == -1? filepath : filepath.substring(filepath.lastIndexOf('/')+1);
          }
          File target = new File(whereTo, filepath);
          if (!isInside(whereTo, target))
            throw new BuildException("Local path outside destination directory: " + filepath);
          // Assigned only after the containment check, so the catch block never deletes a file
          // outside the destination.
          saveAs = target;
          saveAs.getParentFile().mkdirs();
          if (item.isFolder()) {
            saveAs.mkdir();
          } else {
            if (!saveAs.exists() && !saveAs.createNewFile())
              throw new BuildException("Could not create local file " + saveAs.getAbsolutePath());
            item.writeData(new FileOutputStream(saveAs));
          }
        } catch (Exception e) {
          String message = "Unknown error when downloading " + filepath;
          if (e.getMessage() != null) message = e.getMessage();
          errors.add(message);
          // delete the saved file
          if (saveAs != null) {
            // A partly written file is removed. If that fails, it is removed when the JVM exits.
            if (!saveAs.delete()) saveAs.deleteOnExit();
          }
        }

      } // while

    } catch (Exception e) {
      // Setup or retrieval failures end this path only. Other paths in the list still run.
      errors.add("Failed to download the path" + thepath + ": " + e.getMessage());
    }

    return errors;
  }

  /**
   * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator stops
   * "/dest2/x" from counting as inside "/dest".
   */
  private static boolean isInside(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }

} // class
