// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api;

/**
 * The kind of a linked application.
 */
public interface ApplicationType {

    String getI18nKey();
}
