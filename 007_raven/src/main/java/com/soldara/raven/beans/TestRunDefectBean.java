package com.soldara.raven.beans;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.testrunoverallsection.EntityContextBean;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean2;

/**
 * Defect attached to a test run. It is built from a local issue, from a remote issue of a linked
 * application, or through the builder. Only the remote constructor sets appId.
 */
public class TestRunDefectBean {
    private Long id;
    private String key;
    private String summary;
    private String iconUrl;
    private String status;
    private String wkfStatusColor;
    private String url;
    private String appId;
    private boolean resolved;
    private Long defectEntity;
    private MessageBean message;
    private EntityContextBean entityContext;
    private Integer step;

    /**
     * Leaves every field null or false; the builder starts from this.
     */
    public TestRunDefectBean() {
    }

    /**
     * A defect that is an issue of this Jira.
     */
    public TestRunDefectBean(Issue issue) {
        this.id = issue.getId();
        this.key = issue.getKey();
        this.summary = issue.getSummary();
        // Icon, status and color each stay null when the issue type, status or status category is
        // missing, instead of throwing.
        this.iconUrl = issue.getIssueType() == null ? null : issue.getIssueType().getCompleteIconUrl();
        this.status = issue.getStatus() == null ? null : issue.getStatus().getName();
        this.wkfStatusColor = issue.getStatus() == null || issue.getStatus().getStatusCategory() == null ? null
                : issue.getStatus().getStatusCategory().getColorName();
        // Joins the configured base URL and the key. For example, base B and key ABC-1 give
        // B/browse/ABC-1.
        this.url = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL) + "/browse/" + issue.getKey();
        // Any resolution counts as resolved, whatever its value.
        this.resolved = issue.getResolution() != null;
    }

    /**
     * A defect that is an issue of the linked application with the id.
     */
    public TestRunDefectBean(RemoteIssueLinkBean2 remoteIssue, String appId) {
        // The URL comes from the remote issue as given and is not built from the local base URL.
        this.id = remoteIssue.getIssueId();
        this.key = remoteIssue.getKey();
        this.summary = remoteIssue.getSummary();
        this.iconUrl = remoteIssue.getIconUrl();
        this.status = remoteIssue.getStatus();
        this.wkfStatusColor = remoteIssue.getStatusColor();
        this.url = remoteIssue.getUrl();
        this.appId = appId;
        this.resolved = remoteIssue.isResolved();
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getWkfStatusColor() {
        return wkfStatusColor;
    }

    public String getUrl() {
        return url;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isResolved() {
        return resolved;
    }

    /**
     * Exposed under the getter name defectEntityId, not defectEntity, to serializers that derive
     * names from getters.
     */
    public Long getDefectEntityId() {
        return defectEntity;
    }

    public MessageBean getMessage() {
        return message;
    }

    public EntityContextBean getEntityContext() {
        return entityContext;
    }

    public void setEntityContext(EntityContextBean entityContext) {
        this.entityContext = entityContext;
    }

    /**
     * The index of the test step whose result the defect was reported on; null for a defect of the whole run.
     */
    public Integer getStep() {
        return step;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Writes straight into a single bean. build returns that same instance, so later with-calls
     * change a bean already returned, and a second build returns the same object.
     */
    public static class Builder {
        private final TestRunDefectBean bean = new TestRunDefectBean();

        public Builder withId(Long id) {
            bean.id = id;
            return this;
        }

        public Builder withKey(String key) {
            bean.key = key;
            return this;
        }

        public Builder withSummary(String summary) {
            bean.summary = summary;
            return this;
        }

        public Builder withIconUrl(String iconUrl) {
            bean.iconUrl = iconUrl;
            return this;
        }

        public Builder withStatus(String status) {
            bean.status = status;
            return this;
        }

        public Builder withWkfStatusColor(String wkfStatusColor) {
            bean.wkfStatusColor = wkfStatusColor;
            return this;
        }

        public Builder withUrl(String url) {
            bean.url = url;
            return this;
        }

        public Builder withAppId(String appId) {
            bean.appId = appId;
            return this;
        }

        public Builder withResolved(boolean resolved) {
            bean.resolved = resolved;
            return this;
        }

        /**
         * Takes a primitive long, so the builder cannot set defectEntity back to null.
         */
        public Builder withDefectEntity(long defectEntity) {
            bean.defectEntity = defectEntity;
            return this;
        }

        public Builder withMessage(MessageBean message) {
            bean.message = message;
            return this;
        }

        public Builder withEntityContext(EntityContextBean entityContext) {
            bean.entityContext = entityContext;
            return this;
        }

        public Builder withStep(Integer step) {
            bean.step = step;
            return this;
        }

        /**
         * Sets only id, key, summary and the browse URL from baseUrl plus key. Icon, status, color
         * and resolved keep their earlier values.
         */
        public Builder withIssueRetrievalBean(TestBean2 issue, String baseUrl) {
            bean.id = issue.getId();
            bean.key = issue.getKey();
            bean.summary = issue.getSummary();
            bean.url = baseUrl + "/browse/" + issue.getKey();
            return this;
        }

        public TestRunDefectBean build() {
            return bean;
        }
    }
}
