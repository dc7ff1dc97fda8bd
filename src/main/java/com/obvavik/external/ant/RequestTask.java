package com.obvavik.external.ant;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.Request;
import com.obvavik.external.utils.ANTUtils;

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
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Sends requests to ObvaVik servlets and writes the responses
 * to an output file.
 *
 */
public class RequestTask extends Task {

  /**
   * holds filesets
   */
  private final List<FileSet> filesets = new ArrayList<FileSet>();

  /**
   * Path
   */
  private String path;

  /**
   * Output
   */
  private String output;

  /**
   * HTTP method
   */
  private String method;

  /**
   * polling interval
   */
  private long pollingIntervalMs = 2000;

  /**
   * whether to always stop build process if something fails
   */
  private boolean failOnError = true;

  /**
   * config name
   */
  private String config = "default";

  /**
   * follow redirects
   */
  private boolean followRedirects = true;

  /**
   * Define list
   */
  private List<Parameter> parameters = new ArrayList<Parameter>();

  public RequestTask(){ super(); }

  /**
   * Creates Parameter
   * @return Raw parameters
   */
  public Parameter createParameter() {
    // Each nested parameter element adds one entry. Ant fills in its attributes after this
    // returns.
    Parameter param = new Parameter();
    this.parameters.add(param);
    return param;
  }

  public void setPath(String p) { this.path = p; }

  public void setOutput(String o) { this.output = o; }

  public void setFailOnError(boolean fail) { this.failOnError = fail; }

  public void addFileset(FileSet set) { this.filesets.add(set); }

  public void setMethod(String m) { this.method = m; }

  public void setConfig(String cfg) { this.config = cfg; }

  public void setFollowRedirects(boolean follow) { this.followRedirects = follow; }

  public void setPollingInterval(long pollingInterval){ this.pollingIntervalMs = pollingInterval; }

  /**
   * Executes the request(s) and writes the responses to the output file.
   */
  @Override
  public void execute() throws BuildException {
    // A fileset can stand in for path because each request file may name its own path. A file
    // without one falls back to this path in runRequest.
    if (this.path == null && filesets.isEmpty()) {
      error("Servlet must be specified unless using <fileset>.", null);
      return;
    }

    if (this.output == null) {
      error("Please specify a file output to write the response data.", null);
      return;
    }

    // Method names must match exactly, so "get" is rejected. error() only logs when failOnError is
    // false, so each check returns explicitly.
    if (this.method == null) this.method = "GET";
    if (!this.method.equals("GET") && !this.method.equals("POST") && !this.method.equals("PATCH")&& !this.method.equals("PUT") && !this.method.equals("DELETE")) {
      error("The accepted HTTP method are GET, POST, PATCH, PUT and DELETE.", null);
      return;
    }

    ExternalConfig psconfig = ANTUtils.buildConfig(super.getProject(), this.config);

    try {
      File foutput = new File(this.output);
      // The output file is created or truncated before any request is sent, so it exists even if
      // every request fails.
      FileOutputStream fout = new FileOutputStream(foutput);
      this.log("Storing request response as " + foutput.getAbsolutePath(), Project.MSG_VERBOSE);

      try {
        // check if there are parameter files to run
        if (!this.filesets.isEmpty()) {
          String logMessage = "Generating requests from the following files\n";
          // In fileset mode every response is wrapped in one responses root, so the output stays a
          // single XML document.
          fout.write("<responses>\n".getBytes("UTF-8"));
          int nbfiles = 0;

          for (int i = 0; i < this.filesets.size(); i++) {
            FileSet fs = this.filesets.get(i);
            DirectoryScanner ds = fs.getDirectoryScanner(super.getProject());

            File dir = fs.getDir(super.getProject());
            String[] files = ds.getIncludedFiles();

            for (int j = 0; j < files.length; j++) {
              String file = files[j];
              File f = new File(dir, file);

              if (f.exists()) {
                String filepath = f.getParentFile().getName() + "/" + f.getName();
                logMessage += filepath;

                // log message
                nbfiles++;
                // A line break is added after every 50 files. For example, the 50th name ends the
                // line and the counter restarts at 0.
                if (nbfiles == 50) {
                  logMessage += "\n";
                  nbfiles = 0;
                } else {
                  logMessage += ", ";
                }

                // parse request file
                RequestFileReader reader;
                try {
                  // A request file that fails to parse is logged and skipped, so the rest still
                  // run.
                  reader = RequestFileReader.parse(f);
                } catch (Exception e) {
                  log("Failed to load request from file " + filepath + " " + e.getMessage());
                  continue;
                }

                OutputStream out = fout;
                // A request file with its own output gets the raw response in that file. Otherwise
                // the response is wrapped in a response element, and its XML declaration is
                // stripped because it cannot appear mid-document.
                boolean ownOutput = reader.getOutput() != null;
                if (ownOutput) {
                  out = new FileOutputStream(reader.getOutput());
                } else {
                  out.write(("<response filepath=\"" + filepath + "\">\n").getBytes("UTF-8"));
                }
                try {
                  runRequest(out, reader.getPath(), reader.getMethod(), reader.getParams(), psconfig, !ownOutput);
                } catch (ObvavikException pe) {
                  log("Failed to run request from file " + filepath + " " + pe.getMessage() + ", see output for details");
                  String resp = pe.getResponse();
                  // Only the first declaration in the error body is removed.
                  if (resp != null) out.write(resp.replaceFirst("<\\?xml.*?\\?>", "").getBytes("UTF-8"));

                } catch (Exception ex) {
                  log("Failed to run request from file " + filepath + " " + ex.getMessage());

                } finally {
                  // The shared stream always gets its closing tag, even after a failed request, so
                  // the wrapper stays balanced.
                  if (ownOutput) out.close();
                  else fout.write("</response>\n".getBytes("UTF-8"));
                }
              }
            }
          }

          // show log
          if (logMessage.endsWith(", ")) logMessage = logMessage.substring(0, logMessage.length() - 2) + "\n";
          log(logMessage);

          fout.write("</responses>".getBytes("UTF-8"));

          // Returning here means the task-level path and nested parameters are never sent when
          // filesets are given.
          return;
        }

        try {
          // A null method falls back to the task method. The declaration is kept because the
          // response is the whole file.
          runRequest(fout, this.path, null, this.parameters, psconfig, false);
        } catch (ObvavikException pe) {
          String resp = pe.getResponse();
          if (resp != null) {
            resp = resp.replaceAll("<\\?xml.*?\\?>", "");
            fout.write(resp.getBytes("UTF-8"));
          }
          // error() runs after the server's error body is written, so the output file holds the
          // details.
          error(pe.getMessage() + ", see output for details", null);

        }

      } finally {
        // The output is closed on every path, including when error() throws.
        fout.close();
      }

    } catch (Exception ex) {
      // This also catches the BuildException thrown by error() above, which is then reported again
      // with this prefix.
      error("Error executing PSRequest: " + ex.getMessage(), ex);
    }

  }

