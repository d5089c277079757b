/*
 * Applies IssueUpdateBean payloads to Jira through IssueService, either updating an existing issue
 * or creating a new one. Each path turns the bean into IssueInputParameters with
 * IssueInputParametersAssembler, validates them, and only then updates or creates with that
 * validation result. Every failure is logged at debug and returned as an IssueResponse built from
 * an error collection, so a failing step ends the call without throwing.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.rest.api.v1.issue.response.IssueResponse;
import com.soldara.raven.rest.internal.jira.IssueInputParametersAssembler;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;
import com.soldara.raven.service.IssueCreatorService;
import com.soldara.raven.util.UserUtil;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueCreatorServiceImpl implements IssueCreatorService {

    private static final Logger logger = LoggerFactory.getLogger(IssueCreatorServiceImpl.class);

    private final IssueService issueService;
    private final IssueInputParametersAssembler parametersAssembler;
    private final I18nHelper i18nHelper;

    public IssueCreatorServiceImpl(IssueService issueService, IssueInputParametersAssembler parametersAssembler,
                                   I18nHelper i18nHelper) {
        this.issueService = issueService;
        this.parametersAssembler = parametersAssembler;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public IssueResponse updateIssue(Issue issue, IssueUpdateBean updateBean) {
        ErrorCollection errors = new SimpleErrorCollection();

        if(issue == null || updateBean == null) {
            errors.addErrorMessage(i18nHelper.getText("raven-issue-update.error.data-missing-for-update"));
            return IssueResponse.fromErrors(errors);
        }

        Optional<ApplicationUser> userOpt = UserUtil.getLoggedInUserOpt();

        if(!userOpt.isPresent()) {
            errors.addErrorMessage(i18nHelper.getText("common.error.user-not-found"));
            return IssueResponse.fromErrors(errors);
        }

        ApplicationUser user = userOpt.get();

        // Reads the issue through IssueService as the logged-in user; a null issue in the result
        // carries that service's errors back to the caller.
        IssueService.IssueResult issueResult = issueService.getIssue(user, issue.getKey());

        if(issueResult.getIssue() == null) {
            logger.debug("issue with key {} not found: {}", issue.getKey(), joinErrors(issueResult.getErrorCollection()));
            return IssueResponse.fromErrors(issueResult.getErrorCollection());
        }

        IssueInputParametersAssembler.Result assemblerResult = parametersAssembler.makeUpdateAssembler(updateBean, issue);

        if(assemblerResult.getErrors().hasAnyErrors()) {
            logger.debug("Error assembling issue {}: {}.", issue.getKey(), joinErrors(assemblerResult.getErrors()));
            return IssueResponse.fromErrors(assemblerResult.getErrors());
        }

        IssueInputParameters parameters = assemblerResult.getParameters();
        Long issueId = issueResult.getIssue().getId();

        IssueService.UpdateValidationResult updateValidationResult = issueService.validateUpdate(user, issueId, parameters);

        if(!updateValidationResult.isValid()) {
            logger.debug("Error validating issue update of {}: {}.", issue.getKey(), joinErrors(updateValidationResult.getErrorCollection()));
            return IssueResponse.fromErrors(updateValidationResult.getErrorCollection());
        }

        // The update consumes the validation result, which holds the parameters and issue checked
        // above.
        return IssueResponse.fromIssue(issueService.update(user, updateValidationResult).getIssue());
    }

    @Override
    public IssueResponse createIssue(IssueUpdateBean updateBean) {
        ErrorCollection errors = new SimpleErrorCollection();

        if(updateBean == null) {
            errors.addErrorMessage(i18nHelper.getText("raven-issue-create.error.data-missing-for-create"));
            return IssueResponse.fromErrors(errors);
        }

        IssueInputParametersAssembler.Result assemblerResult = parametersAssembler.makeCreateAssembler(updateBean);

        if(assemblerResult.getErrors().hasAnyErrors()) {
            logger.debug("Error assembling issue : {}.", joinErrors(assemblerResult.getErrors()));
            return IssueResponse.fromErrors(assemblerResult.getErrors());
        }

        Optional<ApplicationUser> user = UserUtil.getLoggedInUserOpt();
        IssueInputParameters parameters = assemblerResult.getParameters();
        IssueService.CreateValidationResult createValidationResult = issueService.validateCreate(user.orElse(null), parameters);

        if(!createValidationResult.isValid()) {
            logger.debug("Error validating issue create: {}.", joinErrors(createValidationResult.getErrorCollection()));
            return IssueResponse.fromErrors(createValidationResult.getErrorCollection());
        }

        return IssueResponse.fromIssue(issueService.create(user.orElse(null), createValidationResult).getIssue());
    }

    private String joinErrors(ErrorCollection errorCollection) {
        // Joins the general messages first, then the field error texts without their field names,
        // separated by ", ", so messages A and B and one field error C give "A, B, C".
        return Stream.concat(errorCollection.getErrorMessages().stream(), errorCollection.getErrors().values().stream())
                .collect(Collectors.joining(", "));
    }
}
