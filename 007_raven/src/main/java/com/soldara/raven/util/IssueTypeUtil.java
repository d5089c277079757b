/*
 * Static facade that forwards every call unchanged to RavenIssueTypeService. Callers can look up
 * and check Raven issue types without holding the service themselves.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

public class IssueTypeUtil {

  /**
   * Fetched from OSGi once, when the class is first initialised. Every method below uses this same
   * instance.
   */
  private static final RavenIssueTypeService issueTypeService = ComponentAccessor
      .getOSGiComponentInstanceOfType(RavenIssueTypeService.class);
  private IssueTypeUtil(){
  }

  public static IssueType findIssueType(RavenIssueType type) {
    return issueTypeService.findIssueType(type);
  }

  public static void validateIssueOfType(Issue issue, RavenIssueType expected) {
    issueTypeService.validateIssueOfType(issue, expected);
  }

  public static IssueType getIssueType(RavenIssueType raven){
    return issueTypeService.getIssueType(raven);
  }

  public static RavenIssueType getIssueTypeDef(IssueType id) {
    return issueTypeService.getIssueTypeDef(id);
  }

  public static String getStoredIssueTypeId(RavenIssueType raven) {
    return issueTypeService.getStoredIssueTypeId(raven);
  }

  public static void storeIssueTypeId(RavenIssueType raven, String id) {
    issueTypeService.storeIssueTypeId(raven, id);
  }
}
