// Stand-in for the Atlassian web resource API (com.atlassian.webresource).
package com.atlassian.webresource.api.assembler;

/**
 * Gives the assembler of the resources of the page being built.
 */
public interface PageBuilderService {

    WebResourceAssembler assembler();
}
