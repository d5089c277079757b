// Stand-in for the Atlassian web resource API (com.atlassian.webresource).
package com.atlassian.webresource.api.assembler;

/**
 * Data handed to the scripts of the page, by key.
 */
public interface RequiredData {

    RequiredData requireData(String key, String content);

    RequiredData requireData(String key, Number content);
}
