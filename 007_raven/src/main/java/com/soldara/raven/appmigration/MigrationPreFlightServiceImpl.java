/*
 * Checks, before a set of projects is migrated, whether test-related associations cross the
 * boundary between the selected projects and every other project, and whether the configured
 * requirement link types have one fixed shape. Each project-scoped check builds raw SQL from
 * dialect names supplied by DAOContext, reads issue-id pairs into Guava multimaps and returns an
 * ok or failed PreFlightResult. preFlightCheck runs all eight checks and turns each result into a
 * LinkBean through the inner PreFlightLinkMapper, which resolves up to ten issue keys and the
 * foreign projects. Separately, an undirected graph of project-to-project associations over the
 * whole instance is split into connected groups. These groups feed the list of extra projects
 * attached to a failed check and the text dependency report.
 */
package com.soldara.raven.appmigration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.soldara.raven.appmigration.beans.PreFlightCheckType;
import com.soldara.raven.appmigration.beans.PreFlightResult;
import com.soldara.raven.appmigration.beans.ProjectBean;
import com.soldara.raven.appmigration.beans.preflight.LinkBean;
import com.soldara.raven.appmigration.beans.preflight.PreFlightBean;
import com.soldara.raven.exception.ExportException;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.ResultSetHelper;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TETestPlanLink;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestSetTestLink;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.util.ExportFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.java.ao.RawEntity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.appmigration.beans.PreFlightCheckType.TEST_CALL_TEST;
import static com.soldara.raven.appmigration.beans.PreFlightCheckType.TEST_EXEC_TEST_PLAN;
import static com.soldara.raven.appmigration.beans.PreFlightCheckType.TEST_PLAN_TEST;
import static com.soldara.raven.appmigration.beans.PreFlightCheckType.TEST_PRECONDITION;
import static com.soldara.raven.appmigration.beans.PreFlightCheckType.TEST_REQUIREMENT_LINK;
import static com.soldara.raven.appmigration.beans.PreFlightCheckType.TEST_RUN;
import static com.soldara.raven.appmigration.beans.PreFlightCheckType.TEST_RUN_DEFECT;
import static com.soldara.raven.appmigration.beans.PreFlightCheckType.TEST_SET_TEST;

/**
 * Holds no state besides its injected collaborators, so every call queries the database again.
 */
public class MigrationPreFlightServiceImpl implements MigrationPreFlightService {

    private static final Logger LOG = LoggerFactory.getLogger(MigrationPreFlightServiceImpl.class);

    /**
     * Supplies table and column names for the current database, the alias keyword, and runs each
     * built query through a ResultSet reader callback.
     */
    private final DAOContext daoContext;
    private final TestRunDAO testRunDao;
    private final IssueDAO issueDao;
    private final TestRunManager testRunManager;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    /**
     * Resolves the report headers and the error messages returned to callers.
     */
    private final I18nHelper i18n;
    /**
     * Source of the requirement link types that requirementLinkCheck validates.
     */
    private final RavenConfigurationService configurationService;

    public MigrationPreFlightServiceImpl(DAOContext daoContext, TestRunDAO testRunDao, IssueDAO issueDao, TestRunManager testRunManager, IssueManager issueManager,
            ProjectManager projectManager, I18nHelper i18n, RavenConfigurationService configurationService) {
        this.daoContext = daoContext;
        this.testRunDao = testRunDao;
        this.issueDao = issueDao;
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.i18n = i18n;
        this.configurationService = configurationService;
    }


    /**
     * A null or empty collection returns a bean with no links, because CollectionUtils.isEmpty
     * accepts null. Otherwise the LinkBeans come out in the same fixed order as the checks in
     * Stream.of. When any check fails, the bean also carries the keys of unselected projects that
     * share a dependency group with a selected one.
     */
    @Override
    public PreFlightBean preFlightCheck(Collection<Project> projects) {
        long start = System.currentTimeMillis();
        if (CollectionUtils.isEmpty(projects)) {
            return new PreFlightBean(Collections.emptyList());
        }
        // Only the keys of these beans are read later, by the run-defect mapping, to tell selected
        // projects apart from foreign ones.
        Set<ProjectBean> projectBeans = projects.stream().map(this::toProjectBean).collect(Collectors.toSet());
        // Example: projects with ids 10000 and 10100 give "10000,10100", which is inlined into
        // every in and not in list of the SQL below.
        String projectIds = joinProjectIds(projects);
        final PreFlightLinkMapper mapper = new PreFlightLinkMapper(projectBeans);
        // All eight checks run eagerly as arguments to Stream.of before any mapping starts, so
        // every query runs even when an early check already fails.
        List<LinkBean> foundErrors = Stream.of(
                        linkCheck(projectIds, TestPlanTestLink.class, TEST_PLAN_TEST),
                        linkCheck(projectIds, TestPreCondLink.class, TEST_PRECONDITION),
                        linkCheck(projectIds, TETestPlanLink.class, TEST_EXEC_TEST_PLAN),
                        linkCheck(projectIds, TestSetTestLink.class, TEST_SET_TEST),
                        testRunDefectCheck(projectIds),
                        testRunCheck(projectIds),
                        testCallCheck(projectIds),
                        requirementLinkCheck())
                .map(mapper::toLinkBean)
                .collect(Collectors.toList());

        // The dependency graph is built only on this failure path, because that is the only place
        // its group list is needed.
        if (hasFailedLink(foundErrors)) {
            List<String> linkProjects = unlinkedProjectKeys(projects);
            long end = System.currentTimeMillis();
            LOG.warn("Pre flight check (failed) took: {} ms", end - start);
            return new PreFlightBean(foundErrors, linkProjects);
        }
        long end = System.currentTimeMillis();
        LOG.warn("Pre flight check took: {} ms", end - start);
        return new PreFlightBean(foundErrors);
    }

