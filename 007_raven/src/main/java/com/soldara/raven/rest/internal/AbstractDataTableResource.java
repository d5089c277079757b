package com.soldara.raven.rest.internal;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.soldara.raven.beans.TestSetBean;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import com.soldara.raven.query.QueryFilterOptions;
import com.soldara.raven.query.QueryIssuesManager;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.util.DynamicFilterTestRunUtil;
import com.soldara.raven.util.IssueFilterDialogRequestParserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Base of the resources that serve server-side data tables: reads the table's request parameters
 * (echo, paging, global and column search, sorting) into {@link DataTableOptions}.
 */
public abstract class AbstractDataTableResource extends LicenseCheckedResource {

    /**
     * Matched case-sensitively as a request parameter name. isSaveEntries is true only for the
     * exact lowercase value "true".
     */
    private static final String SAVE_ENTRIES = "bSsaveEntries";
    private static final String FILTERS_VALUE = "filtersValue";
    private static final String BASIC_TAB_JQL = "basicTabJql";

    protected final IssueSearcher issueSearcher;

    /**
     * Injected only when JAX-RS builds this resource. It can be null otherwise, which is why
     * getRequest falls back.
     */
    @Context
    private HttpServletRequest request;

    protected AbstractDataTableResource(LicenseService licenseService, IssueSearcher issueSearcher) {
        super(licenseService);
        this.issueSearcher = issueSearcher;
    }

    /**
     * Prefers the injected request and falls back to the thread's executing request. The result
     * can still be null outside any request.
     */
    protected HttpServletRequest getRequest() {
        return request != null ? request : ExecutingHttpRequest.get();
    }

    /**
     * Null when there is no current request or the parameter is absent. Every parameter reader
     * here goes through this method.
     */
    protected String getRequestParameter(String name) {
        HttpServletRequest current = getRequest();
        return current == null ? null : current.getParameter(name);
    }

    protected String getParameter(String name) {
        return getRequestParameter(name);
    }

    protected String getParameterValue(String name) {
        return getRequestParameter(name);
    }

    protected String getRawParameter(String name) {
        return getRequestParameter(name);
    }

    protected String getFormParameter(String name) {
        return IssueFilterDialogRequestParserUtil.getFirstFormParameter(getRequest(), name);
    }

    /**
     * NumberUtils.toInt returns the default for null, blank, non-numeric or out-of-int-range text.
     * The trim lets " 25 " read as 25, while "99999999999" gives the default.
     */
    private int getIntParameter(String name, int defaultValue) {
        return NumberUtils.toInt(StringUtils.trim(getRequestParameter(name)), defaultValue);
    }

    /**
     * The draw counter sent back to the table so it can match responses to requests. It is 0 when
     * missing or unparseable.
     */
    protected int getEcho() {
        return getIntParameter("sEcho", 0);
    }

    protected int getDrawCounter() {
        return getEcho();
    }

    protected int getRequestParameters() {
        return getEcho();
    }

    protected int getTableType() {
        return getEcho();
    }

    protected int getColumnDefinitions() {
        return getEcho();
    }

    protected int getDataTableColumns() {
        return getEcho();
    }

    protected boolean isSaveEntries() {
        return "true".equals(getRequestParameter(SAVE_ENTRIES));
    }

    protected Optional<Response> checkLicense() {
        return licenseErrorJson();
    }

    protected Response hasValidLicense() {
        return licenseErrorOrNull();
    }

