/*
 * Active Objects link table. Each row ties a folder id and a cycle id to a project, version and
 * sprint, and records who created the row and when. Folder and cycle ids are Integer, as are the
 * FOLDER_ID and CYCLE_ID columns of ZephyrSchedule. Project, version and sprint ids are Long, as
 * in ZephyrCycle.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrFolderCycleMapping extends Entity {
	String CREATED_BY = "CREATED_BY";
	String CYCLE_ID = "CYCLE_ID";
	String DATE_CREATED = "DATE_CREATED";
	String FOLDER_ID = "FOLDER_ID";
	String PROJECT_ID = "PROJECT_ID";
	String SPRINT_ID = "SPRINT_ID";
	String VERSION_ID = "VERSION_ID";
	
	public String getCreatedBy();
	public void setCreatedBy(String createdBy);
	
	/**
	 * Integer, the same type as ZephyrSchedule.getCycleId, so the two values compare without
	 * conversion.
	 */
	public Integer getCycleId();
	public void setCycleId(Integer cycleId);
	
	public Date getDateCreated();
	public void setDateCreated(Date dateCreated);
	
	public Integer getFolderId();
	public void setFolderId(Integer folderId);
	
	public Long getProjectId();
	public void setProjectId(Long projectId);
	
	public Long getSprintId();
	public void setSprintId(Long sprintId);
	
	public Long getVersionId();
	public void setVersionId(Long versionId);
}
