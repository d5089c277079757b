package com.soldara.raven.beans;

import com.atlassian.applinks.api.ApplicationLink;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;

public class RemoteDefectBean {
    private String globalId;
    private ApplicationLink applicationLink;
    private RemoteIssueLinkBean2 remoteJiraIssue;

    public RemoteDefectBean(String globalId, ApplicationLink applicationLink, RemoteIssueLinkBean2 remoteJiraIssue) {
        this.globalId = globalId;
        this.applicationLink = applicationLink;
        this.remoteJiraIssue = remoteJiraIssue;
    }

    public String getGlobalId() {
        return globalId;
    }

    public ApplicationLink getApplicationLink() {
        return applicationLink;
    }

    public RemoteIssueLinkBean2 getRemoteJiraIssue() {
        return remoteJiraIssue;
    }

    /**
     * Only globalId counts, so beans with the same globalId but different links or issues are
     * equal. A HashSet keeps the first one added.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteDefectBean && java.util.Objects.equals(globalId, ((RemoteDefectBean) o).globalId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(globalId);
    }
}
