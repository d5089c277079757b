// Stand-in for the Jira host API (webwork).
package webwork.multipart;

import java.io.File;
import java.util.Enumeration;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public abstract class MultiPartRequestWrapper extends HttpServletRequestWrapper {
    protected MultiPartRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public abstract Enumeration getFileNames();

    public abstract String getContentType(String name);

    public abstract File getFile(String name);

    public abstract String getFilesystemName(String name);
}
