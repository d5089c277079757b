/*
 * Produces the HTML for Test Execution cells on a Test Plan. Fixed columns are dispatched by
 * constant, the test count becoming a link to the execution's tests, while field columns delegate
 * to the Jira field's column view with the field layout item of the Test issue type in the issue's
 * project.
 */
package com.soldara.raven.layout.columns.testplan;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import org.apache.commons.lang3.time.StopWatch;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Responsible to render the column data of Test Executions
 */
public class TestPlanTestExecColumnLayoutItemRendererImpl implements TestPlanTestExecColumnLayoutItemRenderer {

  private final RavenIssueTypeService issueTypeService;
  private final FieldLayoutManager fieldLayoutManager;
  private final TestRunManager testRunManager;
  private final XsrfTokenGenerator xsrfTokenGenerator;


  public TestPlanTestExecColumnLayoutItemRendererImpl(RavenIssueTypeService issueTypeService,
                                                      FieldLayoutManager fieldLayoutManager,
                                                      TestRunManager testRunManager,
                                                      XsrfTokenGenerator xsrfTokenGenerator) {
    this.issueTypeService = issueTypeService;
    this.fieldLayoutManager = fieldLayoutManager;
    this.testRunManager = testRunManager;
    this.xsrfTokenGenerator = xsrfTokenGenerator;
  }

  @Override
  public String renderTestExecColumn(TestPlanTestExecColumnItem column, Issue issue) {
    // Only TEST_COUNT is handled; any other constant falls through and yields null.
    switch (column) {
      case TEST_COUNT:
        return renderTestCount(issue);
    }

    return null;
  }

  @Override
  public String renderField(TestPlanTestExecFieldColumnItem columnItem, Issue issue) {
    // Passing a null stop watch turns off timing.
    return renderField(columnItem, issue, null);
  }

  @Override
  public String renderField(TestPlanTestExecFieldColumnItem columnItem, Issue issue, StopWatch stopWatch) {
    NavigableField field = columnItem.getField();
    FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(columnItem, issue);

    // Starting on first use and resuming when suspended lets one watch sum the time of many calls:
    // after two cells it holds both getColumnViewHtml durations, and it is left suspended between
    // calls.
    if (stopWatch != null) {
      if (!stopWatch.isStarted()) {
        stopWatch.start();
      } else if (stopWatch.isSuspended()) {
        stopWatch.resume();
      }
    }

    // Rendered with empty display parameters; a null layout item is passed on as is.
    String columnView = field.getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), issue);

    if (stopWatch != null) {
      stopWatch.suspend();
    }

    return columnView;
  }

  private FieldLayoutItem getFieldLayoutItem(TestPlanTestExecFieldColumnItem columnItem, Issue issue) {

    // The layout is that of the Test issue type in the issue's project, not of the issue's own
    // type.
    FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue.getProjectObject(), issueTypeService.getIssueType(RavenIssueType.TEST).getId());
    if (fieldLayout != null) {
      return fieldLayout.getFieldLayoutItem(columnItem.getId());
    }

    return null;
  }

  private String renderTestCount(Issue issue) {
    final List<Issue> tests = testRunManager.getTests(issue);
    // A null or empty test list shows a plain 0 with no link.
    if (CollectionUtils.isEmpty(tests)) {
      return "0";
    }
    // The link carries the context path, issue key and a freshly generated XSRF token; its text is
    // the number of tests.
    return "<a href=" + ExecutingHttpRequest.get().getContextPath() + "/secure/XraySearchIssue!TestExecTests.jspa?issueKey=" + issue.getKey() + "&atl_token=" + xsrfTokenGenerator.generateToken() + " class=\"link-title test-count\">" + CollectionUtils.size(tests) + "</a>";
  }

}
