package com.soldara.raven.model;

import net.java.ao.Preload;

/**
 * Links a test execution (source) to a test plan (target) it belongs to.
 */
@Preload
public interface TETestPlanLink extends RavenIssueLink {
}
