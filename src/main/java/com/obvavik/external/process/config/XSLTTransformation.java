/*
 * Collects the settings of one XSLT transformation: the stylesheet, a list of parameters, and
 * include/exclude file patterns given either as comma-separated attribute strings or as nested
 * elements. The create methods append a new object to an internal list and return it, so the
 * caller fills it in afterwards. buildMatcher merges every gathered pattern into one matcher, so
 * it belongs after configuration is complete.
 */
package com.obvavik.external.process.config;

import com.obvavik.external.utils.IncludesExcludesMatcher;
import com.obvavik.external.utils.MiniLogFacade;

import java.util.ArrayList;
import java.util.List;

public final class XSLTTransformation {

  /**
   * Nested include and exclude entries, kept in creation order so buildMatcher adds them in that
   * order.
   */
  private List<IncludeExclude> includeExcludes = new ArrayList<>();

  private String xslt = null;

  private List<Param> params = new ArrayList<>();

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

  public void setXSLT(String x) {
    this.xslt = x;
  }

  public String getXSLT() {
    return this.xslt;
  }

  public List<Param> getParams() {
    return this.params;
  }

  /**
   * Goes through createParam, so the pair is appended to params; two calls with the same name keep
   * both entries.
   */
  public void setParam(String name, String value) {
    Param p = createParam();
    p.setName(name);
    p.setValue(value);
  }

  public Param createParam() {
    Param param = new Param();
    this.params.add(param);
    return param;
  }

  public void setIncludes(String inc) {
    this.includes = inc;
  }

  public void setExcludes(String exc) {
    this.excludes = exc;
  }

  /**
   * Returns null when neither the attribute strings nor any nested entry yields a pattern.
   */
  public IncludesExcludesMatcher buildMatcher(MiniLogFacade logger, String element) {
    if (this.includes != null && this.includes.indexOf(' ') != -1) {
      logger.warn("In ANT script <" + element + " includes=\"\"> contains a space character"
          + ", this is deprecated as space will be used as file separator."
          + " Please modify ANT script to use embedded <include> element instead");
    }
    if (this.excludes != null && this.excludes.indexOf(' ') != -1) {
      logger.warn("In ANT script <" + element + " excludes=\"\"> contains a space character"
          + ", this is deprecated as space will be used as file separator."
          + " Please modify ANT script to use embedded <exclude> element instead");
    }
    IncludesExcludesMatcher matcher = new IncludesExcludesMatcher();
    if (this.includes != null) {
      // The split does not trim, so "a.xml, b.xml" gives a second pattern " b.xml" with its
      // leading space, the case the warnings above report.
      matcher.addIncludePatterns(this.includes.split(","));
    }
    if (this.excludes != null) {
      matcher.addExcludePatterns(this.excludes.split(","));
    }
    for(IncludeExclude ie : this.includeExcludes) {
      if(ie.isInclude()) {
        matcher.addIncludePattern(ie.getName());
      } else {
        matcher.addExcludePattern(ie.getName());
      }
    }
    if(!matcher.hasPatterns()) return null;
    return matcher;
  }

}
