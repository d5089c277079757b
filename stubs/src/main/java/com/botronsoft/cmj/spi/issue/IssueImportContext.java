// Stand-in for the Configuration Manager for Jira SPI (com.botronsoft.cmj).
package com.botronsoft.cmj.spi.issue;

import com.botronsoft.cmj.spi.configuration.AppMappingContext;
import com.botronsoft.cmj.spi.configuration.ReferenceLookup;

/**
 * The context of the import of an issue's app data.
 */
public interface IssueImportContext {

    AppMappingContext getAppMappingContext();

    IssueDataLookup getIssueDataLookup();

    ReferenceLookup getReferenceLookup();
}
