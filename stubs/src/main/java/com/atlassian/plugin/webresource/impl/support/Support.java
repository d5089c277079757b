// Stand-in for the Atlassian plug-in system API (com.atlassian.plugin).
package com.atlassian.plugin.webresource.impl.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Support {

    public static final Logger LOGGER = LoggerFactory.getLogger("webresource");

    private Support() {
    }
}
