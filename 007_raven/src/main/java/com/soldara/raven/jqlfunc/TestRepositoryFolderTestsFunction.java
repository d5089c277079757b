/*
 * A JQL list function that turns a project and an optional test repository folder into the issue
 * ids of the tests stored there. getValues checks the argument count and resolves the project
 * through ArgumentHelper. findLeaves then picks one of three TestRepositoryManager lookups: the
 * whole project when the folder argument is blank, the folder alone, or a second folder lookup
 * used when the third argument reads as true. validate repeats the count, project and folder
 * checks and adds a check of the flatten word, reporting each failure as a localized message. It
 * needs init to have stored the module descriptor first, while getValues never reads the
 * descriptor and answers bad input with an empty list.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.util.JQLUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class TestRepositoryFolderTestsFunction implements JqlFunction
{
    /**
     * Name returned by getFunctionName, and so the name written in JQL queries.
     */
    public static final String FUNC_NAME = "testRepositoryFolderTests";

    private final TestRepositoryManager testRepositoryManager;
    private final ArgumentHelper argumentHelper;

    /**
     * Set by init and read by validate for every message text; volatile, so a value written in
     * init is visible to threads that later run validate.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    /**
     * Arguments are positional: project first, folder second, optional flatten flag third, so
     * ("PROJ", "Regression") and ("PROJ", "Regression", "true") are both accepted.
     */
    private static final int MIN_ARGUMENT_COUNT = 2;
    private static final int MAX_ARGUMENT_COUNT = 3;
    private static final int INDEX_PROJECT = 0;
    private static final int INDEX_FOLDER = 1;
    private static final int INDEX_FLATTEN = 2;

    public TestRepositoryFolderTestsFunction(TestRepositoryManager testRepositoryManager,
                                             ArgumentHelper argumentHelper) {
        this.testRepositoryManager = testRepositoryManager;
        this.argumentHelper = argumentHelper;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    @Nonnull
    @Override
    public String getFunctionName()
    {
        return FUNC_NAME;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        return MIN_ARGUMENT_COUNT;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        List<String> args = functionOperand.getArgs();
        // Unlike validate, a wrong count here produces no error, only no matches.
        if (!isValidArgCount(args.size())) {
            return Collections.emptyList();
        }

        String projectName = args.get(INDEX_PROJECT).trim();
        // An unknown project also yields an empty result rather than an exception.
        Optional<Project> project = argumentHelper.findProject(projectName);
        if (!project.isPresent()) {
            return Collections.emptyList();
        }

        return toQueryLiterals(args, project.get().getId(), functionOperand);
    }

    private List<QueryLiteral> toQueryLiterals(List<String> args, long projectId,
                                               FunctionOperand functionOperand) {
        List<Leaf> leaves = findLeaves(args, projectId);

        // Each leaf becomes one literal holding its test id, in the order the manager returned
        // them; repeated ids are not removed.
        return leaves.stream().map(Leaf::getTestId)
                .map(testId -> new QueryLiteral(functionOperand, testId))
                .collect(Collectors.toList());
    }

    private List<Leaf> findLeaves(List<String> args, long projectId) {
        // A folder that is empty or only whitespace means the whole project, and any flatten flag
        // is then ignored.
        if (isFolderBlank(args)) {
            return findLeavesByProject(projectId);
        }

        return isFlattenRequested(args) ?
                findFlattenedLeaves(projectId, args.get(INDEX_FOLDER)) :
                findLeavesInFolder(projectId, args.get(INDEX_FOLDER));
    }

    private boolean isFolderBlank(List<String> args) {
        return StringUtils.isBlank(args.get(INDEX_FOLDER));
    }

    private boolean isFlattenRequested(List<String> args) {
        // The size check keeps index 2 from being read on two-argument calls. Commons Lang
        // toBoolean maps words such as "true" or "yes", in any case, to true; any other text,
        // including a misspelling, leaves flattening off.
        return args.size() >= MAX_ARGUMENT_COUNT && BooleanUtils.toBoolean(args.get(INDEX_FLATTEN));
    }

    private List<Leaf> findLeavesByProject(long projectId) {
        return testRepositoryManager.getProjectLeaves(projectId);
    }

    private List<Leaf> findLeavesInFolder(long projectId, String folder) {
        // Both folder lookups first resolve the folder name inside the project and then fetch
        // leaves by folder id; a folder that is not found gives an empty list, not an error.
        return testRepositoryManager.findFolder(folder, projectId)
                .map(fb -> testRepositoryManager.getFolderLeaves(fb.getId()))
                .orElse(Collections.emptyList());
    }

    private List<Leaf> findFlattenedLeaves(long projectId, String folder) {
        return testRepositoryManager.findFolder(folder, projectId)
                .map(f -> testRepositoryManager.getFolderLeavesById(f.getId()))
                .orElse(Collections.emptyList());
    }

    @Override
    public void init(@Nonnull JqlFunctionModuleDescriptor jqlFunctionModuleDescriptor)
    {
        this.moduleDescriptor = jqlFunctionModuleDescriptor;
    }

    @Override
    public boolean isList()
    {
        return true;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause)
    {

        // Checks run in a fixed order and the first failure is returned, since each step needs the
        // previous one, for example the folder lookup needs the resolved project id.
        List<String> args = functionOperand.getArgs();
        int argCount = args.size();

        if (!isValidArgCount(argCount)) {
            return JQLUtils.createError(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.test-repository.bad-num-arguments", functionOperand.getName()));
        }

        String projectName = args.get(INDEX_PROJECT).trim();
        // A project argument that is only whitespace trims to empty and gets its own message
        // before any lookup.
        if (projectName.isEmpty()) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.test-repository.param.empty"));
        }

        Optional<Project> project = argumentHelper.findProject(projectName);
        if (!project.isPresent()) {
            return JQLUtils.createError(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.test-repository.project.does-not-exist", projectName));
        }

        String folder = args.get(INDEX_FOLDER).trim();
        // A blank folder passes and also skips the flatten check, so ("PROJ", "", "maybe")
        // validates without error.
        if (StringUtils.isBlank(folder)) {
            return JQLUtils.successMessage();
        }

        boolean folderExists = testRepositoryManager.findFolder(folder, project.get().getId())
                .isPresent();
        if (!folderExists) {
            return JQLUtils.createError(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.test-repository.param.invalid-folder", folder));
        }

        // With exactly two arguments there is no flatten word to check.
        if (argCount <= MIN_ARGUMENT_COUNT) {
            return JQLUtils.successMessage();
        }

        String flatten = args.get(INDEX_FLATTEN);
        // The flatten word is checked with the project's own BooleanUtils, not the Commons Lang
        // one that getValues uses to read it.
        boolean validFlatten = com.soldara.raven.util.BooleanUtils.isValidBoolean(flatten);

        return !validFlatten ? JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.test-repository.param.invalid-flatten", flatten)) :
                JQLUtils.successMessage();
    }

    private boolean isValidArgCount(int argCount) {
        // Accepts only 2 or 3; for example 1 or 4 gives false.
        return argCount >= MIN_ARGUMENT_COUNT && argCount <= MAX_ARGUMENT_COUNT;
    }

}
