package com.soldara.raven.webwork.preferences.issuetypemapping.velocity;

import com.soldara.raven.webwork.preferences.RavenIssueLink;

import java.util.List;

/**
 * Values for the sub-requirement and epic options of the requirement coverage section; every field
 * is read and written as set, with no validation.
 */
public class SubRequirementSectionVars 
{
	/** Preference: enable sub-requirements as children of their parents. */
	private boolean subRequirementsAsIssueSubTasksEnabled;
	/** Option of the sub-requirements parent type. */
	private String subRequirementsAsIssueSubTasksEnabledOption;
	/** The link type of subrequirement ( *not* coverage). */
	private String subRequirementsLinkType;
	/** Direction of sub-req issuelink type. */
	private String subRequirementsLinkDirection;
	/** Ouward name of the chosen subrequierment link type . */
	private String subRequirementsLinkOutward;
	/** Inward name of the chosen subrequierment link type. */
	private String subRequirementsLinkInward;

	/** Preference: relate epic to issues. */
	private boolean epicStoryRelation;
	/** Option of the epic-issue relation. */
	private String epicStoryRelationOption;

	/** List of link types , in order to make the select in the page. */
	private List<RavenIssueLink> issueLinkTypes;

	
	/**
	 * Booleans default to false until set, so an unset preference renders as disabled.
	 */
	public boolean isSubRequirementsAsIssueSubTasksEnabled()
	{
		return subRequirementsAsIssueSubTasksEnabled;
	}

	public void setSubRequirementsAsIssueSubTasksEnabled(boolean subRequirementsAsIssueSubTasksEnabled)
	{
		this.subRequirementsAsIssueSubTasksEnabled = subRequirementsAsIssueSubTasksEnabled;
	}

	public String getSubRequirementsAsIssueSubTasksEnabledOption()
	{
		return subRequirementsAsIssueSubTasksEnabledOption;
	}

	/**
	 * Stays null until set; the option only has meaning alongside the enabled flag above.
	 */
	public void setSubRequirementsAsIssueSubTasksEnabledOption(
			String subRequirementsAsIssueSubTasksEnabledOption) {
		this.subRequirementsAsIssueSubTasksEnabledOption = subRequirementsAsIssueSubTasksEnabledOption;
	}

	public String getSubRequirementsLinkType() 
	{
		return subRequirementsLinkType;
	}

	public void setSubRequirementsLinkType(String subRequirementsLinkType)
	{
		this.subRequirementsLinkType = subRequirementsLinkType;
	}

	/**
	 * Stored as given; nothing here ties the direction to the outward or inward names, so callers
	 * must keep the three consistent.
	 */
	public String getSubRequirementsLinkDirection()
	{
		return subRequirementsLinkDirection;
	}

	public void setSubRequirementsLinkDirection(String subRequirementsLinkDirection) 
	{
		this.subRequirementsLinkDirection = subRequirementsLinkDirection;
	}

	public String getSubRequirementsLinkOutward() 
	{
		return subRequirementsLinkOutward;
	}

	public void setSubRequirementsLinkOutward(String subRequirementsLinkOutward) 
	{
		this.subRequirementsLinkOutward = subRequirementsLinkOutward;
	}

	public String getSubRequirementsLinkInward()
	{
		return subRequirementsLinkInward;
	}

	public void setSubRequirementsLinkInward(String subRequirementsLinkInward)
	{
		this.subRequirementsLinkInward = subRequirementsLinkInward;
	}

	/**
	 * Defaults to false, like the sub-requirement flag, when no preference has been loaded.
	 */
	public boolean isEpicStoryRelation()
	{
		return epicStoryRelation;
	}

	public void setEpicStoryRelation(boolean epicStoryRelation)
	{
		this.epicStoryRelation = epicStoryRelation;
	}

	public String getEpicStoryRelationOption() 
	{
		return epicStoryRelationOption;
	}

	public void setEpicStoryRelationOption(String epicStoryRelationOption) 
	{
		this.epicStoryRelationOption = epicStoryRelationOption;
	}

	/**
	 * Holds the list used to build the link type select; null until set, so the page must cope
	 * with a missing list.
	 */
	public List<RavenIssueLink> getIssueLinkTypes() 
	{
		return issueLinkTypes;
	}

	public void setIssueLinkTypes(List<RavenIssueLink> issueLinkTypes) 
	{
		this.issueLinkTypes = issueLinkTypes;
	}
	
	

}
