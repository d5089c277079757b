/*
 * Serves read-only JSON settings over REST: the test statuses and test step statuses with their
 * list position, the issue types mapped as requirements and defects, and the plugin and Jira
 * versions with the deployment type. Every endpoint first calls the inherited licenseErrorOrNull
 * and returns that response unchanged when it is non-null, so no data is read unless the license
 * check passes. Two private converters turn the status lists into beans and use each item's index
 * as its rank. The mapping and installation endpoints build nested maps with MapBuilder and
 * serialize them with one shared Gson instance.
 */
package com.soldara.raven.rest.api.v1.settings;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.google.gson.Gson;
import com.soldara.analytics.util.AppPlatform;
import com.soldara.raven.beans.IssueTypeBean;
import com.soldara.raven.license.LicenseDetailsLookup;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.api.v1.settings.beans.TestStatusSettingBean;
import com.soldara.raven.rest.api.v1.settings.beans.TestStepStatusSettingBean;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.util.LicenseUtils;
import com.soldara.raven.util.PluginUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/api/settings")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class SettingsResource extends LicenseCheckedResource {

    // Serializes the maps built in getIssueTypeMapping and getInstallation to a JSON string; the
    // two status endpoints pass their bean lists as the response entity instead.
    private static final Gson gson = new Gson();

    private final TestRunManager testRunManager;
    private final TestStatusManager testStatusManager;
    private final I18nHelper i18nHelper;
    private final BuildUtilsInfo buildUtilsInfo;
    private final JiraLicenseManager jiraLicenseManager;
    private final IssueTypeMappingManager issueTypeMappingManager;

    // The license service goes only to the superclass, where licenseErrorOrNull reads it; the
    // other collaborators are kept for the endpoint methods.
    public SettingsResource(LicenseService licenseService, TestRunManager testRunManager, TestStatusManager testStatusManager, I18nHelper i18nHelper, BuildUtilsInfo buildUtilsInfo, JiraLicenseManager jiraLicenseManager, IssueTypeMappingManager issueTypeMappingManager) {
        super(licenseService);
        this.testRunManager = testRunManager;
        this.testStatusManager = testStatusManager;
        this.i18nHelper = i18nHelper;
        this.buildUtilsInfo = buildUtilsInfo;
        this.jiraLicenseManager = jiraLicenseManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
    }

    @GET
    @Path("/teststepstatuses")
    public Response getTestStepStatuses() {
        // A non-null response here means the license check failed; it is returned as is and no
        // statuses are read.
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        // A null list from the manager is answered with 500 and a localized message, while an
        // empty list is not an error and yields an empty JSON array.
        Optional<List<TestStepStatus>> optionalTestStepStatus = Optional.ofNullable(testRunManager.getAllStepStatuses());
        if (!optionalTestStepStatus.isPresent()) {
            String errorMsg = i18nHelper.getText("raven.get-test-steps-statuses.error");
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, errorMsg);
        }

        List<TestStepStatus> testStepStatusList = optionalTestStepStatus.get();

        // No-cache is set so clients fetch the status list again on each request instead of
        // reusing a stored copy.
        return Response
                .ok(toTestStepStatusSettingBeans(testStepStatusList))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    @GET
    @Path("/teststatuses")
    public Response getTestStatuses() {

        Response licenseError = licenseErrorOrNull();
        if(licenseError != null) {
            return licenseError;
        }

        // Uses the same rule as the step statuses: null gives 500, and an empty list gives an
        // empty array.
        Optional<List<TestRunStatus>> optionalTestStatus = Optional.ofNullable(testStatusManager.getTestRunStatuses());
        if (!optionalTestStatus.isPresent()) {
            String errorMsg = i18nHelper.getText("raven.get-test-steps-statuses.error");
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, errorMsg);
        }
        List<TestRunStatus> testStatusList = optionalTestStatus.get();

        return Response
                .ok(toTestStatusSettingBeans(testStatusList))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    @GET
    @Path("/issuetypemapping")
    public Response getIssueTypeMapping() {

        Response licenseError = licenseErrorOrNull();
        if(licenseError != null) {
            return licenseError;
        }

        // The body is one JSON object with two arrays, "requirements" and "defects", each holding
        // an IssueTypeBean per mapped issue type; for example, with no defect types mapped it
        // looks like {"requirements":[...],"defects":[]}.
        MapBuilder<String, Object> mapBuilder = MapBuilder.newBuilder();

        List<IssueTypeBean> requirementList = issueTypeMappingManager.getRequirementIssueTypes().stream()
                .map(IssueTypeBean::new)
                .collect(Collectors.toList());

        List<IssueTypeBean> defectList = issueTypeMappingManager.getDefectIssueTypes().stream()
                .map(IssueTypeBean::new)
                .collect(Collectors.toList());

        mapBuilder.add("requirements", requirementList);
        mapBuilder.add("defects", defectList);

        return Response
                .ok(gson.toJson(mapBuilder.toMap()))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    @GET
    @Path("/installation")
    public Response getInstallation() {

        Response licenseError = licenseErrorOrNull();
        if(licenseError != null) {
            return licenseError;
        }

        final MapBuilder<String, Object> mapBuilder = MapBuilder.newBuilder();

        final MapBuilder<String, Object> xrayMapBuilder = MapBuilder.<String, Object>newBuilder()
                .add("version", PluginUtil.getRavenVersion());

        // The deployment type is DATA_CENTER only when application license details, evaluation
        // licenses included, are found and report Data Center; no license, or any other kind of
        // license, yields SERVER.
        String deploymentType = LicenseUtils.getApplicationLicenseDetailsIncludeEvaluation(jiraLicenseManager)
                .map(LicenseDetailsLookup::getLicenseDetails)
                .filter(LicenseDetails::isDataCenter)
                .map(licenseDetails -> AppPlatform.DATA_CENTER.toString())
                .orElse(AppPlatform.SERVER.toString());

        final MapBuilder<String, Object> jiraMapBuilder = MapBuilder.<String, Object>newBuilder()
                .add("version", buildUtilsInfo.getVersion())
                .add("deployment_type", deploymentType);

        // The plugin version goes under one top-level key, and the Jira version and deployment
        // type go under "jira", each as a nested object in a single JSON string.
        mapBuilder.add("xray", xrayMapBuilder.toMap());
        mapBuilder.add("jira", jiraMapBuilder.toMap());

        return Response
                .ok(gson.toJson(mapBuilder.toMap()))
                .build();
    }


    // Rank is the item's index in the manager's list, so the first status gets rank 0 and the
    // order comes entirely from getTestRunStatuses.
    @Nonnull
    private List<TestStatusSettingBean> toTestStatusSettingBeans(List<TestRunStatus> testStatusList) {
        List<TestStatusSettingBean> testStatusSettingBeanList = new LinkedList<>();

        for (int i = 0; i < testStatusList.size(); i++) {
            TestRunStatus testStatus = testStatusList.get(i);
            // A status without a requirement status gets an empty string rather than null;
            // otherwise the enum constant's name is used.
            String requirementStatusName = Optional.ofNullable(testStatus.getRequirementStatus())
                    .map(Enum::name)
                    .orElse("");
            testStatusSettingBeanList.add(new TestStatusSettingBean(testStatus.getId(), i, testStatus.getName(), testStatus.getDescription(), testStatus.getColor(), testStatus.isFinal(), requirementStatusName));
        }

        return testStatusSettingBeanList;
    }

    // Ranks steps by list index in the same way, and also records the id of the test run status
    // each step maps to, so getTestRunStatus must not return null for any step.
    @Nonnull
    private List<TestStepStatusSettingBean> toTestStepStatusSettingBeans(@Nonnull List<TestStepStatus> testStepStatuses) {
        List<TestStepStatusSettingBean> testStepStatusSettingBeans = new LinkedList<>();

        for (int i = 0; i < testStepStatuses.size(); i++) {
            TestStepStatus testStepStatus = testStepStatuses.get(i);
            testStepStatusSettingBeans.add(new TestStepStatusSettingBean(testStepStatus.getId(), i, testStepStatus.getName(), testStepStatus.getDescription(), testStepStatus.getTestRunStatus().getId(), testStepStatus.getColor()));
        }

        return testStepStatusSettingBeans;
    }
}
