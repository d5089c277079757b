/*
 * Carries the filter and output options for one report request. Callers get a ReportQueryBuilder
 * from builder(), set whichever criteria they need, and call build(), which copies every builder
 * field into a new ReportQuery. The only value build() supplies on its own is owner, which falls
 * back to the logged-in user when none was set. The query offers getters only, but the lists and
 * collections it holds are the same references the builder was given, so they are shared with the
 * caller.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.rest.internal.report.beans.ReportSectionBean;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

public class ReportQuery {
    /**
     * Set only through the builder's setProject, which wraps the Project in a ProjectParam; it
     * stays null when no project was given.
     */
    private ProjectParam projectParam;
    private Version version;
    private String name;
    private Resolution resolution;
    private ApplicationUser user;
    private List<ProjectComponent> components;
    private String title;
    private String description;
    private DateTime date;
    private String label;
    /**
     * The Boolean flags start as false, but the builder setters accept null and build() copies it
     * across, so callers that unbox these getters can receive null.
     */
    private Boolean includeAll = false;
    private Boolean includeAttachments = false;
    private Boolean includeSteps = false;
    private ApplicationUser owner;
    private Boolean includeArchived = false;
    private String keyword;
    private String sortOrder;
    /**
     * Holds the same collection reference the builder received; no copy is made.
     */
    private Collection<Long> issueIds;
    private ReportSectionBean reportSection;

    /**
     * Private, so instances come only from ReportQueryBuilder.build().
     */
    private ReportQuery() {
    }

    public ProjectParam getProjectParam() {
        return projectParam;
    }

    /**
     * Dereferences projectParam, which is null unless setProject was called on the builder before
     * build().
     */
    public Optional<Project> getProject() {
        return this.projectParam.getProject();
    }

    public Version getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public List<ProjectComponent> getComponents() {
        return components;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public DateTime getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public Boolean getIncludeAll() {
        return includeAll;
    }

    public Boolean getIncludeAttachments() {
        return includeAttachments;
    }

    public Boolean getIncludeSteps() {
        return includeSteps;
    }

    public ApplicationUser getOwner() {
        return owner;
    }

    public Boolean getIncludeArchived() {
        return includeArchived;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public Collection<Long> getIssueIds() {
        return issueIds;
    }

    public ReportSectionBean getReportSection() {
        return reportSection;
    }

    /**
     * Each call returns a fresh builder with every field unset and the Boolean flags at false.
     */
    public static ReportQueryBuilder builder() {
        return new ReportQueryBuilder();
    }

    /**
     * Mirrors the fields of ReportQuery one to one; every setter except setIssueIds returns the
     * builder so calls can be chained.
     */
    public static final class ReportQueryBuilder {
        private ProjectParam projectParam;
        private Version version;
        private String name;
        private Resolution resolution;
        private ApplicationUser user;
        private List<ProjectComponent> components;
        private String title;
        private String description;
        private DateTime date;
        private String label;
        private Boolean includeAll = false;
        private Boolean includeAttachments = false;
        private Boolean includeSteps = false;
        private ApplicationUser owner;
        private Boolean includeArchived = false;
        private String keyword;
        private String sortOrder;
        private Collection<Long> issueIds;
        private ReportSectionBean reportSection;

        private ReportQueryBuilder() {
        }

        /**
         * Each call wraps the given project in a new ProjectParam and replaces any earlier one.
         */
        public ReportQueryBuilder setProject(Project project) {
            this.projectParam = new ProjectParam(project);
            return this;
        }

        public ReportQueryBuilder setVersion(Version version) {
            this.version = version;
            return this;
        }

        public ReportQueryBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ReportQueryBuilder setResolution(Resolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public ReportQueryBuilder setUser(ApplicationUser user) {
            this.user = user;
            return this;
        }

        /**
         * The list is kept as given, so later changes to the caller's list show through the built
         * query.
         */
        public ReportQueryBuilder setComponents(List<ProjectComponent> components) {
            this.components = components;
            return this;
        }

        public ReportQueryBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ReportQueryBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ReportQueryBuilder setDate(DateTime date) {
            this.date = date;
            return this;
        }

        public ReportQueryBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Accepts null, which replaces the false default and is copied into the query as null.
         */
        public ReportQueryBuilder setIncludeAll(Boolean includeAll) {
            this.includeAll = includeAll;
            return this;
        }

        public ReportQueryBuilder setIncludeAttachments(Boolean includeAttachments) {
            this.includeAttachments = includeAttachments;
            return this;
        }

        public ReportQueryBuilder setIncludeSteps(Boolean includeSteps) {
            this.includeSteps = includeSteps;
            return this;
        }

        public ReportQueryBuilder setOwner(ApplicationUser owner) {
            this.owner = owner;
            return this;
        }

        public ReportQueryBuilder setIncludeArchived(Boolean includeArchived) {
            this.includeArchived = includeArchived;
            return this;
        }

        public ReportQueryBuilder setKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public ReportQueryBuilder setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public ReportQueryBuilder setReportSection(ReportSectionBean reportSection) {
            this.reportSection = reportSection;
            return this;
        }

        /**
         * Returns void, so it cannot sit inside a setter chain and must be called on the builder
         * as a separate statement before build().
         */
        public void setIssueIds(Collection<Long> issueIds) {
            this.issueIds = issueIds;
        }

        /**
         * Copies each builder field into a new query and leaves the builder unchanged, so calling
         * build() again gives another query with the same settings, with owner resolved again.
         */
        public ReportQuery build() {
            final ReportQuery reportQuery = new ReportQuery();
            reportQuery.title = this.title;
            reportQuery.date = this.date;
            reportQuery.label = this.label;
            reportQuery.user = this.user;
            reportQuery.projectParam = this.projectParam;
            reportQuery.resolution = this.resolution;
            reportQuery.includeAttachments = this.includeAttachments;
            reportQuery.includeSteps = this.includeSteps;
            reportQuery.description = this.description;
            // Optional.orElse evaluates its argument eagerly, so UserUtil.getLoggedInUser() runs
            // on every build even when an owner was set; its result is used only when owner is
            // null.
            reportQuery.owner = Optional.ofNullable(this.owner).orElse(UserUtil.getLoggedInUser());
            reportQuery.components = this.components;
            reportQuery.version = this.version;
            reportQuery.includeAll = this.includeAll;
            reportQuery.name = this.name;
            reportQuery.includeArchived = this.includeArchived;
            reportQuery.keyword = this.keyword;
            reportQuery.sortOrder = this.sortOrder;
            reportQuery.issueIds = this.issueIds;
            reportQuery.reportSection = this.reportSection;
            return reportQuery;
        }
    }
}
