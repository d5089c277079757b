/*
 * Collects image attachments relevant to an issue into one list and stores it as a JSON string
 * under the field's name. It starts from the pre-supplied issue attachments, or loads the issue's
 * images through AttachmentHelper when none are given, then appends images taken from the step
 * attachments. For a test execution or sub-task test execution, it adds images of the tests run in
 * that execution. For a test plan, it adds images of linked tests when the plan is dynamic, and
 * images of tests run in executions linked to the plan. The three constructors differ only in
 * which of the two lists they set; a list that is not passed defaults to an empty list.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.AttachmentHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This @link{SimpleFieldMapper} maps Jira Images field.
 *
 */
public class ImagesMapper extends SimpleFieldMapper implements FieldMapper {

    /**
     * Shared across all instances; any java.util.Date values inside the attachment DTOs are
     * written using this pattern.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();

    /**
     * Attachments whose image entries are appended to the result. A constructor must not be given
     * null here, because getMapping calls isEmpty on it without a null check.
     */
    private List<AttachmentBean> stepAttachments;
    /**
     * Pre-fetched issue attachments. When this is null or empty, getMapping loads the images from
     * the issue instead.
     */
    private final List<AttachmentDto> issueAttachments;

    public ImagesMapper(final Issue issue, final MappingField mappingField, final MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
        this.stepAttachments = Collections.emptyList();
        this.issueAttachments = Collections.emptyList();
    }

    public ImagesMapper(final Issue issue,
                        final MappingField mappingField,
                        final MappingManagerService mappingManagerService,
                        final List<AttachmentBean> stepAttachments) {
        super(issue, mappingField, mappingManagerService);
        this.stepAttachments = stepAttachments;
        this.issueAttachments = Collections.emptyList();
    }

    public ImagesMapper(final Issue issue,
                        final MappingField mappingField,
                        final MappingManagerService mappingManagerService,
                        final List<AttachmentBean> stepAttachments,
                        final List<AttachmentDto> issueAttachments) {
        super(issue, mappingField, mappingManagerService);
        this.stepAttachments = stepAttachments;
        this.issueAttachments = issueAttachments;
    }

    @Override
    public Map<String, Object> getMapping() {
        final List<AttachmentDto> images;

        // A null or empty pre-supplied list both fall back to loading images directly from the
        // issue.
        if (Objects.isNull(issueAttachments) || issueAttachments.isEmpty()) {
            images = AttachmentHelper.getImages(this.issue, this.mappingManagerService);
        } else {
            images = issueAttachments;
        }

        if (!stepAttachments.isEmpty()) {
            images.addAll(getImages(stepAttachments));
        }

        // An execution scans its own id as the single execution whose test runs contribute
        // test-issue images.
        if (this.mappingManagerService.getRavenIssueTypeService().isTestExecution(this.issue) ||
                this.mappingManagerService.getRavenIssueTypeService().isSubTaskTestExecution(this.issue)) {
            addImagesFromTestExecutions(Collections.singletonList(this.issue.getId()), images);
        }

        if (this.mappingManagerService.getRavenIssueTypeService().isTestPlan(this.issue)) {
            List<Issue> linkedTestIssues = new ArrayList<>();

            // The dynamic-plan service is looked up from OSGi on each call rather than held by the
            // service bundle.
            DynamicTestPlanService ds = ComponentAccessor.getOSGiComponentInstanceOfType(DynamicTestPlanService.class);
            boolean isDynamic = ds.isDynamicTestPlan(this.issue.getId());

            // Only dynamic plans contribute outward-linked, unarchived test issues. For other
            // plans the list stays empty and the forEach below does nothing.
            if (isDynamic) {
                linkedTestIssues = this.mappingManagerService.getRavenIssueLinkManager()
                    .getOutwardLinkedUnarchivedIssues(this.issue, RavenIssueLinkType.TESTPLAN_TEST);
            }

            linkedTestIssues.forEach(testIssue -> images.addAll(AttachmentHelper.getImages(testIssue, this.mappingManagerService)));

            // Ids of unarchived executions that link inward to this plan through the
            // TESTEXECUTION_TESTPLAN link type; their test runs supply more images.
            final List<Long> linkedExecutions = this.mappingManagerService.getRavenIssueLinkManager()
                    .getInwardLinkedUnarchivedIssues(this.issue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN)
                    .stream()
                    .map(Issue::getId)
                    .collect(Collectors.toList());
            
            addImagesFromTestExecutions(linkedExecutions, images);
        }

        // The value is the Gson JSON text of the whole list, not the list itself.
        return Collections.singletonMap(field.getFieldName(), GSON.toJson(images));
    }

    /**
     * Finds non-archived test runs for the given execution ids, with null as the second filter
     * argument. It loads each run's test issue through the issue manager and appends that issue's
     * images. Nothing removes duplicates, so a test that appears in several runs adds its images
     * once per run.
     */
    private void addImagesFromTestExecutions(List<Long> linkedExecutions, List<AttachmentDto> images) {
        this.mappingManagerService.getTestRunRepository()
            .findByTestExecutionIds(linkedExecutions, null, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY)
            .stream()
            .map(TestRun::getTestIssueId)
            .map(testIssueId -> this.mappingManagerService.getIssueManager().getIssueObject(testIssueId))
            .collect(Collectors.toList())
            .forEach(testIssue -> images.addAll(AttachmentHelper.getImages(testIssue, this.mappingManagerService)));
    }

    /**
     * Keeps only step attachments whose MIME type starts with "image" and converts each to an
     * AttachmentDto using its file path, the logged-in user and the i18n helper factory.
     */
    private List<AttachmentDto> getImages(final List<AttachmentBean> stepAttachments) {
        return stepAttachments.stream()
                .filter(attachmentBean -> attachmentBean.getMIMEType().startsWith("image"))
                .map(attachmentBean -> AttachmentHelper.mapGenericAttachmentBean(
                        attachmentBean,
                        attachmentBean.getFilePath(),
                        mappingManagerService.getJiraAuthenticationContext().getLoggedInUser(),
                        mappingManagerService.getI18nHelperBeanFactory()))
                .collect(Collectors.toList());
    }
}
