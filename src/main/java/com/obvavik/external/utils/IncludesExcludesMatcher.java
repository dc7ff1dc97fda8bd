package com.obvavik.external.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Include and exclude patterns, Ant-style ('*', '**', '?'), for the process configuration.
 */
public class IncludesExcludesMatcher {

  private final List<String> includes = new ArrayList<String>();
  private final List<String> excludes = new ArrayList<String>();

  public void addIncludePattern(String pattern) {
    this.includes.add(pattern);
  }

  public void addExcludePattern(String pattern) {
    this.excludes.add(pattern);
  }

  public void addIncludePatterns(String[] patterns) {
    this.includes.addAll(Arrays.asList(patterns));
  }

  public void addExcludePatterns(String[] patterns) {
    this.excludes.addAll(Arrays.asList(patterns));
  }

  /**
   * @return true if there is at least one include or exclude pattern
   */
  public boolean hasPatterns() {
    return !this.includes.isEmpty() || !this.excludes.isEmpty();
  }

  /**
   * @param path a path relative to the folder the patterns apply to
   * @return true if no include pattern or one of them matches, and no exclude pattern matches
   */
  public boolean matches(String path) {
    return (this.includes.isEmpty() || URIObjectMatcher.matchesAny(this.includes, path))
        && !URIObjectMatcher.matchesAny(this.excludes, path);
  }
}
