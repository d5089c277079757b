package com.soldara.raven.model;

import net.java.ao.Preload;

/**
 * Links a test plan (source) to one of its tests (target).
 */
@Preload
public interface TestPlanTestLink extends RavenIssueLink {
}
