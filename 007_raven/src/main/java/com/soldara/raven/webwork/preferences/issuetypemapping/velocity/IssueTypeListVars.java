package com.soldara.raven.webwork.preferences.issuetypemapping.velocity;

import com.soldara.raven.beans.IssueTypeBean;

import java.util.List;

/**
 * Class that holds all variables to be printed/rendered in the issue type list(checkboxes).
 */
public class IssueTypeListVars
{
	/** A list of issuetypes to be rendered in the page to select the preferences. */
	private List<IssueTypeBean> typesToRender;
	/** String representing all the issue typs ids that are checked to be saved. */
	private String idsToSave;

	/**
	 * Plain holder read by the page; no copy or null check is made, so the page sees whatever list
	 * or string was last set, including null.
	 */
	public List<IssueTypeBean> getTypesToRender()
	{
		return typesToRender;
	}
	public void setTypesToRender(List<IssueTypeBean> typesToRender)
	{
		this.typesToRender = typesToRender;
	}
	public String getIdsToSave()
	{
		return idsToSave;
	}
	public void setIdsToSave(String idsToSave)
	{
		this.idsToSave = idsToSave;
	}

}
