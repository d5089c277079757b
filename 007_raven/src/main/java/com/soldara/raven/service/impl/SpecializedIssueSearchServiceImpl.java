package com.soldara.raven.service.impl;

import com.soldara.raven.service.SpecializedIssueSearchService;

/**
 * Issue searches for Raven issue types. No search is asked of it yet: the version listener that injects it
 * searches through the host search service and the Raven issue search service.
 */
public class SpecializedIssueSearchServiceImpl implements SpecializedIssueSearchService {
}
