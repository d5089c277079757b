// Stand-in for the Atlassian SAL API (com.atlassian.sal).
package com.atlassian.sal.api.message;

import java.io.Serializable;

/**
 * Translates message keys for the current user.
 */
public interface I18nResolver {

    String getText(String key);

    String getText(String key, Serializable... arguments);
}
