// Stand-in for the Jira Importers plug-in: the importer engine of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomFieldValue;
import com.atlassian.jira.plugins.importer.external.beans.ExternalIssue;
import com.atlassian.jira.plugins.importer.external.beans.ExternalLink;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.external.beans.ExternalVersion;
import com.atlassian.jira.plugins.importer.imports.importer.ImportDataBean;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Runs an import from the data bean an importer hands out, as the host's importer does, as the given user: for each
 * project of the bean (an existing project of the host, found by key; the stand-in creates no projects) it adds the
 * versions the project lacks, then creates each issue of the bean through the host's issue service (issue type by id
 * or name, summary, description, priority by name, reporter and assignee by user name, labels, fix versions by name
 * and the custom field values, each field found by name, of the value's type where names repeat, an option by
 * its text), then the links
 * between the issues it made (link type by name), and lets the bean clean up. Comments, attachments, components,
 * statuses and dates of the source are not carried over. The report tells what was made and what failed.
 */
public class InMemoryJiraDataImporter implements JiraDataImporter {

    private static final String CLEAR = "<<!clear!>>";

    private final IssueService issueService;
    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final IssueTypeManager issueTypeManager;
    private final ConstantsManager constantsManager;
    private final CustomFieldManager customFieldManager;
    private final OptionsManager optionsManager;
    private final LabelManager labelManager;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final JiraAuthenticationContext authenticationContext;
    private volatile ImportDataBean dataBean;
    private volatile boolean running;
    private volatile Report lastReport;

    public InMemoryJiraDataImporter(IssueService issueService, ProjectManager projectManager, VersionManager versionManager,
            IssueTypeManager issueTypeManager, ConstantsManager constantsManager, CustomFieldManager customFieldManager,
            OptionsManager optionsManager, LabelManager labelManager, IssueLinkManager issueLinkManager, IssueLinkTypeManager issueLinkTypeManager,
            JiraAuthenticationContext authenticationContext) {
        this.issueService = issueService;
        this.projectManager = projectManager;
        this.versionManager = versionManager;
        this.issueTypeManager = issueTypeManager;
        this.constantsManager = constantsManager;
        this.customFieldManager = customFieldManager;
        this.optionsManager = optionsManager;
        this.labelManager = labelManager;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.authenticationContext = authenticationContext;
    }

    /** Sets the data bean the next import reads. */
    public void setDataBean(ImportDataBean dataBean) {
        this.dataBean = dataBean;
    }

