/*
 * Answers a JQL list function that takes a single kind name and returns the IDs of those options
 * of a type field that belong to that kind, typed as options. The field is Precondition Type
 * unless a subclass overrides getTypeField. validate checks the argument count and that the kind
 * is known, and getValues assumes those checks have passed. Message keys are built from
 * getFunctionName, so each function name has its own texts.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns, for a given Precondition Kind, all the options of the Precondition Type field that belong to that kind.
 */
public class PreConditionTypesOfKind implements JqlFunction {

    public static final String FUNC_NAME = "preConditionTypesOfKind";
    private static final Logger LOG = LoggerFactory.getLogger(PreConditionTypesOfKind.class);
    /**
     * Set by init and read by both message helpers.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;
    private final CustomTestTypeManager customTestTypeManager;

    public PreConditionTypesOfKind(CustomTestTypeManager customTestTypeManager) {
        this.customTestTypeManager = customTestTypeManager;
    }

    @Override
    public void init(@NotNull JqlFunctionModuleDescriptor jqlFunctionModuleDescriptor) {
        moduleDescriptor = jqlFunctionModuleDescriptor;
    }

    //validate operand (term)
    @NotNull
    @Override
    public MessageSet validate(ApplicationUser searcher, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();

        List<String> functionArguments = operand.getArgs();

        // Exactly one argument is accepted; the kind is trimmed before the check, so " STEPS " is
        // judged as "STEPS".
        if (functionArguments.size() == 1) {
            String kind = functionArguments.get(0).trim();

            if (!CustomTestTypeKind.isValidKind(kind)) {
                messageSet.addErrorMessage(kindDoesNotExistMessage(kind));
                return messageSet;
            }
        } else {
            messageSet.addErrorMessage(badArgumentCountMessage(operand));
        }

        return messageSet;
    }

    /**
     * Retrieves the Option IDs that match a given Kind.
     *
     * @return Option IDs (Long) of Options whose Kind matches the one received by parameter.
     */
    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext,
                                        @NotNull FunctionOperand functionOperand,
                                        @NotNull TerminalClause terminalClause) {
        // Reads the first argument without checking the count, relying on validate having accepted
        // exactly one.
        String kind = functionOperand.getArgs().get(0).trim();

        // The field comes from getTypeField, so a subclass reuses this whole lookup for another
        // type field; if the field cannot be found, an error is logged and nothing matches.
        CustomField customField = CustomFieldUtil.getCustomField(getTypeField());
        if (customField == null) {
            LOG.error("Custom field does not exist");
            return Collections.emptyList();
        }

        // Each option ID returned for the kind on this field becomes one literal.
        return customTestTypeManager.findOptionIds(kind, customField).stream()
                .map(optionId -> new QueryLiteral(functionOperand, optionId))
                .collect(Collectors.toList());
    }

    /** The type field whose options the function answers. */
    protected CustomFieldKey getTypeField() {
        return CustomFieldKey.PRECONDITION_TYPE;
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        // OPTION means the literals are meant to be compared against option-valued fields, not
        // issues.
        return JiraDataTypes.OPTION;
    }

    private String badArgumentCountMessage(FunctionOperand operand) {
        // The key is built from the function name, so for this class it becomes
        // "jqlfunc.preConditionTypesOfKind.bad-num-arguments".
        return moduleDescriptor.getI18nBean().getText("jqlfunc." + getFunctionName() + ".bad-num-arguments", operand.getName());
    }

    private String kindDoesNotExistMessage(String kind) {
        // The unknown kind is passed into the text so the message can repeat what the user typed.
        return moduleDescriptor.getI18nBean().getText("jqlfunc." + getFunctionName() + ".kind.does-not-exist", kind);
    }
}
