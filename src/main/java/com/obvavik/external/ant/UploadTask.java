package com.obvavik.external.ant;

import com.obvavik.external.ObvavikException;
import com.obvavik.external.Upload;
import com.obvavik.external.utils.ANTUtils;
import com.obvavik.external.utils.ThreadLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * ANT task that uploads files to a Obvavik group
 * Parameters can be (most are optional)
 *
 * @folder Target folder (leading and trailing '/' are removed, optional)
 * @group The name of the target group (mandatory)
 * @unzip Automatically unzip zip file(s) after upload (default is "false")
 * @deleteZip Whether to delete the zip file after it has been unzipped, if unzip is used (default is true)
 * @resolve Resolve incoming properties (default is "true")
 * @index Whether to index created documents (default is "true")
 * @docidisfilename Use the filename as a docid (for incoming documents)
 * @doclabels Comma-separated labels to be added to documents as the documents are imported (optional)
 * @saveuris Save Obvavik server response as a specified filename (optional)
 * @pollinginterval Interval to check on the request status in milliseconds
 *
 * TRUSTED PROPERTIES
 *
 * @overwriteproperties Whether to overwrite properties (default is "false") - caution required
 * @overwrite Whether to overwrite/add a file when it has already been uploaded (default is "false")
 * @validate Validate the resource during the upload process (default is "true")
 *
 * NESTED ELEMENTS (OPTIONAL)
 *
 * @notification Notification settings for the upload
 * @workflow Workflow settings for the upload
 */
@SuppressWarnings("unused")
public class UploadTask extends Task {

  /**
   * holds filesets
   */
  private final List<FileSet> filesets = new ArrayList<FileSet>();

  /**
   * string for group
   */
  private String group;

  /**
   * Use mail notification
   */
  private Notification notification = null;

  /**
   * folder workflows
   */
  private Workflow workflow;

  /**
   * folder
   */
  private String folder;

  /**
   * comma separated doc labels
   */
  private String doclabels;

  /**
   * unzip flag
   */
  private boolean unzip = false;

  /**
   * whether to resolve properties
   */
  private boolean resolve = true;

  /**
   * whether to validate fragments being uploaded
   */
  private boolean validate = true;

  /**
   * whether to always stop build process if something fails
   * reporting is done by default
   */
  private boolean failOnError = true;

  /**
   * whether to delete original zip on unzip
   */
  private boolean deleteZip = true;

  /**
   * whether to overwrite files
   */
  private boolean overwrite = false;

  /**
   * overwrite properties
   */
  private boolean overwriteProperties = false;

  /**
   * index
   */
  private boolean index = true;

  /**
   * docid is filename
   */
  private boolean docid_is_filename = false;

  /**
   * file where to log ps upload response
   */
  private String saveuris;

  /**
   * Polling interval
   */
  private long pollinginterval = 5000;

  /**
   * ps config
   */
  private String config = "default";

  @SuppressWarnings("javadoc")
  public UploadTask(){ super(); }

  /**
   * Add a fileset
   * @param set Directories/Files
   */
  public void addFileset(FileSet set) { this.filesets.add(set); }

  /**
   * Set the folder
   * @param _folder The folder
   */
  public void setFolder(String _folder) {
    // Only one leading and one trailing slash are removed. For example, "//a/" becomes "/a". Null
    // passes through unchanged.
    _folder = _folder != null && _folder.startsWith("/") ? _folder.substring(1) : _folder;
    _folder = _folder != null && _folder.endsWith("/") ? _folder.substring(0, _folder.length() - 1) : _folder;
    this.folder = _folder;
  }

  /**
   * Set the group
   * @param _group The group
   */
  public void setGroup(String _group) { this.group = _group; }

  /**
   * Set the notifications
   * @return notification obj
   */
  public Notification createNotification() {
    // Each nested notification element replaces the previous one, so only the last is used.
    this.notification = new Notification();
    return this.notification;
  }

  /**
   * Set the index
   * @param _index Indexing
   */
  public void setIndex(boolean _index) { this.index = _index; }

  /**
   * Set the unzip
   */
  public void setUnzip(boolean _unzip) { this.unzip = _unzip; }

  /**
   * Set deleteZip
   */
  public void setDeleteZip(boolean deleteZip) { this.deleteZip = deleteZip; }

  /**
   * Set use of filename for Docid
   */
  public void setDocidIsFilename(boolean _docid_is_filename) { this.docid_is_filename = _docid_is_filename; }

  /**
   * Set resolution of properties
   */
  public void setResolve(boolean resolve) { this.resolve = resolve; }

  /**
   * Failure mode
   */
  public void setFailOnError(boolean failOnError) { this.failOnError = failOnError; }

  /**
   * Set validation mode
   */
  public void setValidate(boolean val) { this.validate = val; }

  /**
   * Set overwriting of properties
   */
  public void setOverwriteProperties(boolean _overwriteProperties) { this.overwriteProperties = _overwriteProperties; }

  /**
   * Set overwriting of existing files during upload
   */
  public void setOverwrite(boolean _overwrite) { this.overwrite = _overwrite; }

  /**
   * Folder workflows
   * @return the folder workflows
   */
  public Workflow createWorkflow() {
    // Each nested workflow element replaces the previous one, so only the last is used.
    this.workflow = new Workflow();
    return this.workflow;
  }

  /**
   * File to save the server response to
   * @param _uris the file path
   */
  public void setSaveURIs(String _uris) { this.saveuris = _uris; }

  /**
   * Doclabels
   * @param dlabels the tags
   */
  public void setDocLabels(String dlabels) { this.doclabels = dlabels; }

