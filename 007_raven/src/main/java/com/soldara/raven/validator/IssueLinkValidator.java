/*
 * Validates a workflow transition by reading the link type, the target issue keys and the issue
 * type from the current HTTP request. The type of the issue being edited comes from the request's
 * issuetype parameter or, when that is absent, from the issue the workflow is acting on
 * (getOriginalIssue). Each target key is resolved and its type name is matched case-insensitively
 * against the mapped Test and Test Set types (getIssuesNotMatchingTypes). Any rejection or lookup
 * failure inside the check reaches the workflow as an InvalidInputException.
 */
package com.soldara.raven.validator;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

public class IssueLinkValidator implements Validator {

  private static final Logger LOG = LoggerFactory.getLogger(IssueLinkValidator.class);

  /**
   * Request parameter names. The issues parameter can repeat, so it is read with
   * getParameterValues as an array of issue keys.
   */
  private static final String LINK_TYPE_PARAM = "issuelinks-linktype";
  private static final String ISSUES_PARAM = "issuelinks-issues";
  private static final String ISSUE_TYPE_PARAM = "issuetype";
  private final IssueTypeManager issueTypeManager;
  private final IssueTypeMappingManager issueTypeMappingManager;
  private final I18nResolver i18nResolver;
  private final IssueManager issueManager;
  private final RavenIssueTypeService issueTypeService;
  private final RavenConfigurationService configurationService;

  /**
   * Key in transientVars that may already hold the issue; getOriginalIssue looks here before
   * querying by workflow entry.
   */
  public static final String ORIGINAL_ISSUE_OBJECT_KEY = "originalissueobject";

  public IssueLinkValidator(final IssueTypeManager issueTypeManager, final IssueTypeMappingManager issueTypeMappingManager, final I18nResolver i18nResolver, final IssueManager issueManager, final RavenIssueTypeService issueTypeService, final RavenConfigurationService configurationService) {
    this.issueTypeManager = issueTypeManager;
    this.issueTypeMappingManager = issueTypeMappingManager;
    this.i18nResolver = i18nResolver;
    this.issueManager = issueManager;
    this.issueTypeService = issueTypeService;
    this.configurationService = configurationService;
  }

  @SuppressWarnings("unchecked")
  public void validate(Map transientVars, Map args, PropertySet ps)
      throws InvalidInputException {
    // Rejects linking issues that are neither Test nor Test Set typed to a Test through the Test Set link type.
    String idIssue = null;
    HttpServletRequest request = ActionContext.getRequest();
    // A missing link type becomes "", which matches no configured link type, so the check is
    // skipped instead of failing on null.
    String idLinkType = (request.getParameter(LINK_TYPE_PARAM) == null ? "" : request.getParameter(LINK_TYPE_PARAM));
    String[] issues = request.getParameterValues(ISSUES_PARAM);
    String idIssueType = request.getParameter(ISSUE_TYPE_PARAM);

    // only checked for the Test link type or the Test Set link type
    if (idLinkType.equalsIgnoreCase(configurationService.getTestLinkType().orElse(null)) || (idLinkType
        .equalsIgnoreCase(configurationService.getTestSetLinkType().orElse(null)) && issues != null
        && issues.length > 0)) {
      // Any failure here, including a non-numeric issuetype parameter making parseInt throw, is
      // logged and reported as the invalid-issue-type error. Without the parameter, the issue's
      // own type is used.
      try {
        List<IssueType> testTypes = issueTypeMappingManager.getTestIssueTypes();
        List<IssueType> preConditionTypes = issueTypeMappingManager.getTestSetIssueTypes();

        // If no Test types or no Test Set types are mapped, the transition is refused before any
        // linked issue is examined.
        if (testTypes.isEmpty() || preConditionTypes.isEmpty()) {
            throw new InvalidInputException(i18nResolver.getText("issue.link.validate.arg.defect.notfound"));
        } else {
          // For example, issuetype=10001 is parsed to 10001 and looked up among all issue types.
          // If no type has that id, the result is null and the rejection below cannot fire.
          IssueType currentIssueType = idIssueType == null ? getOriginalIssue(transientVars).getIssueType()
              : findIssueTypeById(issueTypeManager.getIssueTypes(), Integer.parseInt(idIssueType));
          // Matched by id against the Raven TEST type, so a type that is merely named like it does
          // not count.
          final IssueType testIssueType = issueTypeService.getIssueType(RavenIssueType.TEST);

          // only checked when the current issue is a Test
          if (
              currentIssueType != null && currentIssueType.getId().equals(testIssueType.getId())
              // and the link is the Test Set link type
              && idLinkType.equalsIgnoreCase(configurationService.getTestSetLinkType().orElse(null))
              && getIssuesNotMatchingTypes(issues, testTypes, preConditionTypes).size() > 0
          ) {
            throw new InvalidInputException(i18nResolver.getText("issue.link.invalidate.issue.type"));
          }
        }
      } catch (Exception e) {
        // Only the exception message is logged, without its stack trace.
        LOG.error(e.getMessage());
        throw new InvalidInputException(i18nResolver.getText("issue.link.invalidate.issue.type"));
      }
    }
  }

