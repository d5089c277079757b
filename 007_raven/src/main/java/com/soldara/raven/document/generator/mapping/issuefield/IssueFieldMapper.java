/*
 * Turns a set of template fields into one flat name-to-value map for a single Jira issue.
 * getMapping walks the inherited field set and resolves each field's processing name to an
 * IssueFieldEnum constant. It then hands the field to the mapper class chosen for that constant,
 * along with the issue and the shared MappingManagerService. Each sub-mapper's own map is streamed
 * as entries, and the entries from every field are merged into one result. Fields whose name
 * matches no constant, or whose constant has no case, contribute nothing. The context parameters
 * given at construction reach only the activity-entry mappers.
 */
package com.soldara.raven.document.generator.mapping.issuefield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.complex.EpicIssueMapper;
import com.soldara.raven.document.generator.mapping.issuefield.complex.IssueTypeMapper;
import com.soldara.raven.document.generator.mapping.issuefield.complex.ParentIssueMapper;
import com.soldara.raven.document.generator.mapping.issuefield.complex.ProjectMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.ActivityEntriesMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.CommentsMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.HistoryEntriesMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.LinksMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.ProjectVersionsMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.StatusTransitionsMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.WorklogsMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ActivityEntriesCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.AffectedVersionsListMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.AffectedVersionsMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.AggregateMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.AssigneeMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.AttachmentsCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.BelongsToEpicMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.CommentsCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ComponentsCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.CurrentDateMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.DateMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.DevToolsMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.EnvironmentMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.EstimatedTimeMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.FixVersionsMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.HistoryCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ImagesCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.IssueUrlMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.LabelsCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.LinksCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.OriginalEstimateMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.PriorityMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ProjectsVersionsCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.RemainingEstimateMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ReporterMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ResolutionMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.SecurityLevelMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.SprintMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.StatusMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.SubTasksCountMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.TimeSpentMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.UserMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.WatcherMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.WatchesMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.WorklogsCountMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Dispatches to per-field mappers and builds no value itself except the project key; it relies on
 * the issue, fields and mapping service held by MultiFieldMapper.
 */
