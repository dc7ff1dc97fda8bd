/*
 * Holds the numbering file's name and the patterns choosing which documents it applies to.
 * Patterns come from the comma-separated includes and excludes attributes and from nested elements
 * made by createInclude and createExclude; buildMatcher merges both kinds into one matcher.
 */
package com.obvavik.external.process.config;

import com.obvavik.external.utils.IncludesExcludesMatcher;
import com.obvavik.external.utils.MiniLogFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Heading numbering: the numbering file and the documents it applies to.
 */
public final class Numbering {

  /**
   * The nested elements are stored as returned, so a name set on them after creation still reaches
   * buildMatcher.
   */
  private List<IncludeExclude> includeExcludes = new ArrayList<>();

  private String numberConfig = null;
  private String includes = null;
  private String excludes = null;

  public IncludeExclude createInclude() {
    IncludeExclude inc = IncludeExclude.createInclude();
    this.includeExcludes.add(inc);
    return inc;
  }

  public IncludeExclude createExclude() {
    IncludeExclude exc = IncludeExclude.createExclude();
    this.includeExcludes.add(exc);
    return exc;
  }

  public String getNumberConfig() {
    return this.numberConfig;
  }

  public void setNumberConfig(String config) {
    this.numberConfig = config;
  }

  public void setIncludes(String inc) {
    this.includes = inc;
  }

  public void setExcludes(String exc) {
    this.excludes = exc;
  }

  /**
   * @return the matcher of the attribute patterns (split on commas) and the nested elements, null
   *         when there is none
   */
  public IncludesExcludesMatcher buildMatcher(MiniLogFacade logger) {
    // A space only draws a warning; the patterns are still used as given.
    if ((this.includes != null && this.includes.indexOf(' ') != -1) || (this.excludes != null && this.excludes.indexOf(' ') != -1)) {
      logger.warn("number includes or excludes contains a space character, this is deprecated as space will be used as file separator. Please use embedded <include> or <exclude> element instead");
    }
    IncludesExcludesMatcher matcher = new IncludesExcludesMatcher();
    if (this.includes != null) {
      // Split without trimming: "a.xml, b.xml" yields " b.xml", leading space kept.
      matcher.addIncludePatterns(this.includes.split(","));
    }
    if (this.excludes != null) {
      matcher.addExcludePatterns(this.excludes.split(","));
    }
    for (IncludeExclude ie : this.includeExcludes) {
      if (ie.isInclude()) {
        matcher.addIncludePattern(ie.getName());
      } else {
        matcher.addExcludePattern(ie.getName());
      }
    }
    // With no pattern from attributes or elements, null is returned rather than an empty matcher.
    if (!matcher.hasPatterns())
      return null;
    return matcher;
  }
}
