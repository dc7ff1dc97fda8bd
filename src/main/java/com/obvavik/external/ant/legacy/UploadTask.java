/*
 * Uploads the files of nested filesets to a group, and optionally a folder, through Upload, then
 * writes what Upload.getResponse returns to an output file. Ant calls the setters to record
 * attributes; execute checks the required settings, gathers files unique by name, configures
 * Upload with a Notification, flags and polling interval, adds each file, and saves the response
 * inside a root element. Several setters accept an attribute and discard it. Any failure in
 * execute surfaces as a BuildException.
 */
package com.obvavik.external.ant.legacy;

import com.obvavik.external.Upload;
import com.obvavik.external.ant.Notification;
import com.obvavik.external.ant.ObvavikTask;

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
import org.apache.tools.ant.types.FileSet;

/**
 * An Ant task used to upload a local file to Obvavik.
 *
 */
public class UploadTask extends ObvavikTask {

  /**
   * The files to be processed
   */
  private final List<FileSet> filesets = new ArrayList<>();

  /**
   * Required: execute fails before scanning any file when no group name has been set.
   */
  private String groupName;

  private String folder;

  private String title;

  private String message;

  private String doclabels;

  private String messagelabels;

  private boolean unzip = false;

  private boolean deleteZip = false;

  private boolean notify = false;

  private boolean overwrite = false;

  private boolean overwriteProperties = false;

  private boolean index = true;

  private boolean createxrefs = true;

  private boolean docid_is_filename = false;

  private String output;

  /**
   * Passed unchanged to Upload.setPollingInterval; defaults to 5000.
   */
  private long pollinginterval = 5000;

  /**
   * Adds a set of files to upload.
   *
   * @param set A set of files to upload.
   */
  public void addFileset(FileSet set) {
    this.filesets.add(set);
  }

  /**
   * Sets the folder, without leading or trailing slash.
   */
  public void setFolder(String _folder) {
    // Removes at most one leading slash and then one trailing slash, so "/docs/a/" becomes
    // "docs/a" while "//docs" only becomes "/docs"; null stays null.
    _folder = _folder != null && _folder.startsWith("/")? _folder.substring(1) : _folder;
    _folder = _folder != null && _folder.endsWith("/")? _folder.substring(0, _folder.length()-1) : _folder;
    this.folder = _folder;
  }

  public void setGroupName(String _groupName) {
    this.groupName = _groupName;
  }

  public void setMessage(String _message) {
    this.message = _message;
  }

  /**
   * @param _index  Whether to index the upload.
   */
  public void setIndex(boolean _index) {
    this.index = _index;
  }

  /**
   * @param _createxrefs  Whether to create xrefs for the upload.
   */
  public void setCreateXRefs(boolean _createxrefs) {
    this.createxrefs = _createxrefs;
  }

  /**
   * @param _validate  Whether to validate the upload.
   */
  public void setValidate(boolean _validate) {
    // Ignored
  }

  public void setUnzip(boolean _unzip) {
    this.unzip = _unzip;
  }

  public void setDeleteZip(boolean deleteZip) {
    this.deleteZip = deleteZip;
  }

  public void setDocidIsFilename(boolean _docid_is_filename) {
    this.docid_is_filename = _docid_is_filename;
  }

  @Deprecated
  public void setValidateOption(String _validate_option) {
    // Ignored
  }

  public void setNotify(boolean _notify) {
    this.notify = _notify;
  }

  public void setNotifyApprovers(boolean _notifyapprovers) {
    // Ignored
  }

  public void setOverwrite(boolean _overwrite) {
    this.overwrite = _overwrite;
  }

  public void setOverwriteProperties(boolean _overwriteProperties) {
    this.overwriteProperties = _overwriteProperties;
  }

  public void setCreateEdits(boolean _createEdits) {
    // Ignored
  }

  public void setStatus(String _status) {
    // Ignored
  }

  public void setTitle(String _title) {
    this.title = _title;
  }

