// Stand-in for the Jira host API (webwork).
package webwork.action;

import javax.servlet.http.HttpServletRequest;
import webwork.multipart.MultiPartRequestWrapper;

public class ServletActionContext extends ActionContext {
    public static MultiPartRequestWrapper getMultiPartRequest() {
        HttpServletRequest request = getRequest();
        return request instanceof MultiPartRequestWrapper ? (MultiPartRequestWrapper) request : null;
    }
}
