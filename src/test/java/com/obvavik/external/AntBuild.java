package com.obvavik.external;

import java.io.File;
import java.net.URISyntaxException;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a build file of src/test/resources as a user's build does, and keeps what it logs.
 */
public final class AntBuild {

  public final Project project = new Project();

  private final StringBuilder log = new StringBuilder();

  /**
   * @param buildFile the build file's name in the test resources
   * @param properties user properties as name, value, name, value...
   */
  public AntBuild(String buildFile, String... properties) {
    this.project.init();
    for (int i = 0; i < properties.length; i += 2) this.project.setUserProperty(properties[i], properties[i + 1]);
    this.project.addBuildListener(new DefaultLogger() {
      @Override
      public void messageLogged(BuildEvent event) {
        if (event.getPriority() <= Project.MSG_INFO) AntBuild.this.log.append(event.getMessage()).append('\n');
      }
    });
    try {
      File file = new File(AntBuild.class.getResource("/" + buildFile).toURI());
      // the build's own folder, not the "basedir" that Maven puts in the system properties
      this.project.setUserProperty("basedir", file.getParent());
      ProjectHelper.configureProject(this.project, file);
    } catch (URISyntaxException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * @param target the target to run
   * @return this build
   */
  public AntBuild run(String target) {
    this.project.executeTarget(target);
    return this;
  }

  /**
   * @return what the build logged at info level and above
   */
  public String log() {
    return this.log.toString();
  }

  /**
   * @param name a property
   * @return its value
   */
  public String property(String name) {
    return this.project.getProperty(name);
  }
}
