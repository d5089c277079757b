/*
 * Sets up the Jira searcher for the test status custom field. Collaborators come in through the
 * constructor. init builds the indexer, renderer, input transformer and a clause handler whose
 * query factory turns status values into queries, and stores them in volatile fields. The getters
 * return those fields, or throw IllegalStateException before init. Statistics come from a
 * TestStatusStatisticsMapper. Sorting is offered only when an analysis group, taken from the query
 * context or the configured default, is present and is neither EARLIEST_UNRELEASED nor
 * FIRST_ASSIGNED.
 */
package com.soldara.raven.customfield.searchers.teststatus;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.SingleValueCustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.searchers.transformer.ExactTextCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.query.operator.Operator;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.searchers.query.QueryContext;
import com.soldara.raven.customfield.searchers.query.StatusClauseQueryFactory;
import com.soldara.raven.customfield.searchers.query.TextClauseQueryFactory;
import com.soldara.raven.customfield.searchers.query.VersionTestPlanOperandValidator;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.wrapper.BooleanQuery;
import com.soldara.wrapper.FieldBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class TestStatusFieldSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher, SortableCustomFieldSearcher, CustomFieldStattable
{
    private final FieldVisibilityManager visibilityManager;
    private final JqlOperandResolver operandResolver;
    private final CustomFieldInputHelper inputHelper;
    private final RavenConfiguration configuration;
    private final TestStatusManager statusManager;
    private final StatusBundleContextResolver bundleContextResolver;
    private final VersionTestPlanOperandValidator operandValidator;
    private final BooleanQuery booleanQuery;
    private final FieldBuilder fieldBuilder;
    /**
     * Set by init and read by Jira threads afterwards; volatile publishes the assignments made in
     * init.
     */
    private volatile CustomFieldSearcherInformation searcherInformation;
    private volatile SearchInputTransformer inputTransformer;
    private volatile SearchRenderer searchRenderer;
    private volatile  CustomFieldSearcherClauseHandler clauseHandler;



    /**
     * Only customFieldInputHelper is checked for null; the other collaborators are stored as
     * given.
     */
    public TestStatusFieldSearcher(final JqlOperandResolver operandResolver, final CustomFieldInputHelper customFieldInputHelper, final FieldVisibilityManager visibilityManager,
                                   final RavenConfiguration configuration, final TestStatusManager statusManager, final StatusBundleContextResolver bundleContextResolver,
                                   final VersionTestPlanOperandValidator operandValidator, final BooleanQuery booleanQuery, final FieldBuilder fieldBuilder)
    {
        this.visibilityManager = visibilityManager;
        this.operandResolver = operandResolver;
        this.configuration = configuration;
        this.statusManager = statusManager;
        this.bundleContextResolver = bundleContextResolver;
        this.inputHelper = Assertions.notNull("customFieldInputHelper", customFieldInputHelper);
        this.operandValidator = operandValidator;
        this.booleanQuery = booleanQuery;
        this.fieldBuilder = fieldBuilder;
    }

    @Override
    public StatisticsMapper<String> getStatisticsMapper(CustomField field)
    {
        // Unlike the getters below, this works before init and returns a new mapper on each call.
        return new TestStatusStatisticsMapper(field, this.statusManager, this.configuration);
    }

    @Override
    public void init(CustomField field)
    {
        final ClauseNames clauseNames = field.getClauseNames();
        // Only the indexer receives the bundle context resolver and the field builder; the query
        // side uses the values generator and the BooleanQuery wrapper instead.
        final TestStatusFieldIndexer indexer = new TestStatusFieldIndexer(visibilityManager, field, this.configuration, this.bundleContextResolver, this.fieldBuilder);
        // Shared with the status query factory created below.
        final TestStatusValuesGenerator valuesGenerator = new TestStatusValuesGenerator(statusManager);
        final SingleValueCustomFieldValueProvider customValueProvider = new SingleValueCustomFieldValueProvider();
        // Registers the single indexer. The input transformer two lines below reuses its id, so
        // this must be assigned first.
        searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getNameKey(), Collections.singletonList(indexer), new AtomicReference<CustomField>(field));
        searchRenderer = new CustomFieldRenderer(clauseNames, getDescriptor(), field, customValueProvider, visibilityManager);
        inputTransformer = new ExactTextCustomFieldSearchInputTransformer(field, clauseNames, searcherInformation.getId(), inputHelper);

        // Plain equality operators without EMPTY, so IS EMPTY is not among the operators this
        // handler supports.
        final Set<Operator> operators = OperatorClasses.EQUALITY_OPERATORS;
        // TextClauseQueryFactory receives the field id, the operand resolver and this one-element
        // list of operator-specific factories.
        final List factories = new ArrayList<>();
        factories.add(new StatusClauseQueryFactory(valuesGenerator, statusManager, this.booleanQuery));

        ClauseQueryFactory factory = new TextClauseQueryFactory(field.getId(), this.operandResolver, factories);

        // Clause validation goes through the injected VersionTestPlanOperandValidator, and values
        // are typed as text.
        this.clauseHandler = new SimpleCustomFieldSearcherClauseHandler(this.operandValidator, factory, operators, JiraDataTypes.TEXT);
    }

    @Override
    public SearcherInformation<CustomField> getSearchInformation()
    {
        if (searcherInformation == null)
        {
            throw new IllegalStateException("Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
        }
        return searcherInformation;
    }

    @Override
    public SearchInputTransformer getSearchInputTransformer()
    {
        if (inputTransformer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
        }
        return inputTransformer;
    }

    @Override
    public SearchRenderer getSearchRenderer()
    {
        if (searchRenderer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
        }
        return searchRenderer;
    }

    @Override
    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler()
    {
        if (clauseHandler == null)
        {
            throw new IllegalStateException("Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
        }
        return clauseHandler;
    }

    @Nonnull
    @Override
    public LuceneFieldSorter getSorter(CustomField field)
    {
        // Example: analysis_group=FIRST_ASSIGNED returns null. A name for which valueByNameOf
        // gives null is not found in the EnumSet, because contains(null) is false, so that name
        // gets the statistics mapper as its sorter.
        final String analysisGroup = this.getAnalysisGroup();
        if (analysisGroup != null)
        {
            AnalysisGroup parsed = AnalysisGroup.valueByNameOf(analysisGroup);
            // Groups in this set leave the sorter null even though statistics still work for them.
            Set<AnalysisGroup> nonSortableGroups = EnumSet.of(AnalysisGroup.EARLIEST_UNRELEASED, AnalysisGroup.FIRST_ASSIGNED);
            if (!nonSortableGroups.contains(parsed))
            {
                return this.getStatisticsMapper(field);
            }
        }
        // no analysis group, or a version-based group: not sortable
        return null;
    }

    /**
     * The request parameter wins over the configured default. Both may be null, and getSorter
     * treats that as not sortable.
     */
    private String getAnalysisGroup()
    {
        // TestStatusStatisticsMapper reads the same key with the same fallback, so sorting and
        // value mapping see the same group.
        String analysis = QueryContext.getParameter("analysis_group");
        if (analysis == null)
        {
            analysis = configuration.getDefaultAnalysisGroup();
        }
        return analysis;
    }
}
