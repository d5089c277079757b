// Stand-in for the Atlassian Crowd API (com.atlassian.crowd).
package com.atlassian.crowd.util;

/**
 * Translates message keys.
 */
public interface I18nHelper {

    String getText(String key);

    String getText(String key, Object... parameters);
}
