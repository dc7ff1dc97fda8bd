package com.obvavik.external.ant;

import com.obvavik.external.DownloadXRefs;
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
public class DownloadXRefsTask extends ObvavikTask {

  /** Path to main XML. */
  private String path = null;

  /** The host and port to use for the XREF URIs. */
  private String uriHost = null;
  /**
   * Passed to the config on every run unless set to null.
   */
  private String uriPort = "80";

  /** The URI ID of the main document.  */
  private String uriID = null;

  /** Path to the destination directory where to store resources locally */
  private String destination = null;

  /**
   * Path to the output file. The task will write the list of URIs retrieved.
   */
  private String output = null;

  /** Only include certain types of xrefs. */
  private String includeTypes = null;

  /** How deep to go into the xrefs to download. */
  private String depth = null;

  /** Only include paths whose local path matches one of these patterns. */
  private String includes = null;

  /** Also load Reverse xrefs. */
  private String loadReverse = null;

  /** Only exclude paths whose local path matches one of these patterns.  */
  private String excludes = null;

  /** Only include elements of specific formats.  */
  private String includeFormats = null;

  /** Only exclude elements of specific formats.  */
  private String excludeFormats = null;

  /** Behaviour if local file already exists. */
  private String existing = null;

//==============================================================================================
// Setters
//==============================================================================================

