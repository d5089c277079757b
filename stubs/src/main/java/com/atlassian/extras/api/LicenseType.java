// Stand-in for the Atlassian licence API (com.atlassian.extras).
package com.atlassian.extras.api;

/**
 * The kind of a host licence.
 */
public enum LicenseType {
    COMMERCIAL,
    COMMUNITY,
    DEMONSTRATION,
    DEVELOPER,
    NON_PROFIT,
    OPEN_SOURCE,
    PERSONAL,
    STARTER
}
