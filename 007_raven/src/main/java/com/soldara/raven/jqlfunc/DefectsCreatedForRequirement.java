/*
 * Implements the defectsCreatedForRequirement JQL function, which lists the defects reached
 * through the tests of a requirement. parseOperand takes exactly one argument and resolves it to a
 * requirement issue (numeric id or key, whose type must be a mapped requirement type) or to a
 * saved filter (numeric id, or a case-insensitive name that matches once). It collects any errors
 * for validate. getValues reruns parseOperand and returns nothing on errors; otherwise it gets
 * test ids from RequirementService via findRequirementTestIds and turns them, in batches, into
 * defect ids from DefectManager. init must run first, because error texts come from the module
 * descriptor.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.util.spliterators.DataAccessStreams;
import com.soldara.raven.util.spliterators.StreamUtils;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class DefectsCreatedForRequirement implements JqlFunction
{
    /**
     * Number of filter issue ids passed together to RequirementService.getRequirementTestIds.
     */
    private static final int REQUIREMENT_BATCH_SIZE = 500;
    /**
     * Number of test ids passed together to DefectManager.findDefectIdsByTestIds.
     */
    private static final int BATCH_SIZE = 1000;

    private final IssueManager issueManager;
    private final SearchRequestManager searchRequestManager;
    /**
     * Stored by init and used by parseOperand for translated messages; volatile so the write is
     * seen by other threads.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;
    private final IssueSearcher issueSearcher;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final TestRunManager testRunManager;
    private final RequirementService requirementService;
    private final DefectManager defectManager;

    private static final String FUNCTION_NAME = "defectsCreatedForRequirement";

    public DefectsCreatedForRequirement(
            IssueManager issueManager, SearchRequestManager searchRequestManager, IssueTypeMappingManager issueTypeMappingManager,
            TestRunManager testRunManager, IssueSearcher issueSearcher, RequirementService requirementService, DefectManager defectManager)
    {
        this.issueManager = issueManager;
        this.searchRequestManager = searchRequestManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.testRunManager = testRunManager;
        this.issueSearcher = issueSearcher;
        this.requirementService = requirementService;
        this.defectManager = defectManager;
    }

    @Override
    public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor)
    {
        this.moduleDescriptor = moduleDescriptor;
    }

    @Override
    public boolean isList()
    {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // Exactly one argument is required; parseOperand also rejects more than one.
        return 1;
    }

    @NotNull
    @Override
    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    @NotNull
    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Outcome of parseOperand: messages holds any errors. Without errors, issue or filter is set,
     * or neither when nothing matched the argument.
     */
    class RequirementLookup {
        Issue issue;
        SearchRequest filter;
        MessageSet messages;

        public RequirementLookup()
        {
            this.messages = new MessageSetImpl();
        }
    }

    @NotNull
    @Override
    public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand, @NotNull TerminalClause clause)
    {
        // Only the messages are used here; getValues parses the operand again.
        return this.parseOperand(operand).messages;
    }

    private RequirementLookup parseOperand(FunctionOperand operand) {
        RequirementLookup lookup = new RequirementLookup();

        List<String> param = operand.getArgs();
        // Zero or several arguments are both errors, reported with the function name.
        if (!(param.size() == 1))
        {
            lookup.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.defectsCreatedForRequirement.bad-num-arguments", operand.getName()));
            return lookup;
        }

        // target can be a requirement or a filter
        String value = param.get(0).trim();

        Issue reqIssue;
        try
        {
            // For example, "10400" is tried as an issue id, while text such as an issue key goes
            // to the catch and is tried as a key.
            long longIdTest = Long.parseLong(value);
            reqIssue = issueManager.getIssueObject(longIdTest);
        } catch (NumberFormatException e)
        {
            reqIssue = issueManager.getIssueObject(value);
        }

        SearchRequest reqFilter = null;

        if (reqIssue == null) {
            // try to search a filter by id
            try {
                // The name lookup runs only in the catch. A numeric argument that is neither an
                // issue id nor a filter id is therefore never tried as a filter name, and it
                // resolves to nothing without an error.
                long filterId = Long.parseLong(value);
                reqFilter = searchRequestManager.getSearchRequestById(filterId);
            } catch (NumberFormatException ex)
            {
                // ignore this error, the filter may be defined by name
                List<SearchRequest> filters = searchRequestManager.findByNameIgnoreCase(value);
                // A single match is used and several are an error. No match leaves reqFilter null
                // with no message, so getValues returns an empty list.
                if (filters.size() == 1)
                {
                    reqFilter = filters.get(0);
                } else if (filters.size() > 1) {
                    lookup.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.defectsCreatedForRequirement.req-param.multiple-filters", value));
                    return lookup;
                }
            }
        }

        if (value == null)
        {
            lookup.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.defectsCreatedForRequirement.req.invalid", value));
            return lookup;
        } else if (reqIssue != null){
            // A resolved issue is accepted only if its type is among the issue types mapped as
            // requirements.
            Collection<IssueType> ravenRequestTypes = issueTypeMappingManager.getRequirementIssueTypes();
            if (!ravenRequestTypes.contains(reqIssue.getIssueType())) {
                lookup.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.defectsCreatedForRequirement.req.invalid", value));
                return lookup;
            }
        }

        lookup.issue = reqIssue;
        lookup.filter = reqFilter;

        return lookup;
    }

    /**
     * Produces the test ids linked to the requirement, or to the issues the filter returns for the
     * user in groups of REQUIREMENT_BATCH_SIZE. With neither set, the stream is empty and
     * getValues returns no literals.
     */
    private Stream<Long> findRequirementTestIds(ApplicationUser user, RequirementLookup lookup) {
        Stream<Long> requirementTestIds;

        if (lookup.issue != null)
        {
            // was specified a single requirement
            requirementTestIds = requirementService.getRequirementTestIds(Collections.singletonList(lookup.issue.getId()));

        } else if ( lookup.filter != null) {
            // was specified a single filter. Execute with the current query (batched) + current user permissions
            JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
            builder.where().savedFilter().eq().number(lookup.filter.getId());
            // execute the filter without the issue type constraint
            requirementTestIds = StreamUtils.partition(DataAccessStreams.jqlIdsBatchStream(issueSearcher, user, builder.buildQuery()), REQUIREMENT_BATCH_SIZE)
                    .flatMap(requirementService::getRequirementTestIds);
        } else {
            requirementTestIds = Stream.empty();
        }

        return requirementTestIds;
    }


    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand functionOperand, @NotNull TerminalClause terminalClause)
    {
        RequirementLookup lookup = this.parseOperand(functionOperand);

        // Errors give an empty list rather than failing the query; validate is where they are
        // reported to the user.
        if (lookup.messages.hasAnyErrors()) {
            return Collections.emptyList();
        }

        // retrieve the defects of the tests of the requirement (or filter of requirements)

        return StreamUtils.partition(findRequirementTestIds(queryCreationContext.getApplicationUser(), lookup), BATCH_SIZE)
                .map(defectManager::findDefectIdsByTestIds)
                .flatMap(Collection::stream)
                .map(id -> new QueryLiteral(functionOperand, id))
                .collect(Collectors.toList());
    }
}
