/*
 * Active Objects table for imported folders, holding only a name, a description and
 * created/modified audit fields, all loaded with the entity through @Preload. A folder row has no
 * cycle, project, version or sprint column of its own; ZephyrFolderCycleMapping rows carry those
 * links.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrFolder extends Entity {
	/**
	 * Column names for query clauses, one for each accessor pair below.
	 */
	String CREATED_BY = "CREATED_BY";
	String DATE_CREATED = "DATE_CREATED";
	String DESCRIPTION = "DESCRIPTION";
	String MODIFIED_BY = "MODIFIED_BY";
	String MODIFIED_DATE = "MODIFIED_DATE";
	String NAME = "NAME";
	
	public String getCreatedBy();
	public void setCreatedBy(String createdBy);
	
	public Date getDateCreated();
	public void setDateCreated(Date dateCreated);
	
	public String getDescription();
	public void setDescription(String description);
	
	public String getModifiedBy();
	public void setModifiedBy(String modifiedBy);
	
	public Date getModifiedDate();
	public void setModifiedDate(Date modifiedDate);
	
	public String getName();
	public void setName(String name);
}
