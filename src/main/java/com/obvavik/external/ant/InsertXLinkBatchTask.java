/*
 * Runs as an Ant task that gathers XLink XML files from nested filesets, sends them in one batch
 * through InsertXLinkBatch and saves the reply to a file. Setters filled from task attributes hold
 * the three broadcast flags and the output path. execute reads them once it has checked that at
 * least one fileset and an output path are given. Each file is parsed and kept only if its root
 * element is named xlink, then turned back into text by xmlToString and added to the batch before
 * the single response is requested and written as UTF-8.
 */
package com.obvavik.external.ant;

import com.obvavik.external.InsertXLinkBatch;
import com.obvavik.external.ObvavikException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This is an ANT task exposing the ObvaVik XLink batch insertion.
 * 
 * @see InsertXLinkBatch
 *
 */
public class InsertXLinkBatchTask extends ObvavikTask {
  
  /**
   * Filled by addFileset with one entry per nested fileset element; execute rejects an empty list
   * before any batch is built.
   */
  private final ArrayList<FileSet> filesets = new ArrayList<FileSet>();

  /**
   * Passed unchanged to the InsertXLinkBatch constructor together with the two flags below; each
   * stays false unless its setter is called.
   */
  private boolean broadcast;
  private boolean broadcast_all;
  private boolean broadcast_approvers;
  /**
   * Output file path that receives the response on success and the error response carried by an
   * ObvavikException on failure.
   */
  private String output;

  /**
   * Data is sent over from a file set.
   * 
   * @param set  the file set referring to entire directory of files.
   */
  public void addFileset(FileSet set) {
    filesets.add(set);
  }
  
  public void setBroadcast(boolean _broadcast) {
    this.broadcast = _broadcast;
  }
  
  public void setBroadcastAll(boolean _broadcast_all) {
    this.broadcast_all = _broadcast_all;
  }
  
  public void setBroadcastApprovers(boolean _broadcast_approvers) {
    this.broadcast_approvers = _broadcast_approvers;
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
    try {
      // The batch is created before scanning so that every accepted file can be appended to it in
      // turn.
      InsertXLinkBatch ixb = new InsertXLinkBatch(this.getExternalConfig(), broadcast, broadcast_all, broadcast_approvers);
      
      // Read all Xlink files from fileset 
      String files_sent = "";
      for (int i=0; i<this.filesets.size(); i++) {
        FileSet fs = this.filesets.get(i);
        // get list of files
        DirectoryScanner ds = fs.getDirectoryScanner(this.getProject());
        String[] files = ds.getIncludedFiles();
        for (int j=0; j<files.length; j++) {
          String f = files[j];
          File file = new File(ds.getBasedir(), f);
          // A new factory and builder are made for every file, and a parse failure on any file
          // ends the whole task through the generic catch below.
          DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
          // do not resolve external entities
          docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
          Document doc = docBuilder.parse(file);
          // The root name test ignores case, so a root named XLink or XLINK is accepted, while
          // xlinks or a prefixed name such as x:xlink is not.
          if (doc.getDocumentElement().getNodeName().equalsIgnoreCase("xlink")) {
            String xmlString = xmlToString(doc);
            ixb.addXlink(xmlString);
            // Names are joined with a comma only after the first one, so files a.xml and b.xml are
            // logged as a.xml, b.xml.
            if (!files_sent.isEmpty())
              files_sent += ", ";
            files_sent += f;
          } else {
            // Rejected files are skipped with a log line rather than failing the build.
            this.log("WARNING: The file " + file + " is not an XLink element, file will be ignored.");
          }
        }
      }
      // The list names the files added to the batch and is logged before getResponse sends them.
      this.log("The following files have been sent: " + files_sent);
      
      // Send to ObvaVik
      String resp = ixb.getResponse();
      // Write response
      FileOutputStream fout = new FileOutputStream(output);
      try {
        fout.write(resp.getBytes("UTF-8"));
      } finally {
        fout.close();
      }
    } catch (ObvavikException e) {
      try {
        FileOutputStream fout = new FileOutputStream(output);
        // The error body is saved to the output so that it can be inspected even though the build
        // then fails.
        fout.write(e.getResponse().getBytes("UTF-8"));
        fout.close();        
      } catch (IOException ioe) {
        // A write failure is only logged so that the ObvaVik error is the one reported.
        this.log("Failed to write response to output: " + ioe.getMessage());
      }
      throw new BuildException("Error executing InsertXLinkBatch: "+e.getMessage());
    } catch (Exception e) {
      // Any other failure, including a BuildException thrown by xmlToString, prints its stack
      // trace to standard output and is rethrown with its message.
      e.printStackTrace(System.out);
      throw new BuildException("Error executing InsertXLinkBatch: "+e.getMessage());
    }
  }

  /**
   * Serializes a DOM node to a string with a default identity Transformer from the JAXP factory;
   * setup or transform errors print a stack trace and fall through to a BuildException, so null is
   * never returned.
   */
  public static String xmlToString(Node node) {
    try {
      Source source = new DOMSource(node);
      StringWriter stringWriter = new StringWriter();
      Result result = new StreamResult(stringWriter);
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer();
      transformer.transform(source, result);
      return stringWriter.getBuffer().toString();
    } catch (TransformerConfigurationException e) {
      e.printStackTrace(System.out);
    } catch (TransformerException e) {
      e.printStackTrace(System.out);
    }
    throw new BuildException("Error when transforming the file to String XML.");
  }

}
