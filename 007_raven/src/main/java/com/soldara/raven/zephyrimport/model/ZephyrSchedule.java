/*
 * Active Objects table for imported test executions. Each row ties an issue to a cycle and folder,
 * and records who executed, was assigned, created and modified it, along with its status, workflow
 * status, comment and timing figures. @Preload loads every column with the entity. Creation and
 * modification times are Date, while execution, logged and estimated times and executedOn are
 * Long. ZephyrStepResult, ZephyrScheduleDef and ZephyrStepDefect each carry a SCHEDULE_ID column.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrSchedule extends Entity {
	/**
	 * Column names for query clauses. They follow a different order from the accessors below, so
	 * look them up by name.
	 */
	String ISSUE_ID = "ISSUE_ID";
	String PROJECT_ID = "PROJECT_ID";
	String VERSION_ID = "VERSION_ID";
	String MODIFIED_DATE = "MODIFIED_DATE";
	String ACTUAL_EXECUTION_TIME = "ACTUAL_EXECUTION_TIME";
	String EXECUTED_BY = "EXECUTED_BY";
	String LOGGED_TIME = "LOGGED_TIME";
	String EXECUTION_WORKFLOW_STATUS = "EXECUTION_WORKFLOW_STATUS";
	String ASSIGNED_TO = "ASSIGNED_TO";
	String FOLDER_ID = "FOLDER_ID";
	String CREATED_BY = "CREATED_BY";
	String EXECUTED_ON = "EXECUTED_ON";
	String ESTIMATED_TIME = "ESTIMATED_TIME";
	String ORDER_ID = "ORDER_ID";
	String MODIFIED_BY = "MODIFIED_BY";
	String CYCLE_ID = "CYCLE_ID";
	String STATUS = "STATUS";
	String DATE_CREATED = "DATE_CREATED";
	String COMMENT = "COMMENT";
	
	public Integer getIssueId();
	public void setIssueId(Integer issueId);
	
	public Long getProjectId();
	public void setProjectId(Long projectId);
	
	public Long getVersionId();
	public void setVersionId(Long versionId);
	
	public Date getModifiedDate();
	public void setModifiedDate(Date modifiedDate);
	
	/**
	 * Timing values are raw Long numbers. This type records no unit for them, so callers must
	 * agree on one.
	 */
	public Long getActualExecutionTime();
	public void setActualExecutionTime(Long actualExecutionTime);
	
	public String getExecutedBy();
	public void setExecutedBy(String executedBy);
	
	public Long getLoggedTime();
	public void setLoggedTime(Long loggedTime);

	/**
	 * Kept separately from STATUS, so each row carries two independent status strings.
	 */
	public String getExecutionWorkflowStatus();
	public void setExecutionWorkflowStatus(String executionWorkflowStatus);
	
	public String getAssignedTo();
	public void setAssignedTo(String assignedTo);
	
	public Integer getFolderId();
	public void setFolderId(Integer folderId);

	public String getCreatedBy();
	public void setCreatedBy(String createdBy);
	
	public Long getExecutedOn();
	public void setExecutedOn(Long executedOn);
	
	public Long getEstimatedTime();
	public void setEstimatedTime(Long estimatedTime);
	
	public Integer getOrderId();
	public void setOrderId(Integer orderId);

	public String getModifiedBy();
	public void setModifiedBy(String modifiedBy);
	
	/**
	 * Integer, like ZephyrFolderCycleMapping.getCycleId, so the two values compare without
	 * conversion.
	 */
	public Integer getCycleId();
	public void setCycleId(Integer cycleId);
	
	public String getStatus();
	public void setStatus(String status);
	
	public Date getDateCreated();
	public void setDateCreated(Date dateCreated);
	
	public String getComment();
	public void setComment(String comment);
	
}
