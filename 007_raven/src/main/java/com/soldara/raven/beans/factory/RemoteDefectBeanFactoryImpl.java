package com.soldara.raven.beans.factory;

import com.atlassian.applinks.api.ApplicationLink;
import com.soldara.raven.beans.RemoteDefectBean;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.util.RemoteIssueUtils;

import java.util.Optional;

public class RemoteDefectBeanFactoryImpl implements RemoteDefectBeanFactory {

    private final RemoteIssueService remoteIssueService;

    public RemoteDefectBeanFactoryImpl(RemoteIssueService remoteIssueService) {
        this.remoteIssueService = remoteIssueService;
    }

    @Override
    public Optional<RemoteDefectBean> createRemoteDefectBean(String globalId) {
        // Checked first, because the app id and issue id are read from the global id only after it
        // passes.
        if (!RemoteIssueUtils.isGlobalIdValid(globalId)) {
            return Optional.empty();
        }
        String appId = RemoteIssueUtils.getAppIdFromGlobalId(globalId);
        ApplicationLink applicationLink = remoteIssueService.getApplicationLink(appId);
        // Without a link for the app id, the remote issue cannot be fetched.
        if (applicationLink == null) {
            return Optional.empty();
        }
        // The issue id is looked up as a string, together with the app id it belongs to.
        RemoteIssueLinkBean2 remoteIssue = remoteIssueService.getRemoteLinkBean(
                String.valueOf(RemoteIssueUtils.getIssueIdFromGlobalId(globalId)), appId);
        // The bean keeps the given globalId alongside the resolved link and issue.
        return remoteIssue == null ? Optional.empty() : Optional.of(new RemoteDefectBean(globalId, applicationLink, remoteIssue));
    }
}
