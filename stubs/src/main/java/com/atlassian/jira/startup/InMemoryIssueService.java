// Stand-in for the Jira host: creates, reads, updates and clones the in-memory issues.
package com.atlassian.jira.startup;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Creates issues in the in-memory issue manager, each stored with the next free id and the next number of its
 * project (key {@code PROJECT-N}), in the first status of the constants manager.
 * Validation checks the project, the issue type (one of the project's), the summary, the priority, resolution and
 * fix versions named, the custom field values (through each field's type, for the fields that apply to the
 * project and issue type) and the user's project permissions (create, edit, browse). Creation needs input made by
 * {@link #newIssueInputParameters()}, which can be read back; an update reads description, assignee, reporter and
 * custom field values from any input, and the other fields from input of {@link #newIssueInputParameters()}.
 * A clone copies the issue's fields, custom field values and labels, with its sub-tasks and links when asked.
 * A transition moves a browsable issue along an action of the default workflow ({@link InMemoryWorkflowManager}) to
 * the status it leads to, with the resolution given.
 */
public class InMemoryIssueService implements IssueService {

    private final InMemoryIssueManager issueManager;
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final ConstantsManager constantsManager;
    private final CustomFieldManager customFieldManager;
    private final PermissionManager permissionManager;
    private final LabelManager labelManager;
    private final IssueLinkManager issueLinkManager;
    private final InMemoryWorkflowManager workflowManager;
    private long nextId = 10000;

    public InMemoryIssueService(InMemoryIssueManager issueManager, ProjectManager projectManager, IssueTypeManager issueTypeManager,
            ConstantsManager constantsManager, CustomFieldManager customFieldManager, PermissionManager permissionManager,
            LabelManager labelManager, IssueLinkManager issueLinkManager, InMemoryWorkflowManager workflowManager) {
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.constantsManager = constantsManager;
        this.customFieldManager = customFieldManager;
        this.permissionManager = permissionManager;
        this.labelManager = labelManager;
        this.issueLinkManager = issueLinkManager;
        this.workflowManager = workflowManager;
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        return visible(user, issueManager.getIssueObject(issueId));
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        return visible(user, issueManager.getIssueObject(issueKey));
    }

    @Override
    public IssueInputParameters newIssueInputParameters() {
        return new Input();
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (!(issueInputParameters instanceof Input)) {
            errors.addErrorMessage("The issue input was not made by newIssueInputParameters(): its project, issue type "
                    + "and summary cannot be read", ErrorCollection.Reason.VALIDATION_FAILED);
            return new CreateValidationResult(null, errors);
        }
        Input input = (Input) issueInputParameters;
        StoredIssue issue = new StoredIssue();
        Project project = projectManager.getProjectObj(input.projectId);
        if (project == null) {
            errors.addError("pid", "Specify a valid project ID", ErrorCollection.Reason.VALIDATION_FAILED);
        } else if (!permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, user)) {
            errors.addErrorMessage("You do not have permission to create issues in this project.", ErrorCollection.Reason.FORBIDDEN);
        }
        issue.projectId = input.projectId;
        issue.creatorId = user == null ? null : user.getKey();
        issue.reporterId = user == null ? null : user.getKey();
        if (input.issueTypeId == null) {
            errors.addError("issuetype", "Specify an issue type", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (input.summary == null || input.summary.trim().isEmpty()) {
            errors.addError("summary", "You must specify a summary of the issue.", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        apply(input, issue, project, errors);
        return new CreateValidationResult(issue, errors);
    }

    @Override
    public synchronized IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        if (!createValidationResult.isValid() || !(createValidationResult.getIssue() instanceof StoredIssue)) {
            return new IssueResult(null, invalidResult(createValidationResult));
        }
        StoredIssue issue = (StoredIssue) createValidationResult.getIssue();
        if (issue.id != null) {
            return new IssueResult(issue, new SimpleErrorCollection("The issue " + issue.key + " was already created",
                    ErrorCollection.Reason.CONFLICT));
        }
        Project project = projectManager.getProjectObj(issue.projectId);
        ErrorCollection errors = new SimpleErrorCollection();
        store(issue, project, errors);
        if (!errors.hasAnyErrors()) {
            // The host tells its listeners of the new issue, as its issue event manager does after a create.
            ComponentAccessor.getComponent(EventPublisher.class)
                    .publish(new IssueEvent(issue, new HashMap<>(), user, EventType.ISSUE_CREATED_ID));
        }
        return new IssueResult(errors.hasAnyErrors() ? null : issue, errors);
    }

    @Override
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters) {
        ErrorCollection errors = new SimpleErrorCollection();
        MutableIssue stored = issueManager.getIssueObject(issueId);
        if (!(stored instanceof StoredIssue)) {
            errors.addErrorMessage(stored == null ? "The issue no longer exists."
                    : "The issue " + stored.getKey() + " was not created by the issue service", ErrorCollection.Reason.NOT_FOUND);
            return new UpdateValidationResult(null, errors);
        }
        Project project = projectManager.getProjectObj(stored.getProjectId());
        if (!permissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, stored, user)) {
            errors.addErrorMessage("You do not have permission to edit issues in this project.", ErrorCollection.Reason.FORBIDDEN);
        }
        StoredIssue issue = new StoredIssue((StoredIssue) stored);
        if (issueInputParameters instanceof Input) {
            Input input = (Input) issueInputParameters;
            if (input.projectId != null && !input.projectId.equals(stored.getProjectId())) {
                errors.addError("pid", "An issue is moved to another project by a move, not an update",
                        ErrorCollection.Reason.VALIDATION_FAILED);
            }
            if (input.summary != null && input.summary.trim().isEmpty()) {
                errors.addError("summary", "You must specify a summary of the issue.", ErrorCollection.Reason.VALIDATION_FAILED);
            }
            apply(input, issue, project, errors);
        } else {
            applyReadable(issueInputParameters, issue, errors);
        }
        return new UpdateValidationResult(issue, errors);
    }

    @Override
    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
        return update(user, updateValidationResult, EventDispatchOption.ISSUE_UPDATED, true);
    }

    /**
     * sendMail has no effect in this stub; in Jira it decides whether notification mail goes out.
     */
    @Override
    public synchronized IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult,
            EventDispatchOption eventDispatchOption, boolean sendMail) {
        if (!updateValidationResult.isValid() || !(updateValidationResult.getIssue() instanceof StoredIssue)) {
            return new IssueResult(null, invalidResult(updateValidationResult));
        }
        StoredIssue issue = (StoredIssue) updateValidationResult.getIssue();
        issue.store();
        // The host tells its listeners of the change, as the dispatch option asks, after an update.
        ComponentAccessor.getComponent(EventPublisher.class)
                .publish(new IssueEvent(issue, new HashMap<>(), user, eventDispatchOption.getEventTypeId()));
        return new IssueResult(issue, new SimpleErrorCollection());
    }

    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
            IssueInputParameters issueInputParameters) {
        ErrorCollection errors = new SimpleErrorCollection();
        MutableIssue stored = issueManager.getIssueObject(issueId);
        if (!(stored instanceof StoredIssue)) {
            errors.addErrorMessage(stored == null ? "The issue no longer exists."
                    : "The issue " + stored.getKey() + " was not created by the issue service", ErrorCollection.Reason.NOT_FOUND);
            return new TransitionValidationResult(null, errors);
        }
        // Only browse permission is checked here; Jira checks the transition issues permission and
        // the workflow's conditions.
        if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, stored, user)) {
            errors.addErrorMessage("You do not have permission to transition issues in this project.", ErrorCollection.Reason.FORBIDDEN);
        }
        StoredIssue issue = new StoredIssue((StoredIssue) stored);
        String statusId = workflowManager.getNextStatusIdForAction(stored, actionId);
        if (statusId == null) {
            errors.addErrorMessage("The workflow action " + actionId + " is not available for " + stored.getKey(),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
        issue.statusId = statusId;
        if (statusId != null) {
            try {
                workflowManager.validate(stored, actionId);
            } catch (InvalidInputException refused) {
                for (Object error : refused.getGenericErrors()) {
                    errors.addErrorMessage(String.valueOf(error), ErrorCollection.Reason.VALIDATION_FAILED);
                }
                for (Object error : refused.getErrors().values()) {
                    errors.addErrorMessage(String.valueOf(error), ErrorCollection.Reason.VALIDATION_FAILED);
                }
            } catch (WorkflowException failed) {
                errors.addErrorMessage(String.valueOf(failed.getMessage()), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
        if (issueInputParameters instanceof Input && ((Input) issueInputParameters).resolutionId != null) {
            apply((Input) issueInputParameters, issue, projectManager.getProjectObj(stored.getProjectId()), errors);
        }
        return new TransitionValidationResult(issue, errors);
    }

    /**
     * Moves the issue to the status the validated action leads to (with the resolution given).
     */
    @Override
    public synchronized IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult) {
        if (!transitionResult.isValid() || !(transitionResult.getIssue() instanceof StoredIssue)) {
            return new IssueResult(transitionResult.getIssue(), invalidResult(transitionResult));
        }
        StoredIssue issue = (StoredIssue) transitionResult.getIssue();
        issue.store();
        return new IssueResult(issue, new SimpleErrorCollection());
    }

    /**
     * cloneAttachments is ignored in this stub; Jira copies the attachments when it is true.
     */
    @Override
    public CloneValidationResult validateClone(ApplicationUser user, MutableIssue originalIssue, String summary,
            boolean cloneAttachments, boolean cloneSubTasks, boolean cloneLinks, Map<Object, Object> customFieldsToClone) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (originalIssue == null || issueManager.getIssueObject(originalIssue.getId()) == null) {
            errors.addErrorMessage("The issue to clone no longer exists.", ErrorCollection.Reason.NOT_FOUND);
            return new CloneValidationResult(null, errors);
        }
        if (!permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, originalIssue, user)) {
            errors.addErrorMessage("You do not have permission to create issues in this project.", ErrorCollection.Reason.FORBIDDEN);
        }
        if (summary == null || summary.trim().isEmpty()) {
            errors.addError("summary", "You must specify a summary of the issue.", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        StoredIssue clone = copyOf(originalIssue, summary, user, customFieldsToClone);
        clone.cloneOf = originalIssue.getId();
        clone.cloneSubTasks = cloneSubTasks;
        clone.cloneLinks = cloneLinks;
        clone.cloneUser = user;
        return new CloneValidationResult(clone, errors);
    }

    @Override
    public synchronized IssueResult clone(ApplicationUser user, CloneValidationResult cloneValidationResult) {
        if (!cloneValidationResult.isValid() || !(cloneValidationResult.getIssue() instanceof StoredIssue)) {
            return new IssueResult(null, invalidResult(cloneValidationResult));
        }
        StoredIssue clone = (StoredIssue) cloneValidationResult.getIssue();
        ErrorCollection errors = new SimpleErrorCollection();
        Issue original = issueManager.getIssueObject(clone.cloneOf);
        if (original == null) {
            errors.addErrorMessage("The issue to clone no longer exists.", ErrorCollection.Reason.NOT_FOUND);
            return new IssueResult(null, errors);
        }
        store(clone, projectManager.getProjectObj(clone.projectId), errors);
        if (errors.hasAnyErrors()) {
            return new IssueResult(null, errors);
        }
        copyLabels(original, clone, user);
        if (clone.cloneSubTasks) {
            for (Issue subTask : original.getSubTaskObjects()) {
                StoredIssue subTaskClone = copyOf(subTask, subTask.getSummary(), user, Collections.emptyMap());
                subTaskClone.parentId = clone.id;
                store(subTaskClone, projectManager.getProjectObj(subTaskClone.projectId), errors);
                copyLabels(subTask, subTaskClone, user);
            }
        }
        if (clone.cloneLinks) {
            try {
                for (IssueLink link : issueLinkManager.getOutwardLinks(original.getId())) {
                    issueLinkManager.createIssueLink(clone.id, link.getDestinationId(), link.getLinkTypeId(), null, user);
                }
                for (IssueLink link : issueLinkManager.getInwardLinks(original.getId())) {
                    issueLinkManager.createIssueLink(link.getSourceId(), clone.id, link.getLinkTypeId(), null, user);
                }
            } catch (CreateException e) {
                errors.addErrorMessage("The links of " + original.getKey() + " could not be cloned: " + e.getMessage(),
                        ErrorCollection.Reason.SERVER_ERROR);
            }
        }
        return new IssueResult(clone, errors);
    }

    private IssueResult visible(ApplicationUser user, MutableIssue issue) {
        if (issue == null) {
            return new IssueResult(null, new SimpleErrorCollection("The issue no longer exists.", ErrorCollection.Reason.NOT_FOUND));
        }
        if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            return new IssueResult(null, new SimpleErrorCollection("You do not have the permission to see the specified issue.",
                    ErrorCollection.Reason.FORBIDDEN));
        }
        return new IssueResult(issue, new SimpleErrorCollection());
    }

    private static ErrorCollection invalidResult(IssueValidationResult result) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (result.getErrorCollection() != null) {
            errors.addErrorCollection(result.getErrorCollection());
        }
        if (!errors.hasAnyErrors()) {
            errors.addErrorMessage("The validation result holds no issue of this service", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return errors;
    }

    /** Stores a new issue with the next free id and the next number of its project, then its custom field values. */
    private void store(StoredIssue issue, Project project, ErrorCollection errors) {
        if (project == null) {
            errors.addError("pid", "The project of the issue no longer exists", ErrorCollection.Reason.VALIDATION_FAILED);
            return;
        }
        // The number is one above the highest in the project: with issues 1, 2 and 7 the next is
        // 8. Jira takes the next value of the project's own issue counter instead.
        long number = 0;
        for (Issue other : issueManager.<MutableIssue>getIssueObjects(issueManager.getIssueIdsForProject(project.getId()))) {
            number = Math.max(number, other.getNumber() == null ? 0 : other.getNumber());
        }
        while (issueManager.getIssueObject(nextId) != null) {
            nextId++;
        }
        issue.id = nextId++;
        issue.number = number + 1;
        issue.key = project.getKey() + "-" + issue.number;
        issue.created = new Timestamp(System.currentTimeMillis());
        if (issue.statusId == null) {
            issue.statusId = constantsManager.getStatuses().stream().map(Status::getId).findFirst().orElse(null);
        }
        issue.store();
    }

    private void copyLabels(Issue from, StoredIssue to, ApplicationUser user) {
        Set<String> labels = labelManager.getLabels(from.getId(), null).stream().map(Label::getLabel)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (!labels.isEmpty()) {
            labelManager.setLabels(user, to.id, null, labels, false, false);
        }
    }

    private StoredIssue copyOf(Issue original, String summary, ApplicationUser user, Map<Object, Object> customFieldsToClone) {
        StoredIssue copy = new StoredIssue();
        copy.projectId = original.getProjectId();
        copy.issueTypeId = original.getIssueTypeId();
        copy.summary = summary;
        copy.description = original.getDescription();
        copy.environment = original.getEnvironment();
        copy.assigneeId = original.getAssigneeId();
        copy.reporterId = original.getReporterId();
        copy.creatorId = user == null ? null : user.getKey();
        copy.priorityId = original.getPriority() == null ? null : original.getPriority().getId();
        copy.fixVersionIds.addAll(ids(original.getFixVersions()));
        copy.affectedVersionIds.addAll(ids(original.getAffectedVersions()));
        copy.dueDate = original.getDueDate();
        copy.originalEstimate = original.getOriginalEstimate();
        copy.estimate = original.getOriginalEstimate();
        copy.parentId = original.getParentId();
        Collection<CustomField> fields = customFieldsToClone.isEmpty()
                ? customFieldManager.getCustomFieldObjects(original)
                : customFieldsToClone.keySet().stream().filter(CustomField.class::isInstance).map(CustomField.class::cast)
                        .collect(Collectors.toList());
        for (CustomField field : fields) {
            Object value = field.getValue(original);
            if (value != null) {
                copy.setCustomFieldValue(field, value);
            }
        }
        return copy;
    }

    private static List<Long> ids(Collection<Version> versions) {
        return versions == null ? List.of() : versions.stream().map(Version::getId).collect(Collectors.toList());
    }

    /** Applies the fields of input made by this service to the issue, adding an error for each invalid one. */
    private void apply(Input input, StoredIssue issue, Project project, ErrorCollection errors) {
        if (input.issueTypeId != null) {
            IssueType type = issueTypeManager.getIssueType(input.issueTypeId);
            if (type == null || project != null && project.getIssueTypes().stream().noneMatch(t -> t.getId().equals(input.issueTypeId))) {
                errors.addError("issuetype", "The issue type selected is invalid.", ErrorCollection.Reason.VALIDATION_FAILED);
            }
            issue.issueTypeId = input.issueTypeId;
        }
        if (input.summary != null) {
            issue.summary = input.summary;
        }
        if (input.priorityId != null) {
            if (constant(constantsManager.getPriorities(), input.priorityId) == null) {
                errors.addError("priority", "The priority selected is invalid.", ErrorCollection.Reason.VALIDATION_FAILED);
            }
            issue.priorityId = input.priorityId;
        }
        if (input.resolutionId != null) {
            if (constant(constantsManager.getResolutions(), input.resolutionId) == null) {
                errors.addError("resolution", "The resolution selected is invalid.", ErrorCollection.Reason.VALIDATION_FAILED);
            }
            issue.setResolution(input.resolutionId);
        }
        if (input.fixVersionIds != null) {
            Set<Long> known = project == null ? Set.of()
                    : project.getVersions().stream().map(Version::getId).collect(Collectors.toSet());
            for (Long versionId : input.fixVersionIds) {
                if (!known.contains(versionId)) {
                    errors.addError("fixVersions", "Version with id '" + versionId + "' does not exist.",
                            ErrorCollection.Reason.VALIDATION_FAILED);
                }
            }
            issue.fixVersionIds.clear();
            issue.fixVersionIds.addAll(Arrays.asList(input.fixVersionIds));
        }
        applyReadable(input, issue, errors);
    }

    /** Applies description, assignee, reporter and custom field values, which every input can be asked for. */
    private void applyReadable(IssueInputParameters input, StoredIssue issue, ErrorCollection errors) {
        if (input.getDescription() != null) {
            issue.description = input.getDescription();
        }
        if (input.getAssigneeId() != null) {
            issue.assigneeId = userKey(input.getAssigneeId(), "assignee", errors);
        }
        if (input.getReporterId() != null) {
            issue.reporterId = userKey(input.getReporterId(), "reporter", errors);
        }
        for (CustomField field : customFieldManager.getCustomFieldObjects(issue.projectId, issue.issueTypeId)) {
            String[] values = input.getCustomFieldValue(field.getIdAsLong());
            if (values == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            CustomFieldType<Object, Object> type = field.getCustomFieldType();
            CustomFieldParams params = new Params(field, values);
            ErrorCollection fieldErrors = new SimpleErrorCollection();
            type.validateFromParams(params, fieldErrors, field.getRelevantConfig(issue));
            if (fieldErrors.hasAnyErrors()) {
                errors.addErrorCollection(fieldErrors);
                continue;
            }
            try {
                issue.setCustomFieldValue(field, type.getValueFromCustomFieldParams(params));
            } catch (FieldValidationException e) {
                errors.addError(field.getId(), e.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
    }

    private static String userKey(String nameOrKey, String field, ErrorCollection errors) {
        UserManager userManager = ComponentAccessor.getUserManager();
        ApplicationUser user = userManager == null ? null : userManager.getUserByName(nameOrKey);
        if (user == null && userManager != null) {
            user = userManager.getUserByKey(nameOrKey);
        }
        if (user == null) {
            errors.addError(field, "User '" + nameOrKey + "' does not exist.", ErrorCollection.Reason.VALIDATION_FAILED);
            return nameOrKey;
        }
        return user.getKey();
    }

    private static <T extends IssueConstant> T constant(Collection<T> constants, String id) {
        return id == null ? null : constants.stream().filter(c -> id.equals(c.getId())).findFirst().orElse(null);
    }

    /** Issue input that can be read back by this service. */
    private static final class Input extends IssueInputParametersImpl {

        private String summary;
        private Long projectId;
        private String issueTypeId;
        private String priorityId;
        private String resolutionId;
        private Long[] fixVersionIds;

        @Override
        public IssueInputParameters setSummary(String summary) {
            this.summary = summary;
            return super.setSummary(summary);
        }

        @Override
        public IssueInputParameters setProjectId(Long projectId) {
            this.projectId = projectId;
            return super.setProjectId(projectId);
        }

        @Override
        public IssueInputParameters setIssueTypeId(String issueTypeId) {
            this.issueTypeId = issueTypeId;
            return super.setIssueTypeId(issueTypeId);
        }

        @Override
        public IssueInputParameters setPriorityId(String priorityId) {
            this.priorityId = priorityId;
            return super.setPriorityId(priorityId);
        }

        @Override
        public IssueInputParameters setResolutionId(String resolutionId) {
            this.resolutionId = resolutionId;
            return super.setResolutionId(resolutionId);
        }

        @Override
        public IssueInputParameters setFixVersionIds(Long... fixVersionIds) {
            this.fixVersionIds = fixVersionIds;
            return super.setFixVersionIds(fixVersionIds);
        }
    }

    /** The values given for a custom field, all under the null key. */
    private static final class Params implements CustomFieldParams {

        private final CustomField field;
        private final List<String> values;

        Params(CustomField field, String[] values) {
            this.field = field;
            this.values = Arrays.stream(values).filter(Objects::nonNull).collect(Collectors.toList());
        }

        @Override
        public CustomField getCustomField() {
            return field;
        }

        @Override
        public boolean containsKey(String key) {
            return key == null && !values.isEmpty();
        }

        @Override
        public Collection getAllValues() {
            return new ArrayList<>(values);
        }

        @Override
        public Collection getValuesForKey(String key) {
            return key == null ? new ArrayList<>(values) : new ArrayList<>();
        }

        @Override
        public Collection getValuesForNullKey() {
            return new ArrayList<>(values);
        }

        @Override
        public Object getFirstValueForKey(String key) {
            return key == null ? getFirstValueForNullKey() : null;
        }

        @Override
        public Object getFirstValueForNullKey() {
            return values.isEmpty() ? null : values.get(0);
        }

        @Override
        public Map getKeysAndValues() {
            Map<String, List<String>> keysAndValues = new HashMap<>();
            if (!values.isEmpty()) {
                keysAndValues.put(null, new ArrayList<>(values));
            }
            return keysAndValues;
        }
    }

    /**
     * An issue of this service. Its fields change in memory; {@link #store()} writes it to the issue manager
     * (with the values set on its custom fields). The worklog manager sets its estimate and time spent.
     */
    /** A new issue that is not stored until the issue service creates it (the host's issue factory). */
    public MutableIssue getIssue() {
        return new StoredIssue();
    }

    public final class StoredIssue implements MutableIssue {

        private Long id;
        private String key;
        private Long number;
        private Long projectId;
        private String issueTypeId;
        private String summary;
        private String description;
        private String environment;
        private String assigneeId;
        private String reporterId;
        private String creatorId;
        private String priorityId;
        private String resolutionId;
        private String statusId;
        private final List<Long> fixVersionIds = new ArrayList<>();
        private final List<Long> affectedVersionIds = new ArrayList<>();
        private Timestamp dueDate;
        private Timestamp created;
        private Timestamp updated;
        private Timestamp resolutionDate;
        private Long originalEstimate;
        private Long estimate;
        private Long timeSpent;
        private Long parentId;
        private final Map<CustomField, Object> customFieldValues = new LinkedHashMap<>();
        private Long cloneOf;
        private boolean cloneSubTasks;
        private boolean cloneLinks;
        private ApplicationUser cloneUser;

        StoredIssue() {
        }

        StoredIssue(StoredIssue other) {
            id = other.id;
            key = other.key;
            number = other.number;
            projectId = other.projectId;
            issueTypeId = other.issueTypeId;
            summary = other.summary;
            description = other.description;
            environment = other.environment;
            assigneeId = other.assigneeId;
            reporterId = other.reporterId;
            creatorId = other.creatorId;
            priorityId = other.priorityId;
            resolutionId = other.resolutionId;
            statusId = other.statusId;
            fixVersionIds.addAll(other.fixVersionIds);
            affectedVersionIds.addAll(other.affectedVersionIds);
            dueDate = other.dueDate;
            created = other.created;
            updated = other.updated;
            resolutionDate = other.resolutionDate;
            originalEstimate = other.originalEstimate;
            estimate = other.estimate;
            timeSpent = other.timeSpent;
            parentId = other.parentId;
            customFieldValues.putAll(other.customFieldValues);
        }

        /** Sets the remaining estimate, in seconds. */
        public void setEstimate(Long estimate) {
            this.estimate = estimate;
        }

        /** Sets the time spent, in seconds. */
        public void setTimeSpent(Long timeSpent) {
            this.timeSpent = timeSpent;
        }

        void setResolution(String resolutionId) {
            if (!Objects.equals(this.resolutionId, resolutionId)) {
                resolutionDate = resolutionId == null ? null : new Timestamp(System.currentTimeMillis());
            }
            this.resolutionId = resolutionId;
        }

        @Override
        public void setAssignee(ApplicationUser assignee) {
            assigneeId = assignee == null ? null : assignee.getKey();
        }

        @Override
        public void setCustomFieldValue(CustomField customField, Object value) {
            customFieldValues.put(customField, value);
        }

        @Override
        public void setIssueType(IssueType issueType) {
            issueTypeId = issueType == null ? null : issueType.getId();
        }

        @Override
        public void setProjectId(Long projectId) {
            this.projectId = projectId;
        }

        @Override
        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public void setSummary(String summary) {
            this.summary = summary;
        }

        @Override
        public void store() {
            if (id == null) {
                throw new IllegalStateException("The issue is created through the issue service before it is stored");
            }
            MutableIssue old = issueManager.getIssueObject(id);
            updated = new Timestamp(System.currentTimeMillis());
            issueManager.storeIssue(this);
            for (Map.Entry<CustomField, Object> value : customFieldValues.entrySet()) {
                Object oldValue = old == null ? null : value.getKey().getValue(old);
                value.getKey().updateValue(null, this, new ModifiedValue<>(oldValue, value.getValue()), null);
            }
            customFieldValues.clear();
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public GenericValue getProject() {
            Project project = getProjectObject();
            if (project == null) {
                return null;
            }
            Map<String, Object> fields = new HashMap<>();
            fields.put("id", project.getId());
            fields.put("key", project.getKey());
            fields.put("name", project.getName());
            fields.put("lead", project.getLeadUserName());
            return new GenericValue("Project", fields);
        }

        @Override
        public Project getProjectObject() {
            return projectManager.getProjectObj(projectId);
        }

        @Override
        public Long getProjectId() {
            return projectId;
        }

        @Override
        public IssueType getIssueType() {
            return issueTypeId == null ? null : issueTypeManager.getIssueType(issueTypeId);
        }

        @Override
        public IssueType getIssueTypeObject() {
            return getIssueType();
        }

        @Override
        public String getIssueTypeId() {
            return issueTypeId;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public ApplicationUser getAssigneeUser() {
            return user(assigneeId);
        }

        @Override
        public ApplicationUser getAssignee() {
            return user(assigneeId);
        }

        @Override
        public String getAssigneeId() {
            return assigneeId;
        }

        /**
         * Always empty in this stub; Jira returns the components set on the issue.
         */
        @Override
        public Collection<ProjectComponent> getComponents() {
            return new ArrayList<>();
        }

        @Override
        public ApplicationUser getReporterUser() {
            return user(reporterId);
        }

        @Override
        public ApplicationUser getReporter() {
            return user(reporterId);
        }

        @Override
        public String getReporterId() {
            return reporterId;
        }

        @Override
        public ApplicationUser getCreator() {
            return user(creatorId);
        }

        @Override
        public String getCreatorId() {
            return creatorId;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getEnvironment() {
            return environment;
        }

        @Override
        public Collection<Version> getAffectedVersions() {
            return versions(affectedVersionIds);
        }

        @Override
        public Collection<Version> getFixVersions() {
            return versions(fixVersionIds);
        }

        @Override
        public Timestamp getDueDate() {
            return dueDate;
        }

        /**
         * No issue has a security level in this stub, so this and getSecurityLevelId always answer
         * null; in Jira an issue can carry one.
         */
        @Override
        public GenericValue getSecurityLevel() {
            return null;
        }

        @Override
        public Long getSecurityLevelId() {
            return null;
        }

        @Override
        public Priority getPriority() {
            return constant(constantsManager.getPriorities(), priorityId);
        }

        @Override
        public String getResolutionId() {
            return resolutionId;
        }

        @Override
        public Resolution getResolution() {
            return constant(constantsManager.getResolutions(), resolutionId);
        }

        @Override
        public String getKey() {
            return key;
        }

        /**
         * This stub answers from the project only, so archiveIssue leaves this false; Jira answers
         * whether the issue itself is archived.
         */
        @Override
        public boolean isArchived() {
            Project project = getProjectObject();
            return project != null && project.isArchived();
        }

        @Override
        public Long getNumber() {
            return number;
        }

        /**
         * Votes and watches are always 0 here, unlike Jira, which counts them for each issue.
         */
        @Override
        public Long getVotes() {
            return 0L;
        }

        @Override
        public Long getWatches() {
            return 0L;
        }

        @Override
        public Timestamp getCreated() {
            return created;
        }

        @Override
        public Timestamp getUpdated() {
            return updated;
        }

        @Override
        public Timestamp getResolutionDate() {
            return resolutionDate;
        }

        /**
         * Always null here; Jira gives the id of the issue's workflow entry.
         */
        @Override
        public Long getWorkflowId() {
            return null;
        }

        @Override
        public Object getCustomFieldValue(CustomField customField) {
            if (customFieldValues.containsKey(customField)) {
                return customFieldValues.get(customField);
            }
            return id == null ? null : customField.getValue(this);
        }

        @Override
        public Status getStatus() {
            return constant(constantsManager.getStatuses(), statusId);
        }

        @Override
        public String getStatusId() {
            return statusId;
        }

        @Override
        public Status getStatusObject() {
            return getStatus();
        }

        @Override
        public Long getOriginalEstimate() {
            return originalEstimate;
        }

        @Override
        public Long getEstimate() {
            return estimate;
        }

        @Override
        public Long getTimeSpent() {
            return timeSpent;
        }

        @Override
        public Object getExternalFieldValue(String fieldName) {
            return null;
        }

        @Override
        public boolean isSubTask() {
            return parentId != null;
        }

        @Override
        public Long getParentId() {
            return parentId;
        }

        @Override
        public boolean isCreated() {
            return id != null;
        }

        @Override
        public Issue getParentObject() {
            return parentId == null ? null : issueManager.getIssueObject(parentId);
        }

        @Override
        public Collection<Issue> getSubTaskObjects() {
            if (id == null) {
                return new ArrayList<>();
            }
            return issueManager.<Issue>getIssueObjects(issueManager.getIssueIdsForProject(projectId)).stream()
                    .filter(i -> id.equals(i.getParentId())).collect(Collectors.toList());
        }

        /**
         * Always true in this stub; Jira decides from the issue's workflow step.
         */
        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public IssueRenderContext getIssueRenderContext() {
            return new IssueRenderContext(this);
        }

        /**
         * Always empty in this stub; Jira returns the issue's attachments.
         */
        @Override
        public Collection<Attachment> getAttachments() {
            return new ArrayList<>();
        }

        @Override
        public Set<Label> getLabels() {
            return id == null ? new LinkedHashSet<>() : labelManager.getLabels(id, null);
        }

        @Override
        public String getString(String name) {
            return getGenericValue().getString(name);
        }

        @Override
        public Timestamp getTimestamp(String name) {
            Object value = getGenericValue().get(name);
            return value instanceof Timestamp ? (Timestamp) value : null;
        }

        @Override
        public Long getLong(String name) {
            return getGenericValue().getLong(name);
        }

        @Override
        public GenericValue getGenericValue() {
            Map<String, Object> fields = new HashMap<>();
            fields.put("id", id);
            fields.put("key", key);
            fields.put("number", number);
            fields.put("project", projectId);
            fields.put("type", issueTypeId);
            fields.put("summary", summary);
            fields.put("description", description);
            fields.put("environment", environment);
            fields.put("assignee", assigneeId);
            fields.put("reporter", reporterId);
            fields.put("creator", creatorId);
            fields.put("priority", priorityId);
            fields.put("resolution", resolutionId);
            fields.put("status", statusId);
            fields.put("created", created);
            fields.put("updated", updated);
            fields.put("resolutiondate", resolutionDate);
            fields.put("duedate", dueDate);
            fields.put("timeoriginalestimate", originalEstimate);
            fields.put("timeestimate", estimate);
            fields.put("timespent", timeSpent);
            fields.put("votes", getVotes());
            fields.put("watches", getWatches());
            return new GenericValue("Issue", fields);
        }

        private ApplicationUser user(String userKey) {
            UserManager userManager = ComponentAccessor.getUserManager();
            return userKey == null || userManager == null ? null : userManager.getUserByKey(userKey);
        }

        private Collection<Version> versions(List<Long> versionIds) {
            Project project = getProjectObject();
            if (project == null || versionIds.isEmpty()) {
                return new ArrayList<>();
            }
            return project.getVersions().stream().filter(v -> versionIds.contains(v.getId())).collect(Collectors.toList());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Issue && id != null && id.equals(((Issue) o).getId());
        }

        @Override
        public int hashCode() {
            return id == null ? System.identityHashCode(this) : id.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
