/*
 * Imports one test read from HP QC/ALM as a Jira Test issue. It creates the issue as the given
 * user, optionally adds a label, turns each design step into a step with action and
 * expected-result values, and attaches the files from the test and its steps. Problems after the
 * issue exists are gathered as messages in the returned ImportResponse and do not stop the import.
 * createTestIssueInFolder then moves the new issue into its mapped test repository folder,
 * reporting problems through ProgressState instead.
 */
package com.soldara.raven.hpqcimport.mapper;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.PathTraversalException;
import com.atlassian.jira.web.util.AttachmentException;
import com.google.common.collect.Lists;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.hpqcimport.connector.ImportResponse;
import com.soldara.raven.hpqcimport.model.HPQCAttachment;
import com.soldara.raven.hpqcimport.model.HPQCDesignStep;
import com.soldara.raven.hpqcimport.model.HPQCTestObject;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only injected collaborators and keeps no per-import state, so one instance can serve many
 * tests; the user for each call is passed in and set on the shared authentication context.
 */
public class QCTestMappingImpl implements QCTestMapping {
    private static final Logger LOG = LoggerFactory.getLogger(QCTestMappingImpl.class);

    private final RavenFieldService ravenFieldService;
    private final IssueService issueService;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final TestStepRepository testStepRepository;
    private final RavenAttachmentService ravenAttachmentService;
    private final RavenTemporaryAttachmentsMonitorLocator locator;
    private final LabelService labelService;
    private final TestRepositoryManager testRepositoryManager;
    private final RavenFieldManager ravenFieldManager;
    private final JiraAuthenticationContext authenticationContext;
    private final TestRepositoryPermissionService testRepositoryPermissionService;
    private final TestVersionManager testVersionManager;

    public QCTestMappingImpl(RavenFieldService ravenFieldService, IssueService issueService,
                             RavenIssueTypeService ravenIssueTypeService, TestStepRepository testStepRepository,
                             RavenAttachmentService ravenAttachmentService,
                             RavenTemporaryAttachmentsMonitorLocator locator,
                             LabelService labelService, TestRepositoryManager testRepositoryManager,
                             RavenFieldManager ravenFieldManager, JiraAuthenticationContext authenticationContext,
                             TestRepositoryPermissionService testRepositoryPermissionService,
                             TestVersionManager testVersionManager) {
        this.ravenFieldService = ravenFieldService;
        this.issueService = issueService;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.testStepRepository = testStepRepository;
        this.ravenAttachmentService = ravenAttachmentService;
        this.locator = locator;
        this.labelService = labelService;
        this.testRepositoryManager = testRepositoryManager;
        this.ravenFieldManager = ravenFieldManager;
        this.authenticationContext = authenticationContext;
        this.testRepositoryPermissionService = testRepositoryPermissionService;
        this.testVersionManager = testVersionManager;
    }

    /**
     * The folder move only runs when an issue was actually created, and a failed move is reported
     * to progressState, not added to the returned response.
     */
    @Override
    public ImportResponse<Issue> createTestIssueInFolder(HPQCTestObject test, Project project, String defectNativeField,
            Map<Long, Integer> qcFoldersToOrigins, ApplicationUser user, ProgressState progressState) {
        ImportResponse<Issue> importResponse = createTestIssue(test, project, defectNativeField, user);

        // An empty object list means validation failed and the response holds only the error
        // message, so there is no issue to move.
        if (CollectionUtils.isEmpty(importResponse.getObjects())) {
            return importResponse;
        }

        moveToFolder(test, importResponse.getObjects().get(0), qcFoldersToOrigins, user, progressState);

        return importResponse;
    }

