/*
 * Active Objects table for imported test steps. Each row holds step text, data and result text, an
 * Integer orderId, the Long id of the issue it belongs to, and the users who created and modified
 * it; @Preload loads every column.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrTestStep extends Entity {
	String CREATED_BY = "CREATED_BY";
	String DATA = "DATA";
	String ISSUE_ID = "ISSUE_ID";
	String MODIFIED_BY = "MODIFIED_BY";
	String ORDER_ID = "ORDER_ID";
	String RESULT = "RESULT";
	String STEP = "STEP";
	
	public String getCreatedBy();
	public void setCreatedBy(String createdBy);
	
	public String getData();
	public void setData(String data);
	
	public Long getIssueId();
	public void setIssueId(Long issueId);
	
	public String getModifiedBy();
	public void setModifiedBy(String modifiedBy);
	
	/**
	 * Integer, the same type as ZephyrSchedule.getOrderId.
	 */
	public Integer getOrderId();
	public void setOrderId(Integer orderId);
	
	public String getResult();
	public void setResult(String result);
	
	public String getStep();
	public void setStep(String step);
}
