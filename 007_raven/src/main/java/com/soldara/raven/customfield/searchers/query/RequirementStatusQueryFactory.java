/*
 * Builds Lucene queries for JQL equality clauses (`=`, `!=`, `IN`, `NOT IN` and the EMPTY forms)
 * on a requirement-status field whose index values are status terms read by StatusTerm.
 * Single-value and multi-value operators both go to createQueryForOperator. It converts the
 * literals to term strings and then ORs them in buildAnyOf or negates them in buildNoneOf, one
 * sub-query per term. buildStatusQuery chooses the shape of each sub-query from four things: the
 * term's status ordinal, whether its version name exists in VersionManager, its scope, and the
 * version-scoped configuration flag. Every shape also excludes issues carrying any configured
 * excluded label.
 */
package com.soldara.raven.customfield.searchers.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ActualValueEqualityQueryFactory;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.query.operator.Operator;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.searchers.statusterm.StatusQueryBuilders;
import com.soldara.raven.customfield.searchers.statusterm.StatusQueryBuilders.StatusQueryBuilder;
import com.soldara.raven.customfield.searchers.statusterm.StatusTerm;
import com.soldara.raven.customfield.searchers.statusterm.TermValue;
import com.soldara.raven.customfield.searchers.statusterm.TermValues;
import com.soldara.raven.customfield.searchers.requirementstatus.group.MultiValueLiteralExpander;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.wrapper.BooleanQuery;
import com.soldara.wrapper.BooleanQueryBuilder;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.atlassian.query.operator.Operator.EQUALS;
import static com.atlassian.query.operator.Operator.IN;
import static com.atlassian.query.operator.Operator.NOT_EQUALS;
import static com.atlassian.query.operator.Operator.NOT_IN;
import static org.apache.lucene.search.BooleanClause.Occur.MUST;
import static org.apache.lucene.search.BooleanClause.Occur.MUST_NOT;
import static org.apache.lucene.search.BooleanClause.Occur.SHOULD;

public class RequirementStatusQueryFactory extends ActualValueEqualityQueryFactory {

    private static final Logger log = LoggerFactory.getLogger(RequirementStatusQueryFactory.class);
    /**
     * Index field that excludeLabels matches excluded labels against.
     */
    private static final String LABELS_FIELD = "labels";

    /**
     * Kept beside the superclass copy because convertValues checks whether it is a
     * MultiValueLiteralExpander.
     */
    private final IndexValueConverter converter;
    private final RavenConfigurationService configService;
    private final BooleanQuery booleanQuery;
    private final VersionManager versionManager;
    /**
     * isVersionScoped is read each time a query is built, so a configuration change applies to
     * later searches.
     */
    private final RavenConfiguration configuration;

    public RequirementStatusQueryFactory(final IndexValueConverter converter,
                                         final RavenConfigurationService configService, final VersionManager versionManager, final RavenConfiguration configuration,
                                         BooleanQuery booleanQuery) {
        super(converter);
        this.converter = converter;

        this.configService = configService;
        this.booleanQuery = booleanQuery;
        this.versionManager = versionManager;
        this.configuration = configuration;
    }

    @Override
    public QueryFactoryResult createQueryForSingleValue(final String field, final Operator operator, final List<QueryLiteral> literals) {
        // Only `=` and `!=` take single values here; any other operator gets the shared no-match
        // result.
        if (operator != EQUALS && operator != NOT_EQUALS) {
            log.debug(String.format("Creating an equality query for a single value for field '%s' using unsupported operator: '%s', returning a false result (no issues). Supported operators are: '%s' and '%s'", field, operator, EQUALS, NOT_EQUALS));
            return QueryFactoryResults.emptyResult();
        }
        return createQueryForOperator(field, operator, literals);
    }

    @Override
    public QueryFactoryResult createQueryForMultipleValues(final String field, final Operator operator, final List<QueryLiteral> literals) {
        // Only `IN` and `NOT IN` take lists here; any other operator gets the shared no-match
        // result.
        if (operator != IN && operator != NOT_IN) {
            log.debug(String.format("Creating an equality query for multiple values for field '%s' using unsupported operator: '%s', returning a false result (no issues). Supported operators are: '%s' and '%s'", field, operator, IN, NOT_IN));
            return QueryFactoryResults.emptyResult();
        }
        return createQueryForOperator(field, operator, literals);
    }

