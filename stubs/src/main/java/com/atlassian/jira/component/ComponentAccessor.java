// Stand-in for the Jira host API (com.atlassian.jira.component).
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bulkedit.BulkOperationManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Static access to the host's components. The launcher registers every component it creates; a type nobody
 * registered gives null.
 */
public final class ComponentAccessor
{
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();
    private static volatile Function<Class<?>, Object> services = type -> null;

    private ComponentAccessor()
    {
    }

    /**
     * Jira's own ComponentAccessor has no register method; there the container supplies the
     * components, while in this stub only registered instances are found.
     */
    public static <T> void register(Class<T> type, T instance)
    {
        COMPONENTS.put(type, instance);
    }

    /** The plug-ins' exported services, found by type: as on the host, a service is there while its plug-in starts. */
    public static void registerServices(Function<Class<?>, Object> lookup)
    {
        services = lookup;
    }

    public static <T> T getComponent(Class<T> type)
    {
        Object found = COMPONENTS.get(type);
        if (found == null)
        {
            for (Object candidate : COMPONENTS.values())
            {
                if (type.isInstance(candidate))
                {
                    return type.cast(candidate);
                }
            }
        }
        return type.cast(found);
    }

    public static <T> T getComponentOfType(Class<T> type)
    {
        return getComponent(type);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type)
    {
        T found = getComponent(type);
        return found != null ? found : type.cast(services.apply(type));
    }

    public static ApplicationProperties getApplicationProperties()
    {
        return getComponent(ApplicationProperties.class);
    }

    public static AttachmentManager getAttachmentManager()
    {
        return getComponent(AttachmentManager.class);
    }

    public static AttachmentPathManager getAttachmentPathManager()
    {
        return getComponent(AttachmentPathManager.class);
    }

    public static AvatarService getAvatarService()
    {
        return getComponent(AvatarService.class);
    }

    public static BulkOperationManager getBulkOperationManager()
    {
        return getComponent(BulkOperationManager.class);
    }

    public static ChangeHistoryManager getChangeHistoryManager()
    {
        return getComponent(ChangeHistoryManager.class);
    }

    public static CustomFieldManager getCustomFieldManager()
    {
        return getComponent(CustomFieldManager.class);
    }

    public static FieldLayoutManager getFieldLayoutManager()
    {
        return getComponent(FieldLayoutManager.class);
    }

    public static FieldManager getFieldManager()
    {
        return getComponent(FieldManager.class);
    }

    public static FieldScreenRendererFactory getFieldScreenRendererFactory()
    {
        return getComponent(FieldScreenRendererFactory.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory()
    {
        return getComponent(I18nHelper.BeanFactory.class);
    }

    public static IssueFactory getIssueFactory()
    {
        return getComponent(IssueFactory.class);
    }

    public static IssueManager getIssueManager()
    {
        return getComponent(IssueManager.class);
    }

    public static IssueTypeScreenSchemeManager getIssueTypeScreenSchemeManager()
    {
        return getComponent(IssueTypeScreenSchemeManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext()
    {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static OptionsManager getOptionsManager()
    {
        return getComponent(OptionsManager.class);
    }

    public static PermissionManager getPermissionManager()
    {
        return getComponent(PermissionManager.class);
    }

    public static PluginAccessor getPluginAccessor()
    {
        return getComponent(PluginAccessor.class);
    }

    public static ProjectManager getProjectManager()
    {
        return getComponent(ProjectManager.class);
    }

    public static UserManager getUserManager()
    {
        return getComponent(UserManager.class);
    }

    public static VersionManager getVersionManager()
    {
        return getComponent(VersionManager.class);
    }

    public static WorkflowManager getWorkflowManager()
    {
        return getComponent(WorkflowManager.class);
    }

    public static WorkflowSchemeManager getWorkflowSchemeManager()
    {
        return getComponent(WorkflowSchemeManager.class);
    }
}
