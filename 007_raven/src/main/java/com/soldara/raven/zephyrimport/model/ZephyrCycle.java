/*
 * Active Objects table for imported test cycles. Each row holds a name, description, build and
 * environment, audit fields, and the project, version and sprint ids the cycle belongs to.
 * @Preload loads every column with the entity. Creation and modification times are stored as Date,
 * while start and end dates are stored as Long.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrCycle extends Entity {
	/**
	 * Column names that match the accessors below, for use in query clauses.
	 */
	String BUILD = "BUILD";
	String CREATED_BY = "CREATED_BY";
	String DATE_CREATED = "DATE_CREATED";
	String DESCRIPTION = "DESCRIPTION";
	String END_DATE = "END_DATE";
	String ENVIRONMENT = "ENVIRONMENT";
	String MODIFIED_DATE = "MODIFIED_DATE";
	String NAME = "NAME";
	String PROJECT_ID = "PROJECT_ID";
	String SPRINT_ID = "SPRINT_ID";
	String START_DATE = "START_DATE";
	String VERSION_ID = "VERSION_ID";
	
	public String getBuild();
	public void setBuild(String build);
	
	public String getCreatedBy();
	public void setCreatedBy(String createdBy);
	
	public Date getDateCreated();
	public void setDateCreated(Date dateCreated);

	public String getDescription();
	public void setDescription(String description);
	
	/**
	 * A Long number, not a Date, so callers must convert it themselves, unlike dateCreated and
	 * modifiedDate.
	 */
	public Long getEndDate();
	public void setEndDate(Long endDate);
	
	public String getEnvironment();
	public void setEnvironment(String environment);
	
	public String getModifiedBy();
	public void setModifiedBy(String modifiedBy);
	
	public Date getModifiedDate();
	public void setModifiedDate(Date modifiedDate);
	
	public String getName();
	public void setName(String name);
	
	/**
	 * Project, version and sprint ids are Long, the same types ZephyrFolderCycleMapping uses for
	 * those columns.
	 */
	public Long getProjectId();
	public void setProjectId(Long projectId);
	
	public Long getSprintID();
	public void setSprintId(Long sprintId);
	
	public Long getStartDate();
	public void setStartDate(Long startDate);
	
	public Long getVersionId();
	public void setVersionId(Long versionId);
	
}