    @Override
    public ImportDataBean getDataBean() {
        return dataBean;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** The report of the last import, or null before the first. */
    public Report getLastReport() {
        return lastReport;
    }

    /**
     * Imports what the data bean holds as the user (logged in for the run) and answers the report; an import that
     * is running already, or no data bean, is refused.
     */
    public Report doImport(ApplicationUser user) {
        ImportDataBean bean = dataBean;
        synchronized (this) {
            if (running) {
                throw new IllegalStateException("An import is running already");
            }
            if (bean == null) {
                throw new IllegalStateException("No data bean to import from");
            }
            running = true;
        }
        ApplicationUser previous = authenticationContext.getLoggedInUser();
        authenticationContext.setLoggedInUser(user);
        Report report = new Report();
        try {
            Map<String, Issue> made = new LinkedHashMap<>();
            for (ExternalProject externalProject : bean.getAllProjects(report)) {
                Project project = projectManager.getProjectByCurrentKey(externalProject.getKey());
                if (project == null) {
                    report.fail("Project with key '" + externalProject.getKey() + "' does not exist: its issues were not imported");
                    continue;
                }
                externalProject.setJiraId(project.getId());
                addVersions(bean, externalProject, project, report);
                Iterator<ExternalIssue> issues = bean.getIssuesIterator(externalProject, report);
                while (issues.hasNext()) {
                    ExternalIssue externalIssue = issues.next();
                    Issue issue = createIssue(externalIssue, project, user, report);
                    if (issue != null) {
                        made.put(externalIssue.getExternalId(), issue);
                    }
                }
            }
            for (ExternalLink link : bean.getLinks(report)) {
                createLink(link, made, user, report);
            }
            made.values().forEach(issue -> report.created.add(issue.getKey()));
        } catch (RuntimeException e) {
            report.fail("The import stopped: " + e);
        } finally {
            try {
                bean.cleanUp();
            } finally {
                authenticationContext.setLoggedInUser(previous);
                lastReport = report;
                running = false;
            }
        }
        return report;
    }

    private void addVersions(ImportDataBean bean, ExternalProject externalProject, Project project, Report report) {
        for (ExternalVersion version : bean.getVersions(externalProject, report)) {
            if (versionManager.getVersion(project.getId(), version.getName()) == null) {
                try {
                    versionManager.createVersion(version.getName(), null, null, null, project.getId(), null, false);
                } catch (CreateException e) {
                    report.fail("Version '" + version.getName() + "' could not be made: " + e.getMessage());
                }
            }
        }
    }

    private Issue createIssue(ExternalIssue externalIssue, Project project, ApplicationUser user, Report report) {
        IssueInputParameters input = issueService.newIssueInputParameters();
        input.setProjectId(project.getId());
        IssueType issueType = issueType(externalIssue.getIssueType());
        if (issueType == null) {
            report.fail("Issue '" + externalIssue.getExternalId() + "': issue type '" + externalIssue.getIssueType() + "' does not exist");
            return null;
        }
        input.setIssueTypeId(issueType.getId());
        input.setSummary(externalIssue.getSummary());
        if (externalIssue.getDescription() != null) {
            input.setDescription(externalIssue.getDescription());
        }
        input.setReporterId(externalIssue.getReporter() != null ? externalIssue.getReporter() : user.getName());
        if (externalIssue.getAssignee() != null) {
            input.setAssigneeId(externalIssue.getAssignee());
        }
        if (externalIssue.getPriority() != null) {
            constantsManager.getPriorities().stream().filter(p -> p.getName().equalsIgnoreCase(externalIssue.getPriority()))
                    .map(Priority::getId).findFirst().ifPresent(input::setPriorityId);
        }
        if (externalIssue.getFixedVersions() != null && !externalIssue.getFixedVersions().isEmpty()) {
            input.setFixVersionIds(externalIssue.getFixedVersions().stream().map(name -> versionManager.getVersion(project.getId(), name))
                    .filter(Objects::nonNull).map(Version::getId).toArray(Long[]::new));
        }
        for (ExternalCustomFieldValue value : externalIssue.getExternalCustomFieldValues()) {
            CustomField field = customField(value);
            String[] values = field == null ? null : optionIds(field, project, issueType, values(value.getValue()));
            if (field == null) {
                report.warn("Issue '" + externalIssue.getExternalId() + "': custom field '" + value.getFieldName() + "' does not exist");
            } else if (values.length > 0) {
                input.addCustomFieldValue(field.getIdAsLong(), values);
            }
        }
        IssueService.CreateValidationResult validation = issueService.validateCreate(user, input);
        if (!validation.isValid()) {
            report.fail("Issue '" + externalIssue.getExternalId() + "' was not made: " + validation.getErrorCollection());
            return null;
        }
        IssueService.IssueResult result = issueService.create(user, validation);
        if (result.getIssue() == null) {
            report.fail("Issue '" + externalIssue.getExternalId() + "' was not made: " + result.getErrorCollection());
            return null;
        }
        Issue issue = result.getIssue();
        if (externalIssue.getLabels() != null && !externalIssue.getLabels().isEmpty()) {
            labelManager.setLabels(user, issue.getId(), null, new LinkedHashSet<>(externalIssue.getLabels()), false, false);
        }
        return issue;
    }

    private IssueType issueType(String idOrName) {
        if (idOrName == null) {
            return null;
        }
        IssueType byId = issueTypeManager.getIssueType(idOrName);
        return byId != null ? byId : issueTypeManager.getIssueTypes().stream().filter(t -> idOrName.equalsIgnoreCase(t.getName()))
                .findFirst().orElse(null);
    }

    /** The custom field of the value's name; of those, the one of the value's type, else the first. */
    private CustomField customField(ExternalCustomFieldValue value) {
        List<CustomField> named = new ArrayList<>(customFieldManager.getCustomFieldObjectsByName(value.getFieldName()));
        return named.stream().filter(f -> f.getCustomFieldType() != null && f.getCustomFieldType().getKey().equals(value.getFieldType()))
                .findFirst().orElse(named.isEmpty() ? null : named.get(0));
    }

    /**
     * The values of a field with options (the importers hand out an option's text) as the ids of the options of the
     * field's context for the project and issue type; other values as they are.
     */
    private String[] optionIds(CustomField field, Project project, IssueType issueType, String[] values) {
        FieldConfig config = field.getRelevantConfig(new IssueContextImpl(project, issueType));
        Options options = config == null ? null : optionsManager.getOptions(config);
        if (options == null || options.isEmpty()) {
            return values;
        }
        return Arrays.stream(values).map(value -> {
            Option option = options.getOptionForValue(value, null);
            return option == null ? value : String.valueOf(option.getOptionId());
        }).toArray(String[]::new);
    }

    /** The value as the texts of the field's input: a text, the texts of a list, the values of a map by key. */
    private static String[] values(Object value) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Map ? ((Map<?, ?>) value).values()
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        return values.stream().filter(Objects::nonNull).map(String::valueOf).filter(v -> !v.isEmpty() && !CLEAR.equals(v))
                .toArray(String[]::new);
    }

