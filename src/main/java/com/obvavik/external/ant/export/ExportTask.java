package com.obvavik.external.ant.export;

import com.obvavik.external.Export;
import com.obvavik.external.ant.MiniAntLogger;
import com.obvavik.external.utils.ANTUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An Ant task used to export files from ObvaVik.
 */
public final class ExportTask extends Task {

  private String src = null;

  private String group = null;

  private String dest = null;

  private String srcuris = null;

  private String context = null;

  private String includes= null;

  private String excludes = null;

  private String config = null;

  private boolean failOnError = true;

  private boolean metadataOnly = false;

  private boolean imageMetadataOnly = false;

  private boolean loadImages = true;

  private boolean loadAlternates = true;

  private String compareVersion = null;

  private String versionName = null;

  private Filter filter = null;
  private int forward = 0; // forward xref depth given as an attribute
  private XRefs xrefs = null;

  /**
   * Creates a new ExportTask.
   */
  public ExportTask() {
    // Default config id. setConfig with null or an empty string resets it to null, not back to
    // "default".
    this.config = "default";
  }

  /**
   * @param compare   A group to compare to
   */
  public void setCompareTo(String compare) {
    this.compareVersion = compare;
  }

  /**
   * @param release   The version name
   */
  public void setVersion(String release) {
    // An empty version attribute counts as unset.
    this.versionName = (release == null || release.isEmpty())? null : release;
  }

  /**
   * @param load  Whether to load the images
   */
  public void setLoadImages (boolean load) {
    this.loadImages = load;
  }

  /**
   * @param load  Whether to load the images
   */
  public void setResolveImages (boolean load) {
    // Alias for setLoadImages. Both write the same flag, so the last attribute Ant applies wins.
    this.loadImages = load;
  }

  /**
   * @param load  Whether to load the alternates
   */
  public void setLoadAlternates(boolean load) {
    this.loadAlternates = load;
  }

  /**
   * @param depth  The forward xref depth
   */
  public void setXRefDepth (int depth) {
    this.forward = depth;
  }

  /**
   * Creates a new xrefs element for this task.
   *
   * @return the XRef instance.
   */
  public XRefs createXRefs() {
    // Each nested xrefs element replaces the previous one, so only the last one counts.
    this.xrefs = new XRefs();
    return this.xrefs;
  }

  /**
   * Create a new filter element for this task.
   *
   * @return the Filter instance.
   */
  public Filter createFilter() {
    // Each nested filter element replaces the previous one, so only the last one counts.
    this.filter = new Filter();
    return this.filter;
  }

  /**
   * @param fail  If this task should fail if the external plugin has failures.
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * @param cfg   Id of the config to use.
   */
  public void setConfig(String cfg) {
    this.config = (cfg == null || cfg.isEmpty())? null : cfg;
  }

  /**
   * @param ctxt  Context document, if using src uris
   */
  public void setContext(String ctxt) {
    this.context = (ctxt == null || ctxt.isEmpty())? null : ctxt;
  }

  /**
   * @param destination   Where to export to
   */
  public void setDest(String destination) {
    this.dest = (destination == null || destination.isEmpty())? null : destination;
  }

  /**
   * @param exc   File patterns to exclude.
   */
  public void setExcludes(String exc) {
    this.excludes = (exc == null || exc.isEmpty())? null : exc;
  }

  /**
   * @param inc   File patterns to export.
   */
  public void setIncludes(String inc) {
    this.includes = (inc == null || inc.isEmpty())? null : inc;
  }

  /**
   * @param metadataonly  If only metadata should be exported.
   */
  public void setMetadataOnly(boolean metadataonly) {
    this.metadataOnly = metadataonly;
  }

  /**
   * @param imagemetadataonly   If the export should keep only metadata files (ignore images)
   */
  public void setImageMetadataOnly(boolean imagemetadataonly) {
    this.imageMetadataOnly = imagemetadataonly;
  }

  /**
   * @param source    Source directory to export from.
   */
  public void setSrc(String source) {
    this.src = (source == null || source.isEmpty())? null : source;
  }

  /**
   * @param srcURIs   URIs to export from.
   */
  public void setSrcuris(String srcURIs) {
    this.srcuris = (srcURIs == null || srcURIs.isEmpty())? null : srcURIs;
  }

  /**
   * @param group   The group name we're exporting from.
   */
  public void setGroup(String group) {
    this.group = group;
  }

  @Override
  public void execute() throws BuildException {

    // Exactly one of src or srcuris is required, and srcuris also needs a context document.
    if (this.src == null && this.srcuris == null)
      throw new BuildException("One of src or srcuris must be specified");

    if (this.src != null && this.srcuris != null)
      throw new BuildException("Only one of src or srcuris can be specified");

    if (this.srcuris != null && this.context == null)
      throw new BuildException("Context must be specified if srcuris is used");

    // A depth of 0 means unset. The rule only rejects a nonzero xrefdepth attribute combined with
    // a nonzero forward on the element.
    if (this.forward != 0 && this.xrefs != null && this.xrefs.getForward() != 0)
      throw new BuildException("XRefs forward depth cannot be specified twice as an attribute and as an inner element");

    // A filter with indexcomplete needs the group attribute.
    if (this.filter != null && this.filter.getIndexComplete() && this.group == null)
      throw new BuildException("Group must be specified if indexcomplete is used");

    Export export = new Export();
    export.setLogger(MiniAntLogger.newInstance(this));
    export.setSource(this.src);
    export.setSourceURIs(this.srcuris);
    export.setContext(this.context);
    export.setDestination(this.dest);
    export.setIncludesExcludes(this.includes, this.excludes);
    export.setMetadataOnly(this.metadataOnly, this.imageMetadataOnly);
    export.setLoadDetails(this.loadImages, this.loadAlternates);
    export.setFailOnError(this.failOnError);
    export.setCompare(this.compareVersion);
    export.setGroup(this.group);
    export.setRelease(this.versionName);

    if (this.filter != null) {
      export.setFiltering(this.filter.getWith(), this.filter.getWithout(), this.filter.getSince(), this.filter.getIndexComplete());
    }

    if (this.xrefs != null) {
      export.setXRefDepths(this.xrefs.getForward(), this.xrefs.getReverse());
      export.setXRefTypes(this.xrefs.getTypes());
    }

    // This runs after the xrefs block, so a positive attribute depth is the last value given to
    // Export. Zero and negative values are ignored here.
    if (this.forward > 0){
      export.setXRefDepths(this.forward, this.xrefs == null ? 0 : this.xrefs.getReverse());
    }

    // Any Throwable, including Errors, is rethrown as a BuildException that keeps the cause.
    try {
      export.export(ANTUtils.buildConfig(getProject(), this.config));
    } catch (Throwable e) {
      throw new BuildException("Failed to export: " + e.getMessage(), e);
    }
  }
}
