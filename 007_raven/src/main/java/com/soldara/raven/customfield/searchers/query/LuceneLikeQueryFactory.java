/*
 * Builds Lucene queries for JQL text-match clauses (`~` and `!~`) on a custom field. Literal
 * values are converted to index values in convertValues, then passed to the LuceneQueryHandler
 * with MUST for LIKE or MUST_NOT for NOT_LIKE. A RavenLuceneParseException is logged and turned
 * into the shared no-match result from QueryFactoryResults. Empty operands are answered with
 * EmptyValueQueries instead, and multi-value operands always get a false result.
 */
package com.soldara.raven.customfield.searchers.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ActualValueEqualityQueryFactory;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.query.operator.Operator;
import com.soldara.raven.customfield.searchers.manualteststeps.ManualTestStepsIndexConverter;
import com.soldara.wrapper.BooleanQuery;
import com.soldara.wrapper.BooleanQueryBuilder;
import com.soldara.wrapper.api.lucene.LuceneQueryHandler;
import com.soldara.wrapper.api.lucene.RavenLuceneParseException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.lucene.search.BooleanClause.Occur.MUST;
import static org.apache.lucene.search.BooleanClause.Occur.MUST_NOT;

public class LuceneLikeQueryFactory extends ActualValueEqualityQueryFactory {

    private static final Logger log = LoggerFactory.getLogger(LuceneLikeQueryFactory.class);

    /**
     * Kept beside the copy held by the superclass because convertValues checks its concrete type.
     */
    private final IndexValueConverter converter;
    private final BooleanQuery booleanQuery;
    private final LuceneQueryHandler queryHandler;

    public LuceneLikeQueryFactory(IndexValueConverter converter, BooleanQuery booleanQuery, LuceneQueryHandler queryHandler) {
        super(converter);
        this.converter = converter;
        this.booleanQuery = booleanQuery;
        this.queryHandler = queryHandler;

    }

    @Override
    public QueryFactoryResult createQueryForSingleValue(String s, Operator operator, List<QueryLiteral> list) {
        // handlesOperator accepts every text operator, so operators other than LIKE and NOT_LIKE
        // do arrive here; they get the shared no-match result and no exception is thrown.
        if (operator != Operator.LIKE && operator != Operator.NOT_LIKE) {
            log.debug(String.format("Creating an equality query for a single value for field '%s' using unsupported operator: '%s', returning a false result (no issues). Supported operators are: '%s' and '%s'", s, operator, Operator.LIKE, Operator.NOT_LIKE));
            return QueryFactoryResults.emptyResult();
        }

        // Returns an empty result (no issues) when the handler fails to parse.
        return createLuceneQuery(s, operator, list).orElse(QueryFactoryResults.emptyResult());
    }

    /**
     * Yields the handler's result, an already wrapped empty result for other operators, or
     * Optional.empty only when the handler throws RavenLuceneParseException.
     */
    private Optional<QueryFactoryResult> createLuceneQuery(String s, Operator operator, List<QueryLiteral> list) {
        try {

            // createQueryForSingleValue lets only LIKE and NOT_LIKE through, so in practice the
            // MUST branch serves LIKE and the MUST_NOT branch serves NOT_LIKE.
            if (operator == Operator.LIKE || operator == Operator.IS) {
                return Optional.of(queryHandler.handle(s, convertValues(list), MUST));
            } else if (operator == Operator.NOT_LIKE || operator == Operator.IS_NOT) {
                return Optional.of(queryHandler.handle(s, convertValues(list), MUST_NOT));
            }

            return Optional.of(QueryFactoryResults.emptyResult());

        } catch (RavenLuceneParseException e) {
            // The exception is logged with its stack trace and not rethrown, so the JQL search
            // still runs but matches nothing for this clause.
            log.error("Error parsing Lucene Query", e);
        }

        return Optional.empty();

    }

    @Override
    public QueryFactoryResult createQueryForMultipleValues(String s, Operator operator, List<QueryLiteral> list) {
        // Uses QueryFactoryResult.createFalseResult, which is a different object from the shared
        // result returned by QueryFactoryResults.emptyResult.
        log.debug("Multi value operands are not supported by this query factory.");
        return QueryFactoryResult.createFalseResult();
    }

    @Override
    public QueryFactoryResult createQueryForEmptyOperand(String fieldName, Operator operator) {
        // `~ EMPTY` is handled like `IS EMPTY`, and `!~ EMPTY` like `IS NOT EMPTY`.
        if (operator == Operator.IS || operator == Operator.LIKE) {
            return new QueryFactoryResult(buildEmptyQuery(fieldName));
        } else if (operator == Operator.IS_NOT || operator == Operator.NOT_LIKE) {
            return new QueryFactoryResult(buildNotEmptyQuery(fieldName));
        }
        log.debug(String.format("Creating an equality query for an empty value for field '%s' using unsupported operator: '%s', returning a false result (no issues). Supported operators are: '%s','%s', '%s' and '%s'", fieldName, operator, Operator.IS, Operator.LIKE, Operator.IS_NOT, Operator.NOT_LIKE));
        return QueryFactoryResults.emptyResult();
    }

    /**
     * Matches documents that satisfy hasFieldQuery but do not satisfy nonEmptyQuery. The
     * intermediate QueryFactoryResult wrappers only carry the queries and are unwrapped again at
     * once.
     */
    private Query buildEmptyQuery(final String fieldName) {
        final BooleanQueryBuilder booleanQueryBuilder = booleanQuery.getInstance();
        final QueryFactoryResult rangeNullQuery = new QueryFactoryResult(EmptyValueQueries.hasFieldQuery(fieldName));
        final QueryFactoryResult emptyStringQuery = new QueryFactoryResult(EmptyValueQueries.nonEmptyQuery(fieldName));

        booleanQueryBuilder.add(rangeNullQuery.getLuceneQuery(), MUST);
        booleanQueryBuilder.add(emptyStringQuery.getLuceneQuery(), MUST_NOT);

        return new QueryFactoryResult(booleanQueryBuilder.build()).getLuceneQuery();
    }

    /**
     * The opposite of buildEmptyQuery: the query that buildEmptyQuery excludes with MUST_NOT is
     * used here on its own.
     */
    private Query buildNotEmptyQuery(final String fieldName) {
        return EmptyValueQueries.nonEmptyQuery(fieldName);
    }

    @Override
    public boolean handlesOperator(Operator operator) {
        return OperatorClasses.TEXT_OPERATORS.contains(operator);
    }

    private WildcardQuery createWildcardQuery(String fieldName, String value) {
        return new WildcardQuery(new Term(fieldName, value));
    }

    /**
     * Null and empty literals are dropped before conversion, and null conversion results are
     * dropped after it, so the list can be empty. For example, literals ["", "x"] give at most one
     * value. The first branch calls convertToIndexValue through the ManualTestStepsIndexConverter
     * type; the second branch applies the same filtering through the IndexValueConverter
     * interface.
     */
    private List<String> convertValues(List<QueryLiteral> list) {
        if (converter instanceof ManualTestStepsIndexConverter) {
            return list.stream().filter(qLiteral -> qLiteral != null && !qLiteral.isEmpty())
                    .map(((ManualTestStepsIndexConverter) converter)::convertToIndexValue)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            return list.stream().filter(qLiteral -> qLiteral != null && !qLiteral.isEmpty())
                    .map(converter::convertToIndexValue)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

}
