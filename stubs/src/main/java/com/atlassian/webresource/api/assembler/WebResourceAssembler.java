// Stand-in for the Atlassian web resource API (com.atlassian.webresource).
package com.atlassian.webresource.api.assembler;

/**
 * Collects what a page needs: resources and data.
 */
public interface WebResourceAssembler {

    RequiredData data();
}
