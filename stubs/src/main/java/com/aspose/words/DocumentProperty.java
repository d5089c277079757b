// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** A named property of a document, such as its title. */
public class DocumentProperty {
    private final String name;
    private Object value;

    DocumentProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
