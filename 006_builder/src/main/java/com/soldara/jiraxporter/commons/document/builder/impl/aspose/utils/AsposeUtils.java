package com.soldara.jiraxporter.commons.document.builder.impl.aspose.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Utils to get information about a Template file
 */
public interface AsposeUtils {

    /**
     * Returns all mappings from the template file.
     *
     * @param fillNestedMappings
     *            whether mappings from nested iterators should be included
     * @param unusedByIterators
     *            whether mapping that is not used in iterators should be included
     * @return all mappings
     */
    List<String> getUsedMappings(File templateFile, boolean fillNestedMappings, boolean unusedByIterators) throws IOException;

    /**
     * Returns the mappings used in the template file.
     *
     * @see AsposeUtils#getUsedMappings(File, boolean, boolean)
     */
    List<String> getUsedMappings(File templateFile, boolean fillAll) throws IOException;

    /**
     * Returns whether the template file contains wiki fields.
     *
     * @param templateFile the file
     * @return true if the template has wiki fields
     * @throws IOException
     */
    boolean hasWiki(File templateFile) throws IOException;

    /**
     * Returns wiki field from document file.
     *
     * @param templateFile the file
     * @return wiki field key
     * @throws IOException
     */
    List<String> getWikiFields(File templateFile) throws IOException;

}
