/*
 * Validates the job attributes, then builds an ExternalConfig from the project and the config
 * name. It configures a Publish with the attributes and the nested parameters, then starts it for
 * the target. The task also serves as the job's PublishLogger, so remote messages come back
 * through log(String, MessageType). failOnError governs both local exceptions and remote ERROR or
 * FAIL messages.
 */
package com.obvavik.external.ant;

import com.obvavik.external.ExternalConfig;
import com.obvavik.external.ObvavikException;
import com.obvavik.external.publish.MessageType;
import com.obvavik.external.publish.Publish;
import com.obvavik.external.publish.PublishLogger;
import com.obvavik.external.utils.ANTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Runs a ObvaVik publish job, and also acts as the job's logger for remote messages.
 */
public class PublishTask extends Task implements PublishLogger {

  private final List<Parameter> parameters = new ArrayList<Parameter>();

  private String group;

  private String project;

  private String type;

  private String target;

  private String uri;

  private String documenttype;

  private String loglevel;

  private boolean failOnError = true;

  /**
   * Milliseconds passed to the Publish; 5000 is five seconds.
   */
  private int pollinginterval = 5000;

  /**
   * Passed to ANTUtils.buildConfig along with the project. "default" is also the name
   * ObvavikConfig uses when none is given.
   */
  private String config = "default";

  /**
   * Adds a parameter
   * @param param The parameter to add
   */
  public void addParameter(Parameter param) {
    // Parameters keep their order and are handed to the Publish in that order.
    this.parameters.add(param);
  }

  /**
   * @param proj the project to set
   */
  public void setProject(String proj) {
    this.project = proj;
  }

  /**
   * @param _group the group to set
   */
  public void setGroup(String _group) {
    this.group = _group;
  }

  /**
   * @param thetype the type to set
   */
  public void setType(String thetype) {
    this.type = thetype;
  }

  /**
   * @param thetarget the target to set
   */
  public void setTarget(String thetarget) {
    this.target = thetarget;
  }

  public void setURI(String uri) {
    this.uri = uri;
  }

  public void setDocumenttype(String doctype) {
    this.documenttype = doctype;
  }

  /**
   * @param level the loglevel to set
   */
  public void setLogLevel(String level) {
    this.loglevel = level;
  }

  /**
   * @param failOnError the failOnError to set
   */
  public void setFailOnError(boolean failOnError) {
    this.failOnError = failOnError;
  }

  /**
   * @param ms the polling interval to set
   */
  public void setPollinginterval(int ms) {
    this.pollinginterval = ms;
  }

  @Override
  public void execute() throws BuildException {
    if (this.group == null)
      throw new BuildException("Please specify a group name.");
    if (this.project == null)
      throw new BuildException("Please specify a project for the script.");
    if (this.type == null)
      throw new BuildException("Please specify a type for the script.");
    // The type must be one of the four job kinds. Any other value, such as "deploy", fails before
    // a config is built.
    if (!"import".equals(this.type) && !"export".equals(this.type) &&!"publish".equals(this.type) &&!"process".equals(this.type))
      throw new BuildException("Please specify a valid type for the script (import|export|publish|process).");
    // Check log level attribute
    if (this.loglevel != null) {
      // A null log level is allowed and is passed to the Publish as null.
      if (!"debug".equals(this.loglevel) && !"verbose".equals(this.loglevel) &&
          !"info".equals(this.loglevel) && !"warn".equals(this.loglevel) &&
          !"error".equals(this.loglevel)) {
        throw new BuildException("Please specify a valid log level (debug|verbose|info|warn|error)");
      }
    }
    try {
      // Load config
      ExternalConfig config = ANTUtils.buildConfig(this.getProject(), this.config);
      // Build publish task
      Publish publish = new Publish(config, this.group, this.project, this.type);
      publish.setLogger(this);
      publish.setLogLevel(this.loglevel);
      publish.setPollingInterval(this.pollinginterval);
      publish.setDocumentType(this.documenttype);
      publish.setURI(this.uri);
      for (Parameter param : this.parameters) {
        publish.setParameter(param.getName(), param.getValue());
      }
      // Start the job
      publish.publish(this.target);
    } catch (ObvavikException ex) {
      // With failOnError false, the failure is only logged as a warning and the build goes on.
      if (this.failOnError) {
        this.log("Failed to publish: "+ex.getMessage(), Project.MSG_ERR);
        throw new BuildException("Error executing publish: "+ex.getMessage(), ex);
      } else {
        this.log("Failed to publish: "+ex.getMessage(), Project.MSG_WARN);
      }
    } catch (Exception ex) {
      if (this.failOnError) {
        this.log("Failed to publish: "+ex.getMessage(), Project.MSG_ERR);
        throw new BuildException("Error executing publish: "+ex.getMessage(), ex);
      } else {
        this.log("Failed to publish: "+ex.getMessage(), Project.MSG_WARN);
      }
    }
  }

  @Override
  public void log(String message, MessageType type) {
    // With failOnError true, the first remote ERROR or FAIL message stops the task by throwing.
    if (this.failOnError &&
        (type == MessageType.ERROR || type == MessageType.FAIL)) {
      throw new BuildException("Remote error executing publish: "+message);
    }
    // Other messages, and all messages when failOnError is false, are logged with a "[remote]"
    // prefix at the level given by the message type.
    this.log("[remote] "+message, type.getPriority());
  }

}
