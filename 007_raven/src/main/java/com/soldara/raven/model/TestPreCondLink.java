package com.soldara.raven.model;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

/**
 * Links a test version of a test (source) to one of its pre-conditions (target).
 */
@Preload
public interface TestPreCondLink extends RavenIssueLink {

    /**
     * Links are kept per test version, so each version of a test has its own pre-conditions.
     */
    @Indexed
    Integer getTestVersionId();
    void setTestVersionId(Integer testVersionId);
}