    @Override
    public ImportResponse<Issue> createTestIssue(HPQCTestObject test, Project project, String defectNativeField, ApplicationUser user) {
        IssueInputParameters issueInput = issueService.newIssueInputParameters();
        issueInput.setSummary(test.getName());
        issueInput.setDescription(test.getDescription());
        issueInput.setProjectId(project.getId());
        // Every imported test gets the Raven TEST issue type, whatever the source test's kind.
        issueInput.setIssueTypeId(ravenIssueTypeService.getIssueType(RavenIssueType.TEST).getId());

        issueInput.setReporterId(user.getName());
        // The authenticated user is set before validation and creation and cleared on both return
        // paths, so the step and attachment work below runs while this user is still logged in.
        authenticationContext.setLoggedInUser(user);

        IssueService.CreateValidationResult result = issueService.validateCreate(user, issueInput);

        if (result.getErrorCollection().hasAnyErrors()) {
            // All validation errors are joined with "; ", e.g. two field errors become "Failed to
            // create ... with id 42: a; b".
            String message = "Failed to create JIRA Issue to import HP QC/ALM Test with id "
                             + test.getId() + ": " + String.join("; ", result.getErrorCollection().getErrors().values());
            LOG.error(message);
            authenticationContext.setLoggedInUser(null);
            return new ImportResponse<>(Lists.newArrayList(message), Collections.emptyList());
        }
        Issue issue = issueService.create(user, result).getIssue();
        List<String> errors = new ArrayList<>();

        // The defect field value is applied as a single label; a blank or null value skips
        // labelling entirely.
        if (!StringUtils.isBlank(defectNativeField)) {
            LabelService.AddLabelValidationResult addLabelResult =
                    labelService.validateAddLabel(user, issue.getId(), defectNativeField);

            if (addLabelResult.isValid()) {
                labelService.addLabel(user, addLabelResult, false);
            } else {
                String message = "Failed to add label to JIRA Issue with key " + issue.getKey();
                errors.add(message);
                LOG.error(message);
            }
        }

        // Steps are created before the test-level attachments, and the failures of both are
        // appended to the same list.
        errors.addAll(createTestSteps(test, issue));
        errors.addAll(addTestAttachments(test, issue));

        LOG.info("Successfully imported HP QC/ALM Test with id {} into JIRA Issue with key {}.", test.getId(), issue.getKey());

        authenticationContext.setLoggedInUser(null);
        // A non-empty errors list here still comes with the created issue, so callers see partial
        // success.
        return new ImportResponse<>(Collections.singletonList(issue), Collections.emptyList(), errors);
    }

    private void moveToFolder(HPQCTestObject test, Issue issue, Map<Long, Integer> qcFoldersToOrigins,
            ApplicationUser user, ProgressState progressState) {
        // The map is keyed by the QC parent folder id and gives the destination folder; a test
        // whose parent is not mapped stays where it was created and only a warning is recorded.
        Integer destinationFolder = qcFoldersToOrigins.get(test.getParentId());
        if (destinationFolder == null) {
            String warning = "Test has folder ID " + test.getParentId() + " but there is no such folder";
            LOG.warn(warning);
            progressState.addWarningStatistic(warning);
            return;
        }

        // Permission is checked per project of the new issue before any move is attempted.
        if (!testRepositoryPermissionService.canMoveIssuesAs(issue.getProjectObject(), user)) {
            String errorMsg = "Error moving test " + issue.getId() + " to folder " + destinationFolder +
                    ". User has no permission to move issues on the test repository of: " + issue.getProjectId();
            progressState.addErrorStatistic(errorMsg);
            LOG.error(errorMsg);
            return;
        }

        OperationResult result =
                testRepositoryManager.moveTestsToFolder(Collections.singletonList(issue.getId()), destinationFolder.longValue(), user);
        if (result.failed()) {
            progressState.addErrorStatistic("Error moving test " + issue.getId() + " to folder " + destinationFolder + ". "
                    + result.getMessage());
            LOG.error("Error moving test {} to folder {}. {}", issue.getId(), destinationFolder, result.getMessage());
        }
    }

    /**
     * Returns one message per step whose creation or attachment import failed; an empty list means
     * every step succeeded.
     */
    private List<String> createTestSteps(HPQCTestObject test, Issue issue) {
        if (test.getSteps().isEmpty()) {
            return Collections.emptyList();
        }
        // Steps are ordered by their QC order number before renumbering; the stream sort is
        // stable, so steps with equal numbers keep their input order.
        List<HPQCDesignStep> steps = test.getSteps()
                .stream()
                .sorted(Comparator.comparing(HPQCDesignStep::getStepOrderNumber))
                .collect(Collectors.toList());
        steps = fixInvalidStepRanks(steps);

        final Project project = issue.getProjectObject();
        // The current test version is read once and shared by every step of this issue.
        final int testVersion = testVersionManager.getCurrentTestVersion(issue.getId());

        // Each step is saved independently; a failing step does not stop the ones after it.
        return steps.stream()
                .map(testStep -> createStep(testStep, issue, project, testVersion))
                .filter(OperationResult::failed)
                .map(OperationResult::getMessage)
                .collect(Collectors.toList());
    }

