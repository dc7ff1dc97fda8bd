package com.obvavik.external.ant;

import com.obvavik.external.utils.MiniLogFacade;
import com.obvavik.external.utils.MiniMessageFormatter;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Logs through an Ant task, at Ant's debug, info, warn and error levels.
 */
public final class MiniAntLogger implements MiniLogFacade {

  private final Task task;

  private MiniAntLogger(Task t) {
    this.task = t;
  }

  /**
   * @param task the task to log through
   * @return a logger for that task
   */
  public static MiniAntLogger newInstance(Task task) {
    return new MiniAntLogger(task);
  }

  @Override
  public void debug(String message) {
    this.task.log(message, Project.MSG_DEBUG);
  }

  @Override
  public void info(String message) {
    this.task.log(message, Project.MSG_INFO);
  }

  @Override
  public void warn(String message) {
    this.task.log(message, Project.MSG_WARN);
  }

  @Override
  public void error(String message) {
    this.task.log(message, Project.MSG_ERR);
  }

  @Override
  public void error(String format, Object... args) {
    error(MiniMessageFormatter.format(format, args));
  }
}
