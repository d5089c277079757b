/*
 * Active Objects link table in which each row pairs an Integer defect id with an Integer schedule
 * id; @Preload loads both.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrScheduleDef extends Entity {
	String DEFECT_ID = "DEFECT_ID";
	String SCHEDULE_ID = "SCHEDULE_ID";
	
	public Integer getDefectId();
	public void setDefectId(Integer defectId);
	
	public Integer getScheduleId();
	public void setScheduleId(Integer scheduleId);
}
