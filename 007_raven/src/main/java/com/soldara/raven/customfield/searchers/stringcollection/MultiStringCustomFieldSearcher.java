/*
 * Sets up the Jira searcher for a custom field whose value is a collection of strings. init builds
 * the indexer, renderer, input transformer and JQL clause handler from the field and from Jira
 * components, and stores them in volatile fields. The getters hand those objects to Jira and throw
 * IllegalStateException until init has run, so init must be called first. Queries accept equality
 * operators and EMPTY and use a global clause context. Statistics and sorting come from a
 * CustomFieldStatisticsMapper built on each call.
 */
package com.soldara.raven.customfield.searchers.stringcollection;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.component.pico.ComponentManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.MultiSelectCustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldContextValueGeneratingClauseHandler;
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
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.context.MultiClauseDecoratorContextFactory;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ValidatingDecoratorQueryFactory;
import com.atlassian.jira.jql.resolver.IdentityIndexInfoResolver;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.IssueIdValidator;
import com.atlassian.jira.jql.validator.OperatorUsageValidator;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.jql.values.CustomFieldOptionsClauseValuesGenerator;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.google.common.collect.Lists;
import com.soldara.raven.customfield.searchers.statistics.CustomFieldStatisticsMapper;
import com.soldara.wrapper.FieldBuilder;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class MultiStringCustomFieldSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher, SortableCustomFieldSearcher, CustomFieldStattable
{
    /**
     * Written once in init and read by Jira from other threads; volatile makes the values set in
     * init visible to those readers.
     */
    private volatile CustomFieldSearcherInformation searcherInformation;
    private volatile SearchInputTransformer searchInputTransformer;
    private volatile SearchRenderer searchRenderer;
    private volatile CustomFieldSearcherClauseHandler clauseHandler;
    /**
     * Also marks that init has run, which getStatisticsMapper checks.
     */
    private volatile ClauseNames clauseNames;
    private CustomFieldInputHelper inputHelper;
    /**
     * Passed to each StringCollectionIndexer, which uses it to create the Lucene fields it adds.
     */
    private final FieldBuilder fieldBuilder;

    public MultiStringCustomFieldSearcher(FieldBuilder fieldBuilder)
    {
        this.fieldBuilder = fieldBuilder;
    }

    @Override
    public void init(CustomField field)
    {
        // Read first because the renderer, the input transformer and the clause handler below all
        // take the clause names.
        clauseNames = field.getClauseNames();

        FieldVisibilityManager visibilityManager = ComponentAccessor.getComponentOfType(FieldVisibilityManager.class);
        // Apart from the FieldBuilder, every collaborator is looked up here from Jira's component
        // container rather than injected through the constructor.
        JqlOperandResolver operandResolver = ComponentAccessor.getComponentOfType(JqlOperandResolver.class);
        inputHelper = ComponentAccessor.getComponentOfType(CustomFieldInputHelper.class);
        MultiClauseDecoratorContextFactory.Factory factory = ComponentAccessor.getComponentOfType(MultiClauseDecoratorContextFactory.Factory.class);

        IdentityIndexInfoResolver identityIndexInfoResolver = new IdentityIndexInfoResolver();

        // This is the only indexer for the field; CustomFieldSearcherInformation receives it as a
        // one-element list.
        StringCollectionIndexer indexer = new StringCollectionIndexer(visibilityManager, field, fieldBuilder);
        MultiSelectCustomFieldValueProvider multiSelectCustomFieldValueProvider = new MultiSelectCustomFieldValueProvider();
        OperatorUsageValidator operatorUsageValidator = ComponentAccessor.getComponentOfType(OperatorUsageValidator.class);
        searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getNameKey(), Collections.singletonList(indexer), new AtomicReference<>(field));
        searchRenderer = new CustomFieldRenderer(clauseNames, getDescriptor(), field, multiSelectCustomFieldValueProvider, visibilityManager);
        // Takes searcherInformation's id, so searcherInformation must be assigned before this
        // line.
        searchInputTransformer = new ExactTextCustomFieldSearchInputTransformer(field, clauseNames, searcherInformation.getId(), inputHelper);
        // Only equality queries are produced, matching the operators the clause handler below
        // advertises.
        CustomFieldClauseQueryFactory customFieldClauseQueryFactory = new CustomFieldClauseQueryFactory(field, operandResolver, identityIndexInfoResolver);
        // Wraps the query factory so that OperatorUsageValidator checks operator usage before a
        // clause reaches the equality factory.
        ValidatingDecoratorQueryFactory validatingDecoratorQueryFactory = new ValidatingDecoratorQueryFactory(operatorUsageValidator, customFieldClauseQueryFactory);

        // loadComponent builds the validator with the field as an extra constructor argument
        // alongside injected components; GlobalClauseContextFactory on the next line is built the
        // same way.
        ClauseValidator clauseValidator = ComponentManager.getInstance().loadComponent(IssueIdValidator.class, Lists.newArrayList(field));
        ClauseContextFactory context = ComponentManager.getInstance().loadComponent(GlobalClauseContextFactory.class, Lists.newArrayList(field));
        // The global context is wrapped by the multi-clause decorator factory from Jira's
        // container before it goes to the clause handler.
        ClauseContextFactory clauseContextFactory1 = factory.create(context, false);
        // Suggested clause values come from Jira's custom field options generator.
        ClauseValuesGenerator clauseValuesGenerator = ComponentAccessor.getComponentOfType(CustomFieldOptionsClauseValuesGenerator.class);
        // Operators allowed are equality and EMPTY, and values are typed as issue
        // data.
        clauseHandler = new SimpleCustomFieldContextValueGeneratingClauseHandler(clauseValidator, validatingDecoratorQueryFactory, clauseContextFactory1, clauseValuesGenerator, OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.ISSUE);
    }

    /**
     * Like the other getters, fails fast with IllegalStateException when called before init.
     */
    public SearcherInformation<CustomField> getSearchInformation()
    {
        if (searcherInformation == null)
        {
            throw new IllegalStateException("Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
        }
        return searcherInformation;
    }

    public SearchInputTransformer getSearchInputTransformer()
    {
        if (searchInputTransformer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
        }
        return searchInputTransformer;
    }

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

    /**
     * Returns a new mapper on each call, built for the field passed in rather than the one given
     * to init.
     */
    public StatisticsMapper getStatisticsMapper(CustomField field)
    {
        if (clauseNames == null)
        {
            throw new IllegalStateException("Attempt to retrieve Statistics Mapper off uninitialised custom field searcher.");
        }
        return new CustomFieldStatisticsMapper(field);
    }

    /**
     * Sorting reuses the statistics mapper, so before init it throws the same
     * IllegalStateException.
     */
    public LuceneFieldSorter getSorter(CustomField field)
    {
        return getStatisticsMapper(field);
    }
}
