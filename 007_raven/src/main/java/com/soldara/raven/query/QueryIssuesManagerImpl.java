/*
 * Turns text typed into an autocomplete box into a scored Lucene query over issue key, key number
 * part, project key and summary, then runs it through the issue searcher together with a parsed
 * JQL query. buildFilteredQuery collects optional SHOULD clauses, each boosted by how strongly it
 * points at an issue. addFilterToQuery then makes that text query mandatory and adds the
 * exclusions and restrictions taken from QueryFilterOptions. buildJql and orderByJql assemble JQL
 * strings by concatenation, with issue type names resolved to ids. Result size comes from an
 * application property.
 */
package com.soldara.raven.query;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.lucene.ConstantScorePrefixQuery;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.jira.RavenLuceneQueryModifier;
import com.soldara.wrapper.BooleanQuery;
import com.soldara.wrapper.BooleanQueryBuilder;
import com.soldara.wrapper.BoostQuery;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;
import com.soldara.wrapper.WhitespaceAnalyzerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DoNotObfuscate
public class QueryIssuesManagerImpl implements QueryIssuesManager {

    private static final Logger LOG = LoggerFactory.getLogger(QueryIssuesManagerImpl.class);

    /**
     * An issue type name that expands to every mapped issue type rather than to a single one.
     */
    private static final String REQUIREMENT = "REQUIREMENT";

    /**
     * Used with find() to detect any non-digit character, so the match fails only for all-digit
     * text.
     */
    private static final String NON_DIGIT_REGEX = "\\D+";

    private static final String DIGIT_REGEX = "\\D+";

    /**
     * First row of the result page.
     */
    private static final int START = 0;

    /**
     * Separates the resolved issue type ids inside the JQL in (...) list.
     */
    private static final String ISSUE_TYPE_DELIMITER = ",";

    /**
     * An exact key match gets the largest boost (2.0), ahead of the exact key number and
     * project-key prefix (1.8) and the two key prefixes (1.5); summary clauses are left unboosted.
     */
    private static final float ISSUE_KEY_EXACT_BOOSTER = 2.0f;

    private static final float ISSUE_KEY_PART_BOOSTER = 1.5f;

    private static final float ISSUE_NUM_PART_EXACT_BOOSTER = 1.8f;

    private static final float ISSUE_KEY_NUM_PART_SCORE_BOOSTER = 1.5f;

    private static final float PROJECT_KEY_SCORE_BOOSTER = 1.8f;

    /**
     * Obtained once in the constructor and reused by every whitespace-tokenised clause.
     */
    private final Analyzer whiteSpaceReusableAnalyser;

    private final ConstantsManager constantsManager;

    private final ApplicationProperties applicationProperties;

    private final JiraAuthenticationContext context;

    private final IssueSearcher issueSearcher;

    private final IssueTypeMappingManager issueTypeMappingManager;

    private final RavenIssueTypeService ravenIssueTypeService;

    private final RavenLuceneQueryModifier queryModifier;

    private final BooleanQuery booleanQuery;

    private final BoostQuery boostQuery;


    public QueryIssuesManagerImpl(
            WhitespaceAnalyzerFactory factory,
            ConstantsManager constantsManager,
            ApplicationProperties applicationProperties,
            JiraAuthenticationContext context,
            IssueSearcher issueSearcher,
            IssueTypeMappingManager issueTypeMappingManager,
            RavenIssueTypeService ravenIssueTypeService,
            RavenLuceneQueryModifier queryModifier,
            BooleanQuery booleanQuery,
            BoostQuery boostQuery
    ) {
        this.whiteSpaceReusableAnalyser = factory.get();
        this.constantsManager = constantsManager;
        this.applicationProperties = applicationProperties;
        this.context = context;
        this.issueSearcher = issueSearcher;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.queryModifier = queryModifier;
        this.booleanQuery = booleanQuery;
        this.boostQuery = boostQuery;
    }

    @Nonnull
    @Override
    public IssueSearchResults search(@Nonnull SearchService.ParseResult parseResult, @Nullable Query query) throws SearchException {
        // Rebuilds a JQL query from the parsed one through the builder before handing it to the
        // searcher.
        com.atlassian.query.Query jqlQuery = JqlQueryBuilder.newBuilder(parseResult.getQuery()).buildQuery();
        // Searches as the logged-in user, returning the first page of getAutoCompleteLimit() rows,
        // with the optional Lucene query passed alongside the JQL.
        return this.issueSearcher.search(
                jqlQuery,
                this.context.getLoggedInUser(),
                PagerFilter.newPageAlignedFilter(START, this.getAutoCompleteLimit()),
                query
        );
    }


