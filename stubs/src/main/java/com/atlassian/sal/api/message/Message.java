// Stand-in for the Atlassian SAL API (com.atlassian.sal).
package com.atlassian.sal.api.message;

import java.io.Serializable;

/**
 * A message key with its arguments.
 */
public interface Message {

    String getKey();

    Serializable[] getArguments();
}
