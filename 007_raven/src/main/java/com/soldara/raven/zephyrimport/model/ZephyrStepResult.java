/*
 * Active Objects table for the outcome of one step within one schedule. Each row holds the
 * schedule and step ids (Integer), a project id (Long), status, comment, and the users who
 * created, executed and modified it. @Preload loads all columns. Unlike ZephyrSchedule, it has no
 * Date column; its only time, executedOn, is a Long.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrStepResult extends Entity {
	String COMMENT = "COMMENT";
	String CREATED_BY = "CREATED_BY";
	String EXECUTED_BY = "EXECUTED_BY";
	String EXECUTED_ON = "EXECUTED_ON";
	String MODIFIED_BY = "MODIFIED_BY";
	String PROJECT_ID = "PROJECT_ID";
	String SCHEDULE_ID = "SCHEDULE_ID";
	String STATUS = "STATUS";
	String STEP_ID = "STEP_ID";
	
	public String getComment();
	public void setComment(String comment);
	
	public String getCreatedBy();
	public void setCreatedBy(String createdBy);
	
	public String getExecutedBy();
	public void setExecutedBy(String executedBy);
	
	/**
	 * A Long number rather than a Date, matching ZephyrSchedule.getExecutedOn.
	 */
	public Long getExecutedOn();
	public void setExecutedOn(Long executedOn);
	
	public String getModifiedBy();
	public void setModifiedBy(String modifiedBy);
	
	public Long getProjectId();
	public void setProjectId(Long projectId);
	
	/**
	 * Integer schedule and step ids, the same types ZephyrStepDefect uses for its SCHEDULE_ID and
	 * STEP_ID columns.
	 */
	public Integer getScheduleId();
	public void setScheduleId(Integer scheduleId);
	
	public String getStatus();
	public void setStatus(String status);
	
	public Integer getStepId();
	public void setStepId(Integer stepId);
}
