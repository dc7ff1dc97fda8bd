package com.obvavik.external.process.config;

/**
 * Nested &lt;include name=".."/&gt; or &lt;exclude name=".."/&gt; element: one pattern.
 */
public final class IncludeExclude {

  private final boolean include;

  private String name = null;

  private IncludeExclude(boolean inc) {
    this.include = inc;
  }

  /**
   * @return a new include element
   */
  public static IncludeExclude createInclude() {
    return new IncludeExclude(true);
  }

  /**
   * @return a new exclude element
   */
  public static IncludeExclude createExclude() {
    return new IncludeExclude(false);
  }

  /**
   * @return true for an include, false for an exclude
   */
  public boolean isInclude() {
    return this.include;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String n) {
    this.name = n;
  }
}
