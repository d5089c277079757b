/*
 * Implements a JQL list function that resolves to the issues whose ids the test run DAO returns
 * for a user, optionally narrowed to one test run status. parseArguments accepts zero to two
 * arguments. With none, it uses the calling user's name; otherwise it takes a user name and an
 * optional status name, checking each against the user manager and the status manager. validate
 * returns only the parse messages. getValues parses again with the query context's user, resolves
 * that user by name, and maps each id from the DAO to a QueryLiteral.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestExecWithTestRunsAssignedToUserFunction implements JqlFunction {

    private static final Logger logger = LoggerFactory
        .getLogger(TestExecWithTestRunsAssignedToUserFunction.class);

    private static final String FUNC_NAME = "testExecWithTestRunsAssignedToUser";
    /**
     * Set by init and used for every i18n error message, so init must run before validate or
     * getValues can report a failure.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final UserManager userManager;
    private final TestStatusManager testStatusManager;
    private final TestRunDAO testRunDao;

    public TestExecWithTestRunsAssignedToUserFunction(
        UserManager userManager,
        TestStatusManager testStatusManager,
        TestRunDAO testRunDao
    ) {
        this.userManager = userManager;
        this.testStatusManager = testStatusManager;
        this.testRunDao = testRunDao;
    }

    @Override
    public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    /**
     * Stops at the first failing check and returns the partly filled result, so messages holds at
     * most one error. userName is set only when parsing succeeds, and status stays null unless a
     * status argument was given.
     */
    private ParsedArguments parseArguments(ApplicationUser user, FunctionOperand operand) {
        TestExecWithTestRunsAssignedToUserFunction.ParsedArguments ret = new TestExecWithTestRunsAssignedToUserFunction.ParsedArguments();

        List<String> argsList = operand.getArgs();
        // More than two arguments is an error. Zero is allowed, since
        // getMinimumNumberOfExpectedArguments returns 0.
        if (argsList.size() > 2) {
            ret.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText(
                "jqlfunc.testExecWithTestRunsAssignedToUser.bad-num-arguments", operand.getName()));
            return ret;
        }

        // With no arguments, the calling user's name is used; when there is no user (user is
        // null), the not-logged error is added instead.
        if (argsList.size() == 0) {
            if (user != null) {
                ret.userName = user.getName();
            } else {
                ret.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.testExecWithTestRunsAssignedToUser.user.not-logged"));
                return ret;
            }
        } else {
            String userNameArg = argsList.get(0).trim();
            String statusNameArg = null;
            if (argsList.size() > 1) { //with more than 1 argument, we assume 2nd is status name
                statusNameArg = argsList.get(1).trim();
            }

            // userNameArg was trimmed, so a name made only of whitespace also counts as empty.
            if (userNameArg.isEmpty()) {
                ret.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.testExecWithTestRunsAssignedToUser.user-param.empty"));
                return ret;
            }
            if (this.userManager.getUserByName(userNameArg) == null) {
                ret.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.testExecWithTestRunsAssignedToUser.user.invalid", userNameArg));
                return ret;
            }
            // A blank second argument skips the status check; a non-blank one must match a status
            // by name.
            if (statusNameArg != null && statusNameArg.length() > 0
                && this.testStatusManager.findStatusByName(statusNameArg) == null) {
                ret.messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.testExecWithTestRunsAssignedToUser.status.invalid", statusNameArg));
                return ret;
            }

            //parsing OK
            if (statusNameArg != null) {
                // The status is looked up a second time here; for a non-blank name, the check
                // above has already confirmed it exists.
                ret.status = this.testStatusManager.findStatusByName(statusNameArg);
            }
            ret.userName = userNameArg;
        }

        return ret;
    }

    @NotNull
    @Override
    public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand,
        @NotNull TerminalClause terminalClause) {
        // Only the messages are returned; the parsed values are discarded.
        return this.parseArguments(user, operand).messages;
    }

    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext context,
        @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
        // getValues does not rely on validate having run. It re-parses using the context's user,
        // so the no-argument form resolves to whoever runs the query.
        ParsedArguments args = this.parseArguments(context.getApplicationUser(), operand);
        if (args.messages.hasAnyErrors()) {
            logger.debug("Found errors");
            return Collections.emptyList(); //no errors allowed for this JQL function
        }

        // The user is fetched again by name because ParsedArguments keeps only the name; a null
        // result yields an empty list.
        ApplicationUser user = this.userManager.getUserByName(args.userName);
        if (user == null) {
            logger.debug("null user");
            return Collections.emptyList();
        }
        // A null status is passed through when no status argument was given, and each returned id
        // becomes one QueryLiteral tied to this operand.
        return this.testRunDao.findTestExecutionIdsAssignedToUser(user, args.status)
            .stream().map(d -> new QueryLiteral(operand, d)).collect(
                Collectors.toList());
    }

    @Override
    public boolean isList() {
        return true; // as the function can return a list of issue ids (eventually containing only one element)
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Holds the result of one parse. The fields stay null until set, and messages starts empty, so
     * hasAnyErrors is false unless a check failed.
     */
    class ParsedArguments {

        String userName;
        TestRunStatus status;
        MessageSet messages = new MessageSetImpl();
    }

}