    /**
     * True when at least one bean is not successful; an empty list yields false.
     */
    private boolean hasFailedLink(List<LinkBean> links) {
        return links.stream().anyMatch(bean -> !bean.isSuccess());
    }

    /**
     * Produces an unquoted list of numeric ids, so no escaping is needed when it is spliced into
     * SQL.
     */
    private String joinProjectIds(Collection<Project> projects) {
        return projects.stream()
                .map(Project::getId)
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * Each single-check entry point rebuilds the id list and returns the raw PreFlightResult,
     * without LinkBean mapping or dependency groups.
     */
    @Override
    public PreFlightResult testPlanLinkCheck(Collection<Project> projects) {
        return linkCheck(joinProjectIds(projects), TestPlanTestLink.class, TEST_PLAN_TEST);
    }

    @Override
    public PreFlightResult testPreconditionLinkCheck(Collection<Project> projects) {
        return linkCheck(joinProjectIds(projects), TestPreCondLink.class, TEST_PRECONDITION);
    }

    @Override
    public PreFlightResult testCallLinkCheck(Collection<Project> projects) {
        return testCallCheck(joinProjectIds(projects));
    }

    @Override
    public PreFlightResult testExecPlanLinkCheck(Collection<Project> projects) {
        return linkCheck(joinProjectIds(projects), TETestPlanLink.class, TEST_EXEC_TEST_PLAN);
    }

    @Override
    public PreFlightResult testSetLinkCheck(Collection<Project> projects) {
        return linkCheck(joinProjectIds(projects), TestSetTestLink.class, TEST_SET_TEST);
    }

    @Override
    public PreFlightResult testRunDefectLinkCheck(Collection<Project> projects) {
        return testRunDefectCheck(joinProjectIds(projects));
    }

    @Override
    public PreFlightResult testRunLinkCheck(Collection<Project> projects) {
        return testRunCheck(joinProjectIds(projects));
    }


    /**
     * Calls getAvatar().getId(), so each project needs an avatar.
     */
    private ProjectBean toProjectBean(Project project) {
        return new ProjectBean(project.getName(), project.getKey(), project.getAvatar().getId());
    }

    /**
     * Checks both directions of a test run: runs whose execution is selected while the test is
     * outside (keyed by execution id) and runs whose test is selected while the execution is
     * outside (keyed by test id). The forward map goes in the first error slot.
     */
    private PreFlightResult testRunCheck(String projectIds) {
        final Multimap<Long, Long> testExecErrors = testExecPairs(projectIds);
        final Multimap<Long, Long> testExecReverseErrors = testExecReversePairs(projectIds);
        if (testExecErrors.isEmpty() && testExecReverseErrors.isEmpty())
            return PreFlightResult.ok(TEST_RUN);
        return PreFlightResult.fail(TEST_RUN, testExecErrors, testExecReverseErrors);
    }

    /**
     * linkIssuePairs finds links with the target selected and the source outside, keyed by target.
     * reverseLinkIssuePairs finds links with the source selected and the target outside, keyed by
     * source. Unlike testRunCheck, the reverse map goes in the first error slot here.
     */
    private PreFlightResult linkCheck(String projectIds, Class<? extends RavenIssueLink> link, PreFlightCheckType check) {
        final Multimap<Long, Long> linkErrors = linkIssuePairs(projectIds, link);
        final Multimap<Long, Long> linkReverseErrors = reverseLinkIssuePairs(projectIds, link);
        if (linkErrors.isEmpty() && linkReverseErrors.isEmpty())
            return PreFlightResult.ok(check);
        return PreFlightResult.fail(check, linkReverseErrors, linkErrors);
    }

    /**
     * Only one direction is checked: a selected parent test calling a child test outside. The
     * first error slot is therefore always an empty multimap.
     */
    private PreFlightResult testCallCheck(String projectIds) {
        final Multimap<Long, Long> callErrors = testCallPairs(projectIds);

        if (callErrors.isEmpty()) {
            return PreFlightResult.ok(TEST_CALL_TEST);
        }
        return PreFlightResult.fail(TEST_CALL_TEST, ArrayListMultimap.create(), callErrors);
    }

    /**
     * The parent column is the included side and the child column the excluded side. Each row maps
     * the parent issue id to a child issue id.
     */
    private Multimap<Long, Long> testCallPairs(String projectIds) {
        String query = testCallQuery(projectIds, daoContext.getColumnName("PARENT_TEST_ISSUE_ID"), daoContext.getColumnName("CHILD_TEST_ISSUE_ID"));
        return daoContext.executeQuery(new StringBuilder(query), rs -> readPairs(rs, "source", "target"), ArrayListMultimap.create());
    }

    /**
     * The first map holds selected test runs whose defect lies outside, keyed by run id. The
     * second holds selected defects attached to runs whose execution lies outside, keyed by defect
     * id.
     */
    private PreFlightResult testRunDefectCheck(String projectIds) {
        final Multimap<Long, Long> errors = testRunDefectPairs(projectIds);
        final Multimap<Long, Long> reverse = testRunDefectExcludedPairs(projectIds);
        if (errors.isEmpty() && reverse.isEmpty())
            return PreFlightResult.ok(TEST_RUN_DEFECT);
        return PreFlightResult.fail(TEST_RUN_DEFECT, errors, reverse);
    }

    /**
     * Example: target issue 501 in a selected project, linked from sources 900 and 901 elsewhere,
     * gives {501: [900, 901]}.
     */
    private Multimap<Long, Long> linkIssuePairs(String projectIds, Class<? extends RavenIssueLink> link) {
        String source = daoContext.getColumnName("SOURCE_ISSUE");
        String query = linkQuery(projectIds, link, daoContext.getColumnName("TARGET_ISSUE"), source);
        return daoContext.executeQuery(new StringBuilder(query), rs -> readPairs(rs, "target", "source"), ArrayListMultimap.create());
    }

    /**
     * Same query with the roles swapped: source selected, target outside, keyed by source issue
     * id.
     */
    private Multimap<Long, Long> reverseLinkIssuePairs(String projectIds, Class<? extends RavenIssueLink> link) {
        String query = linkQuery(projectIds, link, daoContext.getColumnName("SOURCE_ISSUE"), daoContext.getColumnName("TARGET_ISSUE"));
        return daoContext.executeQuery(new StringBuilder(query), rs -> readPairs(rs, "source", "target"), ArrayListMultimap.create());
    }

    /**
     * The select list is always SOURCE_ISSUE as source and TARGET_ISSUE as target. include and
     * exclude only choose which column is joined to the in-list and which to the not-in list.
     */
    private String linkQuery(String projectIds, Class<? extends RavenIssueLink> link, String include, String exclude) {
        return linkSelectSql(daoContext.getTableName(link), daoContext.getColumnName("SOURCE_ISSUE"),
                daoContext.getColumnName("TARGET_ISSUE"),
                projectIds, include, exclude);
    }

    /**
     * Maps the parent column to the source alias and the child column to the target alias, so
     * readPairs can read both columns by the same names.
     */
    private String testCallQuery(String projectIds, String include, String exclude) {
        return linkSelectSql(daoContext.getTableName(TestCall.class), daoContext.getColumnName("PARENT_TEST_ISSUE_ID"), daoContext.getColumnName("CHILD_TEST_ISSUE_ID"), projectIds, include, exclude);
    }

    // Links whose include column is in the given projects while the exclude column is outside them
    private String linkSelectSql(String linkTable, String columnA, String columnB, String projectIds, String include, String exclude) {
        String as = daoContext.aliasKeyword();
        String ji = daoContext.getIssueTableName();
        String id = daoContext.getColumnName("id");
        String project = daoContext.getColumnName("project");
        // Both joins are inner joins against the issue table, so a link whose issue id has no
        // issue row never appears. The select aliases source and target are the names readPairs
        // reads back.
        return "select l." + columnA + as + " source,l." + columnB + as + " target " +
                "from " + linkTable + as + " l " +
                "join (select ji." + id + as + " issueId " +
                "from " + ji + as + "ji " +
                "where ji." + project + " in ( " + projectIds + ")) " + as + " includeIds on includeIds.issueId = l." + include + " " +
                "join (select ji." + id + as + " issueId " +
                "from " + ji + " ji " +
                "where ji." + project + " not in (" + projectIds + "))" + as + "excludeIds on excludeIds.issueId = l." + exclude;
    }

    /**
     * A test run belongs to the project of its execution issue (TEST_EXEC_ISSUE). This query keeps
     * defects whose issue lies outside the selected projects while their run's execution issue
     * lies inside. The issue id column comes from getIssueColumnName, while the outer project
     * column comes from getColumnName.
     */
    private Multimap<Long, Long> testRunDefectPairs(String projectIds) {
        String testRunDefectTable = daoContext.getTableName(TestRunDefect.class);
        String testRunTable = daoContext.getTableName(TestRun.class);
        String as = daoContext.aliasKeyword();
        String testRunIdCol = daoContext.getColumnName("TEST_RUN_ID");
        String defectIssueCol = daoContext.getColumnName("DEFECT_ISSUE");
        String testExecIssueCol = daoContext.getColumnName("TEST_EXEC_ISSUE");
        String ji = daoContext.getIssueTableName();
        String id = daoContext.getIssueColumnName("id");
        String idSel = daoContext.getColumnName("ID");
        String project = daoContext.getColumnName("project");
        String projectB = daoContext.getIssueColumnName("project");

        // The first derived table limits defects to issues outside the list. The second collects
        // the ids of test runs whose execution issue is inside the list, and the final join ties
        // the defect row to one of those runs.
        String query = "select d." + defectIssueCol + as + "defectIssue , d." + testRunIdCol + as + "testRunId " +
                "from " + testRunDefectTable + as + " d " +
                "join (select j." + id + as + " issueId " +
                "from " + ji + as + " j " +
                "where j." + project + " not in (" + projectIds + "))" + as + "issues on issues.issueId = d." + defectIssueCol + " " +
                "join (select tr." + idSel + " as trID " +
                "from " + testRunTable + as + " tr " +
                "join (select issues." + id + " " +
                "from " + ji + as + " issues " +
                "where issues." + projectB + " in (" + projectIds + ")) " + as + " v " +
                "on v." + id + " = tr." + testExecIssueCol + ")" + as + " projectTestRuns " +
                "on projectTestRuns.trID = d." + testRunIdCol;

        // Keyed by test run id, with the outside defect issue ids as values.
        return daoContext.executeQuery(new StringBuilder(query), rs -> readPairs(rs, "testRunId", "defectIssue"), ArrayListMultimap.create());
    }

    /**
     * Mirror of testRunDefectPairs: the defect issue is inside the selected projects while the
     * run's execution issue is outside. Rows are keyed by defect issue id.
     */
    private Multimap<Long, Long> testRunDefectExcludedPairs(String projectIds) {
        String testRunDefectTable = daoContext.getTableName(TestRunDefect.class);
        String testRunTable = daoContext.getTableName(TestRun.class);
        String as = daoContext.aliasKeyword();
        String testRunIdCol = daoContext.getColumnName("TEST_RUN_ID");
        String defectIssueCol = daoContext.getColumnName("DEFECT_ISSUE");
        String testExecIssueCol = daoContext.getColumnName("TEST_EXEC_ISSUE");
        String ji = daoContext.getIssueTableName();
        String id = daoContext.getIssueColumnName("id");
        String idSel = daoContext.getColumnName("ID");
        String project = daoContext.getColumnName("project");
        String projectB = daoContext.getIssueColumnName("project");

        String query = "select d." + defectIssueCol + as + "defectIssue , d." + testRunIdCol + as + "testRunId " +
                "from " + testRunDefectTable + as + " d " +
                "join (select j." + id + as + " issueId " +
                "from " + ji + as + " j " +
                "where j." + project + " in (" + projectIds + "))" + as + "issues on issues.issueId = d." + defectIssueCol + " " +
                "join (select tr." + idSel + " as trID " +
                "from " + testRunTable + as + " tr " +
                "join (select issues." + id + " " +
                "from " + ji + as + " issues " +
                "where issues." + projectB + " not in (" + projectIds + ")) " + as + " v " +
                "on v." + id + " = tr." + testExecIssueCol + ")" + as + " projectTestRuns " +
                "on projectTestRuns.trID = d." + testRunIdCol;

        return daoContext.executeQuery(new StringBuilder(query), rs -> readPairs(rs, "defectIssue", "testRunId"), ArrayListMultimap.create());
    }


    /**
     * Same shape as linkSelectSql, fixed on the TestRun table, and always selects the execution
     * issue as testExecId and the test issue as testId.
     */
    private String testExecLinkQuery(String projectIds, String include, String exclude) {
        String testRunLink = daoContext.getTableName(TestRun.class);
        String as = daoContext.aliasKeyword();
        String testIssue = daoContext.getColumnName("TEST_ISSUE_ID");
        String testExec = daoContext.getColumnName("TEST_EXEC_ISSUE");
        String ji = daoContext.getIssueTableName();
        String id = daoContext.getColumnName("id");
        String project = daoContext.getColumnName("project");
        return "select l." + testExec + as + " testExecId ," +
                "l." + testIssue + as + " testId " +
                "from " + testRunLink + as + " l " +
                "join (select ji." + id + as + " issueId " +
                "from " + ji + as + " ji " +
                "where ji." + project + " in ( " + projectIds + ")) " + as + " includeIds on includeIds.issueId = l." + include + " " +
                "join (select ji." + id + as + " issueId " +
                "from " + ji + " ji " +
                "where ji." + project + " not in (" + projectIds + "))" + as + "excludeIds on excludeIds.issueId = l." + exclude;
    }

    /**
     * Execution issue selected and test issue outside; example: execution 70 running tests 80 and
     * 81 from another project gives {70: [80, 81]}.
     */
    private Multimap<Long, Long> testExecPairs(String projectIds) {
        String query = testExecLinkQuery(projectIds, daoContext.getColumnName("TEST_EXEC_ISSUE"), daoContext.getColumnName("TEST_ISSUE_ID"));
        return daoContext.executeQuery(new StringBuilder(query), rs -> readPairs(rs, "testExecId", "testId"), ArrayListMultimap.create());
    }

    /**
     * Test issue selected and execution issue outside, keyed by test id.
     */
    private Multimap<Long, Long> testExecReversePairs(String projectIds) {
        String query = testExecLinkQuery(projectIds, daoContext.getColumnName("TEST_ISSUE_ID"), daoContext.getColumnName("TEST_EXEC_ISSUE"));
        return daoContext.executeQuery(new StringBuilder(query), rs -> readPairs(rs, "testId", "testExecId"), ArrayListMultimap.create());
    }

    /**
     * Not scoped to projects: it validates the global configuration only. Missing configuration
     * fails and is logged as an error. Otherwise every configured type must match exactly, and a
     * single mismatch fails the check. Both failure paths carry empty maps, so the mapper reports
     * only the failed check type.
     */
    @Override
    public PreFlightResult requirementLinkCheck() {
        final Collection<IssueLinkType> chosenLinkTypes = configurationService.getRequirementLinkTypes();
        if (CollectionUtils.isEmpty(chosenLinkTypes)) {
            LOG.error("There is no configured link between tests and requirements.");
            return PreFlightResult.fail(TEST_REQUIREMENT_LINK, ArrayListMultimap.create(), ArrayListMultimap.create());
        }

        // allMatch is reached only with a non-empty collection, so the empty case cannot pass by
        // default.
        final boolean isTestLinkType = chosenLinkTypes.stream().allMatch(this::isTestLinkType);
        if (isTestLinkType) {
            return PreFlightResult.ok(TEST_REQUIREMENT_LINK);
        }
        return PreFlightResult.fail(TEST_REQUIREMENT_LINK, ArrayListMultimap.create(), ArrayListMultimap.create());
    }

    /**
     * All three comparisons use String.equals, so any difference in case or spacing fails the
     * match.
     */
    private boolean isTestLinkType(IssueLinkType issueLinkType) {
        return issueLinkType.getName().equals("Test") &&
                issueLinkType.getInward().equals("is tested by") &&
                issueLinkType.getOutward().equals("tests");
    }

    /**
     * Duplicate keys accumulate values in the multimap. An SQLException is rethrown unchecked, so
     * a failed read is never taken as finding no crossing links.
     */
    private Multimap<Long, Long> readPairs(ResultSet rs, String sourceKey, String targetKey) {
        try {
            Multimap<Long, Long> multimap = ArrayListMultimap.create();
            // ResultSet.getLong returns 0 for SQL NULL, so a NULL id would be stored as key or
            // value 0.
            while (rs.next()) {
                multimap.put(rs.getLong(sourceKey), rs.getLong(targetKey));
            }
            return multimap;
        } catch (SQLException se) {
            LOG.error("", se);
            throw new IllegalStateException("Error reading link pairs in pre flight check", se);
        }
    }

    /**
     * The project columns come from LEFT JOINs, so a missing issue row gives NULL. Such rows are
     * skipped rather than turned into project 0. On SQLException the error is logged and an empty
     * multimap is returned, so that association type adds no edges to the graph.
     */
    private Multimap<Long, Long> readDependencyPairs(ResultSet rs) {
        String source = "source";
        String target = "target";
        try {
            Multimap<Long, Long> multimap = ArrayListMultimap.create();
            while (rs.next()) {
                Long s = ResultSetHelper.getNullableLong(rs, source);
                Long t = ResultSetHelper.getNullableLong(rs, target);
                if (s != null && t != null) {
                    multimap.put(s, t);
                }
            }
            return multimap;
        } catch (SQLException se) {
            LOG.error("Error processing results on dependency map", se);
            return ArrayListMultimap.create(0, 0);
        }
    }

    /**
     * Groups with two or more projects are listed with a 1-based numbered header, followed by
     * their comma-joined keys and a blank line. All smaller groups are then flattened under one
     * independent-projects header. Example: groups [[A,B],[C],[D,E,F]] give group 1 "A,B", group 2
     * "D,E,F" and independent "C". IO and export failures are logged and return a SERVER_ERROR
     * result.
     */
    @Override
    public ServiceResultBean<String> exportDependencyReport() {
        try {
            final List<List<String>> dependencies = dependencyGroups();
            // Empty only when the graph had no edges at all; in that case only the no-dependencies
            // message is exported.
            if (dependencies.isEmpty()) {
                return exportToFile(i18n.getText("raven.migration.preflight.no_dependencies"));
            }
            StringBuilder csv = new StringBuilder();
            List<List<String>> partition = dependencies.stream()
                    .filter(list -> list.size() > 1)
                    .collect(Collectors.toList());
            IntStream.range(0, partition.size())
                    .forEach(i -> {
                        final List<String> entry = partition.get(i);
                        csv.append(
                                i18n.getText("raven.migration.preflight.download.dependency.group", i + 1))
                                .append("\n")
                                .append(StringUtils.join(entry, ","))
                                .append("\n\n");
                    });
            // A group whose project ids all lacked keys is empty here and adds nothing. A group
            // left with one key after that filtering is also listed as independent.
            List<String> leftOvers = dependencies.stream().filter(list -> list.size() <= 1).flatMap(Collection::stream).collect(Collectors.toList());
            csv.append(i18n.getText("raven.migration.preflight.download.dependency.independent.projects"))
                    .append(" \n");
            csv.append(StringUtils.join(leftOvers, ","));
            return exportToFile(csv.toString());
        } catch (IOException | ExportException e) {
            LOG.error("Error creating a dependency map between projects");
        }
        return ServiceResultBean.error(i18n.getText("raven.migration.preflight.download.file.error"), ErrorCollection.Reason.SERVER_ERROR);
    }

    /**
     * Writes the content to a file named dependencies.txt through ExportFileUtil, then reads it
     * back into memory. The success payload is the file text, decoded by
     * ByteArrayOutputStream.toString with the platform default charset.
     */
    private ServiceResultBean<String> exportToFile(String content) throws IOException, ExportException {
        final File file = ExportFileUtil.getInstance().exportFile("dependencies.txt", content);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ExportFileUtil.getInstance().pipe(Files.newInputStream(file.toPath()), output);
        return ServiceResultBean.success(output.toString());
    }

    /**
     * Keeps every dependency group that contains at least one selected key and removes the
     * selected keys. Example: selected {A}, groups [[A,B],[C,D]] gives [B]. The cast to List
     * relies on CollectionUtils.subtract returning a list.
     */
    private List<String> unlinkedProjectKeys(Collection<Project> projects) {
        Set<String> projectKeys = projects.stream().map(Project::getKey).collect(Collectors.toSet());
        List<List<String>> groups = dependencyGroups();
        Set<String> withDependencies = groups.stream()
                .filter(keys -> keys.stream().anyMatch(projectKeys::contains))
                .flatMap(Collection::stream).collect(Collectors.toSet());
        return (List<String>) CollectionUtils.subtract(withDependencies, projectKeys);
    }

    /**
     * Covers every project in the instance, not only the selected ones. An edgeless graph returns
     * an empty list, so projects without associations are then not reported as singletons.
     * Otherwise each connected component becomes one group, unconnected projects are added as
     * one-element groups, and ids are converted to keys.
     */
    private List<List<String>> dependencyGroups() {
        Map<Long, Set<Long>> dependencyMap = buildDependencyGraph();
        if (dependencyMap.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Long, String> projectKeyById = projectKeysById();
        List<List<Long>> dependencyGroups = withSingletons(dependencyMap, projectKeyById);
        return dependencyGroups.stream()
                .map(list -> toProjectKeys(list, projectKeyById))
                .collect(Collectors.toList());
    }

    /**
     * Each of the seven sources yields distinct project pairs across all issues. They are merged
     * into one undirected adjacency map, and then each project is removed from its own neighbour
     * set.
     */
    private Map<Long, Set<Long>> buildDependencyGraph() {
        Map<Long, Set<Long>> dependencies = new HashMap<>();
        Stream.of(
                        linkPairs(TestPlanTestLink.class),
                        linkPairs(TestPreCondLink.class),
                        linkPairs(TETestPlanLink.class),
                        linkPairs(TestSetTestLink.class),
                        testCallLinkPairs(),
                        testRunPairs(),
                        defectProjectTriples()
                )
                .map(Multimap::asMap)
                .forEach(multimap -> mergeUndirected(dependencies, multimap));
        // Keys are kept even when their set becomes empty. A project whose associations all stay
        // inside itself therefore still forms its own component.
        return withoutSelfLoops(dependencies);
    }

    /**
     * Appends to the list returned by connectedComponents, which must stay mutable.
     */
    private List<List<Long>> withSingletons(Map<Long, Set<Long>> dependencyMap, Map<Long, String> projectKeyById) {
        var connectedComponents = connectedComponents(dependencyMap);
        orphanProjectIds(connectedComponents, projectKeyById).forEach(proj -> connectedComponents.add(Collections.singletonList(proj)));
        return connectedComponents;
    }

    /**
     * Any project id present in the project table but in no component, i.e. a project with no
     * associations.
     */
    private List<Long> orphanProjectIds(List<List<Long>> connectedComponents, Map<Long, String> projectKeyById) {
        Set<Long> alreadyCovered = connectedComponents.stream().flatMap(Collection::stream).collect(Collectors.toSet());
        return (List<Long>) CollectionUtils.subtract(projectKeyById.keySet(), alreadyCovered);
    }

    /**
     * Ids with no matching project key are dropped, so a group can shrink or become empty.
     */
    private List<String> toProjectKeys(List<Long> ids, Map<Long, String> projectKeyById) {
        return ids.stream().map(projectKeyById::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private Map<Long, Set<Long>> withoutSelfLoops(Map<Long, Set<Long>> dependencies) {
        return dependencies.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, MigrationPreFlightServiceImpl::neighborsWithoutSelf));
    }

    /**
     * Example: entry 5 -> {5, 7} becomes {7}.
     */
    private static Set<Long> neighborsWithoutSelf(Map.Entry<Long, Set<Long>> entry) {
        return entry.getValue().stream()
                .filter(neighbor -> !neighbor.equals(entry.getKey()))
                .collect(Collectors.toSet());
    }

    /**
     * Example: pairs {1: [2, 3]} give 1 -> {2, 3}, 2 -> {1} and 3 -> {1}. Adding the reverse edges
     * lets a traversal started from any member reach the whole group. Sets.newHashSet gives
     * mutable sets, which matters because merge returns the existing set after addAll has grown it
     * in place.
     */
    private void mergeUndirected(Map<Long, Set<Long>> dependencies, Map<Long, Collection<Long>> pairs) {
        pairs.forEach((proj1, proj2) -> {
            dependencies.merge(proj1, Sets.newHashSet(proj2), (existing, added) -> {
                existing.addAll(added);
                return existing;
            });
            //We add projects in the second column as the key for reverse direction, creating an undirected graph
            proj2.forEach(proj -> {
                final Set<Long> longs = dependencies.merge(proj, Sets.newHashSet(proj1), (existing, added) -> {
                    existing.addAll(added);
                    return existing;
                });
            });
        });
    }

    /**
     * Because the graph is undirected, one depth-first pass from an unvisited key collects its
     * whole component, and the shared visited set stops any component from being collected twice.
     * Group order follows the map's iteration order.
     */
    private List<List<Long>> connectedComponents(Map<Long, Set<Long>> dependencyMap) {
        List<List<Long>> connectedComponents = new ArrayList<>();
        Set<Long> visited = new HashSet<>();

        for (Long projectId : dependencyMap.keySet()) {
            //Skip previously visited island
            if (!visited.contains(projectId)) {
                //Visit island
                List<Long> members = new ArrayList<>();
                collectComponent(dependencyMap, projectId, visited, members);
                connectedComponents.add(members);
            }
        }
        return connectedComponents;
    }

    /**
     * Recursive depth-first walk. A project is marked visited before its neighbours are walked,
     * which stops cycles from looping. getOrDefault covers an id that has no key of its own.
     */
    private void collectComponent(Map<Long, Set<Long>> dependencies, Long projectId, Set<Long> visited, List<Long> members) {
        if (!visited.contains(projectId)) {
            visited.add(projectId);
            members.add(projectId);
            for (var adjacent : dependencies.getOrDefault(projectId, Collections.emptySet())) {
                collectComponent(dependencies, adjacent, visited, members);
            }
        }
    }

    /**
     * Edges from the project of a run's execution issue to the project of its test issue.
     */
    private Multimap<Long, Long> testRunPairs() {
        return projectPairsQuery(TestRun.class, daoContext.getColumnName("TEST_EXEC_ISSUE"), daoContext.getColumnName("TEST_ISSUE_ID"));
    }

    private Multimap<Long, Long> testCallLinkPairs() {
        return projectPairsQuery(TestCall.class, daoContext.getColumnName("PARENT_TEST_ISSUE_ID"), daoContext.getColumnName("CHILD_TEST_ISSUE_ID"));
    }

    private Multimap<Long, Long> linkPairs(Class<? extends RavenIssueLink> link) {
        return projectPairsQuery(link, daoContext.getColumnName("SOURCE_ISSUE"), daoContext.getColumnName("TARGET_ISSUE"));
    }

    /**
     * SELECT DISTINCT collapses the many issue links between the same two projects into one row.
     * The LEFT JOINs keep links to issues with no issue row, as NULL projects that
     * readDependencyPairs then filters out. Pairs inside one project are kept here and removed
     * later by withoutSelfLoops.
     */
    private Multimap<Long, Long> projectPairsQuery(Class<? extends RawEntity<?>> link, String sourceCol, String targetCol) {
        String as = daoContext.aliasKeyword();
        String ji = daoContext.getIssueTableName();
        String id = daoContext.getColumnName("id");
        String project = daoContext.getColumnName("project");
        String testRunLink = daoContext.getTableName(link);
        String query = "SELECT DISTINCT ji_source." + project + as + "source, ji_target." + project + as + "target " +
                "FROM " + testRunLink + as + " l " +
                "LEFT JOIN " + ji + as + " ji_source " +
                "ON ji_source." + id + " = l." + sourceCol + " " +
                "LEFT JOIN " + ji + as + " ji_target " +
                "ON ji_target." + id + " = l." + targetCol;
        return daoContext.executeQuery(new StringBuilder(query), this::readDependencyPairs, ArrayListMultimap.create());
    }

    /**
     * Reads every project's id and key from the platform project table, not only the selected
     * ones.
     */
    private Map<Long, String> projectKeysById() {
        String as = daoContext.aliasKeyword();
        String project = daoContext.getJiraTableName("project");
        String id = daoContext.getColumnName("id");
        String pKey = daoContext.getColumnName("pkey");
        String query = "SELECT  p." + id + as + " project_id, p." + pKey + as + "project_key FROM " + project + as + " p";
        return daoContext.executeQuery(new StringBuilder(query), this::readProjectKeys, new HashMap<>());
    }

    /**
     * On SQLException an empty map is returned, so no project is an orphan and every id is dropped
     * by toProjectKeys.
     */
    private Map<Long, String> readProjectKeys(ResultSet rs) {
        try {
            Map<Long, String> projectIds = new HashMap<>();
            while (rs.next()) {
                projectIds.put(rs.getLong("project_id"), rs.getString("project_key"));
            }
            return projectIds;
        } catch (SQLException se) {
            LOG.error("Error processing projects to pre flight check", se);
        }
        return new HashMap<>();
    }

    /**
     * For each run defect, finds the projects of the defect issue, of the run's test issue and of
     * the run's execution issue. Every join is a LEFT JOIN, so unresolved links produce NULL
     * columns, and DISTINCT removes repeated project triples.
     */
    private Multimap<Long, Long> defectProjectTriples() {
        String testRunDefectTable = daoContext.getTableName(TestRunDefect.class);
        String testRunTable = daoContext.getTableName(TestRun.class);
        String as = daoContext.aliasKeyword();
        String testRunIdCol = daoContext.getColumnName("TEST_RUN_ID");
        String defectIssueCol = daoContext.getColumnName("DEFECT_ISSUE");
        String testExecIssueCol = daoContext.getColumnName("TEST_EXEC_ISSUE");
        String testIssueId = daoContext.getColumnName("TEST_ISSUE_ID");
        String ji = daoContext.getIssueTableName();
        String id = daoContext.getIssueColumnName("id");
        String idSel = daoContext.getColumnName("ID");
        String projectB = daoContext.getIssueColumnName("project");
        String di_project = "di_project";
        String test_project = "test_project";
        String exec_project = "exec_project";
        String query = "SELECT DISTINCT ji_defect." + projectB + as + di_project + ", " +
                "ji_test." + projectB + as + test_project + ", " +
                "ji_exec." + projectB + as + exec_project + " FROM " +
                testRunDefectTable + as + "trd " +
                "LEFT JOIN " + ji + as + " ji_defect " +
                "ON ji_defect." + id + " = trd." + defectIssueCol + " " +
                "LEFT JOIN " + testRunTable + as + " tr " +
                "ON trd." + testRunIdCol + " = tr." + idSel + " " +
                "LEFT JOIN " + ji + as + " ji_exec " +
                "ON ji_exec." + id + " = tr." + testExecIssueCol + " " +
                "LEFT JOIN " + ji + as + " ji_test " +
                "ON ji_test." + id + " = tr." + testIssueId;
        return daoContext.executeQuery(new StringBuilder(query), rs -> readProjectTriples(rs, di_project, test_project, exec_project), ArrayListMultimap.create());
    }

    /**
     * Example: defect in project 3, test in project 1 and execution in project 2 give 3 -> [2, 1].
     * After mergeUndirected all three projects share one group. Rows with any NULL project add
     * nothing. On SQLException an empty multimap is returned.
     */
    private Multimap<Long, Long> readProjectTriples(ResultSet rs, String di_project, String test_project, String exec_project) {
        try {
            Multimap<Long, Long> multimap = ArrayListMultimap.create();
            while (rs.next()) {
                Long defectIssue = ResultSetHelper.getNullableLong(rs, di_project);
                Long testIssue = ResultSetHelper.getNullableLong(rs, test_project);
                Long execIssue = ResultSetHelper.getNullableLong(rs, exec_project);
                //There is a chain of associations between defects and tests, we only care if these exist.
                if (defectIssue != null && testIssue != null && execIssue != null) {
                    //Store projId (null filtered set)
                    multimap.put(rs.getLong(di_project), rs.getLong(exec_project));
                    multimap.put(rs.getLong(di_project), rs.getLong(test_project));
                }
            }
            return multimap;
        } catch (SQLException se) {
            LOG.error("Error processing query when generating project groups in preflight", se);
            return ArrayListMultimap.create(0, 0);
        }
    }

    /**
     * Non-static inner class, so it uses the outer service's managers and DAOs. It holds the
     * selected projects for the run-defect mapping.
     */
    class PreFlightLinkMapper {

        private final Set<ProjectBean> projects;

        PreFlightLinkMapper(Set<ProjectBean> projects) {
            this.projects = projects;
        }

        /**
         * Successful results are mapped to a plain ok bean for their check type. Failed ones are
         * mapped according to the check, because run defects and the requirement link carry their
         * data differently from issue-to-issue links.
         */
        public LinkBean toLinkBean(PreFlightResult result) {
            if (result.isSuccessful()) {
                return LinkBean.ok(result.getCheck());
            }
            switch (result.getCheck()) {
                case TEST_RUN_DEFECT:
                    return testRunDefectLinkBean(result);
                case TEST_REQUIREMENT_LINK:
                    return requirementLinkBean(result);
                default:
                    return defaultLinkBean(result);
            }
        }

        /**
         * Reached only for a failed result, so isSuccessful is false. The bean lists no issues and
         * no projects and has zero counts, since the requirement check carries no pairs.
         */
        private LinkBean requirementLinkBean(PreFlightResult result) {
            return new LinkBean(result.getCheck(), result.isSuccessful(), Collections.emptySet(),
                    Collections.emptySet(), 0, Collections.emptySet(),
                    Collections.emptySet(), 0);
        }

        /**
         * Takes at most ten test run ids in the map's key order, unlike issueKeys, which sorts.
         * intValue converts each id for getTestRunById. Runs that are missing or whose test or
         * execution issue cannot be loaded are dropped, and each remaining run becomes
         * "testKey,executionKey".
         */
        private LinkBean testRunDefectLinkBean(PreFlightResult result) {
            // Target errors are test runs inside the selected projects pointing to defects outside those projects
            Set<String> selectedTestRunDefectPairs = result.getTargetErrors().keySet().stream()
                    .limit(10L)
                    .map(Long::intValue)
                    .map(testRunManager::getTestRunById)
                    .filter(Objects::nonNull)
                    .map(this::issueKeyPair)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(p -> p.getLeft() + "," + p.getRight()).collect(Collectors.toSet());

            // These values are defect issue ids outside the selected projects; their project keys
            // are the foreign projects reported for the target side.
            Set<Long> targetIds = result.getTargetErrors().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Set<String> invalidDefectIssueKeys = issueDao.getProjectKeys(targetIds);
            //Source errors are defects inside the selected projects pointing to test runs outside those projects
            Set<String> selectedSourceIssues = issueKeys(result.getSourceErrors());
            // These values are test run ids. foreignProjectKeys maps them to issue ids through
            // testRunDao, then to project keys, and drops the selected keys.
            Set<Long> srcIds = result.getSourceErrors().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            //Since defect is not associated directly with test, we will use the foreign target projects
            Set<String> sourceForeignKeys = foreignProjectKeys(srcIds, projects.stream().map(ProjectBean::getKey).collect(Collectors.toSet()));

            // One project lookup is shared by both sides.
            Map<String, Project> relatedProjects = projectsByKey(invalidDefectIssueKeys, sourceForeignKeys);
            // The counts are the number of distinct keys in each error map. Example: 25 crossing
            // runs give a count of 25 while at most ten are listed.
            return new LinkBean(result.getCheck(), false, selectedTestRunDefectPairs,
                    toProjectBeans(invalidDefectIssueKeys, relatedProjects), result.getTargetErrors().size(),
                    selectedSourceIssues, toProjectBeans(sourceForeignKeys, relatedProjects),
                    result.getSourceErrors().size());
        }

        /**
         * Both issues must load; otherwise the run is skipped, because no key pair can be shown
         * for it.
         */
        private Optional<Pair<String, String>> issueKeyPair(TestRun run) {
            final Issue testIssue = issueManager.getIssueObject(run.getTestIssueId());
            final Issue execIssue = issueManager.getIssueObject(run.getTestExecIssue());
            if (testIssue == null || execIssue == null) {
                return Optional.empty(); //If this case is true, we don't have a valid issue to work with.
            }
            return Optional.of(Pair.of(testIssue.getKey(), execIssue.getKey()));
        }

        /**
         * The filter keeps only keys outside the selected set, because a run's issues may lie in
         * either selected or foreign projects.
         */
        private Set<String> foreignProjectKeys(Set<Long> workingSet, Set<String> projects) {
            return issueDao.getProjectKeys(testRunDao.getIssueIds(workingSet)).stream()
                                     .filter(key -> !projects.contains(key))
                                     .collect(Collectors.toSet());
        }

        /**
         * Keys of each error map are issues inside the selected projects and its values are the
         * foreign issues. The values are reduced to project keys to name the projects that would
         * also need to migrate.
         */
        private LinkBean defaultLinkBean(PreFlightResult result) {
            Set<String> targetIssues = issueKeys(result.getTargetErrors());
            Set<Long> targetIds = result.getTargetErrors().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Set<String> invalidTargetIssueKeys = issueDao.getProjectKeys(targetIds);
            Set<String> sourceIssues = issueKeys(result.getSourceErrors());
            Set<Long> srcIds = result.getSourceErrors().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Set<String> invalidSrcIssueKeys = issueDao.getProjectKeys(srcIds);
            Map<String, Project> relatedProjects = projectsByKey(invalidTargetIssueKeys, invalidSrcIssueKeys);
            return new LinkBean(result.getCheck(), false, targetIssues,
                    toProjectBeans(invalidTargetIssueKeys, relatedProjects), result.getTargetErrors().size(), sourceIssues,
                    toProjectBeans(invalidSrcIssueKeys, relatedProjects), result.getSourceErrors().size());
        }

        /**
         * Assumes every key in projectKeys is present in the cache built by projectsByKey from the
         * same key sets.
         */
        private Set<ProjectBean> toProjectBeans(Set<String> projectKeys, Map<String, Project> keyToProjectCache) {
            return projectKeys.stream()
                    .map(keyToProjectCache::get)
                    .map(this::toProjectBean)
                    .collect(Collectors.toSet());
        }

        private ProjectBean toProjectBean(Project project) {
            return new ProjectBean(project.getName(), project.getKey(), project.getAvatar().getId());
        }

        /**
         * Sorts the ids ascending before taking the first ten; example ids 12, 3, 7 give keys in
         * the order 3, 7, 12. Issues that no longer load are skipped, and the LinkedHashSet keeps
         * the sorted order.
         */
        private Set<String> issueKeys(Map<Long, Collection<Long>> errors) {
            return errors.keySet().stream()
                    .sorted()
                    .limit(10L)
                    .map(issueManager::getIssueObject)
                    .filter(Objects::nonNull)
                    .map(Issue::getKey)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /**
         * distinct is needed because Collectors.toMap throws IllegalStateException on a duplicate
         * key, and a project key may appear in both sets.
         */
        private Map<String, Project> projectsByKey(Set<String>... keys) {
            return Stream.of(keys)
                    .flatMap(Set::stream)
                    .distinct()
                    .collect(Collectors.toMap(s -> s, projectManager::getProjectObjByKey));
        }
    }
}