    /**
     * Answers 401 with "User not found." only when no user is logged in.
     */
    protected Optional<Response> userNotFoundResponse() {
        if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() != null) {
            return Optional.empty();
        }
        return Optional.of(ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, "User not found."));
    }

    /**
     * The license is checked first, so a license error wins over a missing user. Null means both
     * checks passed.
     */
    protected Response validateAccess() {
        return checkLicense().orElseGet(() -> userNotFoundResponse().orElse(null));
    }

    /**
     * Reads paging (iDisplayStart, iDisplayLength) and the global search (sSearch). A length of -1
     * or none leaves the options unpaged.
     */
    protected DataTableOptions readPaging(DataTableOptions options) {
        // A missing or unparseable length gives -1 and leaves the options unpaged. A length of 0
        // still sets a range. A negative start is clamped, so iDisplayStart=-5 with
        // iDisplayLength=25 sets the range (0, 25).
        int length = getIntParameter("iDisplayLength", -1);
        if (length >= 0) {
            options.setRange(Math.max(0, getIntParameter("iDisplayStart", 0)), length);
        }
        // A blank search is ignored, and any other search is stored trimmed.
        String search = getRequestParameter("sSearch");
        if (StringUtils.isNotBlank(search)) {
            options.setSearch(search.trim());
        }
        return options;
    }

    protected DataTableOptions readRequestOptions(DataTableOptions options) {
        return readPaging(options);
    }

    protected DataTableOptions parseDataTableOptions(DataTableOptions options) {
        return readPaging(options);
    }

    protected DataTableOptions addGlobalParameters(DataTableOptions options) {
        return readPaging(options);
    }

    protected DataTableOptions initOptions(DataTableOptions options) {
        return readPaging(options);
    }

    protected DataTableOptions applyRequestParameters(DataTableOptions options) {
        return readPaging(options);
    }

    protected DataTableOptions withRequestParameters(DataTableOptions options) {
        return readPaging(options);
    }

    protected DataTableOptions applyDefaultOptions(DataTableOptions options) {
        return readPaging(options);
    }

    protected DataTableOptions parseOptions(DataTableOptions options) {
        return readPaging(options);
    }

    protected DataTableOptions populateDataTableOptions(DataTableOptions options) {
        return readPaging(options);
    }

    /**
     * The column id at a table index: the column definition at that position, else the column's
     * data property (mDataProp_i) when it names a field.
     */
    private Optional<String> columnAt(int index, ColumnDefinition[] columns) {
        // A column definition at the index takes precedence over the request's mDataProp_<index>.
        // With duplicate positions, the first definition in array order wins.
        Optional<String> defined = Stream.of(columns)
                .filter(column -> column.getPosition() == index)
                .map(ColumnDefinition::getId)
                .findFirst();
        if (defined.isPresent()) {
            return defined;
        }
        // A purely numeric data property such as "3" is not taken as a column id, and neither is a
        // blank one. Either gives empty.
        return Optional.ofNullable(getRequestParameter("mDataProp_" + index))
                .filter(StringUtils::isNotBlank)
                .filter(name -> !NumberUtils.isDigits(name));
    }

    /**
     * Both a positive sort count and the first sort column index must be present.
     */
    protected boolean isSortRequested() {
        return getIntParameter("iSortingCols", 0) > 0 && getRequestParameter("iSortCol_0") != null;
    }

    /**
     * Adds the requested sort columns (iSortingCols, iSortCol_i, sSortDir_i) in request order.
     */
    protected DataTableOptions readSorting(DataTableOptions options, ColumnDefinition[] columns) {
        // Sort columns are added in request order, so the first requested column stays the primary
        // sort. Any direction other than "desc" (in any case) becomes "asc". A missing or negative
        // index, or one that resolves to no column, is skipped silently.
        int sortingColumns = getIntParameter("iSortingCols", 0);
        for (int i = 0; i < sortingColumns; i++) {
            int index = getIntParameter("iSortCol_" + i, -1);
            String direction = "desc".equalsIgnoreCase(getRequestParameter("sSortDir_" + i)) ? "desc" : "asc";
            if (index >= 0) {
                columnAt(index, columns).ifPresent(column -> options.addSortColumn(column, direction));
            }
        }
        return options;
    }

    protected DataTableOptions applySortColumns(DataTableOptions options, ColumnDefinition[] columns) {
        return readSorting(options, columns);
    }

    protected DataTableOptions applySorting(DataTableOptions options, ColumnDefinition[] columns) {
        return readSorting(options, columns);
    }

    protected DataTableOptions applySortOptions(DataTableOptions options, ColumnDefinition[] columns) {
        return readSorting(options, columns);
    }

    protected DataTableOptions applyOrdering(DataTableOptions options, ColumnDefinition[] columns) {
        return readSorting(options, columns);
    }

    protected DataTableOptions withSortColumns(DataTableOptions options, ColumnDefinition[] columns) {
        return readSorting(options, columns);
    }

    /**
     * The first requested sort as column preferences, when it falls on a known column.
     */
    protected Optional<ColumnSortPreferences> getRequestedSort(ColumnDefinition[] columns) {
        if (!isSortRequested()) {
            return Optional.empty();
        }
        // Ascending unless sSortDir_0 is "desc" in any case. An unparseable iSortCol_0 becomes -1,
        // which normally resolves to no column and gives empty.
        boolean ascending = !"desc".equalsIgnoreCase(getRequestParameter("sSortDir_0"));
        return columnAt(getIntParameter("iSortCol_0", -1), columns)
                .map(column -> new ColumnSortPreferences(column, ascending));
    }

    /**
     * A column that is not among the definitions falls back to the default sort, which keeps any
     * sort already present. A known column replaces every existing sort column.
     */
    protected DataTableOptions applyColumnSort(DataTableOptions options, ColumnDefinition[] columns, ColumnSortPreferences sort) {
        boolean known = Stream.of(columns).anyMatch(column -> StringUtils.equals(column.getId(), sort.getColumn()));
        if (!known) {
            return applyDefaultSort(options, columns);
        }
        options.getSortColumns().clear();
        return options.addSortColumn(sort.getColumn(), sort.isAscending() ? "asc" : "desc");
    }

    /**
     * Keeps the requested sort, or sorts ascending by the first column when none was requested.
     */
    protected DataTableOptions applyDefaultSort(DataTableOptions options, ColumnDefinition[] columns) {
        // The column with the lowest position becomes the sort, not the first one in the array.
        // Nothing is added when the array is empty.
        if (options.getSortColumns().isEmpty()) {
            Stream.of(columns).min((a, b) -> Integer.compare(a.getPosition(), b.getPosition()))
                    .ifPresent(column -> options.addSortColumn(column.getId(), "asc"));
        }
        return options;
    }

    /**
     * Sorts ascending by the saved sort column (its table index) when the request asks for no sort.
     */
    protected DataTableOptions applySortPreferences(Long savedSortColumn, DataTableOptions options) {
        if (savedSortColumn != null && !isSortRequested()) {
            // An empty definitions array is passed, so only mDataProp_<index> can name the column.
            // When that is absent, blank or numeric, the options stay unchanged. intValue wraps a
            // Long outside the int range.
            columnAt(savedSortColumn.intValue(), new ColumnDefinition[0]).ifPresent(column -> {
                options.getSortColumns().clear();
                options.addSortColumn(column, "asc");
            });
        }
        return options;
    }

    protected DataTableOptions applyDisplayLength(Long length, DataTableOptions options) {
        // intValue wraps a Long outside the int range.
        if (length != null) {
            options.setPositionLength(length.intValue());
        }
        return options;
    }

    /**
     * Reads the sorting and the per column search (sSearch_i) of the given columns.
     */
    protected DataTableOptions applyColumns(DataTableOptions options, ColumnDefinition[] columns) {
        // Sorting is read before the column searches are added.
        readSorting(options, columns);
        // Scans up to the larger of iColumns and the highest defined position plus one. This way
        // defined columns are still searched when iColumns is missing. For example, iColumns=3
        // with positions 0 to 5 scans indices 0 to 5.
        int count = Math.max(getIntParameter("iColumns", 0),
                Stream.of(columns).mapToInt(column -> column.getPosition() + 1).max().orElse(0));
        IntStream.range(0, count).forEach(index -> {
            String search = getRequestParameter("sSearch_" + index);
            if (StringUtils.isNotBlank(search)) {
                columnAt(index, columns).ifPresent(column -> options.addSearchColumn(column, search.trim()));
            }
        });
        return options;
    }

    protected DataTableOptions withColumns(DataTableOptions options, ColumnDefinition[] columns) {
        return applyColumns(options, columns);
    }

    protected DataTableOptions applyColumnDefinitions(DataTableOptions options, ColumnDefinition[] columns) {
        return applyColumns(options, columns);
    }

    protected DataTableOptions setColumnDefinitions(DataTableOptions options, ColumnDefinition[] columns) {
        return applyColumns(options, columns);
    }

    protected DataTableOptions addColumnParameters(DataTableOptions options, ColumnDefinition[] columns) {
        return applyColumns(options, columns);
    }

    protected DataTableOptions applyColumnOptions(DataTableOptions options, ColumnDefinition[] columns) {
        return applyColumns(options, columns);
    }

    protected DataTableOptions applyFilterColumns(DataTableOptions options, ColumnDefinition[] columns) {
        return applyColumns(options, columns);
    }

    /**
     * Applies the columns and, on the basic filter tab, the values of the given filter fields as
     * column searches.
     */
    protected DataTableOptions applySearch(DataTableOptions options, ColumnDefinition[] columns,
                                           Set<String> filterFields, FilterTab filterTab) {
        applyColumns(options, columns);
        // The filter field values from filtersValue are added only on the basic tab, after the per
        // column searches.
        if (filterTab == FilterTab.BASIC) {
            DynamicFilterTestRunUtil.extractTestRunFieldFromRequest(getRequestParameter(FILTERS_VALUE), filterFields)
                    .forEach(options::addSearchColumn);
        }
        return options;
    }

    protected DataTableOptions configureOptions(DataTableOptions options, ColumnDefinition[] columns,
                                                Set<String> filterFields, FilterTab filterTab) {
        return applySearch(options, columns, filterFields, filterTab);
    }

    protected DataTableOptions applyFilterOptions(DataTableOptions options, ColumnDefinition[] columns,
                                                  Set<String> filterFields, FilterTab filterTab) {
        return applySearch(options, columns, filterFields, filterTab);
    }

    protected DataTableOptions createOptions(DataTableOptions options, ColumnDefinition[] columns,
                                             Set<String> filterFields, FilterTab filterTab) {
        return applySearch(options, columns, filterFields, filterTab);
    }

    /**
     * The JQL of the filter tab: the basic tab's JQL, or the advanced tab's JQL from filtersValue.
     */
    protected String getJqlFilter(FilterTab filterTab) {
        // Expects filtersValue as JSON of the form {"advanced": {"jql": "..."}}, where the key is
        // the enum name lower-cased. Any missing or wrongly typed part gives null. Malformed JSON
        // makes Gson throw an unchecked JsonSyntaxException, which propagates.
        if (filterTab == FilterTab.ADVANCED) {
            return Optional.ofNullable(getRequestParameter(FILTERS_VALUE))
                    .filter(StringUtils::isNotBlank)
                    .map(value -> JsonParser.parseString(value))
                    .filter(JsonElement::isJsonObject)
                    .map(json -> json.getAsJsonObject().get(FilterTab.ADVANCED.name().toLowerCase()))
                    .filter(json -> json != null && json.isJsonObject())
                    .map(json -> json.getAsJsonObject().get("jql"))
                    .filter(json -> json != null && json.isJsonPrimitive())
                    .map(JsonElement::getAsString)
                    .orElse(null);
        }
        // Every tab other than ADVANCED reads basicTabJql, including a null tab.
        return getRequestParameter(BASIC_TAB_JQL);
    }

    protected String buildFilter(FilterTab filterTab) {
        return getJqlFilter(filterTab);
    }

    protected String getFilterQuery(FilterTab filterTab) {
        return getJqlFilter(filterTab);
    }

    protected String getSelectedStatuses(FilterTab filterTab) {
        return getJqlFilter(filterTab);
    }

    /**
     * Test sets matching the typed text, for the test set picker.
     */
    protected Response queryIssues(QueryIssuesManager queryIssuesManager, String query, boolean showSubTasks, String jql)
            throws SearchException {
        // The user may be null for an anonymous request, and the query is parsed for that user.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
        // The typed JQL is combined through buildJql with the "TESTSET" type. A query that does
        // not parse answers 400 with the parse errors as text.
        SearchService.ParseResult parseResult = searchService.parseQuery(user, queryIssuesManager.buildJql("TESTSET", false, jql));
        if (!parseResult.isValid()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, parseResult.getErrors().toString());
        }
        QueryFilterOptions filterOptions = QueryFilterOptions.create().setRegularIssueTypesOnly(showSubTasks);
        // An empty filtered query is passed to search as null.
        List<TestSetBean> testSets = queryIssuesManager
                .search(parseResult, queryIssuesManager.buildFilteredQuery(query, filterOptions).orElse(null))
                .getResults().stream()
                .map(TestSetBean::new)
                .collect(Collectors.toList());
        // Marked no-cache so the picker always gets fresh matches.
        return Response.ok(testSets).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * A table column: its id and its index in the client table.
     */
    public static class ColumnDefinition {
        private final String id;
        private final int position;

        /**
         * The position is the client table index matched against the iSortCol_i, sSearch_i and
         * mDataProp_i parameters. It should be unique, because columnAt takes the first match.
         */
        public ColumnDefinition(String id, int position) {
            this.id = id;
            this.position = position;
        }

        public String getId() {
            return id;
        }

        public String getColumnId() {
            return id;
        }

        public int getPosition() {
            return position;
        }
    }
}