    @Override
    public QueryFactoryResult createQueryForEmptyOperand(final String fieldName, final Operator operator) {
        // `= EMPTY` is treated like `IS EMPTY`, and `!= EMPTY` like `IS NOT EMPTY`.
        if (operator == Operator.IS || operator == Operator.EQUALS) {
            return new QueryFactoryResult(buildEmptyQuery(fieldName));
        } else if (operator == Operator.IS_NOT || operator == Operator.NOT_EQUALS) {
            return new QueryFactoryResult(buildNotEmptyQuery(fieldName));
        }
        log.debug(String.format("Creating an equality query for an empty value for field '%s' using unsupported operator: '%s', returning a false result (no issues). Supported operators are: '%s','%s', '%s' and '%s'", fieldName, operator, Operator.IS, Operator.EQUALS, Operator.IS_NOT, Operator.NOT_EQUALS));
        return QueryFactoryResults.emptyResult();
    }

    @Override
    public boolean handlesOperator(Operator operator) {
        return OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY.contains(operator);
    }

    /**
     * If convertValues returns no values, buildAnyOf has no SHOULD clauses and buildNoneOf has an
     * empty MUST group, so both match nothing.
     */
    private QueryFactoryResult createQueryForOperator(final String field, final Operator operator, final List<QueryLiteral> literals) {
        if (operator == IN || operator == EQUALS) {
            return buildAnyOf(field, convertValues(literals));
        } else if (operator == NOT_IN || operator == NOT_EQUALS) {
            return buildNoneOf(field, convertValues(literals));
        }
        return QueryFactoryResults.emptyResult();
    }


    // A term without a version, or with an existing version, is considered valid
    private boolean isVersionValid(final StatusTerm term) {
        // An unknown version name makes the term invalid. buildStatusQuery uses this to send
        // UNCOVERED terms with unknown versions down its first branch.
        return term.getVersion().isEmpty() || !versionManager.getVersionsByName(term.getVersion()).isEmpty();
    }

    /**
     * The first two branches hand the case to addStatusClause. The rest cover NOTRUN with an
     * unknown version and UNCOVERED with a known version, plus every other status, and build the
     * query directly.
     */
    private org.apache.lucene.search.BooleanQuery buildStatusQuery(final String field, final String requirementStatus) {
        final StatusTerm statusTerm = StatusTerm.parse(requirementStatus);
        final boolean isVersionValid = isVersionValid(statusTerm);
        final boolean isVersionInvalid = !isVersionValid;
        // Integer.valueOf throws NumberFormatException when the status part is not numeric; the
        // number is compared with RequirementStatus ordinals.
        final int statusOrdinal = Integer.valueOf(statusTerm.getStatus());
        final BooleanQueryBuilder booleanQuery = this.booleanQuery.getInstance();

        // false wildcards the scope in each exclusion, so the other statuses are excluded at every
        // scope.
        if (isVersionInvalid && statusOrdinal == RequirementStatus.UNCOVERED.ordinal()) {
            addStatusClause(RequirementStatus.UNCOVERED, booleanQuery, field, requirementStatus, false);
            excludeLabels(booleanQuery);
        } else if (isVersionValid && statusOrdinal == RequirementStatus.NOTRUN.ordinal()) {
            // true keeps the term's own scope in the exclusions, so only statuses at that scope
            // are ruled out.
            addStatusClause(RequirementStatus.NOTRUN, booleanQuery, field, requirementStatus, true);
            excludeLabels(booleanQuery);
        } else {
            // Here NOTRUN can only mean the version is unknown, and UNCOVERED can only mean it is
            // known. Example: NOTRUN with an unknown version and scope "x" goes to
            // addExcludedStatuses, while the same term with scope "-1" falls through to the plain
            // term query at the end.
            final boolean shouldExcludeStatuses = statusOrdinal == RequirementStatus.NOTRUN.ordinal() && !statusTerm.getScope().equals("-1");
            final boolean shouldMatchUncovered = statusOrdinal == RequirementStatus.UNCOVERED.ordinal();

            if (shouldExcludeStatuses) {
                addExcludedStatuses(booleanQuery, field, requirementStatus);
                excludeLabels(booleanQuery);
            } else if (shouldMatchUncovered) {
                // Searches the exact term with scope forced to "-1", and with the version blanked
                // when the configuration is not version-scoped.
                final StatusQueryBuilder statusQueryBuilder = StatusQueryBuilders.fromString(requirementStatus)
                        .scope(TermValue.of("-1"));
                if (!this.configuration.isVersionScoped()) {
                    statusQueryBuilder.version(TermValue.of(""));
                }
                booleanQuery.add(termQuery(field, statusQueryBuilder.build().toTermString()), MUST);
                excludeLabels(booleanQuery);
            } else {
                // A null status falls back to buildEmptyQuery; any other value must match the
                // whole term exactly.
                booleanQuery.add(requirementStatus == null ? buildEmptyQuery(field) : termQuery(field, requirementStatus), MUST);
                excludeLabels(booleanQuery);
            }
        }

        return booleanQuery.build();
    }