    // Renumbers the already sorted steps with consecutive ranks starting at 1
    private List<HPQCDesignStep> fixInvalidStepRanks(List<HPQCDesignStep> steps) {
        if (CollectionUtils.isEmpty(steps)) {
            return Collections.emptyList();
        }
        List<HPQCDesignStep> fixedSteps = Lists.newArrayListWithExpectedSize(steps.size());
        int nextStepRank = 1;
        // For example source order numbers 3, 7, 7 become ranks 1, 2, 3, so gaps and duplicates in
        // QC numbering disappear.
        for (HPQCDesignStep step : steps) {
            HPQCDesignStep newStep = new HPQCDesignStep(
                    step.getId(), step.getTestId(), nextStepRank++,
                    step.getName(), step.getDescription(), step.getExpectedResult(),
                    step.getAttachments(), step.getCalledTestId()
            );
            fixedSteps.add(newStep);
        }

        // A new step object is built for each entry because the ranks are stored through the
        // constructor rather than changed on the source steps.
        return Collections.unmodifiableList(fixedSteps);
    }

    private OperationResult<String> createStep(HPQCDesignStep testStep, Issue issue, Project project, int testVersion) {
        // The rank stored for the step is the renumbered order from fixInvalidStepRanks, not the
        // raw QC number.
        FieldValuesBean stepFieldsValueBean = FieldValuesBean.builder().withRank(testStep.getStepOrderNumber())
                .withParentEntityId(issue.getId())
                .withFields(getFields(testStep, project))
                .withTestVersion(testVersion)
                .build();

        // Saving the field values yields the step id, which is loaded as a TestStep so its
        // attachments can be linked to it; a failed save skips loading and attachments and its
        // message is passed on.
        return ravenFieldService.saveFieldValues(stepFieldsValueBean, issue)
                .map(testStepRepository::getStep)
                .flatMap(step -> addTestStepsAttachments(testStep, issue, step));
    }

    private String getActionValueFromHpqcStep(HPQCDesignStep testStep) {
        // The QC step name and description are merged into the single action value, separated by a
        // "----" line; a null part appears as the text "null".
        return testStep.getName() + "\n----\n" + testStep.getDescription();
    }

    private List<CustomFieldValueBean> getFields(HPQCDesignStep testStep, Project project) {
        // Both native fields are looked up per project, so each step carries the project's STEP
        // and RESULT field definitions.
        CustomFieldBean stepCustomField = ravenFieldManager.findNativeFieldBean(NativeField.STEP, project);
        NativeCustomFieldValueBean stepValueFromHpqcStep = getNativeCustomFieldValueBean(getActionValueFromHpqcStep(testStep), stepCustomField);

        CustomFieldBean expectedResultCustomField = ravenFieldManager.findNativeFieldBean(NativeField.RESULT, project);
        NativeCustomFieldValueBean expectedResultFromHpqcStep = getNativeCustomFieldValueBean(testStep.getExpectedResult(), expectedResultCustomField);

        return Stream.of(stepValueFromHpqcStep, expectedResultFromHpqcStep).collect(Collectors.toList());
    }

    private NativeCustomFieldValueBean getNativeCustomFieldValueBean(String value, CustomFieldBean customField) {
        // The same text is passed as both arguments of the WikiFieldBean.
        return new NativeCustomFieldValueBean(-1, customField, new WikiFieldBean(value, value));
    }

    /**
     * Returns success with an empty string when every attachment was stored, otherwise a failure
     * carrying one message per attachment that could not be created.
     */
    private OperationResult<String> addTestStepsAttachments(HPQCDesignStep testStep, Issue issue, TestStep step) {
        List<String> issues = new ArrayList<>();

        if (testStep.getAttachments().isEmpty()) {
            return OperationResult.success("");
        }
        for (HPQCAttachment stepAttachment : testStep.getAttachments()) {
            String name = stepAttachment.getName();
            stepAttachment.getFileSize();

            // Step attachments are always stored with a generic binary content type, whatever the
            // file really is.
            String contentType = "application/octet-stream";

            Pair<InputStream, List<String>> result = copyDesignStepAttachments(stepAttachment);

            // Only attachments whose content was read without problems are created; copy failures
            // are logged in copyDesignStepAttachments but not added to the messages returned here.
            if (result.getRight().size() == 0) {
                // Linking by the saved step's id and the TEST_STEP entity type attaches the file
                // to the step rather than to the issue itself.
                int testStepId = step.getID();
                AttachmentEntityType entityType = AttachmentEntityType.TEST_STEP;

                try {
                    ravenAttachmentService.createAttachment(result.getLeft(), name, contentType,
                            UserUtil.getLoggedInUser(), issue, testStepId, entityType, new Date());
                } catch (AttachmentException ex) {
                    LOG.error("Failed to import Design-Step Attachment {} to JIRA Issue Step {} from HP QC/ALM test with Id {}.",
                            stepAttachment.getName(), testStep.getStepOrderNumber(), testStep.getTestId(), ex);
                    issues.add("Failed to import Design-Step Attachment " + stepAttachment.getName()
                            + "from HP QC/ALM test with id " + testStep.getTestId() + ".");
                }
            }
        }

        if (CollectionUtils.isEmpty(issues)) {
            return OperationResult.success("");
        } else {
            return OperationResult.fail(issues);
        }
    }

