// Stand-in for the Jira host's web action dispatcher (webwork1): runs the plug-in's actions and renders their views.
package com.atlassian.jira.startup;

import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.seraph.util.RedirectUtils;
import com.atlassian.templaterenderer.TemplateRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;
import webwork.action.ActionContext;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves each declared action at {@code /secure/<Alias>.jspa} (its {@code execute()}) and
 * {@code /secure/<Alias>!<command>.jspa} ({@code doDefault()} for {@code default}, {@code do<Command>()} otherwise),
 * also under a folder of /secure such as {@code /secure/admin/views/}:
 * a new action per request, created with constructor injection while the {@link ActionContext} holds the request
 * (a multipart one wrapped for the action's files), response and parameters; the parameters are set through the
 * action's setters, the command is run and the view the descriptor names for its result is rendered with the
 * template renderer, with the action as {@code $action}, the request as {@code $req} and the user's texts as
 * {@code $i18n}. A result without a view (such as {@code none} after a redirect) renders nothing; an issue that is
 * not found or not to be browsed answers 404 or 403, as the host's issue pages do. A request whose
 * HTTP method the command's or the action's {@link SupportedMethods} leave out is refused with 405. An action
 * declared with {@code roles-required="admin"} runs only for a user with the host's administer permission: a request
 * without a user is sent to the login page, which sends it back afterwards, and another user is refused with 403.
 */
public class WebActionServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(WebActionServlet.class);

    private final Map<String, Action> actions = new HashMap<>();
    private final AutowireCapableBeanFactory beanFactory;
    private final TemplateRenderer templateRenderer;
    private final JiraAuthenticationContext authenticationContext;
    private final GlobalPermissionManager globalPermissionManager;

    public WebActionServlet(AutowireCapableBeanFactory beanFactory, TemplateRenderer templateRenderer,
            JiraAuthenticationContext authenticationContext, GlobalPermissionManager globalPermissionManager) {
        this.beanFactory = beanFactory;
        this.templateRenderer = templateRenderer;
        this.authenticationContext = authenticationContext;
        this.globalPermissionManager = globalPermissionManager;
    }

    /** Declares the action class at its alias with its views by result name and the roles it requires. */
    public void addAction(String alias, Class<?> actionClass, Map<String, String> views, String rolesRequired) {
        // Only "admin" sets a check in this stub. Other roles-required values, such as "sysadmin"
        // or "use", let every request through here, unlike Jira, which enforces them.
        actions.put(alias, new Action(actionClass, views, "admin".equals(rolesRequired)));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // mapped to *.jspa as on the host, so that the servlet path is the action's whole path
        String path = request.getServletPath();
        if (!path.startsWith("/secure/")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length());
        int bang = name.indexOf('!');
        Action action = actions.get(bang < 0 ? name : name.substring(0, bang));
        if (action == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + name);
            return;
        }
        if (action.admin && !globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser())) {
            if (authenticationContext.getLoggedInUser() == null) {
                response.sendRedirect(RedirectUtils.getLoginUrl(request));
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }
        String command = bang < 0 ? null : name.substring(bang + 1);
        Method commandMethod = ReflectionUtils.findMethod(action.type, command == null ? "doExecute" : methodName(command));
        SupportedMethods supported = commandMethod == null ? null : AnnotationUtils.findAnnotation(commandMethod, SupportedMethods.class);
        if (supported == null) {
            supported = AnnotationUtils.findAnnotation(action.type, SupportedMethods.class);
        }
        if (supported != null && Arrays.stream(supported.value()).noneMatch(m -> m.name().equals(request.getMethod()))) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        HttpServletRequest actionRequest = ActionMultiPartRequest.isMultiPart(request) ? new ActionMultiPartRequest(request) : request;
        ActionContext.setRequest(actionRequest);
        ActionContext.setResponse(response);
        ActionContext.setParameters(actionRequest.getParameterMap());
        try {
            Object instance = beanFactory.createBean(action.type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            setParameters(instance, actionRequest.getParameterMap());
            String result;
            try {
                result = run(instance, command);
            } catch (IssueNotFoundException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return;
            } catch (IssuePermissionException e) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                return;
            }
            String view = result == null ? null : action.views.get(result);
            if (view == null) {
                return;
            }
            Map<String, Object> context = new HashMap<>();
            context.put("action", instance);
            context.put("req", actionRequest);
            context.put("i18n", authenticationContext.getI18nHelper());
            response.setContentType("text/html;charset=UTF-8");
            try {
                templateRenderer.render(view.startsWith("/") ? view.substring(1) : view, context, response.getWriter());
            } catch (IOException e) {
                // the server logs an IOException by its message alone: the cause (a getter that threw) is logged here
                LOG.error("The view {} of the action {} could not be rendered", view, action.type.getName(), e);
                throw e;
            }
        } finally {
            ActionContext.setRequest(null);
            ActionContext.setResponse(null);
            ActionContext.setParameters(new HashMap<>());
            if (actionRequest instanceof ActionMultiPartRequest) {
                ((ActionMultiPartRequest) actionRequest).deleteFiles();
            }
        }
    }

    /** Sets each parameter through the action's setter of that name, if it has one that takes the value. */
    private static void setParameters(Object action, Map<String, String[]> parameters) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(action);
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            String[] values = parameter.getValue();
            try {
                if (wrapper.isWritableProperty(parameter.getKey())) {
                    Class<?> type = wrapper.getPropertyType(parameter.getKey());
                    wrapper.setPropertyValue(parameter.getKey(), type != null && type.isArray() || values.length != 1 ? values : values[0]);
                }
            } catch (BeansException e) {
                // A value that cannot be converted to the setter's type leaves the property unset.
            }
        }
    }

    /** Runs the command: execute() without one, doDefault() for "default", do<Command>() for another. */
    private static String run(Object action, String command) throws ServletException {
        String methodName = command == null ? "execute" : methodName(command);
        Method method;
        try {
            method = action.getClass().getMethod(methodName);
        } catch (NoSuchMethodException e) {
            throw new ServletException("The action " + action.getClass().getName() + " has no command " + command, e);
        }
        try {
            Object result = method.invoke(action);
            return result == null ? null : result.toString();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new ServletException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
    }

    private static String methodName(String command) {
        return "do" + command.substring(0, 1).toUpperCase(Locale.ROOT) + command.substring(1);
    }

    private static final class Action {
        private final Class<?> type;
        private final Map<String, String> views;
        private final boolean admin;

        private Action(Class<?> type, Map<String, String> views, boolean admin) {
            this.type = type;
            this.views = views;
            this.admin = admin;
        }
    }
}
