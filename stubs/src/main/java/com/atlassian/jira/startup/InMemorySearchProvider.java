// Stand-in for the Jira host: searches the in-memory issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.ofbiz.core.entity.GenericEntityException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Searches the issues of the issue manager in every project of the project manager (archived ones too). It
 * understands the fields {@code project} (id, key or name), {@code issuetype}/{@code type} (id or name) and
 * {@code key}/{@code issuekey}/{@code issue}/{@code id} (id or any key the issue has had) with {@code =}, {@code !=},
 * {@code in} and {@code not in}, a custom field ({@code cf[id]}, {@code customfield_id} or its name, ignoring case) with
 * {@code ~} and {@code !~} (its value as text contains the given text, ignoring case; a quoted text is taken without
 * its quotes) and with {@code =}, {@code !=}, {@code in} and {@code not in} (see {@link #customFieldMatches}),
 * a saved filter ({@code filter}/{@code request}/{@code savedFilter}/{@code searchRequest}, by name ignoring case or
 * by id, among the filters the searcher sees) with {@code =}, {@code !=}, {@code in} and {@code not in} (the issues its
 * stored query finds; a filter that is not found or that refers to itself fails the search), clauses joined by AND
 * and OR, and orders by key or id (other order fields are left out; no order: by id). A function operand of one of
 * these fields with {@code =}, {@code !=}, {@code in} or {@code not in} stands for the values its JQL function (a
 * {@code jql-function} module of the plug-in, known to the host's operand resolver) answers for the searcher, asked
 * once a search after the function has validated its arguments (its errors fail the search); {@code =} and
 * {@code !=} then read as {@code in} and {@code not in}. Any other field, operator or operand (EMPTY, an unknown
 * function), and an added Lucene query, fail the search with a {@link SearchException} naming it. A clause built
 * as text is parsed with the JQL parser.
 * Searches as a user find only the issues of projects the user may browse.
 */
public class InMemorySearchProvider implements SearchProvider {

    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final PermissionManager permissionManager;
    private final JqlQueryParser jqlQueryParser;
    private final SearchRequestManager searchRequestManager;

    public InMemorySearchProvider(IssueManager issueManager, ProjectManager projectManager, IssueTypeManager issueTypeManager,
            PermissionManager permissionManager, JqlQueryParser jqlQueryParser, SearchRequestManager searchRequestManager) {
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.permissionManager = permissionManager;
        this.jqlQueryParser = jqlQueryParser;
        this.searchRequestManager = searchRequestManager;
    }

    @Override
    public SearchResults search(Query query, ApplicationUser searcher, PagerFilter pager, org.apache.lucene.search.Query andQuery)
            throws SearchException {
        if (andQuery != null) {
            throw new SearchException("Lucene queries cannot be run against the in-memory issues: " + andQuery);
        }
        return page(find(query, searcher, false), pager);
    }

    /**
     * Answers the issues that match the query, in its order; with {@code overrideSecurity} false only those of
     * projects the searcher may browse.
     */
    public List<Issue> find(Query query, ApplicationUser searcher, boolean overrideSecurity) throws SearchException {
        check(query);
        Clause where = query == null ? null : query.getWhereClause();
        if (where != null && !(where instanceof TerminalClause || where instanceof AndClause || where instanceof OrClause)) {
            where = parse(where);
        }
        if (where != null) {
            where = resolveFunctions(where, searcher);
        }
        List<Issue> found = new ArrayList<>();
        for (Issue issue : allIssues()) {
            if ((where == null || matches(issue, where, searcher, overrideSecurity, new HashSet<>()))
                    && (overrideSecurity || permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, searcher))) {
                found.add(issue);
            }
        }
        found.sort(order(query));
        return found;
    }

    /** Checks that every clause and order of the query can be evaluated, throwing the reason if not. */
    public void check(Query query) throws SearchException {
        if (query != null && query.getWhereClause() != null) {
            check(query.getWhereClause());
        }
    }

    /** Answers the page of the issues that the pager asks for (a negative maximum: all from its start). */
    public SearchResults page(List<Issue> issues, PagerFilter pager) {
        int start = pager == null ? 0 : Math.max(0, Math.min(pager.getStart(), issues.size()));
        int end = pager == null || pager.getMax() < 0 ? issues.size() : Math.min(issues.size(), start + pager.getMax());
        return new SearchResults(new ArrayList<>(issues.subList(start, end)), issues.size());
    }

    private List<Issue> allIssues() throws SearchException {
        Set<Long> ids = new LinkedHashSet<>();
        List<Project> projects = new ArrayList<>(projectManager.getProjectObjects());
        projects.addAll(projectManager.getArchivedProjects());
        for (Project project : projects) {
            try {
                ids.addAll(issueManager.getIssueIdsForProject(project.getId()));
            } catch (GenericEntityException e) {
                throw new SearchException("Cannot read the issues of the project " + project.getKey(), e);
            }
        }
        return issueManager.getIssueObjects(ids.stream().sorted().collect(Collectors.toList()));
    }

    private void check(Clause clause) throws SearchException {
        if (clause instanceof AndClause || clause instanceof OrClause) {
            for (Clause child : clause.getClauses()) {
                check(child);
            }
        } else if (clause instanceof TerminalClause) {
            TerminalClause terminal = (TerminalClause) clause;
            field(terminal);
            if (terminal.getOperand() instanceof FunctionOperand) {
                function(terminal);
            } else {
                values(terminal);
            }
        } else {
            check(parse(clause));
        }
    }

    /** {@code filters}: the ids of the saved filters being evaluated around the clause (a filter may not refer to itself). */
    private boolean matches(Issue issue, Clause clause, ApplicationUser searcher, boolean overrideSecurity, Set<Long> filters)
            throws SearchException {
        if (clause instanceof AndClause) {
            for (Clause child : clause.getClauses()) {
                if (!matches(issue, child, searcher, overrideSecurity, filters)) {
                    return false;
                }
            }
            return true;
        }
        if (clause instanceof OrClause) {
            for (Clause child : clause.getClauses()) {
                if (matches(issue, child, searcher, overrideSecurity, filters)) {
                    return true;
                }
            }
            return false;
        }
        if (!(clause instanceof TerminalClause)) {
            return matches(issue, parse(clause), searcher, overrideSecurity, filters);
        }
        TerminalClause terminal = (TerminalClause) clause;
        String field = field(terminal);
        Operator operator = terminal.getOperator();
        Long customFieldId = customFieldId(field);
        if (customFieldId != null && operator != Operator.LIKE && operator != Operator.NOT_LIKE) {
            return customFieldMatches(issue, customFieldId, terminal, searcher);
        }
        List<SingleValueOperand> values = values(terminal);
        boolean any = false;
        for (SingleValueOperand value : values) {
            any |= field.equals("filter") ? filterMatches(issue, savedFilter(value, searcher, overrideSecurity), searcher, overrideSecurity, filters)
                    : fieldMatches(issue, field, value);
        }
        return operator == Operator.EQUALS || operator == Operator.IN || operator == Operator.LIKE ? any : !any;
    }

    /**
     * The clause with each function operand replaced by the list of the values its function answers for the
     * searcher ({@code =} and {@code !=} read as {@code in} and {@code not in}).
     */
    private Clause resolveFunctions(Clause clause, ApplicationUser searcher) throws SearchException {
        if (clause instanceof AndClause || clause instanceof OrClause) {
            List<Clause> children = new ArrayList<>();
            for (Clause child : clause.getClauses()) {
                children.add(resolveFunctions(child, searcher));
            }
            return clause instanceof AndClause ? new AndClause(children) : new OrClause(children);
        }
        if (!(clause instanceof TerminalClause)) {
            return resolveFunctions(parse(clause), searcher);
        }
        TerminalClause terminal = (TerminalClause) clause;
        if (!(terminal.getOperand() instanceof FunctionOperand)) {
            return clause;
        }
        FunctionOperand operand = (FunctionOperand) terminal.getOperand();
        JqlFunction function = function(terminal);
        MessageSet messages = function.validate(searcher, operand, terminal);
        if (messages != null && messages.hasAnyErrors()) {
            throw new SearchException(String.join(" ", messages.getErrorMessages()));
        }
        List<QueryLiteral> literals = function.getValues(() -> searcher, operand, terminal);
        List<Operand> values = new ArrayList<>();
        for (QueryLiteral literal : literals == null ? List.<QueryLiteral>of() : literals) {
            if (literal != null && !literal.isEmpty()) {
                values.add(literal.getLongValue() != null ? new SingleValueOperand(literal.getLongValue())
                        : new SingleValueOperand(literal.getStringValue()));
            }
        }
        Operator operator = terminal.getOperator() == Operator.EQUALS ? Operator.IN
                : terminal.getOperator() == Operator.NOT_EQUALS ? Operator.NOT_IN : terminal.getOperator();
        return new TerminalClauseImpl(terminal.getName(), operator, new MultiValueOperand(values));
    }

    /** The JQL function of the clause's function operand; an unknown function or another operator fails. */
    private static JqlFunction function(TerminalClause clause) throws SearchException {
        Operator operator = clause.getOperator();
        if (operator != Operator.EQUALS && operator != Operator.NOT_EQUALS && operator != Operator.IN && operator != Operator.NOT_IN) {
            throw new SearchException("The operator '" + (operator == null ? null : operator.getDisplayString())
                    + "' of the field '" + clause.getName() + "' cannot be evaluated with a function in memory");
        }
        JqlOperandResolver resolver = ComponentAccessor.getComponent(JqlOperandResolver.class);
        JqlFunction function = resolver instanceof InMemoryJqlOperandResolver
                ? ((InMemoryJqlOperandResolver) resolver).getFunction(clause.getOperand().getName()) : null;
        if (function == null) {
            throw new SearchException("Unable to find JQL function '" + clause.getOperand().getDisplayString() + "'.");
        }
        return function;
    }

    private Clause parse(Clause clause) throws SearchException {
        try {
            Clause parsed = jqlQueryParser.parseQuery(String.valueOf(clause)).getWhereClause();
            if (parsed == null || !(parsed instanceof TerminalClause || parsed instanceof AndClause || parsed instanceof OrClause)) {
                throw new SearchException("The clause cannot be evaluated: " + clause);
            }
            return parsed;
        } catch (JqlParseException e) {
            throw new SearchException("The clause cannot be evaluated: " + clause, e);
        }
    }

    private static String field(TerminalClause clause) throws SearchException {
        String name = clause.getName() == null ? "" : clause.getName().toLowerCase(Locale.ROOT);
        switch (name) {
            case "project":
                return "project";
            case "issuetype":
            case "type":
                return "issuetype";
            case "key":
            case "issuekey":
            case "issue":
            case "id":
                return "key";
            case "filter":
            case "request":
            case "savedfilter":
            case "searchrequest":
                return "filter";
            default:
                if (customFieldId(name) != null) {
                    return name;
                }
                CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
                CustomField named = customFieldManager == null ? null : customFieldManager.getCustomFieldObjects().stream()
                        .filter(customField -> name.equalsIgnoreCase(customField.getName())).findFirst().orElse(null);
                if (named != null) {
                    return "cf[" + named.getIdAsLong() + "]";
                }
                throw new SearchException("The field '" + clause.getName() + "' cannot be searched in memory");
        }
    }

    /** The id of the custom field a clause name such as {@code cf[10001]} or {@code customfield_10001} stands for. */
    private static Long customFieldId(String name) {
        String digits = name.startsWith("cf[") && name.endsWith("]") ? name.substring(3, name.length() - 1)
                : name.startsWith("customfield_") ? name.substring("customfield_".length()) : null;
        if (digits == null || digits.isEmpty() || !digits.chars().allMatch(Character::isDigit)) {
            return null;
        }
        return Long.valueOf(digits);
    }

    private static List<SingleValueOperand> values(TerminalClause clause) throws SearchException {
        Operator operator = clause.getOperator();
        Operand operand = clause.getOperand();
        boolean customField = customFieldId(field(clause)) != null;
        if (!customField && (operator == Operator.LIKE || operator == Operator.NOT_LIKE)) {
            throw new SearchException("The operator '" + (operator == null ? null : operator.getDisplayString())
                    + "' of the field '" + clause.getName() + "' cannot be evaluated in memory");
        }
        if (operator == Operator.LIKE || operator == Operator.NOT_LIKE) {
            if (operand instanceof SingleValueOperand && ((SingleValueOperand) operand).getStringValue() != null) {
                return List.of((SingleValueOperand) operand);
            }
        } else if (operator == Operator.EQUALS || operator == Operator.NOT_EQUALS) {
            if (operand instanceof SingleValueOperand) {
                return List.of((SingleValueOperand) operand);
            }
        } else if (operator == Operator.IN || operator == Operator.NOT_IN) {
            if (operand instanceof SingleValueOperand) {
                return List.of((SingleValueOperand) operand);
            }
            if (operand instanceof MultiValueOperand) {
                List<SingleValueOperand> values = new ArrayList<>();
                for (Operand value : ((MultiValueOperand) operand).getValues()) {
                    if (!(value instanceof SingleValueOperand)) {
                        throw new SearchException("The value " + value.getDisplayString() + " of the field '"
                                + clause.getName() + "' cannot be evaluated in memory");
                    }
                    values.add((SingleValueOperand) value);
                }
                return values;
            }
        } else {
            throw new SearchException("The operator '" + (operator == null ? null : operator.getDisplayString())
                    + "' of the field '" + clause.getName() + "' cannot be evaluated in memory");
        }
        throw new SearchException("The value " + (operand == null ? null : operand.getDisplayString()) + " of the field '"
                + clause.getName() + "' cannot be evaluated in memory");
    }

    private boolean fieldMatches(Issue issue, String field, SingleValueOperand value) {
        String text = value.getStringValue() != null ? value.getStringValue() : String.valueOf(value.getLongValue());
        switch (field) {
            case "project":
                Project project = projectManager.getProjectObj(issue.getProjectId());
                return text.equals(String.valueOf(issue.getProjectId())) || project != null
                        && value.getStringValue() != null && (text.equalsIgnoreCase(project.getKey()) || text.equalsIgnoreCase(project.getName()));
            case "issuetype":
                IssueType type = issue.getIssueTypeId() == null ? null : issueTypeManager.getIssueType(issue.getIssueTypeId());
                return text.equals(issue.getIssueTypeId()) || type != null && value.getStringValue() != null
                        && text.equalsIgnoreCase(type.getName());
            case "key":
                if (value.getLongValue() != null) {
                    return value.getLongValue().equals(issue.getId());
                }
                return text.equals(String.valueOf(issue.getId())) || issueManager.getAllIssueKeys(issue.getId()).stream()
                        .anyMatch(text::equalsIgnoreCase);
            default:
                String fieldValue = customFieldText(issue, customFieldId(field));
                return fieldValue != null && fieldValue.toLowerCase(Locale.ROOT).contains(unquote(text).toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A custom field clause with {@code =}, {@code !=}, {@code in} or {@code not in}. A field whose searcher has
     * indexers matches as in the host's index: the query its clause handler's factory makes of the clause, run on
     * the document its indexers write for the issue. Any other field matches when its value as text (each item of
     * a collection, an option's value or id; numbers as numbers) equals one of the clause's values, ignoring case; with
     * {@code !=} and {@code not in} when it has a value and none equals.
     */
    private boolean customFieldMatches(Issue issue, Long fieldId, TerminalClause clause, ApplicationUser searcher)
            throws SearchException {
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        CustomField customField = customFieldManager == null ? null : customFieldManager.getCustomFieldObject(fieldId);
        CustomFieldSearcher fieldSearcher = customField == null ? null : customField.getCustomFieldSearcher();
        if (fieldSearcher != null && fieldSearcher.getSearchInformation() instanceof CustomFieldSearcherInformation
                && fieldSearcher.getCustomFieldSearcherClauseHandler() instanceof SimpleCustomFieldSearcherClauseHandler) {
            List<? extends FieldIndexer> indexers = ((CustomFieldSearcherInformation) fieldSearcher.getSearchInformation()).getRelatedIndexers();
            ClauseQueryFactory factory = ((SimpleCustomFieldSearcherClauseHandler) fieldSearcher.getCustomFieldSearcherClauseHandler())
                    .getClauseQueryFactory();
            if (!indexers.isEmpty() && factory != null) {
                return indexMatches(issue, indexers, factory.getQuery(() -> searcher, clause));
            }
        }
        List<String> texts = new ArrayList<>();
        Object value = customField == null ? null : customField.getValue(issue);
        for (Object item : value instanceof Collection ? (Collection<?>) value : value == null ? List.of() : List.of(value)) {
            if (item instanceof Option) {
                texts.add(((Option) item).getValue());
                texts.add(String.valueOf(((Option) item).getOptionId()));
            } else {
                texts.add(String.valueOf(item));
            }
        }
        boolean any = false;
        for (SingleValueOperand operand : values(clause)) {
            String text = operand.getStringValue() != null ? operand.getStringValue() : String.valueOf(operand.getLongValue());
            any |= texts.stream().anyMatch(item -> item.equalsIgnoreCase(text) || sameNumber(item, text));
        }
        Operator operator = clause.getOperator();
        return operator == Operator.EQUALS || operator == Operator.IN ? any : !texts.isEmpty() && !any;
    }

    /** True when the query (or with must-not-occur, not the query) finds the document the indexers write for the issue. */
    private static boolean indexMatches(Issue issue, List<? extends FieldIndexer> indexers, QueryFactoryResult query)
            throws SearchException {
        Document document = new Document();
        indexers.forEach(indexer -> indexer.addIndex(document, issue));
        try (Directory directory = new RAMDirectory()) {
            try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
                writer.addDocument(document);
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                return (new IndexSearcher(reader).count(query.getLuceneQuery()) > 0) != query.mustNotOccur();
            }
        } catch (IOException e) {
            throw new SearchException("Cannot index the issue " + issue.getKey() + " in memory", e);
        }
    }

    private static boolean sameNumber(String one, String other) {
        try {
            return new BigDecimal(one).compareTo(new BigDecimal(other)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True when the stored query of the saved filter finds the issue. */
    private boolean filterMatches(Issue issue, SearchRequest filter, ApplicationUser searcher, boolean overrideSecurity, Set<Long> filters)
            throws SearchException {
        if (!filters.add(filter.getId())) {
            throw new SearchException("The filter '" + filter.getName() + "' refers to itself");
        }
        try {
            Clause where = filter.getQuery() == null ? null : filter.getQuery().getWhereClause();
            where = where == null ? null : resolveFunctions(where, searcher);
            return where == null || matches(issue, where, searcher, overrideSecurity, filters);
        } finally {
            filters.remove(filter.getId());
        }
    }

    /**
     * The saved filter a value names: a text by the filter's name (ignoring case), else by its id; a number by its
     * id, else by name. Only the filters the searcher sees, unless security is overridden.
     */
    private SearchRequest savedFilter(SingleValueOperand value, ApplicationUser searcher, boolean overrideSecurity) throws SearchException {
        String text = value.getStringValue() != null ? value.getStringValue() : String.valueOf(value.getLongValue());
        SearchRequest byName = searchRequestManager.findByNameIgnoreCase(text).stream()
                .filter(f -> overrideSecurity || searchRequestManager.getSearchRequestById(searcher, f.getId()) != null)
                .findFirst().orElse(null);
        SearchRequest byId = null;
        if (!text.isEmpty() && text.chars().allMatch(Character::isDigit)) {
            Long id = Long.valueOf(text);
            byId = overrideSecurity ? searchRequestManager.getSearchRequestById(id) : searchRequestManager.getSearchRequestById(searcher, id);
        }
        SearchRequest filter = value.getLongValue() != null ? (byId != null ? byId : byName) : (byName != null ? byName : byId);
        if (filter == null) {
            throw new SearchException("A value with ID '" + text + "' does not exist for the field 'filter'.");
        }
        return filter;
    }

    /** The value of the custom field on the issue as text (an option: its value); null when it has none. */
    private static String customFieldText(Issue issue, Long fieldId) {
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        CustomField customField = customFieldManager == null ? null : customFieldManager.getCustomFieldObject(fieldId);
        Object value = customField == null ? null : customField.getValue(issue);
        if (value instanceof Option) {
            return ((Option) value).getValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    /** The text inside the double quotes of a quoted search text (escapes undone), any other text as it is. */
    private static String unquote(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return text;
    }

    private static Comparator<Issue> order(Query query) {
        Comparator<Issue> order = null;
        Collection<SearchSort> sorts = query == null || query.getOrderByClause() == null ? List.of()
                : query.getOrderByClause().getSearchSorts();
        for (SearchSort sort : sorts) {
            String field = sort.getField() == null ? "" : sort.getField().toLowerCase(Locale.ROOT);
            Comparator<Issue> next;
            if (field.equals("key") || field.equals("issuekey") || field.equals("issue")) {
                next = Comparator.comparing((Issue i) -> projectKey(i.getKey())).thenComparingLong(i -> keyNumber(i.getKey()));
            } else if (field.equals("id")) {
                next = Comparator.comparing(Issue::getId, Comparator.nullsLast(Comparator.naturalOrder()));
            } else {
                continue;
            }
            next = sort.getSortOrder() == SortOrder.DESC ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        Comparator<Issue> byId = Comparator.comparing(Issue::getId, Comparator.nullsLast(Comparator.naturalOrder()));
        return order == null ? byId : order.thenComparing(byId);
    }

    private static String projectKey(String key) {
        int dash = key == null ? -1 : key.lastIndexOf('-');
        return dash < 0 ? Objects.toString(key, "") : key.substring(0, dash);
    }

    private static long keyNumber(String key) {
        int dash = key == null ? -1 : key.lastIndexOf('-');
        try {
            return dash < 0 ? 0 : Long.parseLong(key.substring(dash + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