    private Pair<InputStream, List<String>> copyDesignStepAttachments(HPQCAttachment stepAttachment) {
        List<String> issues = new ArrayList<>();

        // The whole attachment content is read into memory as a byte array, and the stream over
        // that array is what the caller stores.
        try (InputStream stream = new ByteArrayInputStream(stepAttachment.getContent().toByteArray())) {
            return Pair.of(stream, issues);
        } catch (IOException e) {
            LOG.error("Failed to copy {} HP QC/ALM Attachment content.", stepAttachment.getName(), e);
            issues.add("Failed to copy " + stepAttachment.getName() + " HP QC/ALM Attachment content.");
        } finally {
            // The source content is closed whether or not the copy worked, so each
            // HPQCAttachment's content can be consumed only once.
            IOUtils.closeQuietly(stepAttachment.getContent());
        }

        // Reached only after an IOException; the null stream comes with a non-empty message list,
        // which the caller checks before using the stream.
        return Pair.of(null, issues);
    }

    /**
     * Test-level attachments go through a uniquely named temporary file and Jira's own attachment
     * manager, unlike step attachments, which are passed as streams to the Raven attachment
     * service.
     */
    private List<String> addTestAttachments(HPQCTestObject test, Issue issue) {
        if (test.getAttachments().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> issues = new ArrayList<>();

        for (HPQCAttachment attachment : test.getAttachments()) {
            try {
                String name = attachment.getName();
                String contentType = "application/octet-stream";

                // A unique file name is requested per attachment so that attachments sharing a
                // name do not overwrite each other on disk.
                RavenAttachmentUtils.UniqueFile temporaryFile = RavenAttachmentUtils.createUniqueFile(name);

                List<String> result = copyTestAttachments(attachment, temporaryFile);

                // Copy failures are added to the returned messages as well, unlike the step
                // attachment path.
                issues.addAll(result);

                if (result.isEmpty()) {
                    CreateAttachmentParamsBean params = new CreateAttachmentParamsBean.Builder(temporaryFile.getFile(),
                            name, contentType, UserUtil.getLoggedInUser(), issue).build();

                    ComponentAccessor.getAttachmentManager().createAttachment(params);
                }

            } catch (AttachmentException | IOException | PathTraversalException e) {
                String message = "Failed to import Test Attachment " + attachment.getName()
                                 + " from HQ QC/ALM test with Id " + test.getId() + ".";
                LOG.error(message, e);
                issues.add(message);
            }

        }

        return issues;
    }

    /**
     * An empty list means the whole content was written to the temporary file; otherwise it holds
     * one message describing the failed copy.
     */
    private ArrayList<String> copyTestAttachments(HPQCAttachment attachment, RavenAttachmentUtils.UniqueFile temporaryFile) {
        ArrayList<String> issues;

        try (InputStream stream = new ByteArrayInputStream(attachment.getContent().toByteArray());
             FileOutputStream outputStream = new FileOutputStream(temporaryFile.getFile())) {
            IOUtils.copy(stream, outputStream);
            return new ArrayList<>();
        } catch (Exception e) {
            issues = new ArrayList<>();
            String message = "Failed to copy " + attachment.getName() + " HP QC/ALM Attachment content.";
            LOG.error(message, e);
            issues.add(message);
        } finally {
            // As with step attachments, the source content is closed in every case, so it cannot
            // be read again after this call.
            IOUtils.closeQuietly(attachment.getContent());
        }

        return issues;
    }
}