public class IssueFieldMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Extra parameters from the caller, forwarded unchanged. Only the ACTIVITY_ENTRIES and
     * ACTIVITY_ENTRIES_COUNT branches use them, so every other mapper runs without them.
     */
    final Map<String, Object> contextParameters;

    /**
     * The issue, field set and service go to the parent, which keeps them; getMapping reads them
     * from there.
     */
    public IssueFieldMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService, Map<String, Object> contextParameters) {
        super(issue, fields, mappingManagerService);
        this.contextParameters = contextParameters;
    }

    /**
     * Rebuilds the whole mapping on every call, creating fresh sub-mapper instances each time, so
     * nothing is cached between calls.
     */
    @Override
    public Map<String, Object> getMapping() {


        // Each field expands into zero or more entries, so one field can yield several keys or
        // none. Collectors.toMap needs every key across all fields to be distinct. Two entries
        // with the same key make it throw IllegalStateException, and a null value makes it throw
        // NullPointerException, so the sub-mappers together must return distinct keys with
        // non-null values.
        return fields.stream()
                .flatMap(field -> {
                    // Read once here and used only by the five cases that choose between an
                    // iteration mapper and a simple mapper.
                    boolean hasChildren = field.hasChildren();
                    // The lookup uses the processing name, not the field name. An empty Optional
                    // falls through to orElse(Stream.empty()), so a field with an unknown name is
                    // dropped instead of causing a failure.
                    return IssueFieldEnum.getByName(field.getProcessingFieldName())
                            .<Stream<Map.Entry<String, Object>>>map(ife -> {
                                // Constants grouped under one case share a mapper class. The field
                                // object passed in is the only thing that differs between them, so
                                // that mapper has to tell the variants apart from the field.
                                switch (ife) {
                                    // Iteration-style mappers receive field.getChildren() rather
                                    // than the field itself. This branch and the next are the only
                                    // ones given contextParameters.
                                    case ACTIVITY_ENTRIES:
                                        return new ActivityEntriesMapper(issue, field.getChildren(), mappingManagerService, contextParameters).getMapping().entrySet().stream();
                                    case ACTIVITY_ENTRIES_COUNT:
                                        return new ActivityEntriesCountMapper(issue, mappingManagerService, contextParameters).getMapping().entrySet().stream();
                                    case AFFECTED_VERSIONS_LIST:
                                        return new AffectedVersionsListMapper(issue).getMapping().entrySet().stream();
                                    case AFFECTED_VERSIONS:
                                        return new AffectedVersionsMapper(issue).getMapping().entrySet().stream();
                                    // All six aggregate variants, raw and formatted, go to a
                                    // single AggregateMapper built from the field.
                                    case AGGREGATE_ORIGINAL_ESTIMATE:
                                    case AGGREGATE_ORIGINAL_ESTIMATE_FORMATTED:
                                    case AGGREGATE_REMAINING_ESTIMATE:
                                    case AGGREGATE_REMAINING_ESTIMATE_FORMATTED:
                                    case AGGREGATE_TIME_SPENT:
                                    case AGGREGATE_TIME_SPENT_FORMATTED:
                                        return new AggregateMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case ESTIMATED_TIME:
                                        return new EstimatedTimeMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // The four assignee variants (display name, email, name and
                                    // groups) share AssigneeMapper; the field passed in is the
                                    // only difference between them.
                                    case ASSIGNEE_USER_DISPLAY_NAME:
                                    case ASSIGNEE_USER_EMAIL_ADDRESS:
                                    case ASSIGNEE_USER_NAME:
                                    case ASSIGNEE_USER_GROUPS:
                                        return new AssigneeMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // Attachments, components, images, labels and subtasks each
                                    // have two mapper classes with the same simple name, one in
                                    // the iteration package and one in the simple package, hence
                                    // the fully qualified names. For example, an ATTACHMENTS field
                                    // with children goes to the iteration AttachmentsMapper with
                                    // those children. One without children goes to the simple
                                    // AttachmentsMapper with the field itself.
                                    case ATTACHMENTS:
                                        // Adding child fields to or removing them from a template
                                        // field changes which of the two mapper classes runs for
                                        // it.
                                        if (hasChildren)
                                            return new com.soldara.raven.document.generator.mapping.issuefield.iteration.AttachmentsMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();

                                        else
                                            return new com.soldara.raven.document.generator.mapping.issuefield.simple.AttachmentsMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // This count mapper, like the ones for components and
                                    // subtasks, gets only the issue and the field, without the
                                    // mapping service.
                                    case ATTACHMENTS_COUNT:
                                        return new AttachmentsCountMapper(issue, field).getMapping().entrySet().stream();
                                    case BELONGS_TO_EPIC:
                                        return new BelongsToEpicMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // Unlike attachments, comments always go to the iteration
                                    // mapper with field.getChildren(), even when hasChildren is
                                    // false.
                                    case COMMENTS:
                                        return new CommentsMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    case COMMENTS_COUNT:
                                        return new CommentsCountMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case COMPONENTS:
                                        if (hasChildren)
                                            return new com.soldara.raven.document.generator.mapping.issuefield.iteration.ComponentsMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                        else
                                            return new com.soldara.raven.document.generator.mapping.issuefield.simple.ComponentsMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case COMPONENTS_COUNT:
                                        return new ComponentsCountMapper(issue, field).getMapping().entrySet().stream();
                                    // The four issue date fields share DateMapper. The
                                    // current-date pair below uses a separate mapper, which is
                                    // still given the issue.
                                    case CREATED:
                                    case DUE_DATE:
                                    case UPDATED:
                                    case RESOLUTION_DATE:
                                        return new DateMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case CURRENT_DATE:
                                    case CURRENT_DATE_TIME:
                                        return new CurrentDateMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // The epic link always uses the complex EpicIssueMapper with
                                    // the child fields; there is no simple variant here.
                                    case EPIC_LINK:
                                        return new EpicIssueMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    // The plain and list forms of fix versions and their release
                                    // dates share FixVersionsMapper.
                                    case FIX_VERSIONS:
                                    case FIX_VERSIONS_LIST:
                                    case FIX_VERSIONS_RELEASE_DATE:
                                    case FIX_VERSIONS_RELEASE_DATE_LIST:
                                        return new FixVersionsMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case HISTORY_ENTRIES:
                                        return new HistoryEntriesMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    case HISTORY_ENTRIES_COUNT:
                                        return new HistoryCountMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // The same child-based choice as for attachments, between the
                                    // iteration and the simple ImagesMapper.
                                    case IMAGES:
                                        if (hasChildren)
                                            return new com.soldara.raven.document.generator.mapping.issuefield.iteration.ImagesMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                        else
                                            return new com.soldara.raven.document.generator.mapping.issuefield.simple.ImagesMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case IMAGES_COUNT:
                                        return new ImagesCountMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // ISSUE_TYPE goes to the imported complex IssueTypeMapper with
                                    // the child fields. The four ISSUETYPE_ constants below use
                                    // the simple package's class of the same name, written fully
                                    // qualified to avoid the clash.
                                    case ISSUE_TYPE:
                                        return new IssueTypeMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    case ISSUETYPE_NAME:
                                    case ISSUETYPE_DESCRIPTION:
                                    case ISSUETYPE_NAME_TRANSLATED:
                                    case ISSUETYPE_DESCRIPTION_TRANSLATED:
                                        return new com.soldara.raven.document.generator.mapping.issuefield.simple.IssueTypeMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // The same child-based choice again, for labels.
                                    case LABELS:
                                        if (hasChildren)
                                            return new com.soldara.raven.document.generator.mapping.issuefield.iteration.LabelsMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                        else
                                            return new com.soldara.raven.document.generator.mapping.issuefield.simple.LabelsMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case LABELSCOUNT:
                                        return new LabelsCountMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // Unlike labels, links always use the iteration mapper with
                                    // the child fields.
                                    case LINKS:
                                        return new LinksMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    case LINKS_COUNT:
                                        return new LinksCountMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case ORIGINAL_ESTIMATE:
                                    case ORIGINAL_ESTIMATE_FORMATTED:
                                        return new OriginalEstimateMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // The same split as for issue type: PARENT uses the imported
                                    // complex ParentIssueMapper with the children. The three
                                    // PARENT_ISSUE_ constants use the simple one, fully qualified.
                                    case PARENT:
                                        return new ParentIssueMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    case PARENT_ISSUE_ID:
                                    case PARENT_ISSUE_KEY:
                                    case PARENT_ISSUE_DESCRIPTION:
                                        return new com.soldara.raven.document.generator.mapping.issuefield.simple.ParentIssueMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case PRIORITY:
                                    case PRIORITY_TRANSLATED:
                                    case PRIORITY_DESCRIPTION:
                                    case PRIORITY_DESCRIPTION_TRANSLATED:
                                        return new PriorityMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // PROJECT takes the complex ProjectMapper with the child
                                    // fields, whereas PROJECT_KEY below is handled inline.
                                    case PROJECT:
                                        return new ProjectMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    // The only value built inline rather than by a sub-mapper.
                                    case PROJECT_KEY:
                                        // The entry is keyed by getFieldName, not by the
                                        // processing name used for the lookup. A null project
                                        // object yields an empty string instead of null, which
                                        // keeps toMap from throwing. The explicit String, Object
                                        // type arguments are needed because singletonMap would
                                        // otherwise infer a String-to-String map, whose entry
                                        // stream does not match the lambda's declared type.
                                        return Collections.<String, Object>singletonMap(field.getFieldName(), Optional.ofNullable(issue.getProjectObject()).map(Project::getKey).orElse("")).entrySet().stream();
                                    // Project versions use the iteration mapper with the children,
                                    // while the count case below takes the field itself.
                                    case PROJECT_VERSIONS:
                                        return new ProjectVersionsMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    case PROJECT_VERSIONS_COUNT:
                                        return new ProjectsVersionsCountMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case REMAINING_ESTIMATE:
                                    case REMAINING_ESTIMATE_FORMATTED:
                                        return new RemainingEstimateMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // Five reporter variants (id, name, display name, email and
                                    // groups) share ReporterMapper.
                                    case REPORTER_ID:
                                    case REPORTER_USER_NAME:
                                    case REPORTER_USER_DISPLAY_NAME:
                                    case REPORTER_USER_EMAIL_ADDRESS:
                                    case REPORTER_GROUPS:
                                        return new ReporterMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // Six resolution constants, including both RESOLUTION_DESC and
                                    // RESOLUTION_DESCRIPTION, share ResolutionMapper.
                                    case RESOLVED:
                                    case RESOLUTION:
                                    case RESOLUTION_DESC:
                                    case RESOLUTION_TRANSLATED:
                                    case RESOLUTION_DESCRIPTION:
                                    case RESOLUTION_DESCRIPTION_TRANSLATED:
                                        return new ResolutionMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // SECURITY_LEVEL, SECURITY_LEVEL_OLD and the id variant all
                                    // route to SecurityLevelMapper.
                                    case SECURITY_LEVEL:
                                    case SECURITY_LEVEL_OLD:
                                    case SECURITY_LEVEL_ID:
                                        return new SecurityLevelMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case SPRINT:
                                        return new SprintMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // STATUS_TRANSITIONS_COUNT goes with the status fields to
                                    // StatusMapper, while STATUS_TRANSITIONS itself uses a
                                    // separate iteration mapper below.
                                    case STATUS:
                                    case STATUS_TRANSLATED:
                                    case STATUS_DESCRIPTION:
                                    case STATUS_TRANSITIONS_COUNT:
                                    case STATUS_DESCRIPTION_TRANSLATED:
                                        return new StatusMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case STATUS_TRANSITIONS:
                                        return new StatusTransitionsMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    // The same child-based choice as for attachments, this time
                                    // for subtasks.
                                    case SUBTASKS:
                                        if (hasChildren)
                                            return new com.soldara.raven.document.generator.mapping.issuefield.iteration.SubTasksMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                        else
                                            return new com.soldara.raven.document.generator.mapping.issuefield.simple.SubTasksMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case SUBTASKS_COUNT:
                                        return new SubTasksCountMapper(issue, field).getMapping().entrySet().stream();
                                    // USER_NAME does not read the issue at all.
                                    case USER_NAME:
                                        // The user comes from the mapping service's Jira
                                        // authentication context, i.e. the logged-in user, rather
                                        // than from the issue. The mapper gets the processing
                                        // field name instead of the field object.
                                        return new UserPickerMapper(mappingManagerService.getJiraAuthenticationContext().getLoggedInUser(), field.getProcessingFieldName(), mappingManagerService).getMapping().entrySet().stream();
                                    // By contrast, email address and display name go to UserMapper
                                    // together with the issue and the field.
                                    case USER_EMAIL_ADDRESS:
                                    case USER_DISPLAY_NAME:
                                        return new UserMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case WATCHERS:
                                        return new WatcherMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case WATCHES:
                                        return new WatchesMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // Five development-tool constants (pull requests, builds,
                                    // branches, commits and reviews) share DevToolsMapper.
                                    case PULL_REQUESTS:
                                    case BUILDS:
                                    case BRANCHES:
                                    case COMMITS:
                                    case REVIEWS:
                                        return new DevToolsMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // Worklogs always use the iteration mapper with the children;
                                    // the count case below takes the field.
                                    case WORKLOGS:
                                        return new WorklogsMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                                    case WORKLOGS_COUNT:
                                        return new WorklogsCountMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case ISSUE_URL:
                                        return new IssueUrlMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case ENVIRONMENT:
                                        return new EnvironmentMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    case TIME_SPENT:
                                        return new TimeSpentMapper(issue, field, mappingManagerService).getMapping().entrySet().stream();
                                    // Reached by enum constants that have no case above; such
                                    // fields add no entries to the result.
                                    default:
                                        return Stream.empty();
                                }
                            })
                            .orElse(Stream.empty());
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
