package com.obvavik.external.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * Matches paths against Ant-style include and exclude patterns ('*', '**', '?') and file
 * formats against include and exclude lists. No include pattern means all paths are included.
 */
public class URIObjectMatcher {

  private final List<String> includePatterns = new ArrayList<String>();
  private final List<String> excludePatterns = new ArrayList<String>();
  private final List<String> includeFormats = new ArrayList<String>();
  private final List<String> excludeFormats = new ArrayList<String>();

  public void addIncludePatterns(List<String> patterns) {
    this.includePatterns.addAll(patterns);
  }

  public void addExcludePatterns(List<String> patterns) {
    this.excludePatterns.addAll(patterns);
  }

  public void addIncludeFormats(List<String> formats) {
    this.includeFormats.addAll(formats);
  }

  public void addExcludeFormats(List<String> formats) {
    this.excludeFormats.addAll(formats);
  }

  /**
   * @return true if there is at least one include or exclude pattern
   */
  public boolean hasPatterns() {
    return !this.includePatterns.isEmpty() || !this.excludePatterns.isEmpty();
  }

  /**
   * @return true if there is no include pattern or one of them can match below a folder
   */
  public boolean shouldIncludeSubfolders() {
    if (this.includePatterns.isEmpty()) return true;
    for (String pattern : this.includePatterns) {
      if (pattern.indexOf('/') != -1 || pattern.contains("**")) return true;
    }
    return false;
  }

  /**
   * @param path the path to check
   * @return true if there is no include pattern or one of them matches the path
   */
  public boolean isIncluded(String path) {
    return this.includePatterns.isEmpty() || matchesAny(this.includePatterns, path);
  }

  /**
   * @param path the path to check
   * @return true if an exclude pattern matches the path
   */
  public boolean isExcluded(String path) {
    return matchesAny(this.excludePatterns, path);
  }

  /**
   * @param path   the path to check
   * @param format the file format, as URIObject.getFormat() gives it
   * @return true if the path is included and, when formats are listed, the format is one of them
   */
  public boolean isIncluded(String path, String format) {
    return isIncluded(path) && (this.includeFormats.isEmpty() || this.includeFormats.contains(format));
  }

  /**
   * @param path   the path to check
   * @param format the file format, as URIObject.getFormat() gives it
   * @return true if the path is excluded or its format is an excluded one
   */
  public boolean isExcluded(String path, String format) {
    return isExcluded(path) || (format != null && this.excludeFormats.contains(format));
  }

  /**
   * @return true if one of the Ant-style patterns matches the path
   */
  static boolean matchesAny(List<String> patterns, String path) {
    for (String pattern : patterns) {
      if (SelectorUtils.matchPath(pattern, path)) return true;
    }
    return false;
  }
}
