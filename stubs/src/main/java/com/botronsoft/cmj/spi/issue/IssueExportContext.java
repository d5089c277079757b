// Stand-in for the Configuration Manager for Jira SPI (com.botronsoft.cmj).
package com.botronsoft.cmj.spi.issue;

import com.botronsoft.cmj.spi.configuration.ReferenceCollector;

/**
 * The context of the export of an issue's app data.
 */
public interface IssueExportContext {

    ReferenceCollector getReferenceCollector();
}
