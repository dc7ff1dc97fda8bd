package com.obvavik.external.utils;

/**
 * A file, document or folder listed by the server, as read from its "uri" elements.
 */
public class URIObject {

  private String type = null;
  private String decodedpath = null;
  private String path = null;
  private String id = null;
  private String labels = null;
  private String docid = null;
  private String title = null;
  private String behavior = null;
  private String relativepath = null;
  private final StringBuilder xrefs = new StringBuilder();

  public String getType() {
    return this.type;
  }

  public void setType(String t) {
    this.type = t;
  }

  public String getDecodedPath() {
    return this.decodedpath;
  }

  public void setDecodedpath(String dp) {
    this.decodedpath = dp;
  }

  public String getPath() {
    return this.path;
  }

  public void setPath(String p) {
    this.path = p;
  }

  public String getId() {
    return this.id;
  }

  public void setId(String i) {
    this.id = i;
  }

  public String getLabels() {
    return this.labels;
  }

  public void setLabels(String l) {
    this.labels = l;
  }

  public String getDocid() {
    return this.docid;
  }

  public void setDocid(String d) {
    this.docid = d;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String t) {
    this.title = t;
  }

  public String getBehavior() {
    return this.behavior;
  }

  public void setBehavior(String b) {
    this.behavior = b;
  }

  /**
   * @return the path relative to the crawled folder, null when none was set
   */
  public String getRelativepath() {
    return this.relativepath;
  }

  public void setRelativepath(String rp) {
    this.relativepath = rp;
  }

  /**
   * @param xml an xref element, kept as given
   */
  public void appendXRef(String xml) {
    this.xrefs.append(xml);
  }

  /**
   * @param xml a reverse xref element, kept as given
   */
  public void appendReverseXRef(String xml) {
    this.xrefs.append(xml);
  }

  /**
   * @return true if the type is "folder"
   */
  public boolean isFolder() {
    return "folder".equals(this.type);
  }

  /**
   * @return the decoded path's file extension in lower case, null for a folder or no extension
   */
  public String getFormat() {
    if (isFolder() || this.decodedpath == null) return null;
    String name = this.decodedpath.substring(this.decodedpath.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot == -1 ? null : name.substring(dot + 1).toLowerCase();
  }

  /**
   * @return one "uri" element with the fields as child elements, and the kept xrefs
   */
  public String toXML() {
    StringBuilder xml = new StringBuilder("<uri>");
    element(xml, "id", this.id);
    element(xml, "type", this.type);
    element(xml, "decodedpath", this.decodedpath);
    element(xml, "path", this.path);
    element(xml, "relativepath", this.relativepath);
    element(xml, "labels", this.labels);
    element(xml, "docid", this.docid);
    element(xml, "title", this.title);
    element(xml, "behavior", this.behavior);
    return xml.append(this.xrefs).append("</uri>").toString();
  }

  private static void element(StringBuilder xml, String name, String value) {
    if (value != null) xml.append('<').append(name).append('>').append(XMLUtils.escape(value)).append("</").append(name).append('>');
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof URIObject)) return false;
    String other = ((URIObject) o).decodedpath;
    return this.decodedpath == null ? other == null : this.decodedpath.equals(other);
  }

  @Override
  public int hashCode() {
    return this.decodedpath == null ? 0 : this.decodedpath.hashCode();
  }
}
