// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The properties of a document, in order. */
public abstract class DocumentPropertyCollection implements Iterable<DocumentProperty> {
    private final List<DocumentProperty> properties = new ArrayList<>();

    void add(String name, Object value) {
        properties.add(new DocumentProperty(name, value));
    }

    public DocumentProperty get(String name) {
        for (DocumentProperty property : properties) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    @Override
    public Iterator<DocumentProperty> iterator() {
        return properties.iterator();
    }
}