    private void createLink(ExternalLink link, Map<String, Issue> made, ApplicationUser user, Report report) {
        Issue source = made.get(link.getSourceId());
        Issue destination = made.get(link.getDestinationId());
        IssueLinkType type = issueLinkTypeManager.getIssueLinkTypesByName(link.getName()).stream().findFirst().orElse(null);
        if (source == null || destination == null || type == null) {
            report.fail("Link '" + link.getName() + "' from '" + link.getSourceId() + "' to '" + link.getDestinationId()
                    + "' was not made: " + (type == null ? "no such link type" : "the issue was not imported"));
            return;
        }
        try {
            issueLinkManager.createIssueLink(source.getId(), destination.getId(), type.getId(), null, user);
            report.links++;
        } catch (CreateException e) {
            report.fail("Link '" + link.getName() + "' was not made: " + e.getMessage());
        }
    }

    /** What an import made (the keys of the issues, the number of links), its warnings and its failures. */
    public static final class Report implements ImportLogger {

        private final List<String> created = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        private final List<String> failures = new ArrayList<>();
        private int links;

        public List<String> getCreatedIssueKeys() {
            return Collections.unmodifiableList(created);
        }

        public int getCreatedLinks() {
            return links;
        }

        public List<String> getWarnings() {
            return Collections.unmodifiableList(warnings);
        }

        public List<String> getFailures() {
            return Collections.unmodifiableList(failures);
        }

        @Override
        public synchronized void warn(String message, Object... args) {
            warnings.add(format(message, args));
        }

        @Override
        public synchronized void warn(Throwable throwable, String message, Object... args) {
            warnings.add(format(message, args) + ": " + throwable);
        }

        synchronized void fail(String message) {
            failures.add(message);
        }

        private static String format(String message, Object... args) {
            if (args == null || args.length == 0) {
                return message;
            }
            return message + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
        }

        @Override
        public String toString() {
            return "created " + created + ", " + links + " links, warnings " + warnings + ", failures " + failures;
        }
    }
}
