// Stand-in for the Jira host API (com.atlassian.jira.avatar).
package com.atlassian.jira.avatar;

/**
 * An avatar image of a user or project.
 */
public interface Avatar
{
    Long getId();

    String getFileName();

    enum Size
    {
        SMALL(16), NORMAL(24), MEDIUM(32), LARGE(48), XLARGE(64), XXLARGE(96), XXXLARGE(128);

        private final int pixels;

        Size(int pixels)
        {
            this.pixels = pixels;
        }

        public int getPixels()
        {
            return pixels;
        }
    }
}
