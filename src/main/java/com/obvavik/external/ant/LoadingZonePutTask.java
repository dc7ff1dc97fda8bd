/*
 * Runs as an Ant task that uploads every file from nested filesets to a named group in one
 * multipart request and saves the server reply to a file. execute first requires a fileset, an
 * output path and a group. It then maps each relative path, with backslashes turned into forward
 * slashes, to its file. Each mapped file becomes a numbered file part, preceded by a matching
 * folder part when its path has a directory, and the response is written as UTF-8.
 */
package com.obvavik.external.ant;

import com.obvavik.external.MultiPartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 * This is an ANT task exposing the ObvaVik Loading Zone upload to loading zone.
 *
 */
public class LoadingZonePutTask extends ObvavikTask {

  private final List<FileSet> filesets = new ArrayList<FileSet>();
  private String groupName;
  private String output;

  /**
   * Data is sent over from a file set.
   *
   * @param set  the file set referring to entire directory of files.
   */
  public void addFileset(FileSet set) {
    this.filesets.add(set);
  }

  public void setGroup(String group) {
    this.groupName = group;
  }

  public void setOutput(String _output) {
    this.output = _output;
  }

  @SuppressWarnings("unused")
  @Override
  public void execute() throws BuildException {
    if (this.filesets.size() == 0)
      throw new BuildException("No target directory/files is specfified. Please specify the embedded '<fileset>' argument.");
    if (this.output == null)
      throw new BuildException("Please specify a file output to write the response data.");
    if (this.groupName == null)
      throw new BuildException("Please specify a group name.");
    try {
      // Collect all files from filesets
      Map<String, File> toUpload = new HashMap<String, File>();
      for (int i=0; i<this.filesets.size(); i++) {
        FileSet fs = this.filesets.get(i);
        // get list of files
        DirectoryScanner ds = fs.getDirectoryScanner(this.getProject());
        // get absolute path to file
        File dir = fs.getDir(this.getProject());
        String[] files = ds.getIncludedFiles();
        for (int j=0; j<files.length; j++) {
          // A scanned name such as sub\a.txt becomes sub/a.txt, which the folder split below
          // relies on.
          String file = files[j].replace('\\', '/');
          File f = new File(dir, file);
          if (f.exists()) {
            toUpload.put(file, f);
          }
        }
      }
      // Prepare upload
      if (toUpload.isEmpty()) throw new BuildException("No files to upload");

      Hashtable<String, Object> params = new Hashtable<String, Object>();
      // The group is the only form parameter given to the request; the file parts are added
      // afterwards.
      params.put("group", this.groupName);
      MultiPartRequest put = new MultiPartRequest(this.getExternalConfig(), "com.obvavik.upload.servlets.UploadServlet", params);

      String files_uploaded = "";
      int fileNumber = 1;
      for (String filepath : toUpload.keySet()) {
        File f = toUpload.get(filepath);
        // For sub/dir/a.txt with fileNumber 2, a folder-2 part holding sub/dir is added, then a
        // file-2 part named a.txt, so folder and file parts pair up by number.
        if (filepath.indexOf('/') != -1) {
          // relative path given, extract it
          String folder = filepath.substring(0, filepath.lastIndexOf('/'));
          put.addPart(folder.getBytes("UTF-8"), "UTF-8", "text/plain", Collections.singletonMap("Content-Disposition", "form-data; name=\"folder-"+fileNumber+"\""));
          filepath = filepath.substring(folder.length()+1);
        }
        // fileNumber is incremented only here, after any folder part has used the same value.
        put.addPart(new FileInputStream(f), "UTF-8", "text/plain", Collections.singletonMap("Content-Disposition", "form-data; name=\"file-"+(fileNumber++)+"\"; filename=\""+f.getName()+"\""));
        files_uploaded += f.getName();
        files_uploaded += ", ";
      }
      // Each name was followed by a comma and a space, and the regex strips the last pair, so
      // a.txt, b.txt, is logged as a.txt, b.txt.
      this.log("The following files have been sent: " + files_uploaded.replaceAll(", $", ""));

      FileOutputStream fout = new FileOutputStream(output);
      try {
        fout.write(put.getResponse().getBytes("UTF-8"));
      } finally {
        fout.close();
      }
    } catch (Exception e) {
      // BuildExceptions, such as the empty-upload check, skip the stack trace but are still
      // rewrapped with the cause attached.
      if (!(e instanceof BuildException)) {
        e.printStackTrace(System.out);
      }
      throw new BuildException("Error executing Upload: "+e.getMessage(), e);
    }
  }

}
