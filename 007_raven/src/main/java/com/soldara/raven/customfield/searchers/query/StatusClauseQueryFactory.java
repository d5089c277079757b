package com.soldara.raven.customfield.searchers.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.OperatorSpecificQueryFactory;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.query.operator.Operator;
import com.soldara.raven.customfield.searchers.teststatus.ParsedStatusValue;
import com.soldara.raven.customfield.searchers.teststatus.TestStatusValuesGenerator;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.wrapper.BooleanQuery;
import com.soldara.wrapper.BooleanQueryBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.lucene.search.BooleanClause.Occur.SHOULD;

/**
 * Builds the Lucene queries of the test status field for =, !=, IN, NOT IN and EMPTY. A term
 * matches the indexed value of its status, environment and group; a negated term matches the
 * values of the other statuses for the same environment and group.
 */
public class StatusClauseQueryFactory implements OperatorSpecificQueryFactory
{
    private static final Logger log = LoggerFactory.getLogger(StatusClauseQueryFactory.class);

    private final TestStatusValuesGenerator valuesGenerator;
    private final TestPlanTermResolver termResolver;
    private final BooleanQuery booleanQuery;

    public StatusClauseQueryFactory(final TestStatusValuesGenerator valuesGenerator, final TestStatusManager statusManager,
                                    final BooleanQuery booleanQuery)
    {
        this.valuesGenerator = valuesGenerator;
        this.termResolver = new TestPlanTermResolver(statusManager);
        this.booleanQuery = booleanQuery;
    }

    @Override
    public QueryFactoryResult createQueryForSingleValue(final String fieldName, final Operator operator,
                                                        final List<QueryLiteral> rawValues)
    {
        // Only = and != take a single value. Any other operator yields an empty result, not an
        // error.
        if (operator != Operator.EQUALS && operator != Operator.NOT_EQUALS)
        {
            log.debug("Unsupported operator '{}' for a single value of field '{}'", operator, fieldName);
            return QueryFactoryResults.emptyResult();
        }
        return createQuery(fieldName, operator == Operator.NOT_EQUALS, rawValues);
    }

    @Override
    public QueryFactoryResult createQueryForMultipleValues(final String fieldName, final Operator operator,
                                                           final List<QueryLiteral> rawValues)
    {
        if (operator != Operator.IN && operator != Operator.NOT_IN)
        {
            log.debug("Unsupported operator '{}' for multiple values of field '{}'", operator, fieldName);
            return QueryFactoryResults.emptyResult();
        }
        return createQuery(fieldName, operator == Operator.NOT_IN, rawValues);
    }

    @Override
    public QueryFactoryResult createQueryForEmptyOperand(final String fieldName, final Operator operator)
    {
        if (operator == Operator.IS || operator == Operator.EQUALS)
        {
            // The true flag marks the non-empty query as one that must not match. withMustTerm
            // turns that into a query with a required clause, since Lucene matches nothing from
            // negative clauses alone.
            final QueryFactoryResult result = new QueryFactoryResult(EmptyValueQueries.nonEmptyQuery(fieldName), true);
            return new QueryFactoryResult(QueryFactoryResults.withMustTerm(fieldName, result).getLuceneQuery());
        }
        else if (operator == Operator.IS_NOT || operator == Operator.NOT_EQUALS)
        {
            // IS NOT EMPTY matches any document with at least one non-empty term of the field.
            return new QueryFactoryResult(EmptyValueQueries.nonEmptyQuery(fieldName));
        }
        log.debug("Unsupported operator '{}' for an empty value of field '{}'", operator, fieldName);
        return QueryFactoryResults.emptyResult();
    }

    @Override
    public boolean handlesOperator(final Operator operator)
    {
        // Must cover the operators the create methods accept.
        return OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY.contains(operator);
    }

    private QueryFactoryResult createQuery(final String fieldName, final boolean negated, final List<QueryLiteral> rawValues)
    {
        // Empty literals and terms naming no known status are dropped. The remaining values are
        // still searched, and if none remain the result is empty.
        final List<ParsedStatusValue> values = rawValues.stream()
                .filter(literal -> literal != null && !literal.isEmpty())
                .map(this::toTerm)
                .map(termResolver::resolve)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        if (values.isEmpty())
        {
            return QueryFactoryResults.emptyResult();
        }
        // A negated search looks for every other status in the same environment and group. So "!=
        // PASS" finds tests with another status there, not tests with no status there. The set
        // drops duplicate index values.
        final Set<String> indexValues = (negated ? otherValues(values) : values).stream()
                .map(ParsedStatusValue::toIndexValue)
                .collect(Collectors.toSet());
        // Empty when the negated values name every status of their scopes.
        if (indexValues.isEmpty())
        {
            return QueryFactoryResults.emptyResult();
        }
        final BooleanQueryBuilder builder = booleanQuery.getInstance();
        // SHOULD clauses, so a document matches when it holds any one of the values.
        indexValues.forEach(indexValue -> builder.add(termQuery(fieldName, indexValue), SHOULD));
        return new QueryFactoryResult(builder.build());
    }

    /**
     * For each environment and group of the values, the values of every other status.
     */
    private List<ParsedStatusValue> otherValues(final List<ParsedStatusValue> values)
    {
        // Every value the generator gives for an empty text, up to Integer.MAX_VALUE of them.
        final List<TestRunStatus> statuses = valuesGenerator.getPossibleValues("", Integer.MAX_VALUE);
        // Values are grouped by environment id and group, so "NOT IN (PASS, FAIL)" for one scope
        // excludes both. LinkedHashMap keeps the order in which scopes first appear.
        final Map<String, List<ParsedStatusValue>> byScope = values.stream()
                .collect(Collectors.groupingBy(value -> value.getEnvironment().getId() + ParsedStatusValue.SEPARATOR
                        + value.getGroup(), LinkedHashMap::new, Collectors.toList()));
        final List<ParsedStatusValue> others = new ArrayList<>();
        for (final List<ParsedStatusValue> scopeValues : byScope.values())
        {
            final ParsedStatusValue sample = scopeValues.get(0);
            final Set<String> excluded = scopeValues.stream().map(ParsedStatusValue::getStatusId).collect(Collectors.toSet());
            // The overall environment is rebuilt as all(), not as an environment named by its id.
            final TestEnvironment environment = sample.getEnvironment().isOverall()
                    ? TestEnvironment.all() : TestEnvironment.of(sample.getEnvironment().getId());
            statuses.stream()
                    .filter(status -> !excluded.contains(String.valueOf(status.getId())))
                    .forEach(status -> others.add(ParsedStatusValue.of(status.getId(), environment, sample.getGroup())));
        }
        return others;
    }

    private String toTerm(final QueryLiteral literal)
    {
        // Empty literals are filtered out before this, so one of the two values is set.
        return literal.getStringValue() != null ? literal.getStringValue() : Objects.toString(literal.getLongValue());
    }

    private Query termQuery(final String fieldName, final String indexValue)
    {
        return new TermQuery(new Term(fieldName, indexValue));
    }
}
