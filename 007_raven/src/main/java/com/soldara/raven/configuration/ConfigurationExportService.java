/*
 * Declares the read operations for exporting plugin configuration: two configuration trees,
 * id-to-name maps for issue types and statuses, and the custom field ids.
 */
package com.soldara.raven.configuration;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.node.ConfigNode;

import java.util.Map;

@RavenComponent
public interface ConfigurationExportService {

    ConfigNode getGlobalConfiguration();

    Map<String,Object> getIssueTypeMap();

    Map<String,String> getStatusMap();

    Map<String, String> getCustomFieldIds();

    ConfigNode getTestRunConfiguration();
}