  public void setPath(String _path) {
    this.path = _path;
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

  public void setUriID(String uriid) {
    this.uriID = uriid;
  }

  public void setOutput(String o) {
    this.output = o;
  }

  public void setLoadReverse(String _loadReverse) {
    this.loadReverse = _loadReverse;
  }

  public void setExisting(String _existing) {
    // Null behaves like "overwrite": only "fail" and "ignore" are checked when saving.
    if (_existing == null || _existing.equals("fail") || _existing.equals("overwrite") || _existing.equals("ignore")) {
      this.existing = _existing;
    } else {
      throw new IllegalArgumentException("Invalid value for attribute existing: only 'fail', 'overwite' and 'ignore' are supported");
    }
  }

  // patterns
  public void setIncludeTypes(String inc) {
    this.includeTypes = inc;
  }

  public void setDepth(String d) {
    this.depth = d;
  }

  public void setIncludes(String inc) {
    this.includes = inc;
  }

  public void setExcludes(String exc) {
    this.excludes = exc;
  }

  public void setIncludeFormats(String inc) {
    this.includeFormats = inc;
  }

  public void setExcludeFormats(String exc) {
    this.excludeFormats = exc;
  }

//==============================================================================================
// Main task's method
//==============================================================================================

  @Override
  public void execute() throws BuildException {
    // some general checks
    if (this.path == null && this.uriID == null)
      throw new BuildException("Please specify a path or a URI ID to download.");
    // A folder path is rejected because only a single main document's cross-references are
    // followed.
    if (this.path != null && this.path.endsWith("/"))
      throw new BuildException("The path to download cannot point to a folder.");
    if (this.destination == null)
      throw new BuildException("Please specify a destination directory.");

    // validate the output file
    if (this.output == null)
      throw new BuildException("Please specify an output file.");

    try {
      // prepare the Download object

      // first create a specific external config if needed
      ExternalConfig cfg = this.getExternalConfig();
      if (this.uriPort != null) cfg.setUriPort(this.uriPort);
      if (this.uriHost != null) cfg.setUriHost(this.uriHost);

      // A URI ID must parse as a long. A bad value stops the task before anything is retrieved.
      Long id = null;
      if (this.uriID != null) {
        try {
          id = Long.parseLong(this.uriID);
        } catch (NumberFormatException nfe) {
          throw new BuildException("Invalid URI ID: " + this.uriID);
        }
      }

      // When both a URI ID and a path are given, the ID wins.
      DownloadXRefs dlx = id == null? new DownloadXRefs(this.path, cfg) : new DownloadXRefs(id, cfg);
      if (this.depth != null) {
        try {
          // Depth must be an integer. Any other text is rejected rather than ignored.
          dlx.setDepth(Integer.parseInt(this.depth));
        } catch (NumberFormatException nfe) {
          throw new BuildException("Invalid depth: " + this.depth);
        }
      }
      if (this.includeTypes != null) {
        dlx.setIncludeTypes(this.includeTypes);
      }

      dlx.addExcludePatterns(this.excludes);
      dlx.addIncludePatterns(this.includes);
      dlx.addExcludeFormats(this.excludeFormats);
      dlx.addIncludeFormats(this.includeFormats);

      // Only the exact string "true" enables reverse xrefs. "yes" or "TRUE" leave it off.
      dlx.setLoadReverse("true".equals(this.loadReverse));

      // also add these parameters
      Iterator<Parameter> it = this.getParameters().iterator();
      while (it.hasNext()) {
        Parameter param = it.next();
        dlx.addParameter(param.getName(), param.getValue());
      }

      File whereTo = new File(this.destination);
      whereTo.mkdirs();
      // mkdirs returns false when the directory already exists, so existence is checked instead.
      if (!whereTo.exists()) throw new ObvavikException("Could not create destination directory: " + whereTo.getAbsolutePath());

      List<DownloadedItem> items = dlx.retrieve();

      // The main URI is recorded as an attribute so the list can be read without knowing which
      // item came first.
      StringBuilder outputXML = new StringBuilder("<uris main-uri=\"").append(dlx.getMainUri()).append("\">");

      List<String> errors = new ArrayList<String>();
    	Iterator<DownloadedItem> iter = items.iterator();
      while (iter.hasNext()) {
        DownloadedItem item = iter.next();

        if (outputXML != null) {
          // Every retrieved URI is listed, including ones later skipped by "ignore" or that fail
          // to save.
          outputXML.append(item.getURI().toXML());
        }

        // now create the local file
        File saveAs = null;
        try {
          // The decoded server path is kept under the destination, unlike the single-file
          // download, which flattens the name.
          String filepath = item.getURI().getDecodedPath();
          File target = new File(whereTo, filepath);
          if (!isInside(whereTo, target))
            throw new BuildException("Local path outside destination directory: " + filepath);
          saveAs = target;
          saveAs.getParentFile().mkdirs();
          // The "existing" setting applies only to files. Existing folders are reused.
          if (item.isFolder()) {
            saveAs.mkdir();
          } else {
            if (saveAs.exists()) {
              if ("fail".equals(this.existing)) {
                File existingFile = saveAs;
                // Cleared so the catch block below does not delete the file that was already
                // there.
                saveAs = null; // keep the existing local file
                throw new BuildException("Existing local file " + existingFile.getAbsolutePath());
              } else if ("ignore".equals(this.existing)) {
                // Skips the write but leaves the URI in the output list.
                continue; // do not save or overwite
              } // else overwrite
            } else if (!saveAs.createNewFile()) {
              throw new BuildException("Could not create local file " + saveAs.getAbsolutePath());
            }
            item.writeData(new FileOutputStream(saveAs));
          }
        } catch (Exception e) {
          e.printStackTrace();
          // The item path is used because the local path is scoped to the try block.
          String message = "Unknown error when downloading " + item.getItempath();
          if (e.getMessage() != null) message = e.getMessage();
          errors.add(message);
          // delete the saved file
          if (saveAs != null) {
            if (!saveAs.delete()) saveAs.deleteOnExit();
          }
        }

      } // while

      FileOutputStream saveAs = null;
      try {
        saveAs = new FileOutputStream(this.output);
        // The output file is written even when some items failed, so it lists URIs, not saved
        // files.
        saveAs.write(outputXML.append("</uris>").toString().getBytes("UTF-8"));
      } catch (Exception e) {
        String message = "Failed to save output " + this.output;
        if (e.getMessage() != null) message = e.getMessage();
        errors.add(message);
      } finally {
        // A failure to close reaches the outer catch and is logged there. Errors collected so far
        // are then not logged.
        if (saveAs != null)
          saveAs.close();
      }

      // finish up any error messages
      while (!errors.isEmpty()) {
        this.log(errors.remove(0), Project.MSG_ERR);
      }

    } catch (Exception e) {
      // Failures are logged and not rethrown, so the build carries on.
      if (this.path != null) {
        this.log("Failed to download the path " + this.path + ": " + e.getMessage(), Project.MSG_ERR);
      } else {
        this.log("Failed to download the uri " + this.uriID + ": " + e.getMessage(), Project.MSG_ERR);
      }
      e.printStackTrace();
    }
  }

  private static boolean isInside(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }

} // class
