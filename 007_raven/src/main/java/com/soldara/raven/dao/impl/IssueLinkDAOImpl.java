/*
 * Reads Jira issue links with hand-built SQL and turns the rows into id sets, source/destination
 * pairs or per-child parent-link records. Sub-requirement lookups go through a local cache. Its
 * loader always builds one combined set of epic/subtask and custom-relation parent links, stored
 * under a fixed key. findSubRequirementIds checks requested ids against that set and walks parent
 * chains to decide which children of archived parents are returned. Pair queries run through Jdbi
 * in batches of source ids. The other queries run through daoContext with a parser callback, and
 * parse errors are logged and turn into empty sets. invalidateAll flushes the cache so the next
 * lookup reloads it.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.archiving.query.ArchivedIssueClause;
import com.soldara.raven.cache.RavenCacheFactory;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.dao.ResultSetHelper;
import com.soldara.raven.dao.bean.IssueLinkBean;
import com.soldara.raven.dao.bean.IssueParentLinks;
import com.soldara.raven.model.TestSetTestLink;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.spliterators.JDBIConnectionFactory;
import com.soldara.raven.util.spliterators.StreamUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdbi.v3.core.Jdbi;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueLinkDAOImpl implements IssueLinkDAO {

  private final Logger log = LoggerFactory.getLogger(IssueLinkDAOImpl.class);

  /**
   * Cache entries expire five minutes after they are written; reading an entry does not extend its
   * life.
   */
  private static final long CACHE_EXPIRY_MINUTES = 5;
  /**
   * The single cache key in use: the loader ignores the key, so the whole sub-requirement set
   * lives under this one entry.
   */
  private static final long ALL_SUB_REQUIREMENTS_KEY = -1;
  /**
   * Expected inward description of the epic link type; a mismatch only causes a warning in
   * warnEpicLink checks, never a rejection.
   */
  private static final String EPIC_LINK_INWARD = "has Epic";
  /**
   * Link type name looked up in getSubtaskLinkTypeId; the type found must also report
   * isSubTaskLinkType to be used.
   */
  private static final String SUBTASK_LINK_TYPE_NAME = "jira_subtask_link";
  /**
   * Expected style of the epic link type, compared only to log a warning.
   */
  private static final String EPIC_LINK_STYLE = "jira_gh_epic_story";
  /**
   * Id column used both by the link-type join and by the epic property subquery.
   */
  private static final String ID_COLUMN = "ID";
  // JDBC fetch size used by the link queries.
  private static final int FETCH_SIZE = 10000;
  /**
   * Column aliases written by queryParentLinks and findParentLinkIssues and read by name in
   * parseParentLinks, so the queries and the parser must keep using the same four aliases.
   */
  private static final String PARENT_ISSUE_ID_COLUMN = "parentIssueId";
  private static final String PARENT_PROJECT_ID_COLUMN = "parentProjectId";
  private static final String PARENT_IS_ARCHIVED_COLUMN = "parentIsArchived";
  private static final String CHILD_ISSUE_ID_COLUMN = "childIssueId";

  private final DAOContext daoContext;
  private final RavenConfiguration configuration;
  private final IssueLinkTypeManager issueLinkTypeManager;
  private final IssueTypeMappingManager issueTypeMappingManager;
  private final ActiveObjects activeObjects;
  private final RavenConfigurationService configurationService;
  private final ProjectManager projectManager;
  /**
   * Maps ALL_SUB_REQUIREMENTS_KEY to the full set of parent-link records, one per child issue
   * found by the sub-requirement queries.
   */
  private final Cache<Long, Set<IssueParentLinks>> subRequirementsCache;

  public IssueLinkDAOImpl(DAOContext daoContext, RavenConfiguration configuration,
                          IssueLinkTypeManager issueLinkTypeManager,
                          IssueTypeMappingManager issueTypeMappingManager,
                          ActiveObjects activeObjects,
                          RavenConfigurationService configurationService,
                          ProjectManager projectManager,
                          RavenCacheFactory factory) {
    this.daoContext = daoContext;
    this.configuration = configuration;
    this.issueLinkTypeManager = issueLinkTypeManager;
    this.issueTypeMappingManager = issueTypeMappingManager;
    this.activeObjects = activeObjects;
    this.configurationService = configurationService;
    this.projectManager = projectManager;

    // Local and flushable, so invalidateAll can drop the entry with removeAll and force a reload.
    CacheSettings settings = new CacheSettingsBuilder()
            .local()
            .expireAfterWrite(CACHE_EXPIRY_MINUTES, TimeUnit.MINUTES)
            .flushable()
            .build();

    // The loader lambda passes the key to loadSubRequirementsFor, which ignores it and always
    // rebuilds the full, unfiltered set.
    subRequirementsCache = factory.createCache(key -> loadSubRequirementsFor(key),
        Collections.emptySet(), getClass().getName() + "_sub_requirements.cache", settings);
  }

  /**
   * Collects the first column of each row as a long; duplicate values collapse in the set. On
   * SQLException the rows already read are dropped and an empty set is returned.
   */
  private Set<Long> parseIssueIds(ResultSet resultSet) {
    Set<Long> result = new HashSet<>();
    try {
      while (resultSet.next()) {
        result.add(resultSet.getLong(1));
      }
      return result;
    } catch(SQLException e) {
      log.error("Error processing link query", e);
      return Collections.emptySet();
    }
  }

  /**
   * Groups rows by child id into one IssueParentLinks per child, sorting each parent into active
   * or archived. For example, rows (parent 10, child 5, 'N') and (parent 11, child 5, 'Y') give
   * child 5 with active parent 10 and archived parent 11.
   */
  private Set<IssueParentLinks> parseParentLinks(ResultSet resultSet) {
    final Map<Long, IssueParentLinks> result = new HashMap<>();

    // Archived project ids are fetched once per parse, not once per row.
    final Set<Long> archivedProjectIds =
        projectManager.getArchivedProjects().stream().map(Project::getId).collect(Collectors.toSet());
    try {
      while (resultSet.next()) {
        final long parentIssueId = resultSet.getLong(PARENT_ISSUE_ID_COLUMN);
        final long parentProjectId = resultSet.getLong(PARENT_PROJECT_ID_COLUMN);
        // A null ARCHIVED value counts as "N", and trimming lets a padded value such as "Y " still
        // match.
        final String parentArchived = StringUtils.trim(StringUtils.defaultString(resultSet.getString(PARENT_IS_ARCHIVED_COLUMN), "N"));

        final long childIssueId = resultSet.getLong(CHILD_ISSUE_ID_COLUMN);

        // The record is created on the first row seen for a child and then reused for that child's
        // later rows.
        IssueParentLinks issueParentLinks = result.computeIfAbsent(childIssueId, IssueParentLinks::new);
        // A parent counts as active only when it is not flagged "Y" (in any case) and its project
        // is not archived; failing either test makes it archived.
        if (!StringUtils.equalsIgnoreCase("Y", parentArchived) && !archivedProjectIds.contains(parentProjectId)) {
          issueParentLinks.addActiveParent(parentIssueId);
        } else {
          issueParentLinks.addArchivedParent(parentIssueId);
        }
      }
      return new HashSet<>(result.values());
    } catch(SQLException e) {
      log.error("Error processing link query", e);
      return Collections.emptySet();
    }
  }

  @Override
  public Set<Long> findSubRequirementIds(final Collection<Long> issuesIds) {
    // A null or empty request returns at once without touching the cache.
    if(CollectionUtils.isEmpty(issuesIds)) {
      return Collections.emptySet();
    }

    // Reads the cached, unfiltered sub-requirement set, loading it on first use or after expiry or
    // invalidation.
    final Set<IssueParentLinks> archivedParents = loadArchivedSubRequirements();
    // Each requested id is wrapped in an IssueParentLinks and tested for membership in the cached
    // set; ids whose wrapper is not found pass straight through.
    final Set<Long> activeSubRequirements = issuesIds.stream()
        .map(IssueParentLinks::new)
        .filter(issue -> !archivedParents.contains(issue))
        .map(IssueParentLinks::getIssueId)
        .collect(Collectors.toSet());


    // When every id passed, the second step is skipped. Duplicates in the input shrink the set, so
    // [1, 1] gives size 1 against 2. The second step then runs anyway, and the union still
    // contains every passed id.
    if (activeSubRequirements.size() == issuesIds.size()) {
      return activeSubRequirements;
    }

    // Copies the request into a HashSet so the per-record contains test in the filter is a hash
    // lookup.
    final Stream<Long> fromArchivedParents = findArchivedParentSubRequirements(archivedParents, new HashSet<>(issuesIds));
    return Stream.concat(
        activeSubRequirements.stream(),
        fromArchivedParents
    ).collect(Collectors.toSet());
  }

  /**
   * Picks, from the cached records, the requested children whose parents are all archived and
   * whose ancestry never reaches an active parent. The returned stream is lazy: its filters run
   * only when findSubRequirementIds collects it, after the debug lines here are logged.
   */
  private Stream<Long> findArchivedParentSubRequirements(final Set<IssueParentLinks> allSubRequirement, final Set<Long> issueIds) {
    final long searchStartTime = System.nanoTime();
    // Indexes records by child id so the upward walk can find each ancestor's own record; if two
    // records share an id, the first one is kept.
    final Map<Long, IssueParentLinks> subRequirementMap =
        allSubRequirement.stream()
            .collect(Collectors.toMap(IssueParentLinks::getIssueId, Function.identity(), (value1, value2) -> value1));

    log.debug("     ~^~^~^~^ #### Searching for sub requirements from archived parents");

    // For example, child 5 has only archived parent 11. If 11's own record has active parent 20,
    // the walk returns true and 5 is dropped. If 11 has no record, the walk ends and 5 is kept.
    final Stream<Long> archivedParentSubRequirements = allSubRequirement.stream()
        .filter(subReqIssue -> issueIds.contains(subReqIssue.getIssueId())) // Only the requested issues
        .filter(subReqIssue -> subReqIssue.getActiveParentCount() <=0) // Shouldn't have any active parent for sure
        .filter(subReqIssue -> subReqIssue.getArchivedParentCount() > 0) // Must have at least one archived parent
        .filter(subReqIssue -> !reachesActiveParent(subRequirementMap, subReqIssue))
        .map(IssueParentLinks::getIssueId);

    log.debug("     ~^~^~^~^ #### Finished searching for sub requirements from archived parents. Elapsed time in ms : {}",
                  TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - searchStartTime));
    return archivedParentSubRequirements;
  }

  /**
   * Iterative depth-first walk upward from the given issue, using an explicit stack instead of
   * recursion. The first entry popped is the issue itself, which the caller already filtered to
   * have no active parent. A popped id with no entry in the map has no requirement parents, so
   * the walk skips it and goes on with the remaining entries.
   */
  private boolean reachesActiveParent(final Map<Long, IssueParentLinks> subRequirementMap, final IssueParentLinks current) {
    // Ids of records already expanded; the cycle check below relies on it.
    final Set<Long> seen = new HashSet<>();
    // Used as a stack: removing the last element gives last-in, first-out order, so the walk goes
    // deep before wide.
    final List<Long> parents = new ArrayList<>();
    parents.add(current.getIssueId());
    while (!parents.isEmpty()) {
      Long parent = parents.remove(parents.size() - 1);
      final IssueParentLinks parentLinks = subRequirementMap.get(parent);
      if (parentLinks == null) {
        continue;
      }
      // A node already visited means the links form a loop. Skipping it here keeps the walk from
      // running forever.
      if (seen.contains(parentLinks.getIssueId())) { // Found cycle, cannot have an active parent
        continue;
      }
      seen.add(parentLinks.getIssueId());
      // Returns on the first ancestor found with an active parent; remaining stack entries are not
      // examined.
      if (parentLinks.getActiveParentCount() > 0) {
        return true;
      }
      // Pushes this record's parent ids so their own records are checked in later iterations.
      parents.addAll(parentLinks.getParentIds());
    }
    return false;
  }

  /**
   * Bypasses the cache and queries directly. The given collection reaches the queries as the
   * issue-id filter on the parent side, not as a set of link-type ids, and an empty collection
   * means no filter.
   */
  @Override
  public Set<Long> findSubRequirementIssueIds(Collection<Long> linkTypes) {
    return collectSubRequirements(linkTypes).stream()
            .map(IssueParentLinks::getIssueId)
            .collect(Collectors.toSet());
  }

  @Override
  public void invalidateAll() {
    // Clears every cached entry; the next loadArchivedSubRequirements call runs the loader again.
    subRequirementsCache.removeAll();
  }

  private Set<IssueParentLinks> loadArchivedSubRequirements() {
    return subRequirementsCache.get(ALL_SUB_REQUIREMENTS_KEY);
  }

  /**
   * The key is unused; every load returns the full set for all issues.
   */
  private Set<IssueParentLinks> loadSubRequirementsFor(long linkId) {
    return collectSubRequirements(Collections.emptyList());
  }

  /**
   * Unions the epic/subtask parent links with the custom-relation ones. If both sources report the
   * same child, whether the two records merge depends on IssueParentLinks equality.
   */
  private Set<IssueParentLinks> collectSubRequirements(final Collection<Long> linkTypes) {
    final Set<IssueParentLinks> epicSubRequirements = queryParentLinks(collectEpicLinkTypeIds(), linkTypes);
    final Set<IssueParentLinks> customSubRequirements = customLinkSubRequirements(linkTypes);

    return Stream.concat(
        epicSubRequirements.stream(),
        customSubRequirements.stream()
    ).collect(Collectors.toSet());
  }

  /**
   * Retrieves parent to child relations for the given link types
   *
   * @param linkTypes - List of link types that will be considered to find the link
   * @param linkSources - List of link sources that will filter the sub requirements
   * @return The parent links of each child issue
   */
  private Set<IssueParentLinks> queryParentLinks(Collection<Long> linkTypes, final Collection<Long> linkSources) {
    // No epic or subtask link type is configured, so the query is skipped instead of building an
    // empty IN list.
    if (CollectionUtils.isEmpty(linkTypes)) {
      return Collections.emptySet();
    }

    // Placed between each selected column and its alias; the value comes from daoContext.
    final String tableSeparator = daoContext.getAliasSeparator();
    final String jiraIssueTable = daoContext.getTableName("jiraissue");
    final String issueLinkTable = daoContext.getTableName("issuelink");
    // Restricts the child (ji2, joined on DESTINATION) to requirement issue types. sourceClause
    // applies the same restriction to the parent (ji, joined on SOURCE), so ji's project and
    // ARCHIVED columns describe the parent.
    final String parent2IssueTypeClause = daoContext.inClause("ji2.issuetype", subtaskIssueTypeIds());
    final StringBuilder builder = new StringBuilder()
        .append("SELECT DISTINCT il.")
        .append("SOURCE")
        .append(tableSeparator)
        .append(PARENT_ISSUE_ID_COLUMN)
        .append(" , ji.")
        .append("project")
        .append(tableSeparator)
        .append(PARENT_PROJECT_ID_COLUMN)
        .append(" , ji.")
        .append("ARCHIVED")
        .append(tableSeparator)
        .append(PARENT_IS_ARCHIVED_COLUMN)
        .append(" , il.")
        .append("DESTINATION")
        .append(tableSeparator)
        .append(CHILD_ISSUE_ID_COLUMN)
        .append(" FROM ")
        .append(issueLinkTable)
        .append(" il ")
        .append(linkTypeJoinClause(linkTypes))
        .append(" ").append(sourceClause(linkSources)).append(" ")
        .append("JOIN ").append(jiraIssueTable).append(" ji2 ")
        .append(" ON ji2.").append("ID").append(" = il.").append("DESTINATION")
        .append(" AND ").append(parent2IssueTypeClause);
    // Passes an empty set as the fallback result and uses the large fetch size, since this query
    // can return every requirement link.
    return daoContext.executeQueryWithFetchSize(builder, this::parseParentLinks, Collections.emptySet(), FETCH_SIZE);
  }

  /**
   * Joins the issue table as ji on the link's SOURCE side.
   */
  private String sourceClause(final @Nullable Collection<Long> issueIds) {
    return issueTypeJoinClause("SOURCE", issueIds);
  }

  /**
   * Joins the issue table as ji on the link's DESTINATION side.
   */
  private String destinationClause(final @Nullable Collection<Long> issueIds) {
    return issueTypeJoinClause("DESTINATION", issueIds);
  }

  /**
   * Builds an inner join of the issue table as ji on the given link column, keeping only
   * requirement issue types. When ids are given, it also narrows that column to them. For example,
   * "SOURCE" with [3, 4] gives "JOIN <issue table> ji ON ji.ID = il.SOURCE AND <type filter> AND
   * (<il.SOURCE in 3, 4>)".
   */
  private String issueTypeJoinClause(String fieldName, @Nullable Collection<Long> issueIds) {
    final String jiraIssueTable = daoContext.getTableName("jiraissue");
    final String parentIssueTypeClause = daoContext.inClause("ji.issuetype", subtaskIssueTypeIds());

    final StringBuilder elementsFilter = new StringBuilder();
    elementsFilter.append("JOIN ")
        .append(jiraIssueTable).append(" ji ")
        .append(" ON ji.").append("ID").append(" = il.").append(fieldName)
        .append(" AND ").append(parentIssueTypeClause);

    // A null or empty id collection adds no id filter, so links of every matching issue are
    // returned.
    if (CollectionUtils.isNotEmpty(issueIds)) {
      elementsFilter.append(" AND (")
          .append(ResultSetHelper.buildInClause(daoContext, "il", fieldName, issueIds))
          .append(')');
    }

    return elementsFilter.toString();
  }

  /**
   * Requirement issue type ids, each wrapped in single quotes so they can go into an SQL IN list
   * as string literals.
   */
  private Set<String> subtaskIssueTypeIds() {
    return issueTypeMappingManager.getRequirementIssueTypes().stream()
        .map(IssueConstant::getId)
        .map(id -> "'" + id + "'")
        .collect(Collectors.toSet());
  }

  @Override
  public Set<Pair<Long, Long>> findLinkPairsBySource(List<Long> sources) {

    // Uses the link types configured as requirement link types; an empty configuration makes
    // findLinkPairs return an empty set.
    Set<Long> epicAndSubtaskTypes = configurationService.getRequirementLinkTypes()
            .stream()
            .map(
                    IssueLinkType::getId)
            .collect(Collectors.toSet());

    return findLinkPairs(

            epicAndSubtaskTypes,
            sources

    );
  }

  @Override
  public Set<Pair<Long, Long>> getDefectLinks(List<Long> sources) {
    // Uses the link types configured as defect link types, with the same empty-configuration
    // behaviour.
    Set<Long> defectLinkTypes = configurationService.getDefectLinkTypes()
            .stream()
            .map(IssueLinkType::getId)
            .collect(Collectors.toSet());
    return findLinkPairs(defectLinkTypes, sources);
  }

  @Override
  public Set<IssueLinkBean> findRequirementLinks(Set<Long> testIds, long linkTypeId) {
    // Returns early, before any query, when there are no test ids.
    if (CollectionUtils.isEmpty(testIds)) {
      return Collections.emptySet();
    }
    // Each (source, destination) pair becomes an IssueLinkBean with the test id on the source
    // side.
    return findLinkPairs(Collections.singleton(linkTypeId), new ArrayList<>(testIds)).stream()
            .map(pair -> new IssueLinkBean(pair.getLeft(), pair.getRight()))
            .collect(Collectors.toSet());
  }

  @Override
  public Set<IssueLinkBean> findTestLinkedDefectLinks(List<Long> testIds) {
    return getDefectLinks(testIds).stream()
            .map(pair -> new IssueLinkBean(pair.getLeft(), pair.getRight()))
            .collect(Collectors.toSet());
  }

  @Override
  public boolean hasLinks(Collection<Long> sources, List<Long> destinations) {

    // Either side empty means no query is run and the answer is false.
    if (CollectionUtils.isEmpty(sources) || CollectionUtils.isEmpty(destinations)) {
      return false;
    } else {
      return hasTestSetLinkCount(sources, destinations);
    }
  }

  /**
   * Joins test set link entities to issue links whose SOURCE equals the entity's SOURCE_ISSUE. It
   * keeps rows whose TARGET_ISSUE is in destinations and whose issue-link DESTINATION is in
   * sources, so the sources argument filters the issue link's destination column.
   */
  @Override
  public Set<IssueLinkBean> findTestSetLinks(Collection<Long> sources, List<Long> destinations) {

    if (CollectionUtils.isEmpty(sources) || CollectionUtils.isEmpty(destinations)) {
      return Collections.emptySet();
    } else {
      String fieldDestinationName = daoContext.inClause("DESTINATION", sources);
      final String targetIssueColumn = daoContext.getEntityColumnName("TARGET_ISSUE");
      final String destinationClause = daoContext.inClause(targetIssueColumn, destinations);
      final String testSetTestLinkTable = daoContext.getEntityTableName(TestSetTestLink.class);
      final String issueLinkTable = daoContext.getTableName("issuelink");
      String fieldSourceName = daoContext.getEntityColumnName("SOURCE_ISSUE");

      StringBuilder query = new StringBuilder("SELECT SOURCE,DESTINATION FROM ")
          .append(testSetTestLinkTable)
          .append(" JOIN ")
          .append(issueLinkTable)
          .append(" ON ")
          .append("SOURCE").append(" = ").append(fieldSourceName)
          .append(" WHERE ")
          .append(destinationClause)
          .append(" AND ")
          .append(fieldDestinationName);

      // SOURCE and DESTINATION come first and second in the select list, matching the positions
      // read by parseIssueLinkBeans.
      return queryIssueLinks(query);
    }
  }

  @Override
  public Set<IssueLinkBean> findLinksByLinkTypes(List<Long> sources, Collection<Long> destinations,
      Long... linkTypeId) {
    // A null or empty varargs array returns an empty set without querying.
    if (ArrayUtils.isEmpty(linkTypeId)) {
      return Collections.emptySet();
    }
    return findLinksBySourceAndDestination(sources, destinations, Lists.newArrayList(linkTypeId));
  }

  @Override
  public Set<IssueLinkBean> findLinksBySourceAndDestination(List<Long> sources, Collection<Long> destinations,
      Collection<Long> linkTypeIds) {
    if (CollectionUtils.isEmpty(sources) || CollectionUtils.isEmpty(destinations) || CollectionUtils.isEmpty(linkTypeIds)) {
      return Collections.emptySet();
    } else {
      // Null link-type ids are dropped before they reach the IN clause.
      final List<Long> filteredLinkTypeIds = linkTypeIds.stream()
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
      final String fieldSourceName = daoContext.inClause("SOURCE", sources);
      final String destinationFilter = daoContext.inClause("DESTINATION", destinations);
      final String linkTypeFilter = daoContext.inClause("LINKTYPE", filteredLinkTypeIds);
      final String issueLinkTable = daoContext.getTableName("issuelink");

      StringBuilder query = new StringBuilder()
          .append("SELECT SOURCE,DESTINATION FROM ")
          .append(issueLinkTable).append(" WHERE ")
          .append(fieldSourceName).append(" AND ")
          .append(destinationFilter).append(" AND ")
          .append(linkTypeFilter);
      return queryIssueLinks(query);
    }
  }

  /**
   * Returns links of one type that end at the given destinations. Sources in archived projects are
   * excluded: the left join finds a property row for the project's archiving key, and "IS NULL"
   * keeps only issues without one. Archived source issues are excluded by ArchivedIssueClause.
   */
  @Override
  public Set<IssueLinkBean> findLinksOfLinkType(Collection<Long> destinations, final long linkTypeId) {
    if(CollectionUtils.isEmpty(destinations)) {
      return Collections.emptySet();
    }

    final String destinationsClause = ResultSetHelper.buildInClause(daoContext, "il", "DESTINATION", destinations);
    final String jiTable = daoContext.getIssueTableName();
    final String peTable = daoContext.getTableName("propertyentry");
    final String tableSeparator = daoContext.getAliasSeparator();
    final String idColumn = daoContext.getColumnName("id");
    final String projectColumn = daoContext.getColumnName("project");
    final String entityIdColumn = daoContext.getColumnName("entity_id");
    final String propertyKey = daoContext.getColumnName("PROPERTY_KEY");
    final String pePropertiesClause = ArchivedIssueClause.forAlias("ji").toSql("AND");

    final StringBuilder builder = new StringBuilder().append("SELECT ")
        .append("SOURCE")
        .append(", ").append("DESTINATION")
        .append(" FROM ").append(daoContext.getTableName("issuelink")).append(tableSeparator)
        .append(" il JOIN ").append(jiTable).append(tableSeparator)
        .append(" ji ON il.").append("SOURCE")
        .append(" = ji.").append(idColumn)
        .append(" LEFT JOIN ")
        .append(peTable).append(tableSeparator)
        .append(" pe ON ji.").append(projectColumn)
        .append(" = pe.").append(entityIdColumn)
        .append(" AND pe.").append(propertyKey).append(" = '").append("jira.archiving.projects").append("'")
        .append(" WHERE (").append(destinationsClause).append(") AND il.").append("LINKTYPE")
        .append(" = ").append(linkTypeId)
        // Filtering out archived projects
        .append(" AND pe.").append(propertyKey).append(" IS NULL")
        // Filtering out archived issues
        .append(pePropertiesClause);

    return queryIssueLinks(builder);
  }

  private Optional<Long> getSubtaskLinkTypeIdIfEnabled() {
    // The subtask link type only takes part when the subtask relation is enabled in configuration.
    return configuration.isSubTaskRelationEnabled() ? getSubtaskLinkTypeId() : Optional.empty();
  }

  @NotNull
  private Set<IssueLinkBean> queryIssueLinks(StringBuilder query) {
    // Parses rows by column position; the empty set is the fallback value handed to daoContext.
    return daoContext.executeQuery(query, this::parseIssueLinkBeans, Collections.emptySet());
  }

  /**
   * Reads column 1 as the source and column 2 as the destination, so every query passed here must
   * select them in that order. On SQLException the rows already read are lost and an empty set is
   * returned.
   */
  private Set<IssueLinkBean> parseIssueLinkBeans(ResultSet resultSet) {
    try {
      Set<IssueLinkBean> issueLinkBeans = Sets.newHashSet();
      while(resultSet.next()) {
        final long sourceId = resultSet.getLong(1);
        final long destinationId = resultSet.getLong(2);
        IssueLinkBean bean = new IssueLinkBean(sourceId, destinationId);
        issueLinkBeans.add(bean);
      }
      return issueLinkBeans;
    } catch(SQLException e) {
      log.error("Error executing Test Evolution query", e);
      return Collections.emptySet();
    }
  }

  /**
   * Counts test set link entities whose TARGET_ISSUE is in destinationCollection and whose issue
   * link, joined on SOURCE, has its DESTINATION in sourceCollection. Like findTestSetLinks, the
   * first argument filters the issue link's destination column.
   */
  private boolean hasTestSetLinkCount(Collection<Long> sourceCollection, List<Long> destinationCollection)
  {
    final String destinationColumnNameForTest =  daoContext.getEntityColumnName("TARGET_ISSUE");
    final String destinationClause = daoContext.inClause(destinationColumnNameForTest, destinationCollection);
    final String field = "DESTINATION";
    final String sourceClause = daoContext.inClause(field, sourceCollection);
    final String testSetTestLinkTable = daoContext.getEntityTableName(TestSetTestLink.class);
    final String issueLinkTable = daoContext.getTableName("issuelink");
    final String sourceColumnName = daoContext.getEntityColumnName("SOURCE_ISSUE");
    final StringBuilder builder = new StringBuilder()
        .append("SELECT COUNT(*) FROM ")
        .append(testSetTestLinkTable)
        .append(" JOIN ")
        .append(issueLinkTable)
        .append(" ON ")
        .append("SOURCE")
        .append(" = ")
        .append(sourceColumnName)
        .append(" WHERE ")
        .append(destinationClause)
        .append(" AND ")
        .append(sourceClause);

    // Opens a Jdbi instance over the ActiveObjects entity manager's connections for this single
    // call.
    JDBIConnectionFactory factory = new JDBIConnectionFactory(ActiveObjectsUtil.getEntityManager(activeObjects));
    Jdbi jdbi = Jdbi.create(factory);

    // findOnly needs exactly one result row, which a COUNT(*) query with no GROUP BY provides.
    Integer numberOfTestSets = jdbi.withHandle(handle -> handle
      .select(builder.toString())
      .mapTo(Integer.class)
      .findOnly()
    );

    // A null count is logged and treated as "no links".
    if (numberOfTestSets == null) {
      log.error("numberOfTestSets is null");
      return false;
    }
    return numberOfTestSets > 0;
  }


  /**
   * Returns distinct (source, destination) pairs of the given link types for the given sources.
   * The "<sources>" placeholder is expanded by Jdbi's bindList into one bound parameter per id.
   */
  private java.util.Set<Pair<Long, Long>> findLinkPairs(final Collection<Long> linkTypeIds, final List<Long> sources) {


    // No link types means no query, since linkTypeJoinClause would otherwise produce an empty IN
    // list.
    if (CollectionUtils.isEmpty(linkTypeIds)) {
      return Collections.emptySet();
    }

    final String issueLinkTable = daoContext.getTableName("issuelink");
    final StringBuilder builder = new StringBuilder()
            .append("SELECT DISTINCT il.")
            .append("SOURCE")
            .append(", il.")
            .append("DESTINATION")
            .append(" from ")
            .append(issueLinkTable)
            .append(" il ")
            .append(linkTypeJoinClause(linkTypeIds))
            .append(" WHERE il.")
            .append("SOURCE")
            .append(" IN (<sources>) ");

    JDBIConnectionFactory factory = new JDBIConnectionFactory(ActiveObjectsUtil.getEntityManager(activeObjects));
    java.util.Set<Pair<Long, Long>> issuesIds = Sets.newHashSet();
    Jdbi jdbi = Jdbi.create(factory);

    // Split sources in partitions of at most 1000 elements
    issuesIds.addAll(StreamUtils.partition(sources.stream(), 1000)
            .map(sourcesPartition -> queryPairsInBatches(jdbi, builder.toString(), sourcesPartition))
            .flatMap(Set::stream)
            .collect(Collectors.toSet()));
    return issuesIds;


  }

  /**
   * Runs one batch on its own handle, reading the SOURCE and DESTINATION columns by label into
   * Pairs. The result set removes pairs repeated across rows.
   */
  private Set<Pair<Long, Long>> queryPairsInBatches(final Jdbi jdbi, final String query, final List<Long> sources) {
    return jdbi
            .withHandle(handle -> handle
                    .select(query)
                    .setFetchSize(FETCH_SIZE)
                    .bindList("sources", sources)
                    .map((resultSet, ctx) -> Pair.of(resultSet.getLong("SOURCE"), resultSet.getLong("DESTINATION")))
                    .collect(Collectors.toSet()));
  }

  /**
   * The reverse of queryParentLinks: the DESTINATION is treated as the parent and the SOURCE as
   * the child. ji is joined on DESTINATION, so its project and ARCHIVED columns describe the
   * parent. Only the parent side is restricted to requirement types. It is used for a custom
   * relation found in its configured direction.
   */
  private Set<IssueParentLinks> findParentLinkIssues(final Collection<Long> linkTypeIds, Collection<Long> destinationIssues) {

    if (CollectionUtils.isEmpty(linkTypeIds)) {
      return Collections.emptySet();
    }

    final String tableSeparator = daoContext.getAliasSeparator();
    // Each fragment is ", ji.<column>" followed by the separator and then the alias, giving the
    // same column layout that parseParentLinks reads.
    final String projectColumn = ", ji.".concat("project");
    final String isArchivedColumn = ", ji.".concat("ARCHIVED");
    final String projectIdColumn = tableSeparator.concat(PARENT_PROJECT_ID_COLUMN);
    final String isArchivedIdColumn = tableSeparator.concat(PARENT_IS_ARCHIVED_COLUMN);

    final String issueLinkTable = daoContext.getTableName("issuelink");
    final StringBuilder builder = new StringBuilder()
        .append("SELECT DISTINCT il.")
        .append("DESTINATION")
        .append(tableSeparator)
        .append(PARENT_ISSUE_ID_COLUMN)
        .append(projectColumn)
        .append(projectIdColumn)
        .append(isArchivedColumn)
        .append(isArchivedIdColumn)
        .append(", il.")
        .append("SOURCE")
        .append(tableSeparator)
        .append(CHILD_ISSUE_ID_COLUMN)
        .append(" FROM ")
        .append(issueLinkTable)
        .append(" il ")
        .append(linkTypeJoinClause(linkTypeIds))
        .append(" ").append(destinationClause(destinationIssues));
    return daoContext.executeQueryWithFetchSize(builder, this::parseParentLinks, Collections.emptySet(), FETCH_SIZE);
  }

  /**
   * Inner-joins the link table to a subquery of the link-type rows with the given ids, so only
   * links of those types remain. Ids are quoted as string literals. For example, [7, 9] gives
   * "JOIN (SELECT * FROM <link type table> ilt where ilt.ID IN ('7','9')) ilt1 ON ilt1.ID =
   * il.LINKTYPE".
   */
  private String linkTypeJoinClause(final Collection<Long> linkTypeIds) {

    final String columnName = ID_COLUMN;
    final String linkTypeIdList = linkTypeIds.stream()
            .map(id -> "'" + id + "'")
            .collect(Collectors.joining(","));

    return new StringBuilder()
            .append("JOIN (SELECT * FROM ")
            .append(daoContext.getTableName("issuelinktype"))
            .append(" ilt where ilt.")
            .append(columnName)
            .append(" IN (")
            .append(linkTypeIdList)
            .append(")) ilt1 ")
            .append("ON ilt1.")
            .append(columnName)
            .append(" = il.")
            .append("LINKTYPE").toString();
  }

  /**
   * Returns zero, one or two ids, with the epic type first if present; each is included only when
   * its relation is enabled and its link type resolves.
   */
  private Collection<Long> collectEpicLinkTypeIds() {
    final Optional<Long> subTaskId = getSubtaskLinkTypeIdIfEnabled();
    final Optional<Long> epicId = getEpicLinkTypeId();
    return Stream.of(epicId, subTaskId)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }

  private Optional<Long> getEpicLinkTypeId() {
    return configuration.isEpicRelationEnabled() ? getEpicLinkTypeIdFromProperty() : Optional.empty();
  }

  private Optional<Long> getSubtaskLinkTypeId() {
    // Takes the first link type with that name; if none is found, or the one found is not flagged
    // as a subtask link type, no id is returned.
    final Optional<IssueLinkType> subTaskLink = issueLinkTypeManager.getIssueLinkTypesByName(SUBTASK_LINK_TYPE_NAME)
        .stream()
        .findFirst();
    if(!subTaskLink.isPresent()) {
      return Optional.empty();
    }
    final IssueLinkType subTaskLinkType = subTaskLink.get();
    if(!subTaskLinkType.isSubTaskLinkType()) {
      return Optional.empty();
    }
    return Optional.of(subTaskLinkType.getId());
  }

  private Set<IssueParentLinks> customLinkSubRequirements(final Collection<Long> linkSources) {
    // An enabled subtask relation turns custom relations off entirely, and a null custom relation
    // name also gives an empty set.
    if (configuration.isSubTaskRelationEnabled()) {
      return Collections.emptySet();
    }
    return Optional.ofNullable(configuration.getCustomRelationName())
            .map(linkName -> subRequirementsForLinkName(linkName, linkSources))
            .orElseGet(Collections::emptySet);
  }

  /**
   * First looks for a link type whose inward and outward match the configuration; links of that
   * type are read with the DESTINATION as parent. Failing that, it tries the swapped descriptions
   * and reads with the SOURCE as parent. If neither matches, the error is logged and the result is
   * empty.
   */
  private Set<IssueParentLinks> subRequirementsForLinkName(final String relationName, Collection<Long> linkSources) {
    final String outward = configuration.getCustomRelationOutward();
    final String inward = configuration.getCustomRelationInward();

    Collection<IssueLinkType> _issueLinkTypes = issueLinkTypeManager.getIssueLinkTypesByName(relationName);
    Optional<IssueLinkType> linkTypeOptional = findLinkTypeByDirection(_issueLinkTypes, relationName, outward, inward);
    if(linkTypeOptional.isPresent()) {
      return findParentLinkIssues(Collections.singleton(linkTypeOptional.get().getId()), linkSources);
    }
    linkTypeOptional = findLinkTypeByReverseDirection(_issueLinkTypes, relationName, outward, inward);
    if(!linkTypeOptional.isPresent()) {
      log.error("Unable to determine custom link direction");
      return Collections.emptySet();
    }
    return queryParentLinks(Collections.singleton(linkTypeOptional.get().getId()), linkSources);
  }

  /**
   * Needs exact, case-sensitive equality on inward, outward and name; the first match in the
   * manager's order wins.
   */
  private Optional<IssueLinkType> findLinkTypeByDirection(final Collection<IssueLinkType> _issueLinkTypes,
                                                          final String relationName, final String outward, final String inward) {
    return _issueLinkTypes.stream()
        .filter(linkType -> linkType.getInward().equals(inward))
        .filter(linkType -> linkType.getOutward().equals(outward))
        .filter(linkType -> linkType.getName().equals(relationName))
        .findFirst();
  }

  /**
   * Same test with inward and outward swapped, for a link type defined in the opposite direction.
   */
  private Optional<IssueLinkType> findLinkTypeByReverseDirection(final Collection<IssueLinkType> _issueLinkTypes,
                                                                 final String relationName, final String outward, final String inward) {
    return _issueLinkTypes.stream()
        .filter(linkType -> linkType.getInward().equals(outward))
        .filter(linkType -> linkType.getOutward().equals(inward))
        .filter(linkType -> linkType.getName().equals(relationName))
        .findFirst();
  }

  /**
   * Reads the epic link type id as a numeric property value, found through the property entry row
   * for the epic default link-type key. The result is then checked against the link type manager.
   */
  private Optional<Long> getEpicLinkTypeIdFromProperty() {
    final String propertyNumberTable = daoContext.getTableName("propertynumber");
    final String propertyEntryTable = daoContext.getTableName("propertyentry");
    final StringBuilder builder = new StringBuilder().append("SELECT DISTINCT ")
        .append("PROPERTYVALUE")
        .append(" FROM ")
        .append(propertyNumberTable)
        .append(" WHERE ")
        .append(ID_COLUMN)
        .append(" = (SELECT ")
        .append(ID_COLUMN)
        .append(" FROM ")
        .append(propertyEntryTable)
        .append(" WHERE ")
        .append("PROPERTY_KEY")
        .append(" = 'GreenHopper.Epic.Default.linktype.id')");

    final Set<Long> epicLinkTypeIds = daoContext.executeQuery(builder, this::parseIssueIds, Collections.emptySet());

    return selectEpicLinkTypeId(epicLinkTypeIds)
        .flatMap(this::resolveEpicLinkType);
  }

  /**
   * One value is used as is, and no values give empty. With several values, the first in the set's
   * iteration order is used, and that order is not defined for a hash set.
   */
  private Optional<Long> selectEpicLinkTypeId(final Set<Long> epicLinkTypeIds) {
    if(epicLinkTypeIds.size() == 1) {
      return Optional.of(epicLinkTypeIds.iterator().next());
    }
    // Without a defined epic link type, epic - story relationships cannot be found
    if(CollectionUtils.isEmpty(epicLinkTypeIds)) {
      log.debug("The jira epic link is not defined as expected, will not filter by epic - story relationship");
      return Optional.empty();
    }
    log.warn("Found more than 1 definitions for epic link, default is NOT present, will use first found");
    return Optional.of(epicLinkTypeIds.iterator().next());
  }

  private Optional<Long> resolveEpicLinkType(long epicLinkTypeId) {
    // An id with no matching link type yields empty, so epic relations are then skipped.
    final IssueLinkType epicLinkType = issueLinkTypeManager.getIssueLinkType(epicLinkTypeId, false);
    if(epicLinkType == null) {
      return Optional.empty();
    }
    warnOnUnexpectedEpicLink(epicLinkType);
    return Optional.of(epicLinkType.getId());
  }

  /**
   * Only logs a warning when the inward description or the style differs from the expected
   * constants; the link type is still used either way.
   */
  private void warnOnUnexpectedEpicLink(final IssueLinkType issueLinkType) {
    if(!StringUtils.equals(issueLinkType.getInward(), EPIC_LINK_INWARD)) {
      log.warn("Epic link inward description does not have the expected value. Found '{}'", issueLinkType.getInward());
    }

    if(!StringUtils.equals(issueLinkType.getStyle(), EPIC_LINK_STYLE)) {
      log.warn("Epic link inward style does not have the expected value. Found '{}'", issueLinkType.getStyle());
    }
  }

}
