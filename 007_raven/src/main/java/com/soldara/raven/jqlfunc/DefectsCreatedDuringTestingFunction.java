/*
 * Implements the defectsCreatedDuringTesting JQL function, which expands to a list of defect issue
 * ids. Its optional single argument is resolved by resolveTarget to either a test issue (by
 * numeric id or key) or a saved filter (by id or unique case-insensitive name). validate and
 * getValues each call resolveTarget on their own. getValues then asks DefectManager for the
 * defects of that test, of the test issues the filter returns for the current user, or of every
 * defect it knows when nothing was resolved. init must run before validate, because error texts
 * come from the module descriptor.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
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
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.util.spliterators.DataAccessStreams;
import com.soldara.raven.util.spliterators.StreamUtils;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class DefectsCreatedDuringTestingFunction implements JqlFunction
{
    /**
     * Number of test ids grouped together for each DefectManager lookup when the argument names a
     * filter.
     */
    private static final int BATCH_SIZE = 1000;
    
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    /**
     * Set by init and read by validate for translated error texts; volatile so the stored
     * descriptor is visible to other threads that read it later.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;
    private final TestRunManager testRunManager;
    private final SearchRequestManager searchRequestManager;
    private final IssueSearcher issueSearcher;
    private final DefectManager defectManager;

    private static final String FUNCTION_NAME = "defectsCreatedDuringTesting";

    public DefectsCreatedDuringTestingFunction(IssueManager issueManager, 
            RavenIssueTypeService issueTypeService, 
            TestRunManager testRunManager, 
            SearchRequestManager searchRequestManager, IssueSearcher issueSearcher, DefectManager defectManager) 
    {
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.testRunManager = testRunManager;
        this.searchRequestManager = searchRequestManager;
        this.issueSearcher = issueSearcher;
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
        // the test or filter argument is optional
        return 0;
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
     * Result of resolving the argument: at most one of issue and filter is set. Both stay null
     * when there is no argument or nothing matched.
     */
    class ArgumentLookup {

        Issue issue;
        SearchRequest filter;
        MessageSet messages;

        public ArgumentLookup()
        {
            this.messages = new MessageSetImpl();
        }
    }
    
    /**
     * Tries an issue first, by numeric id or else by key. Only when no issue is found does it try
     * a filter, by numeric id and then by case-insensitive name. A name is used only when exactly
     * one filter has it, so a name shared by two filters resolves to neither.
     */
    private ArgumentLookup resolveTarget(FunctionOperand operand) {
        
        ArgumentLookup lookup = new ArgumentLookup();
        
        List<String> param = operand.getArgs();

        if (!CollectionUtils.isNotEmpty(param)) {
            // test has not been set, the function will process all tests
            return lookup;
        }
        
        // test
        String defectOrFilter = param.get(0).trim();
        Issue defectIssue;
        try 
        {
            // A numeric argument such as "10400" is treated as an issue id; anything else, such as
            // an issue key, lands in the catch and is looked up as a key.
            long longIdTest = Long.parseLong(defectOrFilter);
            defectIssue = issueManager.getIssueObject(longIdTest);
        } 
        catch (NumberFormatException ex) {
            defectIssue = issueManager.getIssueObject(defectOrFilter);
        }

        lookup.issue = defectIssue;
        if (lookup.issue == null) {
            
            // try to search a filter by id
            try 
            {
                long filterId = Long.parseLong(defectOrFilter);
                lookup.filter = searchRequestManager.getSearchRequestById(filterId);
            } catch (NumberFormatException ex) 
            {
                // ignore this error, the filter may be defined by name
            }
            // Also reached for a numeric argument that is no filter id, so a filter whose name is
            // all digits can still match.
            if (lookup.filter == null)
            {
                List<SearchRequest> filters = searchRequestManager.findByNameIgnoreCase(defectOrFilter);
                // Zero or several matches leave filter null; validate reports which of the two
                // happened.
                if (filters.size() == 1)
                {
                    lookup.filter = filters.get(0);
                }
            }
        }
        
        return lookup;
    }

    @NotNull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @NotNull FunctionOperand functionOperand, @NotNull TerminalClause terminalClause)
    {
        MessageSet messages = new MessageSetImpl();
        ArgumentLookup params = resolveTarget(functionOperand);

        List<String> param = functionOperand.getArgs();
        // More than one argument is rejected before anything else is checked. Zero arguments is
        // accepted, matching the minimum of 0.
        if (param.size() > 1)
        {
            messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.defectsCreatedDuringTesting.bad-num-arguments", functionOperand.getName()));
            return messages;
        }
        
        if (!CollectionUtils.isNotEmpty(param)) {
            // test has not been set, the function will process all tests
            return messages;
        }
        
        // test
        String defectOrFilter = param.get(0).trim();

        // With no issue found, an argument that is neither a filter id nor a unique filter name
        // leaves both null; names are looked up again here to report which case occurred.
        if (params.issue == null) {
            
            // no filter was found by id, check the filters with that name
            if (params.filter == null) {
                List<SearchRequest> filters = searchRequestManager.findByNameIgnoreCase(defectOrFilter);
                // Several same-named filters are ambiguous, and none means the argument matched no
                // issue, filter id or filter name. Exactly one match cannot reach here, because
                // resolveTarget would already have set filter.
                if (filters.size() > 1) {
                    messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.defectsCreatedDuringTesting.param.multiple-filters", defectOrFilter));
                } else if (filters.size() == 0) {
                    messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.defectsCreatedDuringTesting.argument.invalid", defectOrFilter));
                }
            }
            
        } else {
            
            // the argument is an issue id, check if it's a test
            if (this.issueTypeService.getIssueTypeDef(params.issue.getIssueType()) != RavenIssueType.TEST) {
                // An existing issue of any type other than TEST is rejected, since the function
                // reads defects only of tests.
                messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.defectsCreatedDuringTesting.bad-num-arguments.not-a-test", defectOrFilter));
                return messages;
            }
        }

        return messages;
    }

    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand functionOperand, @NotNull TerminalClause terminalClause)
    {
        Stream<Long> defectIdStream;
        
        ArgumentLookup lookup = resolveTarget(functionOperand);
        if (lookup.issue != null) {
            // the argument was specified as a reference to a test
            defectIdStream = defectManager.findDefectIdsByTestIds(Collections.singletonList(lookup.issue.getId())).stream();
            
        } else if (lookup.filter != null) {
            // the argument was specified as a reference to a filter. Execute only the test ids
            List<String> testIssueTypeIds = this.issueTypeService.safeGetIssueType(RavenIssueType.TEST)
                    .map(it -> Collections.singletonList(it.getId())).orElse(Collections.emptyList());
            
            // Builds filter = <id> AND issuetype in (<TEST type id>), so only the filter's test
            // issues are used. If the TEST type cannot be found, the id list passed to in() is
            // empty.
            JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
            builder.where().savedFilter().eq().number(lookup.filter.getId()).and().issueType().in().strings(testIssueTypeIds);

            // Test ids are streamed from the search run as the querying user and grouped by
            // BATCH_SIZE. Each group is passed to DefectManager in one call, and the resulting
            // defect id collections are flattened into one stream.
            defectIdStream = StreamUtils.partition(DataAccessStreams.jqlIdsBatchStream(issueSearcher, queryCreationContext.getApplicationUser(), builder.buildQuery()), BATCH_SIZE)
                    .map(defectManager::findDefectIdsByTestIds)
                    .flatMap(Collection::stream);

        } else {
            // Reached both with no argument and when the argument resolved to nothing, so in those
            // cases every defect id DefectManager returns is listed.
            defectIdStream = defectManager.getDefectIds().stream();
        }

        
        // distinct drops a defect found through several tests or several batches, and each
        // remaining id becomes a QueryLiteral tied to this operand.
        return defectIdStream
                .distinct()
                .map(id -> new QueryLiteral(functionOperand, id))
                .collect(Collectors.toList());

    }
}
