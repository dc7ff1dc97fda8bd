/*
 * Holds the image path settings and turns include and exclude patterns into a matcher. Patterns
 * come from two sources: comma-separated strings given through setIncludes and setExcludes, and
 * IncludeExclude entries created by createInclude and createExclude. buildMatcher merges both
 * sources and returns null when the matcher reports no patterns. setSrc accepts only four strategy
 * values.
 */
package com.obvavik.external.process.config;

import com.obvavik.external.utils.IncludesExcludesMatcher;
import com.obvavik.external.utils.MiniLogFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Image paths configuration; the src attribute specifies the image replacement strategy <br/>
 * - replace by path based on UriID <br/>
 * - replace by path based on UriID with folder per uriid <br/>
 * - replace by permanent urls <br/>
 * - only change the folder of the image file that is detected.
 */
public final class Images {

  /**
   * Include and exclude entries kept in creation order; buildMatcher reads each name only when it
   * runs.
   */
  private List<IncludeExclude> includeExcludes = new ArrayList<>();

  private String includes = null;
  private String excludes = null;

  /**
   * Image replacement strategy: uriid, uriidfolders, permalink or location.
   */
  private String src = null;
  private String location = null;
  private String sitePrefix = null;

  /**
   * The entry is added to the list before it is returned, so the caller only has to configure it.
   */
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

  public String getLocation() {
    return this.location;
  }

  public String getSrc() {
    return this.src;
  }

  public String getSitePrefix() {
    return this.sitePrefix;
  }

  public void setSitePrefix(String siteprefix) {
    this.sitePrefix = siteprefix;
  }

  public void setLocation(String loc) {
    this.location = loc;
  }

  public void setSrc(String s) {
    // A null value also throws, because equals on a literal returns false for null.
    if (!"uriid".equals(s) && !"uriidfolders".equals(s) && !"permalink".equals(s) && !"location".equals(s))
      throw new IllegalArgumentException("Invalid src attribute on images: only"
          + " uriid, permalink and location are allowed");
    this.src = s;
  }

  public void setExcludes(String exc) {
    this.excludes = exc;
  }

  public void setIncludes(String inc) {
    this.includes = inc;
  }

  public IncludesExcludesMatcher buildMatcher(MiniLogFacade logger) {
    // This only warns, and the space stays inside the pattern because splitting is on commas
    // alone; for example, "a.png, b.png" yields "a.png" and " b.png".
    if (this.includes != null && this.includes.indexOf(' ') != -1) {
      logger.warn("images includes contains a space character, this is deprecated as space will be used as file separator. Please use embedded <include> element instead");
    }
    if (this.excludes != null && this.excludes.indexOf(' ') != -1) {
      logger.warn("images excludes contains a space character, this is deprecated as space will be used as file separator. Please use embedded <exclude> element instead");
    }
    IncludesExcludesMatcher matcher = new IncludesExcludesMatcher();
    if (this.includes != null) {
      matcher.addIncludePatterns(this.includes.split(","));
    }
    if (this.excludes != null) {
      matcher.addExcludePatterns(this.excludes.split(","));
    }
    // Element patterns are added after the attribute patterns, in the order they were created.
    for (IncludeExclude ie: this.includeExcludes) {
      if (ie.isInclude()) {
        matcher.addIncludePattern(ie.getName());
      } else {
        matcher.addExcludePattern(ie.getName());
      }
    }
    // Null means no filtering is configured, so callers must check for it.
    if (!matcher.hasPatterns())
      return null;
    return matcher;
  }

}
