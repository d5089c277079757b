/*
 * Web condition configured with one Raven issue type name; it shows an item only when the current
 * issue maps to that type.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;

/**
 * Checks if the given Issue is of the given type
 */
public class IsIssueOfTypeCondition extends AbstractIssueCondition {
	
	private RavenIssueType issueType;
    private final RavenIssueTypeService issueTypeService;

    public IsIssueOfTypeCondition(final RavenIssueTypeService issueTypeService) {
	        this.issueTypeService = issueTypeService;
	}
	
	@Override
	public void init(Map params) throws PluginParseException {
		// Runs the base class setup first, then requires the issueType parameter. The name is
		// upper-cased before valueOf, and a missing or unknown name makes init throw
		// PluginParseException.
		super.init(params);
	    String issueTypeName = (String) params.get("issueType");
	    
	    if (issueTypeName == null) {
	        throw new PluginParseException("No 'issueType' parameter specified for condition: " + this.getClass().getName());
	    }
	    try {
	    	issueType = RavenIssueType.valueOf(issueTypeName.toUpperCase());
	    } catch (Exception ex) {
	        throw new PluginParseException("Invalid 'issueType' parameter specified for condition: " + this.getClass().getName(), ex);
	    }
	}

	@Override
	public boolean shouldDisplay(ApplicationUser user, Issue issue,
			JiraHelper helper) {
		// Compares enum identity. A type that does not map to a Raven type gives null and so never
		// matches the configured type, and a null issue gives false.
		return issue != null && issueTypeService.getIssueTypeDef(issue.getIssueType()) == issueType;
	}

}
