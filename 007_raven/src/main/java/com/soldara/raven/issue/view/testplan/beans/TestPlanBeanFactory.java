package com.soldara.raven.issue.view.testplan.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.requirement.RequirementItem;

import java.util.List;
import java.util.Optional;

/**
 * Builds the beans shown by the Test Plan panel: tests, executions, filters and the status bar.
 */
@RavenComponent
public interface TestPlanBeanFactory {

	/**
	 * Return wrapper bean containing bean representations of all the tests for given Test Plan issue.
	 * @param testPlan testPlan {@link Issue}
	 * @param filterId Id of the test filter, if applied
	 * @param start Pagination start element
	 * @param options DataTable options
	 * @param filterKeyJQL Jql input field
	 * @return Wrapper bean containing bean representations of all the tests for given Test Plan.
	 */
	DataWrapperBean<TestPlanTestBean> createTestBeans(Issue testPlan, String filterId, int start, DataTableOptions options, boolean isArchived, String rootFolder, String filterKeyJQL, String repo);

	/**
	 * Return wrapper bean containing bean representations of all the Test Execution for given Test Plan issue.
	 * @param testPlan testPlan {@link Issue}
	 * @param start Pagination start element
	 * @param options DataTable options
	 * @return Wrapper bean containing bean representations of all the Test Executions for given Test Plan.
	 */
	DataWrapperBean<TestPlanTestExecBean> createTestExecBeans(Issue testPlan, int start, DataTableOptions options);
	
	/**
	 * Create a bean that represents the existence of a Test Run on Test Plan panel's filters. Not related
	 * to the Test Runs shown on Test Plan panel's tests.
	 * @param requirementItems Test Run fetches
	 * @return Bean that represents the Test Runs on Test Plan panel's filters.
	 */
	List<TestPlanTestRunBean> createTestRunBeans(List<RequirementItem> requirementItems);
	
	/**
	 * Create a bean that represents the existence of a Test Run on Test Plan panel's filters. Not related
	 * to the Test Runs shown on Test Plan panel's tests.
	 * @param requirementItem Test Run fetch
	 * @return Bean that represents the Test Runs on Test Plan panel's filters.
	 */
	TestPlanTestRunBean createTestRunBean(RequirementItem requirementItem);
	
	/**
	 * Return bean containing all the filters of TestPlanPanel.
	 * @return Bean containing necessary data of all the filters of TestPlanPanel.
	 */
	TestPlanFiltersBean createFiltersBean();
	
	/**
	 * Return a bean with all the info from the Test Plan issue.
	 * @param issue Test Plan
	 * @return Bean with all the info from the Test Plan issue.
	 */
	ExecStatusBarBean createStatusBarBean(Issue issue);

	/**
	 * Looks up a filters bean by key; an empty result means no filter matches that key.
	 */
	Optional<TestPlanFiltersBean> findFiltersBean(String keyFilter);
	
}
