package com.obvavik.external.ant.legacy;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.Request;
import com.obvavik.external.ant.ObvavikTask;
import com.obvavik.external.ant.Parameter;
import com.obvavik.external.ant.RequestFileReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 * An Ant task used to send GET / POST request to a ObvaVik server.
 *
 */
public class RequestTask extends ObvavikTask {

  /**
   * The list of filesets to be processed
   */
  private final List<FileSet> filesets = new ArrayList<>();

  /**
   * The servlet to run on the remote ObvaVik server
   */
  private String servlet;

  /**
   * The path to the file where the response should be stored.
   */
  private String output;

  /**
   * The HTTP method of the request (GET or POST).
   */
  private String method;

  /**
   * Sets the "servlet" attribute.
   *
   * @param s The servlet to set.
   */
  public void setServlet(String s) {
    this.servlet = s;
  }

  /**
   * Sets the "output" attribute.
   *
   * @param o The output to set.
   */
  public void setOutput(String o) {
    this.output = o;
  }

  /**
   * Adds a set of request files.
   *
   * @param set A set of request files.
   */
  public void addFileset(FileSet set) {
    this.filesets.add(set);
  }

  /**
   * Sets the "method" attribute.
   *
   * @param m The method to set.
   */
  public void setMethod(String m) {
    this.method = m;
  }

  @Override
  public void execute() throws BuildException {

    // The servlet is optional with filesets, but runRequest still falls back to it when a request
    // file gives no path.
    if (this.servlet == null && this.filesets.isEmpty())
      throw new BuildException("Servlet must be specified unless using <fileset>.");

    if (this.output == null)
      throw new BuildException("Please specify a file output to write the response data.");

    // The comparison is case-sensitive, so "post" or "get" is rejected.
    if (this.method == null || (!this.method.equals("POST") && !this.method.equals("GET")))
      throw new BuildException("The accepted method are either POST or GET.");

    // Open the output file
    try (FileOutputStream fout = new FileOutputStream(this.output)) {

      // Start building response
      fout.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));

      // If we have files containing requests
      if (!this.filesets.isEmpty()) {
        // We use smaller logging
        String logMessage = "Generating requests from the following files\n";
        // Fileset mode writes one response element per request file inside a single responses
        // root. Per-file failures are only logged and do not fail the build.
        fout.write("<responses>\n".getBytes("UTF-8"));

        int nbfiles = 0;
        for (int i = 0; i < this.filesets.size(); i++) {
          FileSet fs = this.filesets.get(i);
          DirectoryScanner ds = fs.getDirectoryScanner(getProject());
          File dir = fs.getDir(getProject());
          for (String file : ds.getIncludedFiles()) {
            File f = new File(dir, file);
            if (f.exists()) {
              // The label is only the parent directory name and the file name, e.g.
              // "requests/a.xml". It is used in the log and in the attribute.
              String filepath = f.getParentFile().getName() + "/" + f.getName();
              logMessage += filepath;
              nbfiles++;
              // Starts a new log line after every 50 files.
              if (nbfiles == 50) {
                logMessage += "\n";
                nbfiles = 0;
              } else {
                logMessage += ", ";
              }
              // "&" is escaped first so the ampersands of the later entities are not escaped
              // again.
              String escapedPath = filepath.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
              fout.write(("<response filepath=\"" + escapedPath + "\">\n").getBytes("UTF-8"));

              // Load request
              RequestFileReader reader;
              try {
                reader = RequestFileReader.parse(f);
              } catch (Exception e) {
                log("Failed to load request from file "+filepath+" "+e.getMessage());
                // Closes the element before skipping so the output stays well-formed.
                fout.write("</response>\n".getBytes("UTF-8"));
                continue;
              }
              try {
                runRequest(fout, reader.getPath(), reader.getParams());
              } catch (ObvavikException pe) {
                log("Failed to run request from file "+filepath+" "+pe.getMessage()+", see output for details");
                String resp = pe.getResponse();
                if (resp != null) {
                  // The XML declaration is removed so embedded responses do not add a second
                  // declaration inside the document.
                  resp = resp.replaceAll("<\\?xml.*?\\?>", "");
                  fout.write(resp.getBytes("UTF-8"));
                }
              } catch (Exception e) {
                log("Failed to run request from file "+filepath+" "+e.getMessage());
              } finally {
                fout.write("</response>\n".getBytes("UTF-8"));
              }
            }
          }
        }

        // Drops the separator left after the last file.
        if (logMessage.endsWith(", ")) {
          logMessage = logMessage.substring(0, logMessage.length() -2);
          logMessage += '\n';
        }
        log (logMessage);

        // Close root element
        fout.write("</responses>".getBytes("UTF-8"));

        // Fileset mode never falls through to the single servlet request.
        return;
      }

      // Else use servlet property instead
      try {
        runRequest(fout, this.servlet, getParameters());
      } catch (ObvavikException pe) {
        String resp = pe.getResponse();
        if (resp != null) {
          resp = resp.replaceAll("<\\?xml.*?\\?>", "");
          fout.write(resp.getBytes("UTF-8"));
        }
        // In single-request mode a server error fails the build, after the response body has been
        // written to the output.
        throw new BuildException(pe.getMessage()+", see output for details");
      }

    } catch (Exception e) {
      // This also catches the BuildException thrown above, which is then wrapped again.
      e.printStackTrace(System.out);
      throw new BuildException("Error executing PSRequest: " + e.getMessage());
    }
  }

  private void runRequest(OutputStream out, String servlet_path, List<Parameter> params) throws ObvavikException, UnsupportedEncodingException, IOException {
    ExternalConfig config = getExternalConfig();
    String servlet = servlet_path != null? servlet_path : this.servlet;
    // Request adds the site prefix itself, so only the servlet part of the prefix is kept. Inserts
    // a "/" only when the servlet lacks one, e.g. prefix "/ps/servlet" with "user" gives
    // "/servlet/user", which Request sends to "/ps/servlet/user". An empty servlet throws from
    // charAt(0).
    String path = config.getServletPrefix().substring(config.getPSPrefix().length()) + (servlet.charAt(0) == '/'? "" : "/") + servlet;
    Request req = new Request(path, config);

    // Set the HTTP method
    req.setHTTPMethod(this.method);

    // Setup parameters
    for(Iterator<Parameter> it = params.iterator(); it.hasNext(); ) {
      Parameter param = it.next();
      req.addParameter(param.getName(), param.getValue());

    }

    // Fetch response
    req.send();
    String resp = req.getResponseAsString();
    resp = resp.replaceAll("<\\?xml.*?\\?>", "");
    out.write(resp.getBytes("UTF-8"));
  }
}
