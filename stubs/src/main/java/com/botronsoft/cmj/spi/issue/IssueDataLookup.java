// Stand-in for the Configuration Manager for Jira SPI (com.botronsoft.cmj).
package com.botronsoft.cmj.spi.issue;

import java.util.Optional;

/**
 * Finds the ids on the target instance of imported issues and worklogs.
 */
public interface IssueDataLookup {

    Optional<Long> lookupIssueId(Long sourceIssueId);

    Optional<Long> lookupWorklogId(Long sourceWorklogId);

    Optional<Long> lookupAttachmentId(Long sourceAttachmentId);
}
