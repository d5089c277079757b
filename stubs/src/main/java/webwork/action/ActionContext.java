// Stand-in for the Jira host API (webwork).
package webwork.action;

import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionContext {
    private static final ThreadLocal<ActionContext> CONTEXT = ThreadLocal.withInitial(ActionContext::new);

    private HttpServletRequest request;
    private HttpServletResponse response;
    private Map parameters = new HashMap();

    public static ActionContext getContext() {
        return CONTEXT.get();
    }

    public static HttpServletRequest getRequest() {
        return getContext().request;
    }

    public static HttpServletResponse getResponse() {
        return getContext().response;
    }

    public static Map getParameters() {
        return getContext().parameters;
    }

    public static void setRequest(HttpServletRequest request) {
        getContext().request = request;
    }

    public static void setResponse(HttpServletResponse response) {
        getContext().response = response;
    }

    public static void setParameters(Map parameters) {
        getContext().parameters = parameters;
    }
}
