package com.obvavik.external.ant;

/**
 * Nested element &lt;parameter name=".." value=".."/&gt; of the tasks.
 */
public class Parameter {

  private String name = null;
  private String value = null;

  public String getName() {
    return this.name;
  }

  public void setName(String n) {
    this.name = n;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String v) {
    this.value = v;
  }
}
