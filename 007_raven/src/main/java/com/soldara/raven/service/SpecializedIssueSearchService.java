package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;

/**
 * Issue searches for Raven issue types.
 */
@RavenComponent
public interface SpecializedIssueSearchService {
}
