package com.soldara.raven.util;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.IssueDataSource;

import java.util.Optional;
import java.util.stream.Collectors;

public class FilterUtils {
	private FilterUtils() {}

	/**
	 * Validates the jql filter
	 *
	 * @param jql The string of the filter
	 * @param dataTableOptions The options used in the report
	 * @param issueDataSource The datasource for issues
	 * @param service The service used by jira to check if the filter is valid
	 * @return Whether no errors were found on the filter.
	 */
	public static OperationResult<Boolean> validateFilter(String jql, DataTableOptions dataTableOptions, IssueDataSource issueDataSource, SearchService service) {
		// A blank filter is treated as valid, so there is nothing to check.
		if (StringUtils.isBlank(jql)) return OperationResult.success(true);
		if (dataTableOptions == null || issueDataSource == null || service == null) return OperationResult.fail("Operations cannot be null");

		// The JQL is built through the data source together with the table options, so the query
		// that is validated matches the one the report runs.
		final Optional<JqlClauseBuilder> builderOptional = issueDataSource.buildFilterClause(jql, dataTableOptions);
		if (!builderOptional.isPresent()) return OperationResult.fail("Error building JQL clause builder");

		final JqlClauseBuilder builder = builderOptional.get();

		final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
		// Validation runs as the logged-in user, so permission-dependent clauses are checked
		// against that user.
		final MessageSet messageSet = service.validateQuery(loggedInUser, builder.buildQuery());
		if (messageSet.hasAnyErrors()) {
			// All error messages are joined with spaces into one failure text.
			return OperationResult.fail(messageSet.getErrorMessages().stream().collect(Collectors.joining(" ")));
		}

		return OperationResult.success(true);
	}
}