  /**
   * Runs a request and outputs the result to the specified outputstream.
   *
   * @param out  the output stream to write the result to
   * @param path the path to the Obvavik servlet
   * @param method the HTTP method to use
   * @param params list for parameters
   * @param psconfig the obvavik config to use
   * @param stripXMLDecl if true the XML declaration is stripped off the response.
   *
   * @throws ObvavikException If anything goes wrong
   * @throws UnsupportedEncodingException If UTF-8 is not supported
   * @throws IOException If writing the response fails
   */
  private void runRequest(OutputStream out, String path, String method, List<Parameter> params, ExternalConfig psconfig, boolean stripXMLDecl) throws ObvavikException, UnsupportedEncodingException, IOException {
    // Values read from a request file override the task-level path and method. A null value falls
    // back to the task setting.
    Request req = new Request(path != null ? path : this.path, psconfig);
    req.setFollowRedirects(this.followRedirects);
    req.setHTTPMethod(method == null ? this.method : method);
    req.setThreadHandlingDetails(this.pollingIntervalMs, null);

    Iterator<Parameter> it = params.iterator();
    while (it.hasNext()) {
      Parameter param = it.next();
      req.addParameter(param.getName(), param.getValue());
    }

    req.send();

    // The finally block stores the session ID as the project property ps.config.<name>.jsessionid,
    // even when writing the response fails.
    try {
      // XML doc get stripped of XML declaration
      if (stripXMLDecl) {
        String resp = req.getResponseAsString();
        // The non-greedy match ends at the first "?>". Because "." does not match line breaks, a
        // declaration spanning lines is left in place.
        resp = resp.replaceAll("<\\?xml.*?\\?>", "");
        out.write(resp.getBytes("UTF-8"));
      } else
        out.write(req.getResponse());

    } finally {
      // check if need to set new the jsessionid
      if (psconfig.getJSessionID() != null && psconfig.getName() != null)
        super.getProject().setProperty("ps.config." + psconfig.getName() + ".jsessionid", psconfig.getJSessionID());
    }
  }

  /**
   * @param msg the message to display.
   * @param t   a throwable representing the exception if one is available.
   */
  private void error(String msg, Throwable t) {
    // The stack trace is printed whenever a throwable is given, whatever failOnError is set to.
    if (t != null) t.printStackTrace();
    // When failOnError is false this only logs, and the caller must return itself.
    if (this.failOnError) throw new BuildException(msg, t);
    else this.log(msg, t, Project.MSG_ERR);
  }

}
