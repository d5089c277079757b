/*
 * Runs an administration page in Jira that checks and repairs stored test data, clears cached
 * values and cleans cluster locks. The form's checkboxes reach the action through its setters, and
 * each do* method acts only on the boxes that arrive as "on". Those methods call IntegrityService,
 * AutomatedStepsIntegrityService or ClusterLockManager and record the outcome in Boolean flags
 * that the getters expose. The automated-steps and cluster flows take two requests: a check fills
 * needs-fix flags, and the fix runs only when those flags come back through their setters set to
 * true, together with the matching checkbox.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.beans.RavenProjectBean;
import com.soldara.raven.cluster.ClusterLockManager;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.service.IntegrityService;
import com.soldara.raven.service.TestRunCustomFieldValueService;
import com.soldara.raven.service.automatedsteps.AutomatedStepsIntegrityService;
import com.soldara.raven.service.automatedsteps.AutomatedStepsIntegrityResult;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenError;
import com.soldara.raven.util.UserUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts GET, POST and DELETE. Every do* method except doDefault also carries the XSRF check
 * annotation, so a request to those methods must include the token.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class IntegrityCheckerAction extends JiraWebActionSupport
{
    // Checkbox parameters. Each one is compared with "on", the value an HTML checkbox sends when
    // it has no value attribute of its own. A null or any other value means the option was not
    // selected.
    private String invalidLinks;
    private String mementosSteps;
    private String invalidSteps;
    private String invalidStepResults;
    private String duplicatedTestRuns;
    private String invalidTestRuns;
    private String requirementStatusCache;
    private String testrunStatusCf;
    private String manualStepsCount;
    private String testSetTestCount;
    private String testExecDefects;
	private String testRepository;
	private String testPlanBoard;
    private String invalidScreensWithDuplicatedCF;
    private String invalidArchivedTestRuns;
    private String invalidArchivedLeaves;
    // Outcome flags for the clear, check and fix flows. For the nullable ones, null means "not run
    // in this request", which the getters can tell apart from false.
    private Boolean successClear = false;
    private Boolean successCheck = false;
    private Boolean successFix = false;
    private Boolean successRepositoryIntegrityFix = null;
    private Boolean needsFix = null;
    private Boolean needsReindex = null;
    
    private String invalidLinksCheck;
    private String mementosStepsCheck;
    private String invalidStepsCheck;
    private String duplicatedTestRunsCheck;
    private String invalidTestRunsCheck;
    // Per-check results from doCheck. Each stays null unless its checkbox was "on" in the latest
    // check, so a null here means "not checked" rather than "valid".
    private Boolean hasInvalidLinks = null;
    private Boolean hasInvalidMementosSteps = null;
    private Boolean hasInvalidSteps = null;
    private Boolean hasDuplicatedTestRuns = null;
    private Boolean hasInvalidTestRuns = null;
    private Boolean hasInvalidStepResults = null;
    private Boolean hasInvalidScreensWithDuplicatedCF = null;
    private Boolean hasInvalidArchivedTestRuns = null;
    private Boolean hasInvalidArchivedLeaves = null;

    /* Automated Integrity Checks */
    private Boolean needsAutomatedTestStepsFix = null;
    // Results of the automated-steps check. They are null when a check was not requested, so
    // doFixSteps can only act on an explicit TRUE that was posted back.
    private Boolean needsAutomatedPreconditionStepsFix = null;
    private Boolean needsOrphansStepsOrLabelFix = null;
    private Boolean stepsWereChecked = null;
    // Project id as text, parsed by getProject. A non-numeric or unknown id makes both steps flows
    // return "error".
    private String stepsProject;
    private String checkTestSteps;
    private String checkPreconditionSteps;
    private String checkOrphanStepsOrLabels;
    private Boolean successStepsFix = null;

    // State of the cluster lock check and fix. It follows the same null, TRUE and FALSE pattern as
    // the automated-steps flags.
    private Boolean needsClusterLockFix = null;
    private String checkCleanClusterLock;
    private Boolean clusterWereChecked = null;
    private Boolean successClusterFix = null;

    private static final Logger LOG = LoggerFactory.getLogger(IntegrityCheckerAction.class);

    // Collaborators supplied through the constructor. Their null handling is not checked anywhere
    // in this class.
    private final CachedRequirementCoverageService cachedRequirementCoverageService;
    private final IntegrityService integrityService;
    private final ReindexMessageManager reindexMessageManager;
    private final TestRunCustomFieldValueService testRunCustomFieldValueService;
    private final BeamerCacheService beamerCacheService;
    private final ProjectManager projectManager;
    private final transient AutomatedStepsIntegrityService automatedStepsIntegrityService;
    private final transient RavenConfiguration ravenConfiguration;
    private final transient I18nHelper i18n;
    // Maps each reported key to a comma-joined error string. It is replaced with a fresh map at
    // the start of each steps check or fix.
    private Map<String, String> invalidIssues;
    private ClusterLockManager clusterLockManager;
    
    // Stores the injected services. invalidIssues starts empty, so getSerializedInvalidIssues
    // returns "{}" until a steps check adds entries.
    public IntegrityCheckerAction(CachedRequirementCoverageService cachedRequirementCoverageService,
                                  IntegrityService integrityService,
                                  ReindexMessageManager reindexMessageManager,
                                  TestRunCustomFieldValueService testRunCustomFieldValueService,
                                  ProjectManager projectManager,
                                  AutomatedStepsIntegrityService automatedStepsIntegrityService,
                                  RavenConfiguration ravenConfiguration,
                                  I18nHelper i18nFactory,
                                  BeamerCacheService beamerCacheService,
                                  ClusterLockManager clusterLockManager)
    {
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.integrityService = integrityService;
        this.reindexMessageManager = reindexMessageManager;
        this.testRunCustomFieldValueService = testRunCustomFieldValueService;
        this.projectManager = projectManager;
        this.automatedStepsIntegrityService = automatedStepsIntegrityService;
        this.ravenConfiguration = ravenConfiguration;
        this.clusterLockManager = clusterLockManager;
        this.invalidIssues = new HashMap<>();
        this.i18n = i18nFactory;
        this.beamerCacheService = beamerCacheService;
    }

    // Returns the page with the clear, check, fix and steps flags reset. It does not touch
    // clusterWereChecked or successClusterFix, and it sets successRepositoryIntegrityFix to false
    // rather than null.
    @Override
    @RuntimeMethodFlag
    public String doDefault()
    {
        this.successClear = false;
        this.successCheck = false;
        this.successFix = false;
        this.successRepositoryIntegrityFix = false;
        this.needsFix = null;
        this.needsReindex = null;
        this.needsAutomatedTestStepsFix = null;
        this.needsAutomatedPreconditionStepsFix = null;
        this.needsClusterLockFix = null;
        this.needsOrphansStepsOrLabelFix = null;
        this.stepsWereChecked = null;
        this.successStepsFix = null;
        return "success";
    }

    // Clears each cache or stored value whose checkbox is "on". Any clear at all sets both
    // successClear and needsReindex to true. With no box selected, both stay in their reset state:
    // false and null.
    @RequiresXsrfCheck
    public String doClear()
    {
        this.successClear = false;
        this.successCheck = false;
        this.successFix = false;
        this.successRepositoryIntegrityFix = false;
        this.needsFix = null;
        this.needsReindex = null;
        if ("on".equalsIgnoreCase(requirementStatusCache))
        {
            cachedRequirementCoverageService.clearCache();
            successClear = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(testrunStatusCf))
        {
            testRunCustomFieldValueService.clearAllStatusValues();
            successClear = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(manualStepsCount))
        {
            // Looks up the custom field twice: once to reach its type, and once to pass the field
            // itself to that type's remove call. The same pattern repeats for the test count and
            // the defects fields below.
            CustomFieldUtil.getCustomField(CustomFieldKey.MANUAL_TEST_STEPS_COUNT)
                    .getCustomFieldType()
                    .remove(CustomFieldUtil.getCustomField(CustomFieldKey.MANUAL_TEST_STEPS_COUNT));
            successClear = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(testSetTestCount))
        {
            CustomFieldUtil.getCustomField(CustomFieldKey.TEST_COUNT).getCustomFieldType()
                    .remove(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_COUNT));
            successClear = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(testExecDefects))
        {
            CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_DEFECTS).getCustomFieldType()
                    .remove(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_DEFECTS));
            successClear = true;
            needsReindex = true;
        }
        return "success";
    }

    // Runs each selected read-only check and records its Boolean result. needsFix ends up as the
    // logical OR of every result that ran.
    @RequiresXsrfCheck
    public String doCheck()
    {
        this.successClear = false;
        this.successCheck = false;
        this.successFix = false;
        // needsFix starts at false, not null, because the compound OR below unboxes it and a null
        // would throw on the first selected check. For example, links false and steps true gives
        // needsFix true.
        this.needsFix = false;
        this.needsReindex = null;
        if ("on".equalsIgnoreCase(invalidLinks))
        {
            hasInvalidLinks = integrityService.hasInvalidLinks();
            successCheck = true;
            needsFix |= hasInvalidLinks;
        }
        if ("on".equalsIgnoreCase(mementosSteps))
        {
            hasInvalidMementosSteps = integrityService.hasInvalidMementosSteps();
            successCheck = true;
            needsFix |= hasInvalidMementosSteps;
        }
        if ("on".equalsIgnoreCase(invalidSteps))
        {
            hasInvalidSteps = integrityService.hasInvalidSteps();
            successCheck = true;
            needsFix |= hasInvalidSteps;
        }
        if ("on".equalsIgnoreCase(invalidStepResults))
        {
            hasInvalidStepResults = integrityService.hasInvalidStepResults();
            successCheck = true;
            needsFix |= hasInvalidStepResults;
        }
        if ("on".equalsIgnoreCase(duplicatedTestRuns))
        {
            hasDuplicatedTestRuns = integrityService.hasDuplicatedTestRuns();
            successCheck = true;
            needsFix |= hasDuplicatedTestRuns;
        }
        if ("on".equalsIgnoreCase(invalidTestRuns))
        {
            hasInvalidTestRuns = integrityService.hasInvalidTestRuns();
            successCheck = true;
            needsFix |= hasInvalidTestRuns;
        }
        if ("on".equalsIgnoreCase(invalidScreensWithDuplicatedCF))
        {
            hasInvalidScreensWithDuplicatedCF = integrityService.hasInvalidScreensWithDuplicatedCF();
            successCheck = true;
            needsFix |= hasInvalidScreensWithDuplicatedCF;
        }
        if ("on".equalsIgnoreCase(invalidArchivedTestRuns))
        {
            hasInvalidArchivedTestRuns = integrityService.hasInvalidArchivedTestRuns();
            successCheck = true;
            needsFix |= hasInvalidArchivedTestRuns;
        }
        if ("on".equalsIgnoreCase(invalidArchivedLeaves))
        {
            hasInvalidArchivedLeaves = integrityService.hasInvalidArchivedLeaves();
            successCheck = true;
            needsFix |= hasInvalidArchivedLeaves;
        }
        
        return "success";
    }

    // Applies each selected fix. A reindex is requested only when at least one fix that sets
    // needsReindex has run.
    @RequiresXsrfCheck
    public String doFix()
    {
        this.successClear = false;
        this.successCheck = false;
        this.successFix = false;
        this.needsFix = null;
        // needsReindex starts at false, not null, because the if statement at the end unboxes it.
        this.needsReindex = false;
        if ("on".equalsIgnoreCase(invalidLinks))
        {
            integrityService.fixInvalidLinks();
            successFix = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(mementosSteps))
        {
            integrityService.fixMementosSteps();
            successFix = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(invalidSteps))
        {
            integrityService.fixInvalidSteps();
            successFix = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(invalidStepResults))
        {
            integrityService.fixInvalidStepResults();
            successFix = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(duplicatedTestRuns))
        {
            integrityService.fixDuplicatedTestRuns();
            successFix = true;
            needsReindex = true;
        }
        if ("on".equalsIgnoreCase(invalidTestRuns))
        {
            integrityService.fixInvalidTestRuns();
            successFix = true;
            needsReindex = true;
        }
        // The screen, archived test run and archived leaf fixes set successFix but leave
        // needsReindex unchanged. Selecting only these three therefore pushes no reindex message.
        if ("on".equalsIgnoreCase(invalidScreensWithDuplicatedCF))
        {
            integrityService.fixInvalidScreensWithDuplicatedCF();
            successFix = true;
        }
        if ("on".equalsIgnoreCase(invalidArchivedTestRuns))
        {
            integrityService.fixInvalidArchivedTestRuns();
            successFix = true;
        }
        if ("on".equalsIgnoreCase(invalidArchivedLeaves))
        {
            integrityService.fixInvalidArchivedLeaves();
            successFix = true;
        }
        // Pushes a single reindex message for the logged-in user, however many fixes ran.
        if (needsReindex)
        {
            reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");
        }

        return "success";
    }
    
    // Runs the repository and plan board fixes independently, each gated by its own checkbox.
    @RequiresXsrfCheck
	public String doFixTestRepositoryIntegrity() {
		
		if ("on".equalsIgnoreCase(testRepository))
			integrityService.fixTestRepository();
		
		if ("on".equalsIgnoreCase(testPlanBoard))
			integrityService.fixTestPlanBoard();		
		
		// Set to true even when neither box was "on", so this flag only shows that the action
		// completed, not that a fix ran.
		successRepositoryIntegrityFix = true;
		
		return "success";
	}

    /* Automated Integrity Checks */
    public boolean getStepsLibraryEnabled() {
        // Read live from configuration on each call, so the value always matches the current
        // setting.
        return ravenConfiguration.isStepsLibraryEnabled();
    }

    // Checks automated steps for one project. Failures are collected as error messages first, so
    // the page reports every problem at once: library disabled, missing admin permission and a bad
    // project.
    @RequiresXsrfCheck
    public String doCheckSteps() {
        if (!ravenConfiguration.isStepsLibraryEnabled()) {
            addErrorMessage(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.library-disabled"));
        }

        if (!getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, UserUtil.getLoggedInUser())) {
            addErrorMessage(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.permission"));
        }

        // Called before the error check so that a bad project id adds its own message to the same
        // list.
        Optional<Project> project = getProject();

        // Returning here makes project.get() below safe, because getProject adds an error message
        // on every path that yields an empty Optional.
        if (!getErrorMessages().isEmpty()) {
            return "error";
        }
        Project selectedProject = project.get();
        String name = selectedProject.getName();
        // Replaced per request so results from an earlier check never mix with this one.
        invalidIssues = new HashMap<>();

        // Compares case-sensitively with equals, unlike the equalsIgnoreCase used by the clear,
        // check and fix flows above.
        if ("on".equals(checkTestSteps)) {
            LOG.debug("Starting to process the Test Automated Steps integrity check request for project {}", name);
            AutomatedStepsIntegrityResult result = automatedStepsIntegrityService.checkTestAutomatedSteps(selectedProject);
            // Each error's values are joined into one string. Because both checks write into the
            // same map, a key also reported by the precondition check is overwritten by that later
            // result.
            result.getInvalidIssues().forEach((s, e) -> {
                invalidIssues.put(s, getErrorMessage(e));
            });
            needsAutomatedTestStepsFix = result.needsFix();
        } else {
            needsAutomatedTestStepsFix = null;
        }

        if ("on".equals(checkPreconditionSteps)) {
            LOG.debug("Starting to process the Pre-Condition Automated Steps integrity check request for project {}", name);
            AutomatedStepsIntegrityResult result = automatedStepsIntegrityService.checkPreconditionAutomatedSteps(selectedProject);
            result.getInvalidIssues().forEach((s, e) -> {
                invalidIssues.put(s, getErrorMessage(e));
            });
            needsAutomatedPreconditionStepsFix = result.needsFix();
        }  else {
            needsAutomatedPreconditionStepsFix = null;
        }

        if ("on".equals(checkOrphanStepsOrLabels)) {
            LOG.debug("Starting to process the orphans Automated Steps integrity check request for project {}", name);
            // The || short-circuits, so orphan labels are queried only when there are no orphan
            // steps. The flag is true if either kind exists.
            needsOrphansStepsOrLabelFix = automatedStepsIntegrityService.hasOrphanSteps(selectedProject) || automatedStepsIntegrityService.hasOrphanLabels(selectedProject);
        } else {
            needsOrphansStepsOrLabelFix = null;
        }
        // Set only after every selected check has finished, so the page can show results even when
        // all three checkboxes were off.
        stepsWereChecked = Boolean.TRUE;

        return "success";
    }

    // Fixes automated steps for one project using the needs-fix flags posted back from the earlier
    // check. Each fix also requires its checkbox, except the orphans fix, which only needs its
    // flag.
    @RequiresXsrfCheck
    public String doFixSteps() {
        if (!ravenConfiguration.isStepsLibraryEnabled()) {
            addErrorMessage(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.library-disabled"));
        }

        if (!getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, UserUtil.getLoggedInUser())) {
            addErrorMessage(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.permission"));
        }

        Optional<Project> project = getProject();
        // Marks the fix as failed before the error return below, so the getter reports FALSE
        // alongside the error messages.
        if (!project.isPresent()) {
            successStepsFix = Boolean.FALSE;
        }

        if (!getErrorMessages().isEmpty()) {
            return "error";
        }
        Project selectedProject = project.get();
        String name = selectedProject.getName();
        invalidIssues = new HashMap<>();

        // Boolean.TRUE.equals treats null as false, so a request without a posted check result
        // never triggers this fix.
        if (Boolean.TRUE.equals(needsAutomatedTestStepsFix) && "on".equals(checkTestSteps)) {
            LOG.debug("Starting to process the Test Automated Steps integrity fix request for project {}", name);
            automatedStepsIntegrityService.fixTestAutomatedSteps(selectedProject);
            successStepsFix = Boolean.TRUE;
        }

        if (Boolean.TRUE.equals(needsAutomatedPreconditionStepsFix) && "on".equals(checkPreconditionSteps)) {
            LOG.debug("Starting to process the Pre-Condition Automated Steps integrity fix request for project {}", name);
            automatedStepsIntegrityService.fixPreconditionAutomatedSteps(selectedProject);
            successStepsFix = Boolean.TRUE;
        }

        // Orphan steps are fixed before orphan labels. Both run whenever the combined flag is
        // TRUE, even if only one kind was found.
        if (Boolean.TRUE.equals(needsOrphansStepsOrLabelFix)) {
            LOG.debug("Starting to process the orphans Automated Steps integrity fix request for project {}", name);
            automatedStepsIntegrityService.fixOrphanSteps(selectedProject);
            LOG.debug("Starting to process the orphans Automated Labels integrity fix request for project {}", name);
            automatedStepsIntegrityService.fixOrphanLabels(selectedProject);
            successStepsFix = Boolean.TRUE;
        }

        // Clears the check state so the page returns to the pre-check view. successStepsFix stays
        // null when no fix ran.
        needsAutomatedPreconditionStepsFix = null;
        needsAutomatedTestStepsFix = null;
        needsOrphansStepsOrLabelFix = null;
        stepsWereChecked = null;
        return "success";
    }

    // Mirrors the manager's cleanup setting, and both cluster actions check it before doing
    // anything else.
    public boolean getCanClearXrayClusterLocks() {
        return clusterLockManager.isCleanupEnabled();
    }

    // Checks whether lock cleanup is needed. It reports a disabled cleanup and missing admin
    // permission together before returning "error".
    @RequiresXsrfCheck
    public String doCheckCluster() {

        if(!getCanClearXrayClusterLocks()) {
            addErrorMessage(i18n.getText("raven-admin-config.integrity-checker.fix.cluster-lock.disabled"));
        }

        if (!getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, UserUtil.getLoggedInUser())) {
            addErrorMessage(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.permission"));
        }

        if (!getErrorMessages().isEmpty()) {
            return "error";
        }
        if ("on".equals(checkCleanClusterLock)) {
            LOG.debug("Starting to process the Cluster Locks integrity check request");
            // The literal 100000 is passed unchanged to the manager, which decides what counts as
            // excess against it.
            needsClusterLockFix = clusterLockManager.hasExcessLocks(100000);
        } else {
            needsClusterLockFix = null;
        }
        clusterWereChecked = Boolean.TRUE;
        return "success";
    }

    // Cleans cluster locks only when the posted needsClusterLockFix is TRUE and the checkbox is
    // "on". It resets the check state afterwards either way.
    @RequiresXsrfCheck
    public String doFixCluster() {

        if(!getCanClearXrayClusterLocks()) {
            addErrorMessage(i18n.getText("raven-admin-config.integrity-checker.fix.cluster-lock.disabled"));
        }

        if (!getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, UserUtil.getLoggedInUser())) {
            addErrorMessage(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.permission"));
        }

        if (!getErrorMessages().isEmpty()) {
            return "error";
        }
        // successClusterFix stays null when cleanup did not run.
        if (Boolean.TRUE.equals(needsClusterLockFix) && "on".equals(checkCleanClusterLock)) {
            clusterLockManager.cleanupLocks();
            successClusterFix = Boolean.TRUE;
        }
        needsClusterLockFix = null;
        clusterWereChecked = null;
        return "success";
    }

    // Resolves stepsProject to a Project, adding a user-facing error message and logging on each
    // failure path. Callers rely on an empty result always coming with an error message.
    private Optional<Project> getProject() {
        Long projectId;
        try {
            // A null stepsProject also lands in the catch, because Long.parseLong throws
            // NumberFormatException for null. For example, "abc" and a missing parameter both
            // yield an error.
            projectId = Long.parseLong(stepsProject);
        } catch (NumberFormatException e) {
            LOG.error("Project ID \"{}\" is not a numeric value", stepsProject);
            addErrorMessage("Project ID \"" + stepsProject +"\" is not a numeric value");
            return Optional.empty();
        }
        // A valid number with no matching project adds the error here, and Optional.ofNullable
        // turns the null into an empty result.
        Project projectObj = projectManager.getProjectObj(projectId);
        if(projectObj == null) {
            LOG.error("Project with ID \"{}\" was not found.", projectId);
            addErrorMessage("Project with ID \"" + stepsProject +"\" was not found.");
        }
        return Optional.ofNullable(projectObj);
    }

    // Builds one bean per project returned by the manager, filling only the id and the name and
    // leaving the other constructor arguments null.
    public List<RavenProjectBean> getProjects() {
        return projectManager.getProjects().stream()
            .map(project -> new RavenProjectBean(null, project.getId(), null, project.getName(), null, null, null))
            .collect(Collectors.toList());
    }

    // Joins the error's values with commas and no spaces. For example, values "a" and "b" become
    // "a,b", and an empty list gives an empty string.
    private String getErrorMessage(RavenError<String> e) {
        return String.join(",", e.getValues());
    }

    public Boolean getSuccessClear()
    {
        return successClear;
    }

    public Boolean getSuccessCheck()
    {
        return successCheck;
    }

    public Boolean getSuccessFix()
    {
        return successFix;
    }

    // Null after a fix or the default view, and a true or false outcome only after doCheck.
    public Boolean getNeedsFix()
    {
        return needsFix;
    }

    // Null after a check and false or true after a fix. After a clear it is true when something
    // was cleared and null otherwise.
    public Boolean getNeedsReindex()
    {
        return needsReindex;
    }

    public String getInvalidLinks()
    {
        return invalidLinks;
    }

    public void setInvalidLinks(String invalidLinks)
    {
        this.invalidLinks = invalidLinks;
    }

    public String getMementosSteps()
    {
        return mementosSteps;
    }

    public void setMementosSteps(String mementosSteps)
    {
        this.mementosSteps = mementosSteps;
    }

    public String getInvalidSteps()
    {
        return invalidSteps;
    }

    public void setInvalidSteps(String invalidSteps)
    {
        this.invalidSteps = invalidSteps;
    }

    public String getInvalidStepResults()
    {
        return invalidStepResults;
    }

    public void setInvalidStepResults(String invalidStepResults)
    {
        this.invalidStepResults = invalidStepResults;
    }

    public String getDuplicatedTestRuns()
    {
        return duplicatedTestRuns;
    }

    public void setDuplicatedTestRuns(String duplicatedTestRuns)
    {
        this.duplicatedTestRuns = duplicatedTestRuns;
    }

    public String getInvalidTestRuns()
    {
        return invalidTestRuns;
    }

    public void setInvalidTestRuns(String invalidTestRuns)
    {
        this.invalidTestRuns = invalidTestRuns;
    }

    public String getRequirementStatusCache()
    {
        return requirementStatusCache;
    }

    public void setRequirementStatusCache(String requirementStatusCache)
    {
        this.requirementStatusCache = requirementStatusCache;
    }

    public String getTestrunStatusCf()
    {
        return testrunStatusCf;
    }

    public void setTestrunStatusCf(String testrunStatusCf)
    {
        this.testrunStatusCf = testrunStatusCf;
    }

    public String getManualStepsCount()
    {
        return manualStepsCount;
    }

    public void setManualStepsCount(String manualStepsCount)
    {
        this.manualStepsCount = manualStepsCount;
    }

    public String getTestSetTestCount()
    {
        return testSetTestCount;
    }

    public void setTestSetTestCount(String testSetTestCount)
    {
        this.testSetTestCount = testSetTestCount;
    }

    public String getTestExecDefects()
    {
        return testExecDefects;
    }

    public void setTestExecDefects(String testExecDefects)
    {
        this.testExecDefects = testExecDefects;
    }

    public String getInvalidLinksCheck()
    {
        return invalidLinksCheck;
    }

    public void setInvalidLinksCheck(String invalidLinksCheck)
    {
        this.invalidLinksCheck = invalidLinksCheck;
    }

    public String getMementosStepsCheck()
    {
        return mementosStepsCheck;
    }

    public void setMementosStepsCheck(String mementosStepsCheck)
    {
        this.mementosStepsCheck = mementosStepsCheck;
    }

    public String getInvalidStepsCheck()
    {
        return invalidStepsCheck;
    }

    public void setInvalidStepsCheck(String invalidStepsCheck)
    {
        this.invalidStepsCheck = invalidStepsCheck;
    }

    public String getDuplicatedTestRunsCheck()
    {
        return duplicatedTestRunsCheck;
    }

    public void setDuplicatedTestRunsCheck(String duplicatedTestRunsCheck)
    {
        this.duplicatedTestRunsCheck = duplicatedTestRunsCheck;
    }

    public String getInvalidTestRunsCheck()
    {
        return invalidTestRunsCheck;
    }

    public void setInvalidTestRunsCheck(String invalidTestRunsCheck)
    {
        this.invalidTestRunsCheck = invalidTestRunsCheck;
    }

    // Returns the stored result of the latest check. It is null when that check was not selected.
    public Boolean getHasInvalidLinks()
    {
        return hasInvalidLinks;
    }

    public Boolean getHasInvalidMementosSteps()
    {
        return hasInvalidMementosSteps;
    }

    public Boolean getHasInvalidSteps()
    {
        return hasInvalidSteps;
    }

    public Boolean getHasDuplicatedTestRuns()
    {
        return hasDuplicatedTestRuns;
    }

    public Boolean getHasInvalidTestRuns()
    {
        return hasInvalidTestRuns;
    }

    public Boolean getHasInvalidStepResults()
    {
        return hasInvalidStepResults;
    }

    public String getInvalidScreensWithDuplicatedCF()
    {
        return invalidScreensWithDuplicatedCF;
    }

    public void setInvalidScreensWithDuplicatedCF(String invalidScreensWithDuplicatedCF)
    {
        this.invalidScreensWithDuplicatedCF = invalidScreensWithDuplicatedCF;
    }

    public Boolean getHasInvalidScreensWithDuplicatedCF()
    {
        return hasInvalidScreensWithDuplicatedCF;
    }

    // Lets the stored result be set from request parameters as well as from doCheck.
    public void setHasInvalidScreensWithDuplicatedCF(Boolean hasInvalidScreensWithDuplicatedCF)
    {
        this.hasInvalidScreensWithDuplicatedCF = hasInvalidScreensWithDuplicatedCF;
    }

    public String getInvalidArchivedTestRuns()
    {
        return invalidArchivedTestRuns;
    }

    public void setInvalidArchivedTestRuns(String invalidArchivedTestRuns)
    {
        this.invalidArchivedTestRuns = invalidArchivedTestRuns;
    }

    public Boolean getHasInvalidArchivedTestRuns()
    {
        return hasInvalidArchivedTestRuns;
    }

    public void setHasInvalidArchivedTestRuns(Boolean hasInvalidArchivedTestRuns)
    {
        this.hasInvalidArchivedTestRuns = hasInvalidArchivedTestRuns;
    }

    public String getInvalidArchivedLeaves()
    {
        return invalidArchivedLeaves;
    }

    public void setInvalidArchivedLeaves(String invalidArchivedLeaves)
    {
        this.invalidArchivedLeaves = invalidArchivedLeaves;
    }

    public Boolean getHasInvalidArchivedLeaves()
    {
        return hasInvalidArchivedLeaves;
    }

    public void setHasInvalidArchivedLeaves(Boolean hasInvalidArchivedLeaves)
    {
        this.hasInvalidArchivedLeaves = hasInvalidArchivedLeaves;
    }

    public Boolean getStepsWereChecked() {
        return stepsWereChecked;
    }

    // Lets the checked state travel with the form between the check and fix requests.
    public void setStepsWereChecked(Boolean stepsWereChecked) {
        this.stepsWereChecked = stepsWereChecked;
    }

    public Boolean getNeedsTestStepsFix() {
        return needsAutomatedTestStepsFix;
    }

    // Binds the posted check result that doFixSteps needs before it will run the test steps fix.
    public void setNeedsTestStepsFix(Boolean needsAutomatedTestStepsFix) {
        this.needsAutomatedTestStepsFix = needsAutomatedTestStepsFix;
    }

    public Boolean getNeedsPreconditionStepsFix() {
        return needsAutomatedPreconditionStepsFix;
    }

    // Binds the posted check result that doFixSteps needs before it will run the precondition
    // steps fix.
    public void setNeedsPreconditionStepsFix(Boolean needsAutomatedPreconditionStepsFix) {
        this.needsAutomatedPreconditionStepsFix = needsAutomatedPreconditionStepsFix;
    }

    public String getStepsProject() {
        return stepsProject;
    }

    // Expected to hold a numeric project id, as getProject parses it with Long.parseLong.
    public void setStepsProject(String stepsProject) {
        this.stepsProject = stepsProject;
    }

    public String getCheckTestSteps() {
        return checkTestSteps;
    }

    public void setCheckTestSteps(String checkTestSteps) {
        this.checkTestSteps = checkTestSteps;
    }

    public String getCheckPreconditionSteps() {
        return checkPreconditionSteps;
    }

    public void setCheckPreconditionSteps(String checkPreconditionSteps) {
        this.checkPreconditionSteps = checkPreconditionSteps;
    }

    public Boolean getNeedsOrphansStepsOrLabelFix() {
        return needsOrphansStepsOrLabelFix;
    }

    // Binds the posted orphans result. A TRUE here is enough for doFixSteps to run both orphan
    // fixes, without any checkbox.
    public void setNeedsOrphansStepsOrLabelFix(Boolean needsOrphansStepsOrLabelFix) {
        this.needsOrphansStepsOrLabelFix = needsOrphansStepsOrLabelFix;
    }

    public String getCheckOrphanStepsOrLabels() {
        return checkOrphanStepsOrLabels;
    }

    public void setCheckOrphanStepsOrLabels(String checkOrphanStepsOrLabels) {
        this.checkOrphanStepsOrLabels = checkOrphanStepsOrLabels;
    }

    public Boolean getSuccessStepsFix() {
        return successStepsFix;
    }

    public void setSuccessStepsFix(Boolean successStepsFix) {
        this.successStepsFix = successStepsFix;
    }

    // Returns the live map rather than a copy.
    public Map<String, String> getInvalidIssues() {
        return invalidIssues;
    }

    // Serializes the map as a JSON object with one string property per entry. An empty map gives
    // "{}".
    public String getSerializedInvalidIssues() {
        return new JSONObject(invalidIssues).toString();
    }

    // Concatenates the configured base URL, the request context path, "/browse/" and the key as
    // given, with no encoding or slash handling.
    public String browseURL(String key) {
        return getApplicationProperties().getString("jira.baseurl") + getHttpRequest().getContextPath() + "/browse/" + key;
    }

    public String getTestRepository() {
        return testRepository;
    }

    public void setTestRepository(String testRepository) {
        this.testRepository = testRepository;
    }

    public String getTestPlanBoard() {
        return testPlanBoard;
    }

    public void setTestPlanBoard(String testPlanBoard) {
        this.testPlanBoard = testPlanBoard;
    }    

	// False after doDefault, true after doFixTestRepositoryIntegrity, and otherwise null as
	// initialised.
	public Boolean getSuccessRepositoryIntegrityFix()
	{
	    return successRepositoryIntegrityFix;
	}
	
	public void setSuccessRepositoryIntegrityFix(Boolean successRepositoryIntegrityFix) {
		this.successRepositoryIntegrityFix = successRepositoryIntegrityFix;
	}

    // Fetched from the cache service for the integrity checker admin page on each call.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Integrity_Checker);
    }

    public String getCheckCleanClusterLock() {
        return checkCleanClusterLock;
    }

    public void setCheckCleanClusterLock(String checkCleanClusterLock) {
        this.checkCleanClusterLock = checkCleanClusterLock;
    }

    // Set by doCheckCluster and posted back so doFixCluster can act on it. It is null when no
    // check was requested.
    public Boolean getNeedsClusterLockFix() {
        return needsClusterLockFix;
    }

    public void setNeedsClusterLockFix(Boolean needsClusterLockFix) {
        this.needsClusterLockFix = needsClusterLockFix;
    }

    // TRUE after a cluster check has run. It is reset to null by doFixCluster but not by
    // doDefault.
    public Boolean getClusterWereChecked() {
        return clusterWereChecked;
    }

    public void setClusterWereChecked(Boolean clusterWereChecked) {
        this.clusterWereChecked = clusterWereChecked;
    }

    // TRUE only when doFixCluster actually cleaned locks, and otherwise left as it was.
    public Boolean getSuccessClusterFix() {
        return successClusterFix;
    }

    public void setSuccessClusterFix(Boolean successClusterFix) {
        this.successClusterFix = successClusterFix;
    }
}
