/*
 * Turns a set of issue ids plus table options into a Jira JQL query, runs it through the
 * IssueSearcher for the given user and wraps one page of matching issues in a DataTableResult. The
 * query is built in a fixed order: the id restriction, an optional parsed JQL suffix, the global
 * text search and per-column filters, then sort orders, and finally a PagerFilter from the range.
 * Column filters and sorts on names it cannot map are dropped rather than rejected.
 * buildFilterClause reuses the same filter step on any JQL string.
 */
package com.soldara.raven.datatable;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SortOrder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.util.IssueUtils;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueDataSource implements DataSource<Issue, Long> {

    private static final Logger LOG = LoggerFactory.getLogger(IssueDataSource.class);

    /**
     * Column names starting with this prefix are sent to the custom field manager for filtering.
     */
    public static final String CUSTOM_FIELD_PREFIX = "customfield_";

    /**
     * The table column id for components; applySystemCondition maps it to a component clause, and
     * applySortOrder swaps it for COMPONENT when adding a sort.
     */
    public static final String COMPONENTS = "components";
    public static final String COMPONENT = "component";

    /*
     * =========================================================================
     * =========================== INSTANCE FIELDS ============================
     * =========================================================================
     */

    private final CustomFieldManager customFieldManager;
    private final FieldManager fieldManager;
    private final ApplicationUser user;
    private final IssueSearcher searcher;
    private final JqlQueryParser queryParser;
    /*
     * =========================================================================
     * ========================== INSTANCE METHODS ============================
     * =========================================================================
     */

    public IssueDataSource(CustomFieldManager customFieldManager,
                           FieldManager fieldManager,
                           ApplicationUser user,
                           IssueSearcher searcher) {

        this.customFieldManager = customFieldManager;
        this.fieldManager = fieldManager;
        this.user = user;
        this.searcher = searcher;
        // The parser is fetched from Jira's component registry rather than passed in, so
        // construction depends on that registry.
        this.queryParser = ComponentAccessor.getComponent(JqlQueryParser.class);

    }

    @Override
    public DataTableResult<Issue> searchIssues(DataTableOptions options, Iterable<Long> ids) {
        // The empty suffix is caught by the blank check in searchIssuesWithJql, so no suffix
        // clause is added.
        return searchIssuesWithJql(options, ids, "");
    }

    @Override
    public DataTableResult<Issue> searchIssuesWithJql(DataTableOptions options, Iterable<Long> ids, String jqlSuffix) {

        if (options == null) {
            throw new IllegalArgumentException("null options");
        }
        if (ids == null) {
            throw new IllegalArgumentException("null entries");
        }
        
        // The id count becomes the result's total however many issues match; e.g. 50 ids with 12
        // matches give total 50 and filtered 12.
        final int allSize = Iterables.size(ids);
        if (allSize == 0) {		
            // With no ids no query is run, and the result is empty with total and filtered both 0.
            return new DataTableResult<>(Collections.emptyList(), allSize, 0, options.getPositionStart());
        }
        
        LOG.debug("Applying options to {} issues: {}", allSize, options);

        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
       
        //main issue query
        JqlClauseBuilder builder = queryBuilder.where().
        		addNumberCondition(SystemSearchConstants.forIssueKey().getJqlClauseNames().getPrimaryName(), Operator.IN, 
        				Lists.newArrayList(ids).toArray(new Long[0]));
        
        //merge with subquery
        if(StringUtils.isNotBlank(jqlSuffix) && !StringUtils.equalsIgnoreCase(jqlSuffix.trim(),"null")) {
			// The suffix is skipped when it is blank or equals "null" after trimming, in any case.
			// Otherwise its WHERE clause is ANDed in as a bracketed sub-clause; e.g. suffix
			// "project = ABC" gives the id clause AND (project = ABC).
			try {				
				Optional<Clause> where = Optional.of(queryParser.parseQuery(jqlSuffix)).map(Query::getWhereClause);
				// A parsed query without a WHERE clause adds nothing here.
				if(where.isPresent()) {
					builder = builder.and().sub().addClause(where.get()).endsub();
				}			
			} catch (JqlParseException e) {
				// A suffix that fails to parse is logged and dropped; the search still runs with
				// only the id clause and the filters.
				LOG.error("Unable to parse existing JQL query: " + jqlSuffix, e);
			}
        }
        
        //additional filters
        builder = applyFilters(builder, options);

        // The order builder belongs to queryBuilder, so sorts added through it end up in the query
        // built below.
        JqlOrderByBuilder orderBuilder = queryBuilder.orderBy();
        if (MapUtils.isNotEmpty(options.getSortColumns())) {
            orderBuilder = applySortOrders(options.getSortColumns(), orderBuilder);
        }

        PagerFilter filter = createPagerFilter(options);
        Query query = queryBuilder.buildQuery();
        try {
        	LOG.debug("Executing JQL query - {}", query.getQueryString());
            // The searcher's getTotal becomes the filtered count, while total stays the number of
            // ids passed in.
            IssueSearchResults results = searcher.search(query, user, filter);			        		        	
            DataTableResult<Issue> result = new DataTableResult<>(results.getResults(), allSize, results.getTotal(), options.getPositionStart()); 
            LOG.debug("Finished applying options");
            return result;
        } catch (SearchException e) {
            LOG.error("Error searching for issues", e);
            e.printStackTrace();
            // A failing search returns an empty page with filtered 0 and total still the id count,
            // so the caller gets a result instead of an exception.
            return new DataTableResult<>(Collections.emptyList(), allSize, 0, options.getPositionStart());
        }
    }
    
    /**
     * Parses the JQL, keeps only its WHERE clause and ANDs the table's search and column filters
     * onto it; sorting and paging are not applied. A parse failure is logged and returns an empty
     * Optional instead of throwing.
     */
    public Optional<JqlClauseBuilder> buildFilterClause(String jql, DataTableOptions options) {
		try {			
			JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
			Clause clause = queryParser.parseQuery(jql).getWhereClause();
			JqlClauseBuilder builder = queryBuilder.where();
			// Without a WHERE clause the builder starts empty, so only the filters remain.
			if (clause != null) {
				builder = builder.addClause(clause);
			}
			return Optional.of(applyFilters(builder, options));
		} catch (JqlParseException e) {
			LOG.error("Unable to parse existing JQL query: " + jql, e);
		}
		return Optional.empty();
    }
    

	/**
	 * Adds the global search, then one condition per search column, each joined with AND onto what
	 * the builder already holds. Search columns come from a HashMap, so their clause order varies,
	 * which AND makes harmless.
	 */
	private JqlClauseBuilder applyFilters(JqlClauseBuilder builder, DataTableOptions options) {
		// Search
		if (options.getSearch() != null) {				
			// Text that is a valid issue key also matches that issue directly; e.g. "ABC-12" gives
			// (issue = ABC-12 OR text ~ ABC-12). Any other text only goes through the text ~
			// clause.
			if (IssueUtils.isValidKey(options.getSearch())) {
				builder =  builder.and().sub().issue(options.getSearch()).or().addCondition("text").like(options.getSearch()).endsub();
			} else {
				builder =  builder.and().addCondition("text").like(options.getSearch());
			}			
		}

		// Search specific, sub query on columns
		if (options.getSearchColumns() != null && !options.getSearchColumns().isEmpty()) {
			// Names that are neither known system fields nor customfield_ ids are passed over by
			// applyCondition without error.
			for (Map.Entry<String, String> entry : options.getSearchColumns().entrySet()) {
				builder = applyCondition(builder, entry.getKey(), entry.getValue());
			}
		}
		return builder;
	}

    /**
     * Adds a sort for each column in the map's iteration order, which for DataTableOptions is
     * insertion order; columns applySortOrder cannot use are skipped. Unless a sort column is an
     * issue-id JQL name, an ascending issue-key sort is appended last, so sorting by priority
     * becomes priority, then issue key ascending.
     */
    private JqlOrderByBuilder applySortOrders(Map<String, String> sortColumns, JqlOrderByBuilder orderBuilder) {
        for (Map.Entry<String, String> entry : sortColumns.entrySet()) {
            orderBuilder = applySortOrder(orderBuilder, entry.getKey(), SortOrder.parseString(entry.getValue()));
        }
        return containsJqlField(sortColumns)
        		? orderBuilder
        		: applySortOrder(orderBuilder, SystemSearchConstants.forIssueKey().getFieldId(), SortOrder.ASC);
    }

	/**
	 * Checks whether any of the sort columns is one of the JQL field names of the issue id.
	 * If none is, the caller adds an ascending sort by issue key.
	 */
	private boolean containsJqlField(Map<String, String> sortColumns) {
		Set<String> jqlFieldNames = SystemSearchConstants.forIssueId().getJqlClauseNames().getJqlFieldNames();
		return sortColumns.keySet().stream().anyMatch(jqlFieldNames::contains);
	}

    /**
     * With no length there is no paging at all. A length without a start pages from index 0, e.g.
     * length 10 and a null start read as start 0 and length 10. Otherwise both values go to Jira's
     * page-aligned filter.
     */
    protected PagerFilter createPagerFilter(DataTableOptions options) {
        if (options.getPositionLength() == null) {
            return PagerFilter.getUnlimitedFilter();
        }

        if (options.getPositionStart() == null) {
            return PagerFilter.newPageAlignedFilter(0, options.getPositionLength());
        }

        return PagerFilter.newPageAlignedFilter(options.getPositionStart(), options.getPositionLength());
    }

    /**
     * Checks if field is known.
     *
     * @param field The field to check
     * @return true if known
     */
    protected boolean isKnownField(String field) {
        // A name is known if it is a JQL system clause name or a Jira field id; the same check
        // gates both filtering and sorting.
        return (SystemSearchConstants.getSystemNames().contains(field) || IssueFieldConstants.getFieldIdsToLabels().containsKey(field));
    }

    /**
     * Known names are checked before the customfield_ prefix, and names matching neither add no
     * condition.
     */
    private JqlClauseBuilder applyCondition(JqlClauseBuilder builder, String field, String value) {
        if (isKnownField(field)) {
            return applySystemCondition(builder, field, value);
        } else if (field.startsWith(CUSTOM_FIELD_PREFIX)) {
            return applyCustomFieldCondition(builder, field, value);
        }
        return builder;
    }

    /**
     * Matches the field id exactly and case-sensitively to its builder call; known fields not
     * listed here add nothing. Date fields use the After calls, so their value acts as a lower
     * bound.
     */
    private JqlClauseBuilder applySystemCondition(JqlClauseBuilder builder, String field, String value) {
        if (StringUtils.equals("issuetype", field)) {
            builder =  builder.and().issueType(value);
        } else if (StringUtils.equals("project", field)) {
            builder =  builder.and().project(value);
        } else if (StringUtils.equals("issuekey", field)) {
            builder =  builder.and().issue(value);
        } else if (StringUtils.equals("summary", field)) {
            builder =  builder.and().summary(value);
        } else if (StringUtils.equals("description", field)) {
            builder =  builder.and().description(value);
        } else if (StringUtils.equals("environment", field)) {
            builder =  builder.and().environment(value);
        } else if (StringUtils.equals("priority", field)) {
            builder =  builder.and().priority(value);
        } else if (StringUtils.equals("assignee", field)) {
            builder =  builder.and().assigneeUser(value);
        } else if (StringUtils.equals("reporter", field)) {
            builder =  builder.and().reporterUser(value);
        } else if (StringUtils.equals("fixVersions", field)) {
            // Comma-separated values become several versions, e.g. "1.0,2.0" gives two. Spaces are
            // not trimmed, so "1.0, 2.0" passes " 2.0".
            final String[] versions = value.split(",");
            builder =  builder.and().fixVersion(versions);
        } else if (StringUtils.equals("versions", field)) {
            final String[] versions = value.split(",");
            builder =  builder.and().affectedVersion(versions);
        } else if (StringUtils.equals("labels", field)) {
            builder =  builder.and().labels(value);
        } else if (StringUtils.equals(COMPONENTS, field)) {
            builder =  builder.and().component(value);
        } else if (StringUtils.equals("created", field)) {
            builder =  builder.and().createdAfter(value);
        } else if (StringUtils.equals("updated", field)) {
            builder =  builder.and().updatedAfter(value);
        } else if (StringUtils.equals("duedate", field)) {
            builder =  builder.and().dueAfter(value);
        } else if (StringUtils.equals("lastViewed", field)) {
            builder =  builder.and().lastViewedAfter(value);
        } else if (StringUtils.equals("status", field)) {
            builder =  builder.and().status(value);
        } else if (StringUtils.equals("resolution", field)) {
            builder =  builder.and().resolution(value);
        } else if (StringUtils.equals("resolutiondate", field)) {
            builder =  builder.and().resolutionDateAfter(value);
        } else if (StringUtils.equals("security", field)) {
            builder =  builder.and().level(value);
        }
        
        return builder;
    }

    private JqlClauseBuilder applyCustomFieldCondition(JqlClauseBuilder builder, String field, String value) {
        // getCustomFieldObject is called on the field id as given. An id that names no custom
        // field gives no filter.
        CustomField customField = customFieldManager.getCustomFieldObject(field);
        if (customField == null) {
            return builder;
        }
        // Without a searcher or clause handler the field gets no condition.
        CustomFieldSearcher customFieldSearcher = customField.getCustomFieldSearcher();
        if (customFieldSearcher != null) {
            CustomFieldSearcherClauseHandler searchHandler = customFieldSearcher.getCustomFieldSearcherClauseHandler();
            if (searchHandler != null) {
                Set<Operator> supportedOperators = searchHandler.getSupportedOperators();
                // Uses the first supported operator in the order EQUALS, LIKE, IN, GREATER_THAN;
                // e.g. a handler supporting LIKE and IN but not EQUALS yields field ~ value. If
                // none is supported, no condition is added.
                if (supportedOperators.contains(Operator.EQUALS)) {                	
                	builder =  builder.and().addStringCondition(field, Operator.EQUALS, value);
                }
                else if (supportedOperators.contains(Operator.LIKE)) {
                	builder =  builder.and().addStringCondition(field, Operator.LIKE, value);
                }
                else if (supportedOperators.contains(Operator.IN)) {
                	builder =  builder.and().addStringCondition(field, Operator.IN, value);
                }
                else if (supportedOperators.contains(Operator.GREATER_THAN)) {
                	builder =  builder.and().addStringCondition(field, Operator.GREATER_THAN, value);
                }
            }
        }
        return builder;
    }

    /**
     * A field is sortable only if the field manager resolves it to a navigable field with at least
     * one sort field. System fields are added by their sort name, so components becomes component,
     * and existing custom fields go through addSortForFieldName. Anything else is logged at debug
     * and skipped, leaving the builder unchanged.
     */
    private JqlOrderByBuilder applySortOrder(JqlOrderByBuilder builder, String field, SortOrder order) {
        if (isKnownField(field)) {
            NavigableField aux = fieldManager.getNavigableField(field);

            if (null != aux && !aux.getSortFields(false).isEmpty()) {
            	return builder.add(toSortFieldName(field), order);
            }
        } else if (fieldManager.isExistingCustomField(field)) {
            NavigableField aux = fieldManager.getNavigableField(field);

            if (null != aux && !aux.getSortFields(false).isEmpty()) {
            	return builder.addSortForFieldName(field, order, true);
            }
        }

        LOG.debug("Field '{}' could not be used for sorting and will be skipped", field);
        return builder;
    }
    
	private String toSortFieldName(String field){
		if(StringUtils.equals(COMPONENTS, field)){
			return COMPONENT;
		}
		return field;
	}

}
