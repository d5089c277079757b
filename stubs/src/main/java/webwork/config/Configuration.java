// Stand-in for the Jira host API (webwork).
package webwork.config;

public class Configuration {
    public static String getString(String name) {
        return System.getProperty(name);
    }
}