    /**
     * The MUST_NOT group rules out the same term with status OK, NOK or UNKNOWN. The MUST
     * wildcard, with status and scope set to any, still requires some term that shares the
     * remaining parts of the parsed term. Without that MUST, the query would hold only MUST_NOT
     * clauses and match nothing.
     */
    private void addExcludedStatuses(final BooleanQueryBuilder booleanQuery, final String field, final String requirementStatus) {
        final StatusTerm statusTerm = StatusTerm.parse(requirementStatus);
        final BooleanQueryBuilder statusTermQuery = this.booleanQuery.getInstance();

        Stream.of(RequirementStatus.OK, RequirementStatus.NOK, RequirementStatus.UNKNOWN).forEach(status -> {
            final String value = String.valueOf(status.ordinal());
            final String term = StatusQueryBuilders.fromTerm(statusTerm)
                    .status(TermValue.of(value))
                    .build().toTermString();
            statusTermQuery.add(termQuery(field, term), SHOULD);
        });

        booleanQuery.add(statusTermQuery.build(), MUST_NOT);

        final String versionTerm = StatusQueryBuilders.fromTerm(statusTerm).status(TermValues.any()).scope(TermValues.any()).build().toTermString();
        final WildcardQuery versionWildcardQuery = buildWildcard(field, versionTerm);
        booleanQuery.add(versionWildcardQuery, MUST);
    }

    /**
     * One SHOULD clause per term, so an issue matches if any requested status query matches it;
     * repeated terms only add repeated clauses.
     */
    private QueryFactoryResult buildAnyOf(final String field, final List<String> requirementStatuses) {
        final BooleanQueryBuilder booleanQuery = this.booleanQuery.getInstance();

        requirementStatuses.forEach(requirementStatus -> {
            booleanQuery.add(buildStatusQuery(field, requirementStatus), SHOULD);
        });

        return new QueryFactoryResult(booleanQuery.build());
    }

    private WildcardQuery buildWildcard(final String field, final String value) {
        return new WildcardQuery(new Term(field, value));
    }

    /**
     * Returns a builder holding only MUST_NOT clauses, one for each of OK, NOK, UNKNOWN and NOTRUN
     * except the given status. addStatusClause adds the MUST clause these need. Example: NOTRUN
     * with the filter on excludes OK, NOK and UNKNOWN at the term's scope, plus UNCOVERED at scope
     * "-1".
     */
    private BooleanQueryBuilder buildStatusExclusions(final RequirementStatus status, final String field, final String requirementStatus, final boolean useMultiStatusGroupsFilter) {
        final BooleanQueryBuilder result = booleanQuery.getInstance();
        final StatusTerm statusTerm = StatusTerm.parse(requirementStatus);

        Stream.of(RequirementStatus.OK, RequirementStatus.NOK, RequirementStatus.UNKNOWN, RequirementStatus.NOTRUN)
                .filter(item -> item != status)
                .forEach(item -> {
                    final String value = String.valueOf(item.ordinal());
                    final StatusQueryBuilder statusQueryBuilder = StatusQueryBuilders.fromTerm(statusTerm)
                            .status(TermValue.of(value));

                    if (!useMultiStatusGroupsFilter) {
                        statusQueryBuilder.scope(TermValues.any());
                    }

                    final String term = statusQueryBuilder.build().toTermString();
                    result.add(buildWildcard(field, term), MUST_NOT);
                });

        // Skipped when the term itself is UNCOVERED, which is the case for the call made from
        // buildStatusQuery with RequirementStatus.UNCOVERED.
        if (!statusTerm.getStatus().equals(String.valueOf(RequirementStatus.UNCOVERED.ordinal()))) {
            final StatusQueryBuilder statusQueryBuilder = StatusQueryBuilders.fromTerm(statusTerm);
            if (!this.configuration.isVersionScoped()) {
                statusQueryBuilder.version(TermValues.any());
            }

            final String term = statusQueryBuilder
                    .status(TermValue.of(String.valueOf(RequirementStatus.UNCOVERED.ordinal())))
                    .scope(TermValue.of("-1")).build().toTermString();
            result.add(buildWildcard(field, term), MUST_NOT);
        }

        return result;
    }

