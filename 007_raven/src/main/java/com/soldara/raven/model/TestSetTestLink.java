package com.soldara.raven.model;

import net.java.ao.Preload;

/**
 * Links a test set (source) to one of its tests (target).
 */
@Preload
public interface TestSetTestLink extends RavenIssueLink {
}
