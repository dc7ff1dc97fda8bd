package com.obvavik.external.process;

import com.obvavik.external.ObvavikException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The heading levels to number, as a numbering file lists them:
 * <code>&lt;numbering&gt;&lt;level value="1"/&gt;&lt;level value="2"/&gt;&lt;/numbering&gt;</code>.
 */
public final class NumberingConfig {

  /** The levels, in ascending order */
  private final List<Integer> levels;

  private NumberingConfig(List<Integer> levels) {
    this.levels = levels;
  }

  /**
   * @return the heading levels to number, in ascending order
   */
  public List<Integer> getLevels() {
    return this.levels;
  }

  /**
   * @param file the numbering file
   * @return its configuration
   * @throws ObvavikException if the file is missing or malformed
   */
  public static NumberingConfig loadNumberingConfigFile(File file) throws ObvavikException {
    try {
      Document doc = Process.parse(file);
      if (!"numbering".equals(doc.getDocumentElement().getNodeName()))
        throw new IllegalArgumentException("the root element is not numbering");
      List<Integer> levels = new ArrayList<>();
      NodeList list = doc.getElementsByTagName("level");
      for (int i = 0; i < list.getLength(); i++) {
        levels.add(Integer.valueOf(((Element) list.item(i)).getAttribute("value")));
      }
      Collections.sort(levels);
      return new NumberingConfig(levels);
    } catch (Exception ex) {
      throw new ObvavikException("Invalid numbering config file " + file.getPath() + ": " + ex.getMessage(), ex);
    }
  }
}