    /**
     * Adds "some term with any status and scope at this version, minus the excluded statuses" as
     * one MUST clause. For UNCOVERED, which this class passes only when the term's version was not
     * found, the version is wildcarded as well.
     */
    private void addStatusClause(final RequirementStatus status, final BooleanQueryBuilder booleanQuery,
                                 final String field, final String requirementStatus, final boolean useMultiStatusGroupsFilter) {
        final BooleanQueryBuilder exclusions = buildStatusExclusions(status, field, requirementStatus, useMultiStatusGroupsFilter);

        final StatusQueryBuilder queryBuilder = StatusQueryBuilders.fromTerm(StatusTerm.parse(requirementStatus))
                .status(TermValues.any())
                .scope(TermValues.any());

        if (!this.configuration.isVersionScoped() || status.equals(RequirementStatus.UNCOVERED)) {
            queryBuilder.version(TermValues.any());
        }

        final String versionWildcard = queryBuilder.build().toTermString();
        final WildcardQuery versionWildcardQuery = buildWildcard(field, versionWildcard);
        // Required, because the exclusions group holds only MUST_NOT clauses, which by themselves
        // match nothing in Lucene.
        exclusions.add(versionWildcardQuery, MUST);
        booleanQuery.add(exclusions.build(), MUST);
    }

    /**
     * An issue matches only if none of the requested status queries match it and it still has some
     * term sharing a test status or a run status with one of the requested terms. Issues with no
     * such term are not returned. Example: two input terms produce four wildcard SHOULD clauses, a
     * test-status one and a run-status one for each term.
     */
    private QueryFactoryResult buildNoneOf(final String field, final List<String> requirementStatuses) {
        final BooleanQueryBuilder booleanQuery = this.booleanQuery.getInstance();

        requirementStatuses.forEach(requirementStatus -> {
            booleanQuery.add(buildStatusQuery(field, requirementStatus), MUST_NOT);
        });

        final Stream<String> terms = Stream
                .concat(
                        requirementStatuses.stream()
                                .map(StatusTerm::parse)
                                .map(StatusTerm::getTestStatus)
                                .map(testStatus -> StatusQueryBuilders.empty()
                                        .testStatus(TermValues.of(testStatus)).scope(TermValues.any())
                                        .version(TermValues.any()).status(TermValues.any())
                                        .build().toTermString()),
                        requirementStatuses.stream()
                                .map(StatusTerm::parse)
                                .map(StatusTerm::getRunStatus)
                                .map(status -> StatusQueryBuilders.empty()
                                        .runStatus(TermValues.of(status)).scope(TermValues.any())
                                        .version(TermValues.any()).status(TermValues.any())
                                        .build().toTermString())
                );

        final BooleanQueryBuilder allTestStatuses = this.booleanQuery.getInstance();
        // The stream built above is consumed here exactly once; streams cannot be traversed twice.
        terms.forEach(term -> {
            allTestStatuses.add(buildWildcard(field, term), SHOULD);
        });

        booleanQuery.add(allTestStatuses.build(), MUST);

        return new QueryFactoryResult(booleanQuery.build());
    }

    /**
     * Passes nonEmptyQuery marked as negated to withMustTerm, which gives "has the field AND NOT
     * non-empty". This is the same shape LuceneLikeQueryFactory builds by hand.
     */
    private Query buildEmptyQuery(final String fieldName) {
        final QueryFactoryResult result = new QueryFactoryResult(EmptyValueQueries.nonEmptyQuery(fieldName), true);
        return QueryFactoryResults.withMustTerm(fieldName, result).getLuceneQuery();
    }

    private Query buildNotEmptyQuery(final String fieldName) {
        return EmptyValueQueries.nonEmptyQuery(fieldName);
    }

    /**
     * Exact, unanalysed match on the whole index value.
     */
    private TermQuery termQuery(String fieldName, String indexValue) {
        return new TermQuery(new Term(fieldName, indexValue));
    }

    /**
     * An expander can turn one literal into several index values through flatMap. Example: a
     * literal that expands to three values yields three terms, and each term becomes its own
     * sub-query in buildAnyOf or buildNoneOf. Null and empty literals, and null values, are
     * dropped.
     */
    private List<String> convertValues(List<QueryLiteral> list) {
        if (converter instanceof MultiValueLiteralExpander) {
            return list.stream().filter(qLiteral -> qLiteral != null && !qLiteral.isEmpty())
                    .flatMap(qLiteral -> ((MultiValueLiteralExpander) converter).expand(qLiteral).stream())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            return list.stream().filter(qLiteral -> qLiteral != null && !qLiteral.isEmpty())
                    .map(converter::convertToIndexValue)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Adds one MUST_NOT clause per excluded label, read from configService on every call; if no
     * labels are configured, nothing is added.
     */
    private void excludeLabels(final BooleanQueryBuilder booleanQuery) {
        for (final String excludedLabel : configService.getExcludedLabels()) {
            booleanQuery.add(termQuery(LABELS_FIELD, excludedLabel), MUST_NOT);
        }
    }

}