    @Nonnull
    @Override
    public String buildJql(@Nullable String issueTypeCode, boolean isUnlinked, @Nullable String jql) {
        // Each part is appended only when it is non-empty, and " and " goes in only if something
        // came before it, so an absent part leaves no dangling conjunction. For example, a type
        // code that resolves to nothing, unlinked true and jql "project = A" give "issue in
        // issueHistory() and project = A".
        String result = "";

        if (StringUtils.isNotBlank(issueTypeCode)) {
            // Adds nothing if no name resolves to an id.
            result += getJqlFromXrayIssueType(issueTypeCode);
        }

        if (isUnlinked) {
            result += (result.isEmpty() ? "" : " and ") + "issue in issueHistory()";
        }

        if (StringUtils.isNotBlank(jql)) {
            result += (result.isEmpty() ? "" : " and ") + jql;
        }

        return result;
    }


    @Nonnull
    @Override
    public Optional<Query> buildFilteredQuery(@Nullable final String input, @Nonnull QueryFilterOptions options) {
        // Blank or null input yields no query at all, so the caller searches without a Lucene
        // part.
        if (StringUtils.isBlank(input)) {
            LOG.info("The query parameter is blank or null. Skipping the query builder...");
            return Optional.empty();
        }

        // For input " ABC-12 " the values are: query "ABC-12", uppercase "ABC-12", lowercase
        // "abc-12", key number part "12" and project key "abc". Without a '-', the project key is
        // the whole lowercase text.
        final String query = input.trim();
        final String uppercaseQuery = query.toUpperCase();
        final String lowerCaseQuery = query.toLowerCase();
        final String keyNumPartFromQuery = getKeyNumPartFromQuery(lowerCaseQuery);
        final String projectKey = StringUtils.substringBefore(lowerCaseQuery, "-");

        try {
            BooleanQueryBuilder builder = booleanQuery.getInstance();
            combineExactKey(builder, uppercaseQuery);
            combineStartWithKey(builder, uppercaseQuery);
            // The key-number clauses are added only when the number part equals the text before
            // '-'. For "123" both are "123", so the clauses are added; "abc-12" gives "12" against
            // "abc", so they are skipped.
            if (StringUtils.isNotBlank(keyNumPartFromQuery) && StringUtils.equals(keyNumPartFromQuery, projectKey)) {
                combineExactKeyNumPart(builder, keyNumPartFromQuery);
                combineStartWithKeyNumPart(builder, keyNumPartFromQuery);
            }
            // The project-key prefix runs for text with no '-' that yields no number part, such as
            // "abc". The input "abc-" also has a blank number part, but the '-' check excludes it.
            if (StringUtils.isBlank(keyNumPartFromQuery) && lowerCaseQuery.indexOf('-') == -1
                    && !StringUtils.equals(keyNumPartFromQuery, projectKey)) {
                combineStartWithProjectKey(builder, projectKey);
            }
            // Summary is searched twice: as lowercase prefixes of whitespace tokens, and as exact
            // terms produced by the searching analyzer from the original-case text.
            combineStartWithSummary(builder, lowerCaseQuery);
            combineExactSummary(builder, query);

            // The combined text clauses become the MUST part of the filtered query, and the
            // modifier receives that final query.
            return Optional
                    .of(addFilterToQuery(builder.build(), options))
                    .map(queryModifier::modify);

        } catch (final Exception e) {
            // Any failure while building, including an IOException from analysis, results in no
            // query instead of being thrown to the caller.
            LOG.error("Error on buildFilteredQuery for query={}", input, e);
            return Optional.empty();
        }
    }

    /**
     * Returns the piece after the first '-' when one follows it, else the whole text when it is
     * all digits, else empty. Examples: "abc-12" gives "12", "abc-12-3" gives "12", "abc-" gives
     * "" because split drops the trailing empty piece, "123" gives "123", and "abc" gives "".
     */
    private String getKeyNumPartFromQuery(String query) {
        String keyNumPartFromQuery = "";
        if (query.split("-").length > 1) {
            keyNumPartFromQuery = query.split("-")[1];
        } else if (query.indexOf('-') == -1 && !Pattern.compile(NON_DIGIT_REGEX).matcher(query).find()) {
            keyNumPartFromQuery = query.replaceAll(DIGIT_REGEX, "");
        }

        return keyNumPartFromQuery;
    }


    /**
     * The whole upper-cased input becomes one key term, so "abc-12" matches only a key indexed
     * exactly as ABC-12.
     */
    private void combineExactKey(BooleanQueryBuilder booleanQueryBuilder, String upperCaseQuery) {
        TermQuery issueKeyExactMatchQuery = new TermQuery(new Term(KEY_FIELD, upperCaseQuery));
        booleanQueryBuilder.add(
                boostQuery.setBoost(issueKeyExactMatchQuery, ISSUE_KEY_EXACT_BOOSTER),
                BooleanClause.Occur.SHOULD
        );
    }

