// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.util;

public class FileIconBean {
    public static class FileIcon {
        private final String icon;
        private final String altText;

        public FileIcon(String icon, String altText) {
            this.icon = icon;
            this.altText = altText;
        }

        public String getIcon() {
            return icon;
        }

        public String getAltText() {
            return altText;
        }
    }
}
