// Stand-in for the Jira host API (webwork).
package webwork.config;

/**
 * The host's webwork settings: a system property of the same name, else the host's default.
 */
public class Configuration {
    /** The host's largest upload, in bytes (10 MB). */
    private static final String DEFAULT_MAX_UPLOAD_SIZE = "10485760";

    public static String getString(String name) {
        return System.getProperty(name, "webwork.multipart.maxSize".equals(name) ? DEFAULT_MAX_UPLOAD_SIZE : null);
    }
}
