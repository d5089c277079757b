/*
 * Serves the page for contacting product support. doDefault sends anonymous users to the login
 * page, with the current request as the return destination. Otherwise it resolves the project from
 * the entityKey parameter or the selected project, stores its id, name and key in fields, and
 * publishes an analytics event. The remaining public is/get methods are evaluated separately.
 * isIntercomAvailable probes two status URLs taken from the contact_support bundle.
 * isUserEligibleForIntercom compares licence dates from the Intercom configuration with a release
 * date from the same bundle. Each probe opens a new HTTP connection on every call, and no result
 * is kept between calls.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.intercom.IntercomXrayDto;
import com.soldara.raven.intercom.IntercomXrayService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayContactProductSupportAction extends JiraWebActionSupport {

    private static final Logger LOG = LoggerFactory.getLogger(XrayContactProductSupportAction.class);

    private static final long serialVersionUID = -9004588121783803410L;

    // Filled by doDefault from the resolved project; the setters also let these be assigned from
    // outside the action.
    private long projectId;
    private String projectKey;
    private String projectName;

    private final ProjectManager projectManager;
    private final XrayEventPublisherService publisherService;
    private final IntercomXrayService intercomXrayService;
    private final RavenConfiguration ravenConfiguration;


    public XrayContactProductSupportAction(ProjectManager projectManager, XrayEventPublisherService publisherService, IntercomXrayService intercomXrayService,
                                           RavenConfiguration ravenConfiguration) {
        this.projectManager = projectManager;
        this.publisherService = publisherService;
        this.intercomXrayService = intercomXrayService;
        this.ravenConfiguration = ravenConfiguration;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() throws UnsupportedEncodingException {
        LOG.info("Entered the Xray Contact Product Support 'default' action");

        // Checked before the project lookup, so an anonymous request never reaches project
        // resolution or the analytics event; the encoded forward URI returns the user to this same
        // request after login.
        if (Objects.isNull(getLoggedInUser())) {
            String fwdRequestURI = getFWDRequestURI();
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + fwdRequestURI);
        }

        Project project = getProject();
        if (Objects.isNull(project)) {
            LOG.error("Project is not defined");
            return ERROR;
        }

        // Assigned only after both checks pass, so after a redirect or ERROR the fields keep their
        // defaults of 0 and null.
        this.projectId = project.getId();
        this.projectName = project.getName();
        this.projectKey = project.getKey();

        // Published only on the success path, once per successful visit.
        publisherService.publish(AnalyticsEventType.ENTERED_CONTACT_PRODUCT_SUPPORT);

        return SUCCESS;
    }

    // Has two modes chosen by the intercom.beta.testing flag in the app bundle. When the flag is
    // true, eligibility depends only on the entitlement SEN appearing in the comma-separated allow
    // list. That match is exact, since entries are not trimmed, so a list written as "a, b" does
    // not match "b". Otherwise the licence dates decide.
    public boolean isUserEligibleForIntercom() {

        boolean eligibilityTesting = Boolean.parseBoolean(ResourceBundle.getBundle("app").getString("intercom.beta.testing"));
        List<String> allowedSEN = Arrays.stream(ResourceBundle.getBundle("app").getString("intercom.allowed.sen").split(",")).collect(Collectors.toList());

        if (eligibilityTesting) {
            if (allowedSEN.contains(getIntercomConfiguration().getEntitlementIdSen())) {
                LOG.debug("Is user eligible for Intercom App Chat : {}", true);
                return true;
            } else {
                LOG.debug("Is user eligible for Intercom App Chat : {}", false);
                return false;
            }
        }

        // Licence dates carry a time part, so they are parsed with this pattern and only the date
        // is kept; the release date is parsed as a plain ISO date. A value in any other format
        // throws DateTimeParseException out of this method.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.getDefault());
        LocalDate licenseStartDate = LocalDate.parse(getIntercomConfiguration().getLicenseStartDate(), formatter);
        LocalDate licenseEndDate = LocalDate.parse(getIntercomConfiguration().getLicenseEndDate(), formatter);
        LocalDate releaseDate = LocalDate.parse(ResourceBundle.getBundle("contact_support").getString("raven.intercom.release.date"));

        // Day counts are narrowed to int; they are only compared with each other below.
        int totalLicenseAvailablePeriod = (int) ChronoUnit.DAYS.between(licenseStartDate, licenseEndDate);
        int availableLicenseDaysAfterRelease = (int) ChronoUnit.DAYS.between(releaseDate, licenseEndDate);


        // A licence starting strictly after the release date is eligible; one starting on the
        // release date itself is neither after nor before it and falls through to false.
        if (licenseStartDate.isAfter(releaseDate) || (licenseStartDate.isBefore(releaseDate) && (availableLicenseDaysAfterRelease > totalLicenseAvailablePeriod))) {
            LOG.debug("Is user eligible for Intercom App Chat : {}", true);
            return true;
        }
        LOG.debug("Is user eligible for Intercom App Chat : {}", false);
        return false;
    }


    public boolean isIntercomSettingEnabled() {
        return ravenConfiguration.isIntercomEnabled();
    }

    // The service probe runs only if the API probe returned true, because && short-circuits. Any
    // exception is logged and yields false here, including a missing bundle key that
    // isIntercomServiceAvailable lets through.
    public boolean isIntercomAvailable() {
        boolean isAvailable = false;
        try {
            isAvailable = isIntercomApiAvailable() && isIntercomServiceAvailable();
        } catch (Exception e) {
            LOG.error("Intercom is not available..");
        }
        return isAvailable;
    }

    // Builds the ping URL by appending the app id to the base from the contact_support bundle.
    // Only status 200 counts as available. A missing key, malformed URL or network failure is
    // caught, logged and returns false.
    public boolean isIntercomApiAvailable() {
        try {
            String intercomAppId = ResourceBundle.getBundle("app").getString("intercom.app.id");
            String url =
                    ResourceBundle.getBundle("contact_support").getString("raven.intercom.messenger.ping.api.status")
                            + intercomAppId;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.addRequestProperty("Accept", "application/json");

            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LOG.error("Intercom is not available..");
            return false;
        }
    }

    // Static and reads only bundle values. Only IOException is caught here, so a missing bundle
    // key or other runtime exception propagates to the caller.
    public static boolean isIntercomServiceAvailable() {
        try {
            String url =
                    ResourceBundle.getBundle("contact_support").getString("raven.intercom.messenger.services.status");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.addRequestProperty("accept", "application/json");
            int responseCode = connection.getResponseCode();
            LOG.debug("This is response Code---: {}", responseCode);
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            LOG.error("Exception occured while checking intercom message server ", e);
        }

        return false;
    }


    // Rebuilds the servlet path plus query string and URL-encodes the whole thing, so its own ?
    // and & do not split the login URL's query and it arrives as the single os_destination value.
    private String getFWDRequestURI() throws UnsupportedEncodingException {
        String fwdRequestURI = request.getServletPath();
        if (request.getQueryString() != null) {
            fwdRequestURI = String.format("%s?%s", fwdRequestURI, request.getQueryString());
        }
        return URLCodec.encode(fwdRequestURI);
    }

    // Prefers the project whose current key matches the entityKey parameter. An unknown key or a
    // missing parameter falls back to the action's selected project, and null means neither
    // exists.
    @Nullable
    private Project getProject() {
        String projectKeyParameter = getHttpRequest().getParameter("entityKey");
        Project project;
        if (Objects.nonNull(projectKeyParameter)) {
            project = projectManager.getProjectByCurrentKey(projectKeyParameter);
            if (Objects.isNull(project)) {
                project = getSelectedProject();
            }
        } else {
            project = getSelectedProject();
        }
        return project;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    // Fetched from the service on every call; isUserEligibleForIntercom calls it up to three times
    // per evaluation.
    public IntercomXrayDto getIntercomConfiguration() {
        return intercomXrayService.getIntercomConfiguration();
    }

}
