package com.soldara.raven.issue.view.testplan.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.configuration.RavenConfiguration;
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
	 * @param start DataTable echo (draw counter), passed back unchanged; the page comes from the options
	 * @param options DataTable options
	 * @param isArchived Whether the archived tests are listed too (as for an archived Test Plan)
	 * @param rootFolder Id of the repository folder the tests must be in (or below), blank or -1 for every test
	 * @param filterKeyJQL Jql input field
	 * @param repo The repository of the folder: "TEST" for the project's test repository, else the Test Plan's folders
	 * @return Wrapper bean containing bean representations of all the tests for given Test Plan.
	 */
	DataWrapperBean<TestPlanTestBean> createTestBeans(Issue testPlan, String filterId, int start, DataTableOptions options, boolean isArchived, String rootFolder, String filterKeyJQL, String repo);

	/**
	 * Return wrapper bean with one page of the tests of the given Test Plan, each with its status in the plan for the environment.
	 * @param testPlan testPlan {@link Issue}
	 * @param environment Test Environment state whose executions count for the status (every environment when blank)
	 * @param echo DataTable echo
	 * @param options DataTable options
	 * @param configuration Raven configuration
	 * @param jqlFilter JQL the tests must match, if any
	 * @param filterValues Filter values shown back to the user
	 * @param filterError Message of a filter that was rejected, empty otherwise
	 * @return Wrapper bean containing bean representations of one page of the tests for given Test Plan.
	 */
	DataWrapperBean<TestPlanTestBean> createTestsDataWrapper(Issue testPlan, String environment, int echo, DataTableOptions options,
			RavenConfiguration configuration, String jqlFilter, String filterValues, String filterError);

	/**
	 * Return wrapper bean containing bean representations of all the Test Execution for given Test Plan issue.
	 * @param testPlan testPlan {@link Issue}
	 * @param start DataTable echo (draw counter), passed back unchanged; the page comes from the options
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
