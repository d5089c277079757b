package com.soldara.raven.webwork.preferences.issuetypemapping.velocity;

/**
 * Class that holds all variables to be printed/rendered in the requirement coverage section.
 */
public class RequirementCoverageVars
{
	/** Vars for The issue type list from Issuetype mapping section. */
	private IssueTypeListVars issueTypeListVars;
	/** Vars for the sub-requirement section options. */
	private SubRequirementSectionVars subRequirementSectionVars;


	/**
	 * Both sections start as empty holders, so a template reading nested values never meets a null
	 * section unless a setter later passes null.
	 */
	public RequirementCoverageVars()
	{
		this.issueTypeListVars = new IssueTypeListVars();
		this.subRequirementSectionVars = new SubRequirementSectionVars();
	}


	public IssueTypeListVars getIssueTypeListVars()
	{
		return issueTypeListVars;
	}
	/**
	 * Replaces the whole section; callers that set null make every nested lookup on this section
	 * yield null.
	 */
	public void setIssueTypeListVars(IssueTypeListVars issueTypeListVars)
	{
		this.issueTypeListVars = issueTypeListVars;
	}
	public SubRequirementSectionVars getSubRequirementSectionVars()
	{
		return subRequirementSectionVars;
	}
	public void setSubRequirementSectionVars(SubRequirementSectionVars subRequirementSectionVars)
	{
		this.subRequirementSectionVars = subRequirementSectionVars;
	}

}
