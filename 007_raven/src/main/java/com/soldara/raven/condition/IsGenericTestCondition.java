/*
 * Web condition that shows an item only for Raven Test issues whose test kind, read through the
 * custom field value provider, counts as generic.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.RavenIssueTypeService;

public class IsGenericTestCondition extends AbstractIssueCondition {
	
	private final RavenCustomFieldValueProvider valueProvider;
	private final RavenIssueTypeService issueTypeService;
	
	public IsGenericTestCondition(final RavenCustomFieldValueProvider valueProvider, final RavenIssueTypeService issueTypeService) {
		this.valueProvider = valueProvider;
		this.issueTypeService = issueTypeService;
	}
	
	@Override
	public boolean shouldDisplay(final com.atlassian.jira.user.ApplicationUser user, final Issue issue, final JiraHelper helper) {
		if(issue == null)
			return false;
		// A null issue, a type that does not map to a Raven type, or any Raven type other than
		// TEST gives false.
		RavenIssueType issueTypeDef = issueTypeService.getIssueTypeDef(issue.getIssueType());
		if(issueTypeDef != null && issueTypeDef == RavenIssueType.TEST){
			return isGenericTest(issue);
		}
		return false;

	}

	private boolean isGenericTest(final Issue issue) {
	    // Any test kind other than the three accepted below gives false.
	    final TestType testType = this.valueProvider.getTestKind(issue);
	    //It is also generic when its OTHER or None
	    return testType == TestType.GENERIC || testType == TestType.OTHER || testType == TestType.NONE;
	}
}