  /**
   * Sets the output file.
   *
   * @param _output The output to set.
   */
  public void setOutput(String _output) {
    this.output = _output;

  }

  public void setDocLabels(String dlabels) {
    this.doclabels = dlabels;
  }

  public void setMessageLabels(String msglabels) {
    this.messagelabels = msglabels;

  }

  public void setPollinginterval(long ms) {
    this.pollinginterval = ms;
  }



  @Override
  public void execute() throws BuildException {

    // These three checks run before any file access, so a misconfigured task fails without
    // creating the output file.
    if (this.filesets.size() == 0)
      throw new BuildException("No target directory/files is specfified. Please specify the embedded '<fileset>' argument.");

    if (this.output == null)
      throw new BuildException("Please specify a file output to write the response data.");

    if (this.groupName == null)
      throw new BuildException("Please specify a group name.");

    try {

      // Make sure each file name only appears once
      Map<String, File> toUpload = new HashMap<>();
      // The map is keyed by bare file name, so files with the same name in different directories
      // or filesets clash: the first one found is kept and later ones are only logged. HashMap
      // iteration order, not fileset order, then decides the order of files added below.
      for (int i = 0; i < this.filesets.size(); i++) {
        FileSet fs = this.filesets.get(i);
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        File dir = fs.getDir(getProject());
        for (String file : ds.getIncludedFiles()) {
          File f = new File(dir, file);
          // Included names whose file no longer exists are skipped without a log entry.
          if (f.exists()) {
            if (toUpload.containsKey(f.getName())) {
              log("The file "+f.getAbsolutePath()+" is ignored as there is already a file with this name: "+toUpload.get(f.getName()).getAbsolutePath());
              continue;
            }
            toUpload.put(f.getName(), f);
          }
        }
      }

      // This BuildException is caught below and rethrown with the "Error executing Upload: "
      // prefix, without a stack trace.
      if (toUpload.isEmpty())
        throw new BuildException("No files to upload");

      Upload up = new Upload(getExternalConfig(), this.groupName, this.folder);
      Notification notif = new Notification();
      notif.setSubject(this.title);
      notif.setContent(this.message);
      notif.setLabels(this.messagelabels);
      // Gets "normal" when notify is true and "silent" otherwise.
      notif.setNotify(this.notify ? "normal" : "silent");
      up.setNotification(notif);
      // The fourth argument is the constant true; the ignored validate, createEdits and status
      // attributes never reach Upload.
      up.setUploadDetails(this.overwrite, this.overwriteProperties, this.createxrefs, true, this.index, this.unzip, this.deleteZip);
      up.setPollingInterval(this.pollinginterval);
      String files_uploaded = "";
      for (Iterator<File> iterator = toUpload.values().iterator(); iterator.hasNext();) {
        File f = iterator.next();
        // Document labels are split on commas without trimming, e.g. "a, b" gives "a" and " b";
        // with docid_is_filename set the docid argument is "[filename]", otherwise null.
        up.addFile(new FileInputStream(f), f.getName(), null, this.docid_is_filename? "[filename]" : null, this.doclabels == null? null : this.doclabels.split(","));
        files_uploaded += f.getName();
        if (iterator.hasNext())
          files_uploaded += ", ";
      }
      log("The following files have been sent: " + files_uploaded);
      // The output file is opened only after every file has been added, and any existing contents
      // are replaced.
      FileOutputStream fout = new FileOutputStream(this.output);
      try {
        fout.write("<root>".getBytes("UTF-8"));
        fout.write(up.getResponse().getBytes("UTF-8"));
        fout.write("</root>".getBytes("UTF-8"));
      } finally {
        fout.close();
      }

    } catch (Exception e) {

      // BuildExceptions skip the stack trace on standard output; every failure ends as a new
      // BuildException carrying only the message.
      if (!(e instanceof BuildException))
        e.printStackTrace(System.out);
      throw new BuildException("Error executing Upload: " + e.getMessage());
    }
  }
}
