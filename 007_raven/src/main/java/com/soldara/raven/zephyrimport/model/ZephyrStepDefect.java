/*
 * Active Objects link table that records a defect at step level. Each row holds Integer defect,
 * schedule, step and step-result ids, and @Preload loads all four. It carries the same defect and
 * schedule id pair as ZephyrScheduleDef, plus the step and step-result ids.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrStepDefect extends Entity {
	String DEFECT_ID = "DEFECT_ID";
	String SCHEDULE_ID = "SCHEDULE_ID";
	String STEP_ID = "STEP_ID";
	String STEP_RESULT_ID = "STEP_RESULT_ID";
	
	public Integer getDefectId();
	public void setDefectId(Integer defectId);
	
	public Integer getScheduleId();
	public void setScheduleId(Integer scheduleId);
	
	public Integer getStepId();
	public void setStepId(Integer stepId);
	
	public Integer getStepResultId();
	public void setStepResultId(Integer stepResultId);
}
