package com.obvavik.external.ant;

/**
 * Plain bean of the workflow given to uploaded documents: status, priority, due and assignedto,
 * each null until set.
 */
public class Workflow {

  private String status = null;
  private String priority = null;
  private String due = null;
  private String assignedto = null;

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getPriority() {
    return this.priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public String getDue() {
    return this.due;
  }

  public void setDue(String due) {
    this.due = due;
  }

  public String getAssignedto() {
    return this.assignedto;
  }

  public void setAssignedto(String assignedto) {
    this.assignedto = assignedto;
  }

}