  /**
   * Polling interval
   * @param ms milliseconds
   */
  public void setPollinginterval(long ms) { this.pollinginterval = ms; }

  /**
   * Executes the upload, using an Upload object.
   *
   * @throws BuildException
   */
  public void execute() throws BuildException {
    // These checks sit outside the try block, so they stop the build even when failOnError is
    // false.
    if (this.filesets.size() == 0)
      throw new BuildException("No target directory/files is specfified. Please specify the " +
                               "embedded '<fileset>' argument.");

    if (this.group == null)
      throw new BuildException("Please specify a group name.");

    try {
      // Files are keyed by bare name, so same-named files in different directories collide. The
      // first one found wins and later ones are logged and skipped. HashMap order also sets the
      // upload order.
      Map<String, File> toUpload = new HashMap<String, File>();

      // look for files
      for (int i = 0; i < this.filesets.size(); i++) {
        FileSet fs = this.filesets.get(i);
        DirectoryScanner ds = fs.getDirectoryScanner(super.getProject());

        File dir = fs.getDir(super.getProject());
        String[] files = ds.getIncludedFiles();
        for (int j = 0; j < files.length; j++) {
          String file = files[j];
          File f = new File(dir, file);

          if (f.exists()) {
            // check if we already have a file with this name
            if (toUpload.containsKey(f.getName())) {
              log("The file " + f.getAbsolutePath() +
                  " is ignored as there is already a file with this name: " +
                  toUpload.get(f.getName()).getAbsolutePath());

            } else
              toUpload.put(f.getName(), f);

          }
        }
      }

      // This is thrown inside the try block and reaches the generic catch, so with failOnError
      // false it only produces a warning.
      if (toUpload.isEmpty())
        throw new BuildException("No files to upload");

      // Folder is null when none was set.
      Upload up = new Upload(ANTUtils.buildConfig(super.getProject(), this.config), this.group, this.folder);

      // set details
      up.setNotification(this.notification);
      up.setWorkflow(this.workflow);
      up.setUploadDetails(this.overwrite, this.overwriteProperties, this.resolve, this.validate, this.index, this.unzip, this.deleteZip);
      up.setPollingInterval(this.pollinginterval);
      up.setUploadLogger(new AntUploadLogger(this));
      // Created URIs are requested from the server only when they will be saved to a file.
      up.setLoadCreatedURIs(this.saveuris != null);
      
      // this string is used to log which files have been uploaded
      String files_uploaded = "";

      // send the files
      for (Iterator<File>f = toUpload.values().iterator(); f.hasNext();) {
        File file = f.next();
        // With docidIsFilename set, "[filename]" is passed as the docid. Labels are split on
        // commas without trimming, so "a, b" yields " b".
        up.addFile(new FileInputStream(file), file.getName(), null, docid_is_filename ? "[filename]" : null, this.doclabels == null ? null : this.doclabels.split(","));
        // The logged list follows map order, not fileset order.
        files_uploaded += file.getName();

        // if there is more to come add a comma
        if (f.hasNext()) files_uploaded += ", ";
      }

      // send log
      this.log("The following files have been sent: " + files_uploaded);

      // An existing saveuris file is overwritten, and the response is written as UTF-8.
      String response = up.getResponse();
      if (this.saveuris != null) {
        FileOutputStream fout = new FileOutputStream(this.saveuris);
        try {
          fout.write(response.getBytes("UTF-8"));
        } finally {
          fout.close();
        }
      }

    } catch (ObvavikException ex) {
      // Server-side failures are caught before the generic handler, so their messages are not
      // prefixed with a stack trace.
      if (this.failOnError) {
        // The upload logger also stops the build on error statuses when failOnError is set
        log("Failed to upload: " + ex.getMessage(), Project.MSG_ERR);
        throw new BuildException("Error executing Upload: " + ex.getMessage(), ex);
      } else {
        log("Failed to upload: " + ex.getMessage(), Project.MSG_WARN);
      }

    } catch (Exception ex) {
      // The stack trace is printed even when failOnError is false.
      ex.printStackTrace();
      if (this.failOnError) {
        log("Failed to upload: " + ex.getMessage(), Project.MSG_ERR);
        throw new BuildException("Error executing Upload: " + ex.getMessage(), ex);
      } else {
        log("Failed to upload: " + ex.getMessage(), Project.MSG_WARN);
      }

    }
  }

  /**
   * Inner class to Log messages
   */
  private static class AntUploadLogger implements ThreadLogger {

    /**
     * The task is held to read failOnError and to log through Ant.
     */
    private final UploadTask task;

    public AntUploadLogger (UploadTask t) { this.task = t; }

    @Override
    public void addStatus(Status status, String msg) {
      // Statuses other than the five listed are dropped without logging.
      int level;
      if (status == Status.WARNING) level = Project.MSG_WARN;
      else if (status == Status.COMPLETED) level = Project.MSG_INFO;
      else if (status == Status.CANCELLED) level = Project.MSG_WARN;
      else if (status == Status.FAILED) level = Project.MSG_ERR;
      else if (status == Status.ERROR) level = Project.MSG_ERR;
      else return;

      // With failOnError set, an ERROR or FAILED status throws here before anything is logged.
      // Only the exception message reports it.
      if (this.task.failOnError && level == Project.MSG_ERR)
        throw new BuildException(msg);

      // Warnings and cancellations are logged at warn level and never stop the build.
      this.task.log(msg, level);
    }

    @Override
    public void complete() {}

    @Override
    public String getFinalResponse() {
      // This logger supplies no final response. The task reads the response from the Upload object
      // instead.
      return null;
    }
  }

}