    /**
     * The prefix counterpart of combineExactKey, boosted less (1.5 against 2.0) so that exact key
     * hits rank first.
     */
    private void combineStartWithKey(BooleanQueryBuilder booleanQueryBuilder, String upperCaseQuery) throws IOException {
        AnalyzedTextQuery issueKeyStartWithQuery = new AnalyzedTextQuery(
                upperCaseQuery, KEY_FIELD,
                whiteSpaceReusableAnalyser, new ConstantScorePrefixQueryFactory(), booleanQuery
        );
        booleanQueryBuilder.add(
                boostQuery.setBoost(issueKeyStartWithQuery.build(), ISSUE_KEY_PART_BOOSTER),
                BooleanClause.Occur.SHOULD
        );
    }

    /**
     * An exact match on the keynumpart field, reached only for the number case chosen in
     * buildFilteredQuery.
     */
    private void combineExactKeyNumPart(BooleanQueryBuilder booleanQueryBuilder, String key) {
        TermQuery issueKeyNumPartExactMatchQuery = new TermQuery(new Term("keynumpart", key));
        booleanQueryBuilder.add(
                boostQuery.setBoost(issueKeyNumPartExactMatchQuery, ISSUE_NUM_PART_EXACT_BOOSTER),
                BooleanClause.Occur.SHOULD
        );
    }

    /**
     * The prefix form of the number match, built through the constant-score prefix factory,
     * boosted 1.5 against 1.8 for the exact form.
     */
    private void combineStartWithKeyNumPart(BooleanQueryBuilder booleanQueryBuilder, String key) throws IOException {
        AnalyzedTextQuery issueKeyNumPartStartWithQuery = new AnalyzedTextQuery(
                key, "keynumpart",
                whiteSpaceReusableAnalyser, new ConstantScorePrefixQueryFactory(), booleanQuery
        );
        booleanQueryBuilder.add(
                boostQuery.setBoost(issueKeyNumPartStartWithQuery.build(), ISSUE_KEY_NUM_PART_SCORE_BOOSTER),
                BooleanClause.Occur.SHOULD
        );
    }

    /**
     * A prefix match on the projkey field using the text before any '-', boosted 1.8.
     */
    private void combineStartWithProjectKey(BooleanQueryBuilder booleanQueryBuilder, String key) throws IOException {
        AnalyzedTextQuery projectKeyQuery = new AnalyzedTextQuery(
                key, "projkey",
                whiteSpaceReusableAnalyser, new ConstantScorePrefixQueryFactory(), booleanQuery
        );
        booleanQueryBuilder.add(
                boostQuery.setBoost(projectKeyQuery.build(), PROJECT_KEY_SCORE_BOOSTER),
                BooleanClause.Occur.SHOULD
        );
    }

    /**
     * Unboosted; it uses the searching analyzer rather than the whitespace one, and it takes the
     * original-case text.
     */
    private void combineExactSummary(BooleanQueryBuilder booleanQueryBuilder, String query) throws IOException {
        AnalyzedTextQuery summaryQuery = new AnalyzedTextQuery(query, "summary",
                DefaultIndexManager.ANALYZER_FOR_SEARCHING, new ExactTermQueryFactory(), booleanQuery);
        booleanQueryBuilder.add(summaryQuery.build(), BooleanClause.Occur.SHOULD);
    }

    private void combineStartWithSummary(BooleanQueryBuilder booleanQueryBuilder, String lowerCaseQuery) throws IOException {
        AnalyzedTextQuery summaryQuery = new AnalyzedTextQuery(
                lowerCaseQuery, "summary",
                whiteSpaceReusableAnalyser, new PrefixQueryFactory(), booleanQuery
        );
        booleanQueryBuilder.add(summaryQuery.build(), BooleanClause.Occur.SHOULD);
    }

    @Nonnull
    @Override
    public String orderByJql(String query, String sortField, String sortOrder) {
        // Plain concatenation with no quoting or checks: ("project = A", "key", ASC) gives
        // "project = A order by key asc".
        return new StringBuilder()
                .append(query)
                .append(" ")
                .append(ORDER_BY)
                .append(" ")
                .append(sortField)
                .append(" ")
                .append(sortOrder)
                .toString();
    }

