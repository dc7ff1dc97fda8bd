/*
 * Turns Ant attributes and nested elements into a configured Process run. execute first checks the
 * required values and fails the build before any processing. It then resolves file paths against
 * the project base directory, builds the Process from these fields and runs it, turning any
 * ObvavikException into a BuildException. Each create method replaces the element it stores, so
 * only the last nested element of each kind takes effect. The config name links this task to the
 * properties written under "ps.config.<config>." and is read only for the images site prefix.
 */
package com.obvavik.external.ant;

import com.obvavik.external.ObvavikException;
import com.obvavik.external.process.NumberingConfig;
import com.obvavik.external.process.config.ErrorHandling;
import com.obvavik.external.process.config.Images;
import com.obvavik.external.process.config.ManifestDocument;
import com.obvavik.external.process.config.Numbering;
import com.obvavik.external.process.config.Strip;
import com.obvavik.external.process.config.XRefsTransclude;
import com.obvavik.external.process.config.XSLTTransformation;
import com.obvavik.external.utils.MiniLogFacade;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public final class ProcessTask extends Task {

  private String src = null;
  private String dest = null;
  /**
   * When true, execute builds its own full Strip, and a nested strip element is not allowed.
   */
  private boolean stripmetadata = false;
  private boolean generatetoc = false;
  /**
   * Selects which "ps.config." property set is read. With "default", the site prefix comes from
   * ps.config.default.site.prefix.
   */
  private String config = "default";
  private boolean failOnError = true;
  private boolean processed = true;
  private boolean convertmarkdown = true;
  private boolean preservesrc = false;
  private ManifestDocument manifestDoc = null;
  private XSLTTransformation pretransform = null;
  private XRefsTransclude xrefs = null;
  private Numbering number = null;
  private Images images = null;
  private Strip strip = null;
  private XSLTTransformation posttransform = null;
  private ErrorHandling error = null;

  public ProcessTask() {
    super();
  }

  /**
   * A second manifestDoc element overwrites the first rather than adding to it.
   */
  public ManifestDocument createManifestDoc() {
    this.manifestDoc = new ManifestDocument();
    return this.manifestDoc;
  }

  public void setStripmetadata(boolean stripmetad) {
    this.stripmetadata = stripmetad;
  }

  public Numbering createNumber() {
    this.number = new Numbering();
    return this.number;
  }

  public void setConvertMarkdown(boolean convert) {
    this.convertmarkdown = convert;
  }

  public void setGenerateTOC(boolean generate) {
    this.generatetoc = generate;
  }

  public XRefsTransclude createXRefs() {
    this.xrefs = new XRefsTransclude();
    return this.xrefs;
  }

  public XSLTTransformation createPreTransform() {
    this.pretransform = new XSLTTransformation();
    return this.pretransform;
  }

  public XSLTTransformation createPostTransform() {
    this.posttransform = new XSLTTransformation();
    return this.posttransform;
  }

  public Images createImages() {
    this.images = new Images();
    return this.images;
  }

  public ErrorHandling createError() {
    this.error = new ErrorHandling();
    return this.error;
  }

  public Strip createStrip() {
    this.strip = new Strip();
    return this.strip;
  }

  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  public void setProcessed(boolean processed) {
    this.processed = processed;
  }

  public void setPreserveSrc(boolean preserve) {
    this.preservesrc = preserve;
  }

  public void setConfig(String cfg) {
    this.config  = cfg;
  }

  public void setDest(String destination) {
    this.dest = destination;
  }

  public void setSrc(String source) {
    this.src = source;
  }

  @Override
  public void execute() throws BuildException {
    // Src may be a file or a folder. It is tried as given, then relative to the base directory.
    if (this.src == null) throw new BuildException("Src must be specified");
    File source = new File(this.src);
    if (!source.exists()) {
      source = new File(this.getProject().getBaseDir(), this.src);
    }
    if (!source.exists())
      throw new BuildException("Invalid src location "+this.src);
    if (this.dest == null) throw new BuildException("Dest must be specified");
    File destination = new File(this.dest);
    // mkdirs also creates missing parents. The exists check below decides success rather than the
    // mkdirs return value.
    if (!destination.exists()) destination.mkdirs();
    if (!destination.exists())
      throw new BuildException("Failed to create destination folder " + this.dest);
    // Catches a dest that already exists as a plain file.
    if (!destination.isDirectory())
      throw new BuildException("Invalid destination folder " + this.dest);
    // These checks run after dest has been created, so a failure here can leave a newly created
    // destination folder behind.
    if (this.manifestDoc != null) {
      if (this.manifestDoc.getFilename() == null)
        throw new BuildException("Filename must be specified for manifest doc");
    }
    if (this.xrefs != null) {
      if (this.xrefs.getTypes() == null)
        throw new BuildException("XTypes must be specified for xrefs");
    }
    if (this.pretransform != null) {
      if (this.pretransform.getXSLT() == null)
        throw new BuildException("XSLT must be specified for pre transform");
    }
    if (this.posttransform != null) {
      if (this.posttransform.getXSLT() == null)
        throw new BuildException("XSLT must be specified for post transform");
    }
    // Mutually exclusive because stripmetadata replaces the nested strip further down.
    if (this.strip != null && this.stripmetadata) {
      throw new BuildException("Strip cannot be used with stripmetadata attribute");
    }
    if (this.number != null) {
      if (this.number.getNumberConfig() == null)
        throw new BuildException("Number config must be specified for number");
    }
    if (this.images != null) {
      // Only the "uriid" source needs a location; other src values pass without one.
      if ("uriid".equals(this.images.getSrc()) &&
          this.images.getLocation() == null)
        throw new BuildException("Location must be specified if images uses 'uriid' as src");
    }
    if (this.images != null) {
      // Ant returns null when no property is set under that name, and the images element then gets
      // a null site prefix.
      this.images.setSitePrefix(this.getProject().getProperty("ps.config."+this.config+".site.prefix"));
    }

    com.obvavik.external.process.Process process = new com.obvavik.external.process.Process();
    // One logger instance is shared by the Process and by the numbering and image matchers built
    // below.
    MiniLogFacade logger = MiniAntLogger.newInstance(this);
    process.setLogger(logger);
    process.setPreserveSrc(this.preservesrc);
    process.setSrc(source);
    process.setDest(destination);
    process.setGenerateTOC(this.generatetoc);
    process.setFailOnError(this.failOnError);
    process.setProcessed(this.processed);
    process.setConvertMarkdown(this.convertmarkdown);
    process.setManifestDoc(this.manifestDoc);
    // XSLT paths are resolved against the base directory first and then as given, the reverse of
    // the src lookup. The absolute path is written back into the element so the Process does not
    // depend on the working directory.
    if (this.pretransform != null) {
      // Try relative to base directory
      File xslt = new File(this.getProject().getBaseDir(), this.pretransform.getXSLT());
      if (xslt.exists() && xslt.isFile()) {
        this.pretransform.setXSLT(xslt.getAbsolutePath());
      } else {
        // Try relative to current directory
        xslt = new File(this.pretransform.getXSLT());
        if (xslt.exists() && xslt.isFile()) {
          this.pretransform.setXSLT(xslt.getAbsolutePath());
        } else {
          // Invalid
          throw new BuildException("Invalid XSLT script for pre transform: "+this.pretransform.getXSLT());
        }
      }
      process.setPreTransform(this.pretransform);
    }
    process.setXrefs(this.xrefs);
    if (this.number != null) {
      // Uses the same base-directory-first order, but the file is not checked for existence here.
      // Any ObvavikException from loading becomes a BuildException.
      File f = new File(this.getProject().getBaseDir(), this.number.getNumberConfig());
      if (!f.exists()) {
        f = new File(this.number.getNumberConfig());
      }
      try {
        process.setNumberingConfig(NumberingConfig.loadNumberingConfigFile(f));
      } catch (ObvavikException e) {
        throw new BuildException(e.getMessage(), e);
      }
      process.setNumberingMatcher(this.number.buildMatcher(logger));
    }
    if (this.images != null) {
      process.setImages(this.images);
      process.setImageMatcher(this.images.buildMatcher(logger));
    }
    process.setError(this.error);
    // With stripmetadata="true", all document info, all fragment info and the manifest are
    // stripped.
    if (this.stripmetadata) {
      Strip s = new Strip();
      s.setDocumentInfo("all");
      s.setFragmentInfo("all");
      s.setManifest(true);
      process.setStrip(s);
    } else {
      process.setStrip(this.strip);
    }
    // Same two-step lookup as the pre transform. An unresolvable path fails the build before
    // processing starts.
    if (this.posttransform != null) {
      // Try relative to base directory
      File xslt = new File(this.getProject().getBaseDir(), this.posttransform.getXSLT());
      if (xslt.exists() && xslt.isFile()) {
        this.posttransform.setXSLT(xslt.getAbsolutePath());
      } else {
        // Try relative to current directory
        xslt = new File(this.posttransform.getXSLT());
        if (xslt.exists() && xslt.isFile()) {
          this.posttransform.setXSLT(xslt.getAbsolutePath());
        } else {
          // Invalid
          throw new BuildException("Invalid XSLT script for post transform: "+this.posttransform.getXSLT());
        }
      }
      process.setPostTransform(this.posttransform);
    }
    try {
      // Errors from the run are rethrown with the same message and cause.
      process.process();
    } catch (ObvavikException ex) {
      throw new BuildException(ex.getMessage(), ex);
    }
  }
}
