// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.ooxml.POIXMLProperties;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** The built-in properties of a workbook: title, subject, author, keywords, comments and category. */
public class BuiltInDocumentPropertyCollection implements Iterable<DocumentProperty> {
    private final List<DocumentProperty> properties;

    BuiltInDocumentPropertyCollection(POIXMLProperties.CoreProperties core) {
        // Only six properties are offered here; Aspose.Cells also exposes others, such as creation
        // time.
        properties = Arrays.asList(
                new DocumentProperty("Title", core::getTitle, core::setTitle),
                new DocumentProperty("Subject", core::getSubject, core::setSubjectProperty),
                new DocumentProperty("Author", core::getCreator, core::setCreator),
                new DocumentProperty("Keywords", core::getKeywords, core::setKeywords),
                new DocumentProperty("Comments", core::getDescription, core::setDescription),
                new DocumentProperty("Category", core::getCategory, core::setCategory));
    }

    @Override
    public Iterator<DocumentProperty> iterator() {
        return properties.iterator();
    }
}
