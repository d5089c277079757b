package com.soldara.raven.jqlfunc.helper.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ArgumentHelperImpl implements ArgumentHelper {

    /**
     * Each pattern must match the whole value, and the first one that parses wins. Values are read
     * in the default time zone of the JVM.
     */
    private static final List<DateTimeFormatter> DATE_FORMATS = Collections.unmodifiableList(
            Arrays.asList(
                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"),
                    DateTimeFormat.forPattern("yyyy/MM/dd HH:mm"),
                    DateTimeFormat.forPattern("yyyy-MM-dd"),
                    DateTimeFormat.forPattern("yyyy/MM/dd")));

    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final IssueManager issueManager;
    private final SearchRequestManager searchRequestManager;
    private final RavenIssueTypeService issueTypeService;

    public ArgumentHelperImpl(ProjectManager projectManager, VersionManager versionManager, IssueManager issueManager,
                              SearchRequestManager searchRequestManager, RavenIssueTypeService issueTypeService) {
        this.projectManager = projectManager;
        this.versionManager = versionManager;
        this.issueManager = issueManager;
        this.searchRequestManager = searchRequestManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public Optional<Project> findProject(String projectKeyOrIdOrName) {
        if (StringUtils.isBlank(projectKeyOrIdOrName)) {
            return Optional.empty();
        }
        String value = projectKeyOrIdOrName.trim();
        // The key is upper-cased first, so "abc" finds project ABC. A key match wins over an id or
        // a name.
        Project project = projectManager.getProjectObjByKey(value.toUpperCase());
        // Only an all-digit value is tried as an id.
        if (project == null && NumberUtils.isDigits(value)) {
            project = projectManager.getProjectObj(Long.valueOf(value));
        }
        if (project == null) {
            // The name is the last resort and is matched as given, after trimming.
            project = projectManager.getProjectObjByName(value);
        }
        return Optional.ofNullable(project);
    }

    @Override
    public Optional<Version> findVersion(String versionIdOrName, Project project) {
        // The project must not be null. The first version whose id or name matches wins, in the
        // order the manager returns them.
        return versionManager.getVersions(project.getId()).stream()
                .filter(version -> matches(version, versionIdOrName))
                .findFirst();
    }

    @Override
    public Collection<Version> findVersions(String versionIdOrName) {
        if (StringUtils.isBlank(versionIdOrName)) {
            return Collections.emptyList();
        }
        String value = versionIdOrName.trim();
        // A numeric value is tried as an id first. When no version has that id, it is looked up as
        // a name, so a version named "123" is still found.
        if (NumberUtils.isDigits(value)) {
            Version version = versionManager.getVersion(Long.valueOf(value));
            if (version != null) {
                return Collections.singletonList(version);
            }
        }
        // Copied into a new list that callers may change.
        return new ArrayList<>(versionManager.getVersionsByName(value));
    }

    private static boolean matches(Version version, String versionIdOrName) {
        String value = StringUtils.trimToEmpty(versionIdOrName);
        // The id is compared as exact text and the name ignoring case: "12" matches version id 12,
        // and "V1" matches "v1".
        return value.equals(String.valueOf(version.getId())) || value.equalsIgnoreCase(version.getName());
    }

    @Override
    public Optional<Issue> findIssue(String issueIdOrKey, RavenIssueType issueType) {
        if (StringUtils.isBlank(issueIdOrKey)) {
            return Optional.empty();
        }
        String value = issueIdOrKey.trim();
        // Digits are tried as an issue id first, then the value is tried as an upper-cased key.
        Issue issue = NumberUtils.isDigits(value) ? issueManager.getIssueObject(Long.valueOf(value)) : null;
        if (issue == null) {
            issue = issueManager.getIssueObject(value.toUpperCase());
        }
        // An issue of another type gives empty, the same as no issue at all.
        return Optional.ofNullable(issue)
                .filter(found -> issueTypeService.getIssueTypeDef(found.getIssueType()) == issueType);
    }

    @Override
    public Optional<Issue> findIssueOfType(String issueIdOrKey, RavenIssueType issueType) {
        return findIssue(issueIdOrKey, issueType);
    }

    @Override
    public Optional<Issue> findIssueByType(String issueIdOrKey, RavenIssueType issueType) {
        return findIssue(issueIdOrKey, issueType);
    }

    @Override
    public Optional<SearchRequest> findSavedFilter(String filterIdOrName) {
        List<SearchRequest> filters = findFilters(filterIdOrName);
        // Several filters with the same name give empty rather than picking one.
        return filters.size() == 1 ? Optional.of(filters.get(0)) : Optional.empty();
    }

    @Override
    public List<SearchRequest> findSavedFilters(String filterName) {
        if (StringUtils.isBlank(filterName)) {
            return Collections.emptyList();
        }
        List<SearchRequest> filters = searchRequestManager.findByNameIgnoreCase(filterName.trim());
        // A null from the manager becomes an empty list.
        return filters == null ? Collections.emptyList() : filters;
    }

    @Override
    public List<SearchRequest> findFilters(String filterIdOrName) {
        if (StringUtils.isBlank(filterIdOrName)) {
            return Collections.emptyList();
        }
        String value = filterIdOrName.trim();
        // An id that matches no filter falls back to a name lookup.
        if (NumberUtils.isDigits(value)) {
            SearchRequest filter = searchRequestManager.getSearchRequestById(Long.valueOf(value));
            if (filter != null) {
                return Collections.singletonList(filter);
            }
        }
        return findSavedFilters(value);
    }

    @Override
    public Optional<EnumSet<RequirementStatus>> parseStatuses(String statuses) {
        EnumSet<RequirementStatus> result = EnumSet.noneOf(RequirementStatus.class);
        // A null list is read as empty, and blank parts are skipped.
        for (String name : StringUtils.split(StringUtils.defaultString(statuses), '|')) {
            if (StringUtils.isBlank(name)) {
                continue;
            }
            Optional<RequirementStatus> status = findRequirementStatus(name.trim());
            if (!status.isPresent()) {
                // One unknown name empties the whole result. A known name followed by an unknown
                // one gives empty, not the known status.
                return Optional.empty();
            }
            result.add(status.get());
        }
        // With no names at all, the result is present but empty. findStatus rejects that case.
        return Optional.of(result);
    }

    private static Optional<RequirementStatus> findRequirementStatus(String name) {
        for (RequirementStatus status : RequirementStatus.values()) {
            // Matches the constant name or its label, ignoring case. The first constant in
            // declaration order wins.
            if (status.name().equalsIgnoreCase(name) || status.getLabel().equalsIgnoreCase(name)) {
                return Optional.of(status);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<EnumSet<RequirementStatus>> findStatus(String statuses) {
        return parseStatuses(statuses).filter(found -> !found.isEmpty());
    }

    @Override
    public TestEnvironment getEnvironment(String environment) {
        // Blank maps to TestEnvironment.none(), while parseEnvironment gives
        // TestEnvironment.empty(). That is the only difference between the two.
        return StringUtils.isBlank(environment) ? TestEnvironment.none() : TestEnvironment.of(environment.trim());
    }

    @Override
    public TestEnvironment parseEnvironment(String environment) {
        return StringUtils.isBlank(environment) ? TestEnvironment.empty() : TestEnvironment.of(environment.trim());
    }

    @Override
    public Optional<Boolean> parseBoolean(String value) {
        String trimmed = StringUtils.trimToEmpty(value);
        // Only these two words count after trimming. Values such as "yes" or "1" give empty, not
        // false.
        if ("true".equalsIgnoreCase(trimmed)) {
            return Optional.of(Boolean.TRUE);
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return Optional.of(Boolean.FALSE);
        }
        return Optional.empty();
    }

    @Override
    public Optional<DateTime> parseDate(String value) {
        String trimmed = StringUtils.trimToEmpty(value);
        if (trimmed.isEmpty()) {
            return Optional.empty();
        }
        for (DateTimeFormatter format : DATE_FORMATS) {
            // parseDateTime throws IllegalArgumentException when the text does not fit the whole
            // pattern, and the next format is then tried.
            try {
                return Optional.of(format.parseDateTime(trimmed));
            } catch (IllegalArgumentException e) {
                continue;
            }
        }
        return Optional.empty();
    }
}
