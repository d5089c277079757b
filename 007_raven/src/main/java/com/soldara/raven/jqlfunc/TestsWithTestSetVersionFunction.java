/*
 * Implements a JQL list function that takes an optional project and one or more fix versions,
 * finds the test set issues in those versions, and returns the issues those test sets link to as
 * tests. The first argument is the project: it may be blank, which means no project restriction,
 * but it must be present. Every later argument is a version, given as a numeric id or a name.
 * `getValues` builds and runs the search and follows the TESTSET_TEST links. `validate` checks the
 * argument count, the project's existence and browse permission, and each version, using message
 * text from the descriptor stored by `init`. `findProject` resolves the project for both paths.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestsWithTestSetVersionFunction implements JqlFunction {

  private static final Logger logger = LoggerFactory.getLogger(TestsWithTestSetVersionFunction.class);
  private static final String FUNCTION_NAME = "testsWithTestSetVersion";

  private final ProjectManager projectManager;
  private final VersionManager versionManager;
  private final IssueLinkRepository issueLinkRepository;
  private final IssueSearcher issueSearcher;
  private final RavenIssueTypeService issueTypeService;
  private final PermissionManager permissionManager;

  /**
   * Written once by `init` and read by `validate` and `validateProjectArgument` to look up message
   * text, so `init` must run before any validation.
   */
  private volatile JqlFunctionModuleDescriptor moduleDescriptor;

  public TestsWithTestSetVersionFunction(ProjectManager projectManager, IssueLinkRepository issueLinkRepository, VersionManager versionManager, IssueSearcher issueSearcher, RavenIssueTypeService issueTypeService, PermissionManager permissionManager) {
    this.projectManager = projectManager;
    this.issueLinkRepository = issueLinkRepository;
    this.versionManager = versionManager;
    this.issueSearcher = issueSearcher;
    this.issueTypeService = issueTypeService;
    this.permissionManager = permissionManager;
  }

  @Override
  public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor) {
    this.moduleDescriptor = moduleDescriptor;
  }

  @Override
  public int getMinimumNumberOfExpectedArguments() {
    return 2; //project, testsetversion
  }

  @NotNull
  @Override
  public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {

    // Copied because the project argument is removed from this list below, which leaves the
    // operand's own list untouched.
    List<String> args = new ArrayList<>(operand.getArgs());
    if (args.isEmpty()) {
      return Collections.emptyList();
    }
    //project
    String project = args.remove(0).trim(); //project
    Project projectObj = null;
    // A blank project leaves `projectObj` null. So does a name, key or id that `findProject`
    // cannot resolve, and then the query gets no project clause.
    if(!project.isEmpty()) {
      projectObj = findProject(project);
    }
    //versions
    Set<Version> versions = new HashSet<>();
    for (String arg : args) {
      // A single blank version argument empties the whole result, matching the error that
      // `validate` reports for it.
      if (arg.trim().isEmpty()) {
        return Collections.emptyList();
      }
      Long version = null;
      try {
        // Parsed without trimming, so "10002" is looked up as a version id while " 10002" fails to
        // parse and is looked up by the name "10002". A name such as "1.0" can match versions in
        // several projects, and all of them are added.
        version = Long.parseLong(arg);
      } catch (Exception ignored) {
        //It's not a longparseable version
      }
      if (version != null) {
        versions.add(versionManager.getVersion(version));
      } else {
        versions.addAll(versionManager.getVersionsByName(arg.trim()));
      }
    }
    try {
      Long[] versionIds = versions.stream().map(Version::getId).toArray(Long[]::new);
        // `defaultAnd` joins the optional project clause, the issue type clause and the fix
        // version clause with AND.
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newBuilder().where().defaultAnd();
        // a blank project argument means no project restriction
        if (projectObj != null) {
          jqlClauseBuilder.project(projectObj.getId());
        }
        jqlClauseBuilder
            .issueType(issueTypeService.getStoredIssueTypeId(RavenIssueType.TESTSET)).and()
            .fixVersion(versionIds);

        Query query = jqlClauseBuilder.buildQuery();

        // The search runs as the querying user. Each test set found then contributes the targets
        // of its TESTSET_TEST links, and `distinct` drops a test linked from several test sets, so
        // two sets sharing test 42 yield 42 once.
        return issueSearcher.searchIssueIds(query, queryCreationContext.getApplicationUser())
            .stream()
            .flatMap(testSetId -> {
                Collection<RavenIssueLink> issueLinksToTestSet = issueLinkRepository.findLinks(testSetId, RavenIssueLinkType.TESTSET_TEST);
                return issueLinksToTestSet.stream();
            })
            .map(RavenIssueLink::getTargetIssue)
            .distinct()
            .map(targetId -> new QueryLiteral(operand, targetId))
            .collect(Collectors.toList());
    } catch (SearchException e) {
      // A failed search is logged and gives an empty result instead of failing the whole JQL
      // query.
      logger.error("Error while performing a JQL query within the {} function.", FUNCTION_NAME, e);
      return Collections.emptyList();
    }
  }

  @NotNull
  @Override
  public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
    MessageSet messageSet = new MessageSetImpl();
    List<String> args = new ArrayList<>(operand.getArgs());
    // With fewer than two arguments there is no version to check, so validation stops at the first
    // message.
    if (args.size() < 2) {
      messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.tests-with-testset-version.bad-num-arguments", operand.getName()));
      return messageSet;
    }

    // `remove(0)` takes the project off the list, so the loop below sees only version arguments.
    // An invalid project stops validation before the versions are checked.
    if (!validateProjectArgument(user, args.remove(0).trim(), messageSet)) { //project
      return messageSet;
    }

    // A blank argument ends validation at once. A missing version only adds its own message and
    // the loop continues, so every unknown version is reported.
    for (String arg : args) {
      if (arg.trim().isEmpty()) {
        messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.tests-with-testset-version.version-param.empty"));
        return messageSet;
      }
      Long version = null;
      try {
        version = Long.parseLong(arg);
      } catch (Exception ignored) {
        //It's not a longparseable version
      }
      if (version != null) {
        if (versionManager.getVersion(version) == null) {
          messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.tests-with-testset-version.version.does-not-exist", version));
        }
      } else {
        List<Version> versions = versionManager.getVersionsByName(arg.trim());
        if (versions.isEmpty()) {
          messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.tests-with-testset-version.version.does-not-exist", arg));
        }
      }
    }
    return messageSet;
  }

  private boolean validateProjectArgument(ApplicationUser user, String projectReceived, MessageSet messageSet) {
    // A blank project is valid and means all projects.
    if(StringUtils.isBlank(projectReceived)) {
      return true;
    }
    Project project = findProject(projectReceived);
    // Permissions.BROWSE is the legacy browse permission id
    if (project == null || !permissionManager.hasPermission(Permissions.BROWSE, project, user)) {
      messageSet.addErrorMessage(
          moduleDescriptor.getI18nBean().getText("jqlfunc.tests-with-testset-version.project.does-not-exist", projectReceived));
      return false;
    }
    return true;
  }

  /**
   * Tries the argument as a project name, then as a key, then as a numeric id. For example, "RAV"
   * that is no project's name is found by key, and "10000" that is neither a name nor a key is
   * found by id. Non-numeric text that matches nothing gives null.
   */
  private Project findProject(String projectReceived) {
    if(StringUtils.isBlank(projectReceived)) {
      return null;
    }
    Project result = projectManager.getProjectObjByName(projectReceived);
    if (result == null) {
      result = projectManager.getProjectObjByKey(projectReceived);
      if (result == null) {
        try {
          Long id = new Long(projectReceived);
          result = projectManager.getProjectObj(id);
        } catch (NumberFormatException e) {
          return null;
        }
      }
    }
    return result;
  }

  @Override
  public boolean isList() {
    // Returns several issue ids, so the function is used with list operators such as `in`.
    return true;
  }

  @NotNull
  @Override
  public String getFunctionName() {
    return FUNCTION_NAME;
  }

  @NotNull
  @Override
  public JiraDataType getDataType() {
    return JiraDataTypes.ISSUE;
  }
}
