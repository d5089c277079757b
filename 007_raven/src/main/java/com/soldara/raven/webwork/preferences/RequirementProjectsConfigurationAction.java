/*
 * Jira web action that adds one project to, or removes one project from, the stored
 * requirement-project mapping, choosing the project by the makeCompatible or unmakeCompatible
 * request parameter. doDefault first runs validateUser, which requires a global administrator or
 * an administrator of the target project. initRequirementProjectMappingContext then loads all
 * projects and the current mapping, changes the mapping list, and serializes the project ids to
 * JSON. save persists those ids, queues a reindex message when the manager asks for one, and
 * builds query flags for getRedirect back to the referring page. The getters expose the projects,
 * as lists and as short JSON beans, to the view.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class RequirementProjectsConfigurationAction extends JiraWebActionSupport
{
	private static final Logger LOG = LoggerFactory.getLogger(RequirementProjectsConfigurationAction.class);

	private final ProjectManager projectManager;
	private final ProjectRoleManager projectRoleManager;
    private final RequirementProjectMappingManager rpmm;
    private final I18nResolver i18n;
    private final JiraBaseUrls jiraBaseUrls;
    private final ReindexMessageManager reindexMessageManager;
    private final BeamerCacheService beamerCacheService;

	// Fallback base URL for the redirect when the request has no referer header.
	private static final String BROWSE = "/browse/";

	// Mapped projects from the last mapping load, changed in place by the add or remove. The field
	// is static, so one list is shared by every instance of this action and keeps its value after
	// the request that set it.
	public static List<Project> requirementProjects;
    private List<Project> availableProjects;
    // JSON array of project id strings, for example ["10000","10200"], built from
    // requirementProjects just before save. The setter can also fill it from the request.
    private String requirementProjectIds;
    // Stays null until save runs, so the view can tell "not attempted" apart from true or false.
    private Boolean success = null;
    private String project = null;
    // True when the request asked to add the project (makeCompatible), false when it asked to
    // remove it.
    private boolean isToAddProject = false;
    // Set by validateUser. On a successful save it adds the showXrayConfig flag to the redirect
    // query.
    private boolean isJIRAAdmin = false;


    private static final Gson GSON = new Gson();

	public RequirementProjectsConfigurationAction(final I18nResolver i18n,
			                                      final ProjectManager projectManager,
			                                      final ProjectRoleManager projectRoleManager,
			                                      final RequirementProjectMappingManager rpmm,
                                                  final JiraBaseUrls jiraBaseUrls,
                                                  final ReindexMessageManager reindexMessageManager,
                                                  final BeamerCacheService beamerCacheService)
	{
		this.i18n = i18n;
		this.projectManager = projectManager;
		this.projectRoleManager = projectRoleManager;
        this.rpmm = rpmm;
        this.jiraBaseUrls = jiraBaseUrls;
        this.reindexMessageManager = reindexMessageManager;
        this.beamerCacheService = beamerCacheService;
	}

    // Returns the login redirect when validateUser fails. Returns "success", which only renders
    // the page, when neither parameter is present. Otherwise it applies and saves the change and
    // returns "none".
    @Override
    @RequiresXsrfCheck
    public String doDefault()
	{
        if (!validateUser())
        	return getRedirect("/login.jsp");

    	// makeCompatible is checked first, so when both parameters are sent the project is added
    	// and unmakeCompatible is ignored.
    	final Object makeCompatibleProjectObj = request.getParameter("makeCompatible");
        if (makeCompatibleProjectObj != null)
        {
            this.project = request.getParameter("makeCompatible");
            isToAddProject = true;
        }
        else
        {
            Object makeUnmakeCompatibleProjectObj = request.getParameter("unmakeCompatible");
            if (makeUnmakeCompatibleProjectObj != null)
            {
            	this.project = request.getParameter("unmakeCompatible");
                isToAddProject = false;
            }
            else
            {
                return "success";
            }
        }

        initRequirementProjectMappingContext();
    	return "none";
	}

	// Always reloads every project and the stored mapping. Only when a target key is set does it
	// change the list and call save. The contains guards mean that adding an already-mapped
	// project, or removing an unmapped one, leaves the list as it was, yet save still runs with
	// the unchanged ids.
	private void initRequirementProjectMappingContext()
	{
        this.availableProjects = projectManager.getProjects();
        requirementProjects = rpmm.getMappedProjects();


    	if (this.project != null)
    	{
    		Project projectObjByKey = getProjectManager().getProjectObjByKey(this.project);

    		if (!isToAddProject && requirementProjects.contains(projectObjByKey))
    		{
    			requirementProjects.remove(projectObjByKey);
    		}
    		else if (isToAddProject && !requirementProjects.contains(projectObjByKey))
    		{
    			requirementProjects.add(projectObjByKey);
    		}

            // Turns each mapped project into its numeric id as a string. For example, projects
            // with ids 10000 and 10200 become ["10000","10200"] after GSON.toJson.
            ArrayList<String> projectIds = Lists.newArrayList(Iterables.transform(requirementProjects,
                                                                        new Function<Project, String>()
                                                                        {
                                                                            @Override
                                                                            public String apply(Project project)
                                                                            {return project.getId().toString();}
                                                                        }));

            this.requirementProjectIds = GSON.toJson(projectIds);

    		save();
    	}
	}

    // The manager's boolean result tells whether a reindex is needed; if so, a reindex message is
    // pushed for the logged-in user. Trace: a global admin adds a project and a reindex is needed,
    // giving "?coverageEnabled=true&showXrayConfig=true&needsReindex=true". If
    // saveRequirementProjectIds throws, needsReindex is still false and the query becomes
    // "?coverageEnabled=false&needsReindex=false". The "=false" flags never carry showXrayConfig.
    private String save()
    {
        boolean needsReindex = false;
        String query;

        try {
            needsReindex = this.rpmm.saveRequirementProjectIds(this.requirementProjectIds);

            if (needsReindex)
                reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");

            this.success = true;
            query = (isToAddProject ? "?coverageEnabled=true" : "?coverageDisabled=true") + (this.isJIRAAdmin ? "&showXrayConfig=true" : "") + "&needsReindex=" + needsReindex;

        } catch (Exception e) {
            LOG.error("Error saving requirement project mappings", e);
            addErrorMessage(i18n.getText("raven-admin-config.project.xray-requirement-project.error.saving-mapping", e.getMessage()));
            query = (isToAddProject ? "?coverageEnabled=false" : "?coverageDisabled=false") + "&needsReindex=" + needsReindex;
        }

        return redirectToCaller(query);
    }

	// Sends the execute path through doDefault, so both entry points run the same permission check
	// and mapping change.
	@RequiresXsrfCheck
	@Override
	protected String doExecute() throws Exception 
	{
		return doDefault();
	}

    // Drops the query string so flags from an earlier redirect are not repeated. For example,
    // "/browse/ABC?coverageEnabled=true" becomes "/browse/ABC".
    private String getCleanSourceUrl()
    {
        String referer = request.getHeader("referer");

        return (referer != null) ? referer.split("\\?")[0] : BROWSE;
    }

    private String redirectToCaller(String queryParams)
    {
        String referer = getCleanSourceUrl();

        return getRedirect(referer + queryParams);
    }

    // Returns false when nobody is logged in. isJIRAAdmin is true for either SYSTEM_ADMIN or
    // ADMINISTER. The project-admin check uses the project named by makeCompatible, else by
    // unmakeCompatible, else getSelectedProject(). When none of these resolves to a project, only
    // global admins pass.
    private boolean validateUser()
	{
		final ApplicationUser user = UserUtil.getLoggedInUser();
		
        if(user == null)
			return false;

		this.isJIRAAdmin = (this.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user) ||
                			this.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user));

        boolean isProjAdmin = false;
        final String targetKey = (request.getParameter("makeCompatible") != null) ? request.getParameter("makeCompatible") : request.getParameter("unmakeCompatible");
        final Project targetProject = (targetKey != null) ? getProjectManager().getProjectObjByKey(targetKey) : getSelectedProject();
        if(null != targetProject)
        {
			isProjAdmin = getPermissionManager().hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, targetProject, user);
		}

		return (this.isJIRAAdmin || isProjAdmin);
	}

	public Boolean getSuccess()
	{
		return this.success;
	}

	public List<Project> getRequirementProjects()
	{
		return requirementProjects;
	}

    public List<Project> getAvailableProjects()
    {
        return this.availableProjects;
    }

    // availableProjects is filled only by initRequirementProjectMappingContext or by the setter,
    // so after an early "success" from doDefault it has not been loaded.
    public String getAvailableProjectsJSON()
    {
        List<ProjectJsonBean> availableProjectJsonBeans = (List<ProjectJsonBean>) ProjectJsonBean.shortBeans(this.availableProjects, this.jiraBaseUrls);

        return GSON.toJson(availableProjectJsonBeans);
    }

    // Reads the static list, so it shows whatever the last mapping load in any instance left
    // there.
    public String getRequirementProjectsJSON()
    {
        List<ProjectJsonBean> requirementProjectJsonBeans = (List<ProjectJsonBean>) ProjectJsonBean.shortBeans(requirementProjects, this.jiraBaseUrls);

        return GSON.toJson(requirementProjectJsonBeans);
    }

    public void setAvailableProjects(List<Project> availableProjects)
    {
        this.availableProjects = availableProjects;
    }

    public void setRequirementProjectIds(String requirementProjectIds)
    {
        this.requirementProjectIds = requirementProjectIds;
    }

    // Returns the cached page configuration keyed by the Admin_Requirements_Projects page
    // constant.
    public BeamerXrayDto getBeamerConfiguration()
    {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Requirements_Projects);
    }
}