    /**
     * Wraps the text query as a required clause and adds each filter from the options
     * independently, so an unset option adds nothing.
     */
    private Query addFilterToQuery(@Nonnull final Query initialQuery, @Nonnull QueryFilterOptions options) {
        BooleanQueryBuilder builder = booleanQuery.getInstance();

        //mandatory components
        builder.add(initialQuery, BooleanClause.Occur.MUST);

        //exclude the issue itself
        options.getIssue()
                .ifPresent(issue -> builder.add(
                        new TermQuery(new Term(KEY_FIELD, issue.getKey())),
                        BooleanClause.Occur.MUST_NOT
                ));

        //only issues of the given project
        options.getProject()
                .ifPresent(project -> builder.add(
                        new TermQuery(new Term("projid", project.getId().toString())),
                        BooleanClause.Occur.MUST
                ));

        //Skip non-regular issue types
        if (!options.isRegularIssueTypesOnly()) {
            // Reached only when isRegularIssueTypesOnly() is false. Each regular type id becomes a
            // SHOULD clause in a nested query, and that nested query is added as MUST, so a hit
            // has to carry one of those type ids.
            BooleanQueryBuilder regularIssueTypes = booleanQuery.getInstance();
            constantsManager.getRegularIssueTypeObjects().forEach(type ->
                    regularIssueTypes.add(
                            new TermQuery(new Term("type", type.getId())),
                            BooleanClause.Occur.SHOULD
                    )
            );
            builder.add(regularIssueTypes.build(), BooleanClause.Occur.MUST);
        }

        //skip issue parent, if is set.
        options.getIssue()
                .map(Issue::getParentObject)
                .filter(parent -> !options.isExcludeParent())
                .ifPresent(parent -> builder.add(
                        new TermQuery(new Term(KEY_FIELD, parent.getKey())),
                        BooleanClause.Occur.MUST_NOT
                ));
        // The issue key and its parent key are MUST_NOT, while the project id and the type group
        // are MUST. The parent is excluded only when the issue has one and isExcludeParent() is
        // false.
        return builder.build();
    }


    /**
     * Maps a '|'-separated list of names, case-insensitive and tolerant of spaces, to a JQL
     * issueType in (...) clause of distinct ids, or to "" when nothing resolves.
     */
    private String getJqlFromXrayIssueType(String issueType) {
        String jqlFromIssueType = "";

        if (TextUtils.stringSet(issueType)) {
            String[] issueTypeItems = issueType.toUpperCase().split("\\|");

            if (ArrayUtils.isNotEmpty(issueTypeItems)) {
                jqlFromIssueType += Stream.of(issueTypeItems)
                        .map(StringUtils::stripToEmpty)
                        .filter(StringUtils::isNotBlank)
                        .map(issueTypeName -> {
                            // Expands to the ids of every mapped issue type.
                            if (REQUIREMENT.equals(issueTypeName)) {
                                return issueTypeMappingManager.getIssueTypeMappings().stream()
                                        .map(IssueConstant::getId)
                                        .collect(Collectors.toList());
                            } else {
                                // Other names go through valueOf on the upper-cased name. A null
                                // issue type becomes an empty list, so it drops out of the join.
                                return Optional.ofNullable(ravenIssueTypeService.getIssueType(RavenIssueType.valueOf(issueTypeName.trim())))
                                        .map(IssueConstant::getId)
                                        .map(Lists::newArrayList)
                                        .orElse(Lists.newArrayList());
                            }
                        })
                        .flatMap(List::stream)
                        .distinct()
                        .collect(Collectors.joining(ISSUE_TYPE_DELIMITER));
            }
        }

        // Empty when the input had no usable names or none of them resolved, so buildJql adds
        // nothing. For example, ids 10, 11 and 10 again give "issueType in (10,11)".
        if (jqlFromIssueType.isEmpty()) {
            return "";
        } else {
            return "issueType in (" + jqlFromIssueType + ")";
        }
    }

    /**
     * Reads the property as text; a missing or non-numeric value falls back to DEFAULT_LIMIT (20).
     */
    private int getAutoCompleteLimit() {
        return NumberUtils.toInt(
                this.applicationProperties.getDefaultBackedString("jira.ajax.autocomplete.limit"),
                DEFAULT_LIMIT
        );
    }


    /**
     * Treats the whole phrase as one exact term on the field.
     */
    static class ExactTermQueryFactory implements FieldQueryFactory {
        @Override
        public Query build(String key, String phrase) {
            return new TermQuery(new Term(key, phrase));
        }
    }


    /**
     * Used for the key, key-number and project-key prefixes.
     */
    private static class ConstantScorePrefixQueryFactory implements FieldQueryFactory {
        @Override
        public Query build(String key, String phrase) {
            return ConstantScorePrefixQuery.build(new Term(key, phrase));
        }
    }


    /**
     * A plain Lucene prefix query, used only for summary prefixes.
     */
    private static class PrefixQueryFactory implements FieldQueryFactory {
        @Override
        public Query build(String key, String phrase) {
            return new PrefixQuery(new Term(key, phrase));
        }
    }
}