  /**
   * Returns the keys of target issues whose type name is in neither list. Keys that resolve to no
   * issue are left out, so unknown keys never cause a rejection.
   */
  private List<String> getIssuesNotMatchingTypes(final String[] issueStrings, final List<IssueType> testTypes, final List<IssueType> preConditionTypes) {
    List<String> issuesNotMatchingTypes = new ArrayList<>();
    for (int i = 0; i < issueStrings.length; i++) {
      // A null array entry is looked up as "" instead of passing null to the issue manager.
      String idIssue = issueStrings[i] != null ? issueStrings[i] : "";
      Issue issue = issueManager.getIssueObject(idIssue);

      if (issue != null) {
        IssueType t = findIssueTypeByName(testTypes, issue.getIssueType().getName());
        IssueType preConditionType = findIssueTypeByName(preConditionTypes, issue.getIssueType().getName());

        // For example, with targets ABC-1 (a Test type) and ABC-2 (a type in neither list), the
        // result is ["ABC-2"].
        if (t == null && preConditionType == null) {
          issuesNotMatchingTypes.add(idIssue);
        }
      }
    }
    return issuesNotMatchingTypes;
  }

  /**
   * Issue type ids are strings, so each one is parsed and compared as an int. A null collection or
   * no match gives null.
   */
  private IssueType findIssueTypeById(Collection issueTypesList, int id) {
    if (issueTypesList == null) {
      return null;
    }
    Iterator iterator = issueTypesList.iterator();
    while (iterator.hasNext()) {
      IssueType it = (IssueType) iterator.next();
      // A non-numeric id throws NumberFormatException, which validate's catch turns into the
      // invalid-issue-type error.
      if (Integer.parseInt(it.getId()) == id) {
        return it;
      }
    }
    return null;
  }



  /**
   * Case-insensitive match: "test" finds a type named "Test". An empty list or a null name gives
   * null without iterating.
   */
  private IssueType findIssueTypeByName(List<IssueType> issueTypeList, String name) {
    if (issueTypeList.isEmpty() || name == null) {
      return null;
    }
    for (IssueType it : issueTypeList) {
      if (it.getName().equalsIgnoreCase(name)) {
        return it;
      }
    }
    return null;
  }


  protected Issue getOriginalIssue(final Map transientVars) throws DataAccessException
  {
    // Uses the issue placed in transientVars when present, avoiding a database lookup.
    Issue originalIssue = (Issue) transientVars.get(ORIGINAL_ISSUE_OBJECT_KEY);
    if (originalIssue == null)
    {
      // Needs the "entry" variable to be a WorkflowEntry; its id is the key used to find the
      // issue.
      WorkflowEntry workflowEntry = (WorkflowEntry) transientVars.get("entry");

      try
      {
        originalIssue = issueManager.getIssueObjectByWorkflow(new Long(workflowEntry.getId()));
      }
      catch (GenericEntityException e)
      {
        LOG.error(e.getMessage());
        // The entity exception is wrapped so callers see only DataAccessException, with the entry
        // id in the message.
        throw new DataAccessException("Problem looking up issue with workflow entry id " + workflowEntry.getId(), e);
      }

      if (originalIssue == null)
      {
        // A lookup that succeeds but finds nothing is also reported as DataAccessException, so the
        // method never returns null.
        throw new DataAccessException("No issue found with workflow entry id " + workflowEntry.getId());
      }
    }

    return originalIssue;
  }
}
